/*
 * Draws a stack of drawables on top of each other, each fitted into the padded area while keeping
 * its aspect ratio. Two parallel lists hold the drawables and their colours by index; addLayer
 * appends to both, and setLayerColor and replaceLayer change one entry. addLayer and replaceLayer
 * re-fit bounds once the view has a size, and each change redraws. Layers are drawn in list order,
 * so later ones cover earlier ones.
 */
package ZendaTix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class LayeredImageView extends View {
    ArrayList layerColors = new ArrayList();
    ArrayList layers = new ArrayList();

    // Fits every layer into the padded area, keeping its aspect ratio and centering it.
    private void updateLayerBounds() {
        for (int i = 0; i < layers.size(); i++) {
            Drawable drawable = (Drawable) layers.get(i);
            int contentWidth = (getWidth() - getPaddingLeft()) - getPaddingRight();
            int contentHeight = (getHeight() - getPaddingTop()) - getPaddingBottom();
            float width = contentWidth;
            float height = contentHeight;
            // The side with the smaller scale limits the fit: a 200x100 area and a 50x50 drawable
            // give scales 4 and 2, so the width becomes 100 and the inset is 50 on each side.
            if (width / drawable.getIntrinsicWidth() > height / drawable.getIntrinsicHeight()) {
                int scaledWidth = (int) (height / drawable.getIntrinsicHeight() * drawable.getIntrinsicWidth());
                int inset = (int) ((contentWidth - scaledWidth) * 0.5f);
                drawable.setBounds(getPaddingLeft() + inset, getPaddingTop(), (getPaddingLeft() + contentWidth) - inset, getPaddingTop() + contentHeight);
            } else {
                int scaledHeight = (int) (width / drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight());
                int inset = (int) ((contentHeight - scaledHeight) * 0.5f);
                drawable.setBounds(getPaddingLeft(), getPaddingTop() + inset, getPaddingLeft() + contentWidth, (getPaddingTop() + contentHeight) - inset);
            }
        }
    }

    public void addLayer(Drawable drawable, int color) {
        layers.add(drawable);
        layerColors.add(Integer.valueOf(color));
        // Bounds are set here only when the view already has a size; otherwise onSizeChanged sets
        // them.
        if (getWidth() > 0 && getHeight() > 0) {
            updateLayerBounds();
        }
        invalidate();
    }

    public void setLayerColor(int color, int index) {
        // An index at or past the end changes nothing but still redraws.
        if (layers.size() > index) {
            layerColors.set(index, Integer.valueOf(color));
            ((Drawable) layers.get(index)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        invalidate();
    }

    public void replaceLayer(Drawable drawable, int index) {
        // The new drawable takes the colour stored for that index; an index outside the lists
        // throws from the list access.
        drawable.setColorFilter(((Integer) layerColors.get(index)).intValue(), PorterDuff.Mode.SRC_IN);
        layers.set(index, drawable);
        if (getWidth() > 0 && getHeight() > 0) {
            updateLayerBounds();
        }
        invalidate();
    }

    public LayeredImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < layers.size(); i++) {
            Drawable drawable = (Drawable) layers.get(i);
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayerBounds();
    }
}
