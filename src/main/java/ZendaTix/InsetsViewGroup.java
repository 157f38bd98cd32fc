/*
 * Holds a single child inside margins taken from the static inset fields of
 * FileManagerBaseActivity and paints the primary theme colour into those margins. onMeasure
 * shrinks the child by the insets, onLayout offsets it and recomputes the coloured bands, and
 * onDraw paints the bands behind the child. The inset fields are read on every pass, so a new
 * layout pass is what applies changed inset values.
 */
package ZendaTix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.color.ThemeColors;

import zaltara.filemanager.FileManagerBaseActivity;

public class InsetsViewGroup extends ViewGroup {
    ColorDrawable sideInsetDrawable = new ColorDrawable();
    ColorDrawable topInsetDrawable = new ColorDrawable();

    private void initColors(Context context) {
        // ViewGroups skip onDraw unless this flag is cleared, and the bands are painted there.
        setWillNotDraw(false);
        ThemeColors colors = ThemeColors.getInstance();
        topInsetDrawable.setColor(colors.primaryColor);
        sideInsetDrawable.setColor(colors.primaryColor);
    }

    private void updateInsetBounds() {
        // Only one side band is drawn: a left strip of width insetRight if that is positive, else
        // a right strip of width insetBottom, else a bottom strip of height insetTop; these match
        // the gaps left around the child.
        if (FileManagerBaseActivity.insetRight > 0) {
            sideInsetDrawable.setBounds(0, 0, FileManagerBaseActivity.insetRight, getHeight());
        } else if (FileManagerBaseActivity.insetBottom > 0) {
            sideInsetDrawable.setBounds(getWidth() - FileManagerBaseActivity.insetBottom, 0, getWidth(), getHeight());
        } else {
            sideInsetDrawable.setBounds(0, getHeight() - FileManagerBaseActivity.insetTop, getWidth(), getHeight());
        }
        topInsetDrawable.setBounds(0, 0, getWidth(), FileManagerBaseActivity.insetLeft);
    }

    public InsetsViewGroup(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initColors(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        sideInsetDrawable.draw(canvas);
        topInsetDrawable.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildAt(0);
        // The child is expected at index 0; it is offset by insetRight horizontally and insetLeft
        // vertically, and other children are neither measured nor placed.
        child.layout(FileManagerBaseActivity.insetRight, FileManagerBaseActivity.insetLeft, FileManagerBaseActivity.insetRight + child.getMeasuredWidth(), FileManagerBaseActivity.insetLeft + child.getMeasuredHeight());
        updateInsetBounds();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // forceLayout makes the child measure again even when its specs are unchanged, since the
        // insets behind them may have changed.
        getChildAt(0).forceLayout();
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec((width - FileManagerBaseActivity.insetRight) - FileManagerBaseActivity.insetBottom, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((height - FileManagerBaseActivity.insetLeft) - FileManagerBaseActivity.insetTop, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateInsetBounds();
    }
}
