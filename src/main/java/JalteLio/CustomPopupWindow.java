/*
 * Shows a view as an overlay inside the activity rather than in a separate window. showAt() wraps
 * the content in a new DimmableChild and adds it to the activity's popupHolder. The child's
 * onLayout places the content on every layout pass from the gravity, posX/posY and the holder's
 * window offset, clamped by screenPadding when clipping is on. Outside touches, the back key and
 * loss of window focus all lead to dismiss(). The showing flag makes a repeated showAt() a simple
 * re-layout and a dismiss() while hidden a no-op. The listener gets onShown after the entry,
 * onHiding when dismissal starts, and onHidden then onDismiss once the child is removed.
 */
package JalteLio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import zaltara.filemanager.FileManagerBaseActivity;

/**
 * A popup shown inside the activity: its content sits in a full-size DimmableChild of the
 * activity's PopupWindowHolder, placed by gravity or at a window position.
 */
public class CustomPopupWindow {

    public interface PopupListener {
        void onHidden();
        void onShown();
        void onHiding();
        void onDismiss();
    }

    /**
     * The holder's child: catches touches outside the content and paints the dim beneath it.
     */
    public class DimmableChild extends FrameLayout {
        /**
         * Scales dimAmount; getTotalDim() is 0 unless the popup is dimmed. For example, dimAmount
         * 0.5 with multiplier 0.6 gives 0.3.
         */
        float dimMultiplier;

        DimmableChild(Context context) {
            super(context);
            // Lets requestFocus() in showAt() succeed even in touch mode, so that dispatchKeyEvent
            // receives the back key.
            setFocusableInTouchMode(true);
        }

        public void setDimMultiplier(float multiplier) {
            dimMultiplier = multiplier;
        }

        public float getTotalDim() {
            return dimmed ? dimAmount * dimMultiplier : 0;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Uses the content's measured size; in the NO_GRAVITY case, subtracting the holder's
            // window offset turns window pixels into child coordinates. For example, posY 700 with
            // holder.windowY 60 gives y 640.
            int w = content.getMeasuredWidth(), h = content.getMeasuredHeight();
            int x, y;
            if (gravity == Gravity.NO_GRAVITY) {
                x = (int) (posX - holder.windowX);
                y = (int) (posY - holder.windowY);
            } else {
                Rect out = new Rect();
                // Gravity.apply places a w-by-h box inside the child's own bounds, and posX/posY
                // then shift it. CENTER in a 1080-wide child with w 300 gives left 390, and posX
                // 20 makes that 410.
                Gravity.apply(gravity, w, h, new Rect(0, 0, right - left, bottom - top), out);
                x = out.left + (int) posX;
                y = out.top + (int) posY;
            }
            if (clipping) {
                // Clamps x to [screenPadding, area - w - screenPadding]: with width 1080, w 300
                // and padding 16, an x of 900 becomes 764. If the content is wider than the area,
                // max() wins and x becomes screenPadding.
                x = (int) Math.max(screenPadding, Math.min(x, right - left - w - screenPadding));
                y = (int) Math.max(screenPadding, Math.min(y, bottom - top - h - screenPadding));
            }
            content.layout(x, y, x + w, y + h);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touches reach here when the content did not take them.
            if (event.getX() >= content.getLeft() && event.getX() < content.getRight()
                    && event.getY() >= content.getTop() && event.getY() < content.getBottom())
                return true;
            // Only the down event of a gesture closes the popup, so the rest of that gesture does
            // not trigger a second dismiss.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && cancelOnTouchOutside)
                dismiss();
            // Returning true keeps the outside touch from reaching the views beneath; returning
            // false lets it go on to them.
            return dimmed || outsideTouchable;
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            // Closes only while autoHide is on; a focus gain is ignored.
            if (!hasWindowFocus && autoHide)
                dismiss();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Both the down and up events are swallowed when the popup is cancelable or intercepts
            // the back key, but only the up event of a cancelable popup closes it. Intercepting
            // alone just blocks the key.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && (cancelable || interceptBackKey)) {
                if (event.getAction() == KeyEvent.ACTION_UP && cancelable)
                    dismiss();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }

    final Context context;
    PopupWindowHolder holder;
    DimmableChild child;
    View content;
    PopupListener listener;
    /**
     * WRAP_CONTENT means the content's own layout params decide the size (see size()).
     */
    int width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT;
    int gravity, enterDuration = 300, exitDuration = 300;
    /**
     * In the NO_GRAVITY case posX/posY are window pixels; otherwise they are an offset from the
     * gravity position. A pivot of -1 means unset, which setPivot() tests with >= 0.
     */
    float posX, posY, pivotX = -1, pivotY = -1, dimAmount = 0.5f, screenPadding, cornerRadius;
    boolean focusable, outsideTouchable, cancelOnTouchOutside, cancelable, interceptBackKey, focusOnTouch;
    /**
     * Set at the start of showAt() and cleared at the start of dismiss(); it gates re-showing,
     * re-dismissing and a late onShown.
     */
    boolean centered, clipping = true, elevated, shadow, autoHide, dimmed, animate = true, animateFromAnchor, showing;
    /**
     * Set around one dismiss() to close without the exit animation.
     */
    public boolean skipAnimation;

    public CustomPopupWindow(Context context) {
        this.context = context;
    }

    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public void setFocusable(boolean focusable) { this.focusable = focusable; }
    // The content always takes its own touches (a hint's OK button must work).
    public void setTouchable(boolean touchable) { }
    public void setOutsideTouchable(boolean outsideTouchable) { this.outsideTouchable = outsideTouchable; }
    public void setCanceledOnTouchOutside(boolean cancel) { this.cancelOnTouchOutside = cancel; }
    public void setCancelable(boolean cancelable) { this.cancelable = cancelable; }
    public void setInterceptBackKey(boolean intercept) { this.interceptBackKey = intercept; }
    public void setFocusOnTouch(boolean focusOnTouch) { this.focusOnTouch = focusOnTouch; }
    // Hides when the activity's window loses focus (another window comes on top).
    public void setAutoHide(boolean autoHide) { this.autoHide = autoHide; }
    public void setCentered(boolean centered) { this.centered = centered; }
    public void setClippingEnabled(boolean clipping) { this.clipping = clipping; }
    public void setShowArrow(boolean showArrow) { }
    public void setShadowEnabled(boolean shadow) { this.shadow = shadow; }
    public void setElevated(boolean elevated) { this.elevated = elevated; }
    public void setDimmed(boolean dimmed) { this.dimmed = dimmed; }
    public void setDimAmount(float dimAmount) { this.dimAmount = dimAmount; }
    public void setAnimate(boolean animate) { this.animate = animate; }
    public void setAnimateFromAnchor(boolean fromAnchor) { this.animateFromAnchor = fromAnchor; }
    public void setCornerRadius(float radius) { this.cornerRadius = radius; }
    public void setScreenPadding(float padding) { this.screenPadding = padding; }
    public void setEnterDuration(int ms) { this.enterDuration = ms; }
    public void setExitDuration(int ms) { this.exitDuration = ms; }
    public void setPivotX(float x) { this.pivotX = x; }
    public void setPivotY(float y) { this.pivotY = y; }

    /**
     * These three act on the content directly, so setContentView() or inflate() must come first.
     */
    public void setMinWidth(int minWidth) { content.setMinimumWidth(minWidth); }
    public void setMinHeight(int minHeight) { content.setMinimumHeight(minHeight); }
    public void setBackground(Drawable background) { content.setBackground(background); }

    /**
     * Full screen: the content fills the holder, which spans the whole window, bars included.
     */
    public void setFullscreen(boolean fullscreen) {
        // Only true changes anything: the content becomes MATCH_PARENT both ways, and clamping is
        // turned off so screenPadding cannot inset it.
        if (fullscreen) {
            width = height = ViewGroup.LayoutParams.MATCH_PARENT;
            clipping = false;
        }
    }

    public void setBarsVisible(boolean visible) {
        // The context must be an Activity. Hiding uses sticky immersive mode, so swiped-in bars
        // hide again by themselves.
        View decor = ((Activity) context).getWindow().getDecorView();
        decor.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE
                : View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public View inflate(int layoutRes) {
        // Uses the same detached FrameLayout parent as BaseDialog, so the layout's own params
        // survive.
        setContentView(LayoutInflater.from(context).inflate(layoutRes, new FrameLayout(context), false));
        return content;
    }

    /**
     * Sets the content view.
     */
    public void setContentView(View view) {
        content = view;
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    public int getWidth() {
        // Measures only when needed, so for content that is already laid out this returns its
        // laid-out size.
        measureContent();
        return content.getMeasuredWidth();
    }

    public int getHeight() {
        measureContent();
        return content.getMeasuredHeight();
    }

    private void measureContent() {
        // Content that has a width and no pending layout keeps its current measurement.
        if (content.getWidth() > 0 && !content.isLayoutRequested())
            return;
        View root = ((Activity) context).getWindow().getDecorView();
        ViewGroup.LayoutParams own = content.getLayoutParams();
        // Measures against the decor view. A WRAP popup whose content fixes 400 px measures
        // EXACTLY 400; WRAP on both sides gives AT_MOST the decor width; MATCH_PARENT gives
        // EXACTLY the decor width.
        content.measure(spec(size(width, own == null ? ViewGroup.LayoutParams.WRAP_CONTENT : own.width), root.getWidth()),
                spec(size(height, own == null ? ViewGroup.LayoutParams.WRAP_CONTENT : own.height), root.getHeight()));
    }

    /**
     * A wrapping popup takes the size its content's own layout params fix (the icon bar is given
     * the size of the area it covers).
     */
    private static int size(int popupSize, int ownSize) {
        // Only a fixed own size (>= 0) replaces the popup's WRAP_CONTENT. MATCH_PARENT (-1) and
        // WRAP_CONTENT (-2) are negative, so the popup's value stays.
        return popupSize == ViewGroup.LayoutParams.WRAP_CONTENT && ownSize >= 0 ? ownSize : popupSize;
    }

    private static int spec(int size, int available) {
        if (size == ViewGroup.LayoutParams.MATCH_PARENT)
            return View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.EXACTLY);
        if (size == ViewGroup.LayoutParams.WRAP_CONTENT)
            return View.MeasureSpec.makeMeasureSpec(available, View.MeasureSpec.AT_MOST);
        // A fixed size is measured EXACTLY, even when it exceeds the available space.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    public void show() {
        // Centres the content in the holder with no offset.
        showAt(Gravity.CENTER, 0, 0);
    }

    /**
     * gravity NO_GRAVITY: x, y are the content's top-left in window pixels; otherwise the content
     * is placed by gravity in the holder and moved by x, y.
     */
    public void showAt(int gravity, float x, float y) {
        // The position is stored before the showing check, so a second call on a visible popup
        // just moves it.
        this.gravity = gravity;
        posX = x;
        posY = y;
        if (showing) {
            // The child's onLayout recomputes the position from the fields set above.
            child.requestLayout();
            return;
        }
        showing = true;
        holder = ((FileManagerBaseActivity) context).popupHolder;
        // Each showing gets a fresh child; hidden() removes the old one.
        child = new DimmableChild(context);
        // A view can have only one parent, so content still sitting in a previous child (or
        // elsewhere) is detached before addView.
        if (content.getParent() != null)
            ((ViewGroup) content.getParent()).removeView(content);
        ViewGroup.LayoutParams own = content.getLayoutParams();
        child.addView(content, new FrameLayout.LayoutParams(size(width, own == null ? ViewGroup.LayoutParams.WRAP_CONTENT : own.width),
                size(height, own == null ? ViewGroup.LayoutParams.WRAP_CONTENT : own.height)));
        // Undoes leftovers from the last exit: an invisible view after a skipped animation, or
        // alpha 0 and scale 0.5 after an animated one.
        content.setVisibility(View.VISIBLE);
        content.setAlpha(1);
        content.setScaleX(1);
        content.setScaleY(1);
        if (elevated)
            content.setElevation(8 * context.getResources().getDisplayMetrics().density);
        if (shadow) {
            content.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The rounded outline makes the elevation shadow follow cornerRadius.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                }
            });
        }
        if (focusOnTouch)
            content.setFocusableInTouchMode(true);
        holder.addView(child);
        // Focus is taken only when keys matter: focusable, cancelable by back, or intercepting
        // back.
        if (focusable || cancelable || interceptBackKey)
            child.requestFocus();
        if (!animate) {
            if (listener != null) listener.onShown();
            return;
        }
        // Hidden before the first frame so it does not flash at full size. The animation is posted
        // so it starts after layout, when setPivot() can read the content's left, top and size.
        content.setAlpha(0);
        content.post(new Runnable() {
            @Override
            public void run() {
                setPivot();
                content.setScaleX(0.5f);
                content.setScaleY(0.5f);
                content.animate().alpha(1).scaleX(1).scaleY(1).setDuration(enterDuration).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // A popup dismissed during its entry animation gets no onShown.
                        if (listener != null && showing) listener.onShown();
                    }
                }).start();
            }
        });
    }

    /**
     * The animation grows from the pivot (window pixels) when it is set and the popup animates from
     * its anchor or is not centred; otherwise from the content's centre.
     */
    private void setPivot() {
        // Converts the window-pixel pivot into content coordinates. For example, pivotX 500 with
        // holder.windowX 0 and content left 350 gives 150.
        if (pivotX >= 0 && (animateFromAnchor || !centered)) {
            content.setPivotX(pivotX - holder.windowX - content.getLeft());
            content.setPivotY(pivotY - holder.windowY - content.getTop());
        } else {
            // Centred, non-anchored popups such as BaseDialog's default grow from the middle.
            content.setPivotX(content.getWidth() * 0.5f);
            content.setPivotY(content.getHeight() * 0.5f);
        }
    }

    public void dismiss() {
        if (!showing)
            return;
        // Cleared first, so a second dismiss() returns early and a still-running entry animation
        // will not report onShown.
        showing = false;
        if (listener != null) listener.onHiding();
        if (skipAnimation || !animate) {
            // Stops an entry animation in progress; INVISIBLE hides the content at once, before
            // the child is removed.
            content.animate().cancel();
            content.setVisibility(View.INVISIBLE);
            hidden();
            return;
        }
        // The pivot is recomputed because the content may have moved since it was shown.
        setPivot();
        content.animate().alpha(0).scaleX(0.5f).scaleY(0.5f).setDuration(exitDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                hidden();
            }
        }).start();
    }

    private void hidden() {
        // The content stays inside the removed child until the next showAt() detaches it.
        holder.removeView(child);
        if (listener != null) {
            listener.onHidden();
            listener.onDismiss();
        }
    }
}
