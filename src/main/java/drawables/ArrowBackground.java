/*
 * Builds the bubble's outline from the box that CornerRadii.insetBox gives. The box is shrunk by
 * padding on the arrow side, and a triangle with a base 2 × padding wide is joined to it. The
 * triangle's tip lies on the box's original edge. Position 6 falls back to the plain rounded box.
 */
package drawables;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/** HintBox's bubble: a rounded box with an arrow whose tip is the top or bottom corner or edge centre. */
public class ArrowBackground extends CornerRadii {
    /** 0/1/2: box below the point, arrow on the top edge at left/centre/right; 3/4/5: box above, arrow on the bottom edge; 6: no arrow. */
    final int arrowPosition;
    /** Height of the arrow; the box is inset by it on the arrow side. */
    final int padding;

    public ArrowBackground(float strokeWidth, int arrowPosition, float cornerRadius, int padding) {
        super(strokeWidth, cornerRadius);
        this.arrowPosition = arrowPosition;
        this.padding = padding;
    }

    @Override
    Path buildPath(Rect bounds) {
        if (arrowPosition == 6) {
            return super.buildPath(bounds);
        }
        RectF box = insetBox(bounds);
        boolean below = arrowPosition < 3;
        // The tip is taken before the inset, so it stays on the outer edge, and the arrow's height
        // equals padding.
        float tipY = below ? box.top : box.bottom;
        if (below) {
            box.top += padding;
        } else {
            box.bottom -= padding;
        }
        float baseY = below ? box.top : box.bottom;
        // The tip sits on the point; a corner arrow leans from a base just clear of the rounded corner.
        int column = arrowPosition % 3;
        float tipX = column == 0 ? box.left : column == 1 ? box.centerX() : box.right;
        float baseX = column == 0 ? box.left + cornerRadius + padding
                : column == 1 ? tipX : box.right - cornerRadius - padding;
        Path path = new Path();
        path.addRoundRect(box, cornerRadius, cornerRadius, Path.Direction.CW);
        Path arrow = new Path();
        arrow.moveTo(baseX - padding, baseY);
        arrow.lineTo(tipX, tipY);
        arrow.lineTo(baseX + padding, baseY);
        arrow.close();
        // The union merges the box and the arrow into one outline, with no edge drawn between
        // them.
        path.op(arrow, Path.Op.UNION);
        return path;
    }
}
