/*
 * Works out text sizes that let a string fit a box. computeFittedSize scales a start size down by
 * the ratio of available to measured width and height, and fitTextToView applies it to a
 * TextView's padded area with a 1% margin. The findMax methods instead search sizes from 1000 in
 * steps that shrink tenfold, and findMaxTextSize keeps the smaller of the width and height
 * results.
 */
package app.filepicker;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.widget.TextView;

public abstract class TextFitUtil
{
    public static float computeFittedSize(float startSize, float maxWidth, float maxHeight, String text, android.graphics.Paint paint)
    {
        float rtnSize=startSize;
        android.graphics.Rect textRect=new android.graphics.Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        // Assumes bounds grow linearly with size: a 40px start measuring 200 wide against a 100
        // limit gives 20.
        rtnSize=Math.min(rtnSize, (rtnSize * maxWidth / textRect.width()));
        rtnSize=Math.min(rtnSize, (rtnSize * maxHeight / textRect.height()));
        return rtnSize;
    }

    public static void fitTextToView(TextView tv)
    {
        float originalSize = tv.getTextSize();
        final float safety = 0.99f;
        float fittedSize = computeFittedSize(originalSize, safety*(tv.getMeasuredWidth() - tv.getPaddingLeft() - tv.getPaddingRight()), safety*(tv.getMeasuredHeight() - tv.getPaddingTop() - tv.getPaddingBottom()), tv.getText().toString(), tv.getPaint());
        // Only shrinks, so text that already fits keeps its size.
        if(fittedSize< originalSize) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fittedSize);
        }
    }

    public static float findMaxTextSizeForWidth(String numberStr, Paint p, float maxWidth) {
        if (numberStr == null || numberStr.length() == 0) {
            return 0f;
        }

        // Copy paint to not corrupt others
        Paint text = new Paint(p);

        // Trace, if width first reaches the limit at 1350: 1000 and 2000 are tried, 2000
        // overshoots, so back to 1000 and step 100; 1400 overshoots, back to 1300 and step 10;
        // 1350 overshoots, back to 1340 and step 1; 1350 then returns 1349.
        int size = 1000;
        int step = 1000;
        while (true) {
            text.setTextSize(size);
            float width = text.measureText(numberStr);
            if (width >= maxWidth) {
                if (step == 1)
                    return size-1;
                else {
                    size -= step;
                    step /= 10;
                }
            }
            size += step;
        }
    }

    public static float findMaxTextSizeForHeight(String numberStr, Paint p, float maxHeight) {
        if (numberStr == null || numberStr.length() == 0) {
            return 0f;
        }

        // Copy paint to not corrupt others
        Paint text = new Paint(p);
        Rect bounds = new Rect();

        int size = 1000;
        int step = 1000;
        while (true) {
            text.setTextSize(size);
            text.getTextBounds(numberStr, 0, numberStr.length(), bounds);
            // Same search as for width, but against the height of the measured text bounds.
            if (bounds.height() >= maxHeight) {
                if (step == 1)
                    return size-1;
                else {
                    size -= step;
                    step /= 10;
                }
            }
            size += step;
        }
    }

    // Calculate the max text size to fit in the rect whose left-top is (0,0) and right-bottom is (maxWidth-1, maxHeight-1)
    public static float findMaxTextSize(String numberStr, Paint p, float maxWidth, float maxHeight) {
        float sizeForHeight=findMaxTextSizeForHeight(numberStr,p,maxHeight);
        float sizeForWidth=findMaxTextSizeForWidth(numberStr,p,maxWidth);
        // The smaller size satisfies both limits at once.
        return Math.min(sizeForHeight, sizeForWidth);
    }
}
