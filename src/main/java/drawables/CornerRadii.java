/*
 * Holds a stroke width and corner radius and turns a bounds rectangle into a clockwise
 * rounded-rectangle path. The path is inset so that a stroke of that width is drawn fully inside
 * the bounds.
 */
package drawables;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** Stroke width and corner radius of a rounded-rectangle background (see BackgroundBuilder). */
public class CornerRadii {
    final float strokeWidth;
    final float cornerRadius;

    public CornerRadii(float strokeWidth, float cornerRadius) {
        this.strokeWidth = strokeWidth;
        this.cornerRadius = cornerRadius;
    }

    /** The outline inset by half the stroke, so the stroke stays inside the bounds. */
    RectF insetBox(Rect bounds) {
        // A 4 px stroke on bounds (0, 0, 100, 40) gives the box (2, 2, 98, 38).
        float half = strokeWidth * 0.5f;
        return new RectF(bounds.left + half, bounds.top + half, bounds.right - half, bounds.bottom - half);
    }

    Path buildPath(Rect bounds) {
        Path path = new Path();
        path.addRoundRect(insetBox(bounds), cornerRadius, cornerRadius, Path.Direction.CW);
        return path;
    }
}
