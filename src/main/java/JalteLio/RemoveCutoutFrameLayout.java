/*
 * Insets its single child by the display cutout sizes that PassAllInsetsFrameLayout stores in
 * FileManagerBaseActivity's static fields, so those values come from the latest insets dispatch.
 * onMeasure and onLayout both check AppSettings.cutoutDisplay. When it equals 3 the child fills
 * the whole layout; otherwise it is shrunk and offset by the four cutout sizes. Only child 0 is
 * measured and placed.
 */
package JalteLio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.color.AppSettings;
import zaltara.filemanager.FileManagerBaseActivity;

public class RemoveCutoutFrameLayout extends FrameLayout {
    public RemoveCutoutFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Must match the branch in onMeasure, or the child would be placed at a size it was not
        // measured for; e.g. cutoutTop 80 places the child from y = 80 down to the bottom edge.
        if (AppSettings.getInstance().cutoutDisplay != 3)
            getChildAt(0).layout(FileManagerBaseActivity.cutoutLeft, FileManagerBaseActivity.cutoutTop,
                    getWidth() - FileManagerBaseActivity.cutoutRight, getHeight() - FileManagerBaseActivity.cutoutBottom);
        else
            getChildAt(0).layout(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View child = getChildAt(0);
        if (AppSettings.getInstance().cutoutDisplay != 3) {
            child.measure(MeasureSpec.makeMeasureSpec(width - FileManagerBaseActivity.cutoutLeft - FileManagerBaseActivity.cutoutRight, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - FileManagerBaseActivity.cutoutTop - FileManagerBaseActivity.cutoutBottom, MeasureSpec.EXACTLY));
        }
        else {
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }
}
