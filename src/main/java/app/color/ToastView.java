/*
 * Shows a short message in a popup near the top of the screen and closes it after displayTime
 * milliseconds, 2000 unless set. The static showing flag makes show() do nothing while another
 * toast is open; hide(), the timer and detaching from the window clear it. The text view is
 * measured to a fixed toastWidth and laid out at the padding corner. The listener is told through
 * the popup's onDismiss callback.
 */
package app.color;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import JalteLio.CustomPopupWindow;
import drawables.BackgroundBuilder;
import drawables.CornerRadii;
import zaltara.filemanager.R;

public class ToastView extends ViewGroup {
    /**
     * Shared by all instances; a toast whose show() finds it set is dropped, not queued.
     */
    public static boolean showing;
    TextView messageView;
    CustomPopupWindow popup;
    public interface ToastListener {
        void onDismissed();
    }
    /**
     * Milliseconds before the timer started in show() dismisses the popup; read when show() is
     * called.
     */
    int displayTime;
    /**
     * Y offset handed to showAt together with TOP | CENTER gravity.
     */
    int topSpace;
    /**
     * Exact width given to the text view in onMeasure; the popup wraps around the result.
     */
    int width;
    ToastListener listener;

    public ToastView(Context context, int stringResourceId) {
        super(context);
        this.displayTime = 2000;
        // The string is resolved once here; later changes go through setText.
        this.setup(context, AppSession.getInstance().getString(stringResourceId));
    }

    public ToastView(Context context, CharSequence text) {
        super(context);
        this.displayTime = 2000;
        this.setup(context, text);
    }

    /**
     * EXACTLY takes the spec size, AT_MOST caps desiredSize at it, and other modes keep
     * desiredSize.
     */
    private int resolveDimension(int desiredSize, int measureSpec) {
        int size;
        size = desiredSize;
        int measureSpecSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            default: {
                break;
            }
            case MeasureSpec.EXACTLY: {
                size = measureSpecSize;
                break;
            }
            case MeasureSpec.AT_MOST: {
                size = Math.min(desiredSize, measureSpecSize);
                break;
            }
        }
        return size;
    }

    private void setup(Context context, CharSequence text) {
        this.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.messageView = new TextView(context);
        this.messageView.setText(text);
        this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.toastTextSize));
        this.messageView.setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.toastPadding);
        this.topSpace = getResources().getDimensionPixelSize(R.dimen.toastTopSpace);
        this.width = (getResources().getDimensionPixelSize(R.dimen.toastWidth));
        // The spacing around the text is inside the text view, so it is part of the text view's
        // measured size rather than this view's padding.
        this.messageView.setPadding(padding, padding, padding, padding);
        this.addView(this.messageView);
        this.popup = new CustomPopupWindow(context);
        this.popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popup.setContentView(this);
        this.popup.setFocusable(true);
        this.popup.setOutsideTouchable(false);
        this.popup.setTouchable(false);
        this.popup.setCentered(true);
        this.popup.setShowArrow(false);
        this.popup.setClippingEnabled(true);
        this.popup.setEnterDuration(300);
        this.popup.setExitDuration(300);
        this.popup.setShadowEnabled(true);
        this.popup.setElevated(true);
        ThemeColors themeColors = ThemeColors.getInstance();

        float strokeWidth = getResources().getDimensionPixelSize(R.dimen.toastStroke);
        float radius = getResources().getDimensionPixelSize(R.dimen.toastRadius);
        CornerRadii corners = new CornerRadii(strokeWidth, radius);
        BackgroundBuilder bg = new BackgroundBuilder(corners);
        bg.setFillColor(themeColors.dialogBackgroundColor);
        bg.setStrokeColor(themeColors.primaryColor);
        // Fill and outline colors are read from the theme once, at construction.
        popup.setBackground(bg);

        this.popup.setListener(new CustomPopupWindow.PopupListener() {
            @Override
            public void onHidden() {
            }

            @Override
            public void onShown() {
            }

            @Override
            public void onHiding() {
            }

            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismissed();
                }
            }
        });

        this.messageView.setTextColor(themeColors.dialogTextColor);
        // A fixed 60, not run through UnitConverter as in HintBox; the drawn background uses
        // toastRadius instead.
        this.popup.setCornerRadius(60f);
    }

    /**
     * Once the popup has closed, the pending timer in show() finds this toast detached and skips
     * its own dismiss.
     */
    public void hide() {
        this.popup.dismiss();
        ToastView.showing = false;
    }

    public void setDisplayTime(int displayTime) {
        this.displayTime = displayTime;
    }

    public void setText(CharSequence text) {
        this.messageView.setText(text);
    }

    public void setToastListener(ToastListener toastListener) {
        this.listener = toastListener;
    }

    public void setTypeface(Typeface typeface) {
        this.messageView.setTypeface(typeface);
    }

    public void show() {
        if (!ToastView.showing) {
            this.popup.showAt(Gravity.TOP | Gravity.CENTER, 0, this.topSpace);
            ToastView.showing = true;
            // Each toast that is actually shown starts its own timer, using the displayTime in
            // force at this call.
            this.messageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checks this toast, not the shared flag: a toast already closed through
                    // hide() or detach is not dismissed a second time, and its timer leaves the
                    // flag of a toast shown since then alone.
                    if (isAttachedToWindow()) {
                        popup.dismiss();
                        ToastView.showing = false;
                    }
                }
            }, this.displayTime);
        }
    }

    /**
     * Clears the flag whenever the content leaves the window, including closings that go through
     * neither hide() nor the timer.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ToastView.showing = false;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        this.messageView.layout(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingLeft() + this.messageView.getMeasuredWidth(), this.getPaddingTop() + this.messageView.getMeasuredHeight());
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unconstrained height lets the text wrap onto as many lines as it needs at toastWidth.
        this.messageView.measure(MeasureSpec.makeMeasureSpec(this.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int desiredWidth = this.messageView.getMeasuredWidth() + this.getPaddingLeft() + this.getPaddingRight();
        int desiredHeight = this.messageView.getMeasuredHeight() + this.getPaddingTop() + this.getPaddingBottom();
        this.setMeasuredDimension(this.resolveDimension(desiredWidth, widthMeasureSpec), this.resolveDimension(desiredHeight, heightMeasureSpec));
    }
}
