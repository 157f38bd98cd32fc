/*
 * Draws one of two BackgroundBuilders depending on press and focus, and while either state is
 * present overlays a highlight drawable clipped to that builder's outline. onStateChange reduces
 * the state set to one highlighted flag and reports a change only when the flag flips, which is
 * what makes the framework redraw. Bounds are copied to the chosen builder on every draw, and
 * padding always comes from the normal builder.
 */
package drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** Button background: its BackgroundBuilder, and while pressed or focused the pressed one with a highlight over its shape. */
public class StateBackground extends Drawable {
    final Drawable highlight;
    final BackgroundBuilder normal;
    final BackgroundBuilder pressed;
    boolean highlighted;

    public StateBackground(int pressedColor, BackgroundBuilder content) {
        // The single-builder form uses the same builder for both states and a flat colour as the
        // highlight.
        this(new ColorDrawable(pressedColor), content, content);
    }

    public StateBackground(Drawable highlight, BackgroundBuilder normal, BackgroundBuilder pressed) {
        this.highlight = highlight;
        this.normal = normal;
        this.pressed = pressed;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean on = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed || s == android.R.attr.state_focused) {
                on = true;
            }
        }
        boolean changed = on != highlighted;
        highlighted = on;
        return changed;
    }

    @Override
    public boolean getPadding(Rect rect) {
        return normal.getPadding(rect);
    }

    @Override
    public void draw(Canvas canvas) {
        // A builder may be shared by several backgrounds, so it gets these bounds on each draw.
        BackgroundBuilder content = highlighted ? pressed : normal;
        content.setBounds(getBounds());
        content.draw(canvas);
        if (highlighted) {
            // save and restore keep the clip from reaching anything drawn on this canvas
            // afterwards.
            canvas.save();
            canvas.clipPath(content.path);
            highlight.setBounds(getBounds());
            highlight.draw(canvas);
            canvas.restore();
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
