/*
 * Lays out file cells in one row. setChildWidth stores the column step and left margin and passes
 * the step to every cell as its icon size. onMeasure makes the row as tall as its tallest child,
 * and onLayout places each child in its column. All children must be FileElementView, because
 * setChildWidth and refresh cast them.
 */
package views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import BrareRo.FileElementView;

/** One row of FileList cells, placed side by side from sideMargin at childWidth steps. */
public class ItemRow extends ViewGroup
{
    int childWidth;
    int sideMargin;

    public ItemRow(Context context)
    {
        super(context);
    }

    public void setChildWidth(int childWidth, int sideMargin)
    {
        this.childWidth = childWidth;
        this.sideMargin = sideMargin;
        for(int i = 0; i < getChildCount(); ++i)
            ((FileElementView)getChildAt(i)).setIconSize(childWidth);
    }

    public void refresh()
    {
        for(int i = 0; i < getChildCount(); ++i)
            ((FileElementView)getChildAt(i)).refreshVisibility();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        // Grid cells take their icon size; list cells fill the row.
        for(int i = 0; i < getChildCount(); ++i)
        {
            View child = getChildAt(i);
            // Each child may use up to the row width minus the margin, with no limit on height.
            child.measure(MeasureSpec.makeMeasureSpec(width - sideMargin, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for(int i = 0; i < getChildCount(); ++i)
        {
            View child = getChildAt(i);
            // With sideMargin 8 and childWidth 120, child 2 starts at x = 248.
            int x = sideMargin + i * childWidth;
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}
