/*
 * Shows a message with an OK button in a popup that points at a screen position, on an arrowed
 * background whose arrow side depends on where that point lies. show() locks the activity
 * orientation and measures this view unconstrained. It then picks one of seven arrow positions,
 * turns the point into the popup's top-left corner and shows the popup. The stored posY then
 * limits the scroll view's height in later measure passes. Tapping OK dismisses the popup without
 * animation after a short delay, and the popup's hidden callback restores the saved orientation
 * and reports the hint index to the listener. onMeasure stacks the scroll view above the button,
 * and onLayout places them in the same order, each centred horizontally.
 */
package app.color;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import JalteLio.CustomPopupWindow;
import app.filepicker.Feedback;
import app.filepicker.UnitConverter;
import drawables.ArrowBackground;
import drawables.BackgroundBuilder;
import drawables.CornerRadii;
import zaltara.filemanager.FileManagerBaseActivity;
import zaltara.filemanager.R;

public class HintBox extends ViewGroup {
    public interface HintBoxCloseListener {
    }
    /**
     * onHintShown runs right after showAt in show(), onHintHidden when the popup reports hidden,
     * and onHintDismissed 100 ms after that, with the index passed to show().
     */
    public interface HintBoxListener {
        void onHintDismissed(int index);
        default void onHintShown() {}
        default void onHintHidden() {}
    }

    /**
     * When true, show() centres the box on the screen with arrow position 6 and makes the popup
     * outside-touchable, instead of pointing at x and y.
     */
    boolean infoBox = false;
    HintBoxListener listener;
    CustomPopupWindow popup;
    /**
     * Orientation requested before show() locked it; onHidden puts it back.
     */
    int savedOrientation;
    /**
     * padding surrounds the whole box; midPadding lies between that padding and the content, and
     * halved it is both the gap between text and button and the button's own padding.
     */
    int padding, midPadding;
    ScrollView scrollView;
    TextView messageView;
    TextView okButton;
    /**
     * Index given to show(), handed back through onHintDismissed.
     */
    int targetIndex;
    /**
     * Top-left corner the popup was last shown at; onMeasure takes posY as the box's top when
     * limiting the scroll view's height.
     */
    float posX;
    float posY;

    /**
     * The scroll view holding the message is added before the button, the same top-to-bottom order
     * that onLayout uses.
     */
    public HintBox(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.popup = new CustomPopupWindow(context);
        this.popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popup.setContentView(this);
        this.popup.setFocusable(true);
        this.popup.setOutsideTouchable(false);
        this.popup.setTouchable(false);
        this.popup.setCentered(true);
        this.popup.setClippingEnabled(false);
        this.popup.setEnterDuration(400);
        this.popup.setExitDuration(400);
        this.popup.setCanceledOnTouchOutside(true);
        this.popup.setInterceptBackKey(true);
        this.popup.setAnimateFromAnchor(false);
        this.popup.setShadowEnabled(false);
        this.popup.setElevated(false);
        this.popup.setCornerRadius(UnitConverter.toPixels(10.0f));
        // Restores the orientation saved by show(); the listener's dismiss callback is posted 100
        // ms after onHintHidden.
        this.popup.setListener(new CustomPopupWindow.PopupListener() {
            @Override
            public void onHidden() {
                ((FileManagerBaseActivity) getContext()).setRequestedOrientation(savedOrientation);
                if (listener != null) {
                    listener.onHintHidden();
                    // targetIndex is read when the delayed task runs, so a show() in between would
                    // report the newer index.
                    okButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onHintDismissed(targetIndex);
                        }
                    }, 100);
                }
            }

            @Override
            public void onShown() {
            }

            @Override
            public void onHiding() {
            }

            @Override
            public void onDismiss() {
            }
        });
        this.messageView = new TextView(context);
        this.okButton = new TextView(context);
        this.okButton.setText(AppSession.getInstance().getString(R.string.ok));
        // One pixel size serves both the message and the button; COMPLEX_UNIT_PX keeps it from
        // being scaled a second time as sp.
        float textSize = getResources().getDimensionPixelSize(R.dimen.hint_text_size);
        this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        this.messageView.setGravity(Gravity.CENTER);
        this.okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        this.padding = getResources().getDimensionPixelSize(R.dimen.hint_box_padding);
        this.midPadding = getResources().getDimensionPixelSize(R.dimen.hint_box_mid_padding);
        this.setPadding(this.padding, this.padding, this.padding, this.padding);
        // Half of midPadding on each side, e.g. midPadding 20 gives 10.
        okButton.setPadding((int)(midPadding * 0.5f), (int)(midPadding * 0.5f), (int)(midPadding * 0.5f), (int)(midPadding * 0.5f));
        // The system click sound is off; Feedback.playKeyFeedback in onClick supplies the feedback
        // instead.
        this.okButton.setSoundEffectsEnabled(false);
        this.okButton.setClickable(true);
        this.okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Feedback.playKeyFeedback();
                // Waits 200 ms, then sets skipAnimation only around this dismiss() so that later
                // shows and dismissals of the popup still animate.
                HintBox.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popup.skipAnimation = true;
                        popup.dismiss();
                        popup.skipAnimation = false;
                    }
                }, 200);
            }
        });
        // The message sits in a scroll view so onMeasure can cap its height with AT_MOST and
        // longer text scrolls.
        scrollView = new ScrollView(context);
        // Fills the scroll view's width, which onMeasure fixes to hint_message_width, so centred
        // gravity centres each line in that width.
        this.messageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(messageView);
        addView(scrollView);
        addView(this.okButton);
    }

    /**
     * Resolves a desired size against a spec. UNSPECIFIED and any mode other than EXACTLY and
     * AT_MOST keep desiredSize.
     */
    private int measureDimension(int desiredSize, int measureSpec) {
        int result;
        int size = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            default: {
                result = desiredSize;
                break;
            }
            case MeasureSpec.EXACTLY: {
                result = size;
                break;
            }
            case MeasureSpec.AT_MOST: {
                // E.g. desired 500 under AT_MOST 400 gives 400, and desired 300 gives 300.
                result = Math.min(desiredSize, size);
                break;
            }
        }
        return result;
    }

    /**
     * x and y are the target point in pixels; index is returned later through onHintDismissed.
     */
    public void show(String message, int index, float x, float y) {
        // Saved before locking so onHidden can return to it.
        this.savedOrientation = ((FileManagerBaseActivity) getContext()).getRequestedOrientation();
        ((FileManagerBaseActivity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        this.targetIndex = index;
        this.messageView.setText(message);
        // The activity's static view size, used both for choosing the arrow side and for centring
        // an info box.
        int screenWidth = FileManagerBaseActivity.viewWidth2;
        int screenHeight = FileManagerBaseActivity.viewHeight2;
        // The unconstrained measure gives the box's natural size for placement; inside it,
        // onMeasure still caps the scroll view using the posY left from the previous show (0 the
        // first time).
        this.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // 10 dp margin kept from the side edges when deciding whether the box fits beside the
        // point.
        float padding2 = UnitConverter.toPixels(10.0f);
        // Compares y with the middle of the area below insetTop, e.g. insetTop 60 and height 2000:
        // y 900 counts as top, y 1100 does not.
        boolean top = y < (FileManagerBaseActivity.insetTop + (screenHeight * 0.5f));
        // 0-2 place the box below the point, 3-5 above it, 6 centres it on the screen
        int arrowPosition;
        if (infoBox) {
            this.popup.setOutsideTouchable(true);
            arrowPosition = 6;
        } else {
            // Left half: use 0/3 if the box fits to the right of the point within padding2 of the
            // edge, otherwise 1/4 centred on it. Right half: 2/5 if it fits to the left, otherwise
            // 1/4. E.g. width 1080, x 200, box 600 wide, padding2 30: 800 < 1050, so 0 or 3.
            if (x < (screenWidth * 0.5f)) {
                if (measuredWidth + x < (screenWidth - padding2)) {
                    if (top) {
                        arrowPosition = 0;
                    } else {
                        arrowPosition = 3;
                    }
                } else {
                    if (top) {
                        arrowPosition = 1;
                    } else {
                        arrowPosition = 4;
                    }
                }
            } else {
                // E.g. width 1080, box 600, padding2 30: x 900 gives 300 > 30, so 2 or 5; x 600
                // gives 0, so 1 or 4.
                if (x - measuredWidth > padding2) {
                    if (top) {
                        arrowPosition = 2;
                    } else {
                        arrowPosition = 5;
                    }
                } else {
                    if (top) {
                        arrowPosition = 1;
                    } else {
                        arrowPosition = 4;
                    }
                }
            }
        }
        float boxStroke = getResources().getDimensionPixelSize(R.dimen.hint_box_stroke);
        float boxRadius = getResources().getDimensionPixelSize(R.dimen.hint_box_radius);
        ThemeColors themeColors = ThemeColors.getInstance();
        this.messageView.setTextColor(themeColors.dialogTextColor);
        // OK button background: a transparent fill with a dialogTextColor outline, wrapped in a
        // ripple below.
        float radius = getResources().getDimension(R.dimen.okRadius);
        float stroke = getResources().getDimension(R.dimen.okStroke);
        CornerRadii okButtonCorners = new CornerRadii(stroke, radius);
        BackgroundBuilder okButtonBgBuilder = new BackgroundBuilder(okButtonCorners);
        okButtonBgBuilder.setFillColor(Color.TRANSPARENT);
        okButtonBgBuilder.setStrokeColor(themeColors.dialogTextColor);
        // The ripple is limited to this mask, a rounded rectangle with 7 px on every corner.
        float[] outerRadii = new float[]{7, 7, 7, 7, 7, 7, 7, 7};
        RoundRectShape maskShape = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable mask = new ShapeDrawable(maskShape);
        int transparentColor = ResourcesCompat.getColor(getResources(), R.color.transparentselect, null);
        // The first matching state set wins: pressed, focused and enabled all give
        // transparentselect, and StateSet.NOTHING, which matches any state, gives TRANSPARENT to
        // whatever is left.
        ColorStateList selectState = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_focused}, {android.R.attr.state_enabled}, StateSet.NOTHING}, new int[]{transparentColor, transparentColor, transparentColor, Color.TRANSPARENT});
        RippleDrawable ripple = new RippleDrawable(selectState, okButtonBgBuilder, mask);
        this.okButton.setBackground(ripple);
        this.okButton.setTextColor(themeColors.dialogTextColor);
        // arrowPosition tells ArrowBackground where to draw the arrow; it gets the same padding as
        // this view.
        ArrowBackground drawable = new ArrowBackground(boxStroke, arrowPosition, boxRadius, padding);
        BackgroundBuilder builder = new BackgroundBuilder(drawable);
        builder.setFillColor(themeColors.dialogBackgroundColor);
        builder.setStrokeColor(themeColors.primaryColor);
        popup.setBackground(builder);
        // The pivot is the untouched target point; x and y are shifted into the box origin after
        // this.
        popup.setPivotX(x);
        popup.setPivotY(y);
        // Turns the target point into the box's top-left. 0 leaves the point at the top-left; 1/4
        // centre horizontally; 2/5 put the point at the right edge; 3-5 lift the box by its
        // height. E.g. x 540, box 600 wide, position 1: x becomes 240.
        switch (arrowPosition) {
            case 1: {
                // The cast truncates, e.g. 540 - 603 * 0.5 = 238.5 becomes 238.
                x = (int)(x - measuredWidth * 0.5f);
                break;
            }
            case 2: {
                x -= measuredWidth;
                break;
            }
            case 3: {
                y -= measuredHeight;
                break;
            }
            case 4: {
                x = (int)(x - measuredWidth * 0.5f);
                y -= measuredHeight;
                break;
            }
            case 5: {
                x -= measuredWidth;
                y -= measuredHeight;
                break;
            }
            case 6: {
                // Ignores x and y and centres in viewWidth2 by viewHeight2, e.g. width 1080 and
                // box 600 give x 240.
                x = (screenWidth * 0.5f) - (measuredWidth * 0.5f);
                y = (screenHeight * 0.5f) - (measuredHeight * 0.5f);
                break;
            }
        }
        // Kept for onMeasure's height limit on the scroll view.
        this.posX = x;
        this.posY = y;
        this.popup.showAt(Gravity.NO_GRAVITY, x, y);
        if (listener != null)
            listener.onHintShown();
    }

    /**
     * Stacks midPadding, the scroll view, half midPadding, the button and midPadding, without the
     * view padding that onMeasure adds; e.g. midPadding 20, scroll 300, button 60 gives 20 + 300 +
     * 10 + 60 + 20 = 410. The children must be measured first.
     */
    public int getDesiredHeight() {
        return midPadding + scrollView.getMeasuredHeight() + (int)(midPadding * 0.5f) + okButton.getMeasuredHeight() + midPadding;
    }

    /**
     * Widest child plus midPadding on both sides; onMeasure adds the view padding.
     */
    public int getDesiredWidth() {
        return midPadding + Math.max(scrollView.getMeasuredWidth(), okButton.getMeasuredWidth()) + midPadding;
    }

    /**
     * Follows getDesiredHeight's stacking from the top; the last midPadding stays as space below
     * the button.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        top += midPadding;
        int left = (int)(((double)getMeasuredWidth() - scrollView.getMeasuredWidth()) / 2.0);
        scrollView.layout(left, top, scrollView.getMeasuredWidth() + left, top + scrollView.getMeasuredHeight());
        top += this.scrollView.getMeasuredHeight();
        left = (getMeasuredWidth() - okButton.getMeasuredWidth()) / 2;
        top += (int)(midPadding * 0.5f);
        okButton.layout(left, top, left + okButton.getMeasuredWidth(), top + okButton.getMeasuredHeight());
    }

    /**
     * The button is measured first because its height is taken out of the room left for the scroll
     * view.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int messageWidth = getResources().getDimensionPixelSize(R.dimen.hint_message_width);
        okButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Room from posY down to viewHeight2, less vertical padding, the button and 2.5 midPadding
        // (above, half between, below). E.g. height 2000, posY 1200, padding 20 + 20, button 60,
        // midPadding 20: 2000 - 1200 - 40 - 60 - 50 = 650.
        int pixels = (int)(FileManagerBaseActivity.viewHeight2 - this.posY - getPaddingTop() - getPaddingBottom() - okButton.getMeasuredHeight() - midPadding * 2.5f);
        // The width is fixed to hint_message_width; short text stays below the height limit, and
        // longer text scrolls inside it.
        scrollView.measure(MeasureSpec.makeMeasureSpec(messageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pixels, MeasureSpec.AT_MOST));
        int desiredWidth = getDesiredWidth() + getPaddingLeft() + getPaddingRight();
        pixels = getDesiredHeight() + getPaddingTop() + getPaddingBottom();
        this.setMeasuredDimension(this.measureDimension(desiredWidth, widthMeasureSpec), this.measureDimension(pixels, heightMeasureSpec));
    }

    public void setHintBoxCloseListener(final HintBoxCloseListener hintBoxCloseListener) {
    }

    public void setHintBoxListener(HintBoxListener hintBoxListener) {
        this.listener = hintBoxListener;
    }

    /**
     * show() reads this flag, so set it before calling show().
     */
    public void setIsInfoBox(boolean infoBox) {
        this.infoBox = infoBox;
    }

    /**
     * Pivot calls go to the popup, not to this view.
     */
    @Override
    public void setPivotX(float x) {
        this.popup.setPivotX(x);
    }

    @Override
    public void setPivotY(float y) {
        this.popup.setPivotY(y);
    }
}
