/*
 * Keeps a content child clear of the system bars and paints a coloured strip where the navigation
 * bar sits. On each insets dispatch it records bar, tappable and cutout sizes into its public
 * fields and into static fields of FileManagerBaseActivity. It then moves the strip and passes a
 * trimmed copy of the insets to child 0 and the full insets to child 1. onMeasure and onLayout
 * read those same fields to shrink child 0 by the left, right and bottom insets while child 1
 * fills the whole view. Exactly the first two children are used, and both must exist.
 */
package JalteLio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import zaltara.filemanager.FileManagerBaseActivity;

public class PassAllInsetsFrameLayout extends FrameLayout {

    /**
     * Coloured strip drawn behind the navigation bar; it is red until setNavigationBackground
     * changes it, and updateNavigationBounds places it.
     */
    ColorDrawable navigationBackground;

    private void initView(Context context) {
        navigationBackground = new ColorDrawable();
        // FrameLayout skips onDraw by default, so without this the strip would never be painted.
        setWillNotDraw(false);
        navigationBackground.setColor(Color.RED);
        // Asks to be laid out under the status and navigation bars, so the insets arrive here and
        // this layout reserves that space itself.
        setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public PassAllInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Bar insets in pixels from the latest dispatch; onMeasure, onLayout and
     * updateNavigationBounds read them, so they stay 0 until the first insets arrive.
     */
    public int insetTop = 0;
    public int insetLeft = 0;
    public int insetRight = 0;
    public int insetBottom = 0;
    public int systemInsetBottom = 0;
    public int tappableInsetBottom = 0;
    /**
     * Display cutout sizes, set to 0 below Android P.
     */
    public int cutoutLeft = 0;
    public int cutoutTop = 0;
    public int cutoutRight = 0;
    public int cutoutBottom = 0;


    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {

        WindowInsetsCompat windowInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(insets);
        Insets barInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets stableBarInsets = windowInsetsCompat.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());


        // From R on the values from getInsetsIgnoringVisibility are used, and before R those from getInsets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insetLeft = stableBarInsets.left;
            insetRight = stableBarInsets.right;
            insetTop = stableBarInsets.top;
            insetBottom = stableBarInsets.bottom;
        }
        else {
            insetLeft = barInsets.left;
            insetRight = barInsets.right;
            insetTop = barInsets.top;
            insetBottom = barInsets.bottom;
        }


        // Raw system window bottom inset from the platform API, kept apart from the bar-only
        // insetBottom.
        systemInsetBottom = insets.getSystemWindowInsetBottom();

        tappableInsetBottom = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.tappableElement()).bottom;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            Insets cutoutInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout());

            cutoutLeft = cutoutInsets.left;
            cutoutTop = cutoutInsets.top;
            cutoutRight = cutoutInsets.right;
            cutoutBottom = cutoutInsets.bottom;
        }
        else {
            cutoutLeft = 0;
            cutoutTop = 0;
            cutoutRight = 0;
            cutoutBottom = 0;
        }
        // Copied into static fields so other layouts, such as RemoveCutoutFrameLayout, can read
        // them. The cutout sizes go into cutoutLeft, cutoutTop, cutoutRight and cutoutBottom.
        FileManagerBaseActivity.insetLeft = insetLeft;
        FileManagerBaseActivity.insetRight = insetRight;
        FileManagerBaseActivity.insetTop = insetTop;
        FileManagerBaseActivity.insetBottom = insetBottom;
        FileManagerBaseActivity.systemInsetBottom = systemInsetBottom;
        FileManagerBaseActivity.tappableInsetBottom = tappableInsetBottom;
        FileManagerBaseActivity.cutoutLeft = cutoutLeft;
        FileManagerBaseActivity.cutoutTop = cutoutTop;
        FileManagerBaseActivity.cutoutRight = cutoutRight;
        FileManagerBaseActivity.cutoutBottom = cutoutBottom;

        // Also called from onSizeChanged, because the bounds use getWidth and getHeight, which are
        // 0 before the first layout.
        updateNavigationBounds();

        // Subtracts what this layout already reserves; e.g. a 126 px system bottom inset with
        // insetBottom 126 leaves 0 for the content child. Top is passed unchanged because child 0
        // is not shifted down, so it must pad for the status bar itself.
        int left = insets.getSystemWindowInsetLeft() - insetLeft;
        int right = insets.getSystemWindowInsetRight() - insetRight;
        int bottom = insets.getSystemWindowInsetBottom() - insetBottom;
        int top = insetTop;
        // The content child gets the insets without the parts this layout already keeps free
        WindowInsets contentInsets = insets.replaceSystemWindowInsets(left, top, right, bottom);
        getChildAt(0).dispatchApplyWindowInsets(contentInsets);
        // The full-size child 1 gets the insets untouched, and the insets are returned unconsumed.
        getChildAt(1).dispatchApplyWindowInsets(insets);

        return insets;
    }

    /**
     * Puts the strip on the side the bar occupies, testing left, then right, then bottom. E.g. a
     * 1080×2340 view with only insetBottom 126 gives bounds (0, 2214, 1080, 2340); with every
     * inset 0 the bottom branch yields an empty strip.
     */
    private void updateNavigationBounds() {
        if (insetLeft > 0) {
            navigationBackground.setBounds(0, 0, insetLeft, getHeight());
        }
        else if (insetRight > 0) {
            navigationBackground.setBounds(getWidth() - insetRight, 0, getWidth(), getHeight());
        }
        else {
            navigationBackground.setBounds(0, getHeight() - insetBottom, getWidth(), getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        navigationBackground.draw(canvas);
    }

    public void setNavigationBackground(int color) {
        navigationBackground.setColor(color);
        // Redraws so the new colour shows at once.
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Top stays 0 even when insetTop is set, matching the height measured in onMeasure.
        getChildAt(0).layout(insetLeft,0, getWidth() - insetRight, getHeight() - insetBottom);

        int backgroundLeft = 0;
        int backgroundRight = getWidth();
        int backgroundTop = 0;
        int backgroundBottom = getHeight();

        // The background is always at the full size of this PassAllInsetsFrameLayout
        getChildAt(1).layout(backgroundLeft, backgroundTop, backgroundRight, backgroundBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Makes child 1 lay out again even when its exact size has not changed.
        getChildAt(1).forceLayout();

        // Child 0 gets an exact width minus the left and right insets and a height minus only the
        // bottom inset; e.g. 1080×2340 with insetBottom 126 gives 1080×2214.
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width - insetLeft - insetRight, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - insetBottom, MeasureSpec.EXACTLY));
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateNavigationBounds();
    }


}
