/*
 * Draws a CornerRadii outline as a Drawable. Each bounds change rebuilds the path, and draw fills
 * it and then, for a positive stroke width, strokes the same path. Both paints start transparent,
 * so nothing shows until setFillColor or setStrokeColor is called, and each setter invalidates so
 * the new colour appears. The padding stored here reaches the view through getPadding.
 */
package drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Fills a CornerRadii (or ArrowBackground) shape and strokes it inside the bounds; also carries the view's padding. */
public class BackgroundBuilder extends Drawable {
    final CornerRadii shape;
    /**
     * Empty until the first bounds change, so drawing before setBounds draws nothing.
     * StateBackground clips to this field, so it must always hold the current outline.
     */
    Path path = new Path();
    final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Rect padding = new Rect();

    public BackgroundBuilder(CornerRadii shape) {
        this.shape = shape;
        fillPaint.setColor(Color.TRANSPARENT);
        strokePaint.setColor(Color.TRANSPARENT);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(shape.strokeWidth);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidateSelf();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidateSelf();
    }

    public void setPadding(float left, float top, float right, float bottom) {
        // Each side rounds to the nearest pixel, for example 2.5f becomes 3.
        padding.set(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }

    @Override
    public boolean getPadding(Rect rect) {
        rect.set(padding);
        // True when any side is non-zero: padding (0, 0, 4, 0) ORs to 4 and returns true.
        return (padding.left | padding.top | padding.right | padding.bottom) != 0;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        path = shape.buildPath(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, fillPaint);
        if (shape.strokeWidth > 0) {
            canvas.drawPath(path, strokePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
