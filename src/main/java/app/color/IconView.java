/*
 * A single icon that draws its drawable scaled to the content height, keeping the drawable's
 * aspect ratio, over a dialog_center background. onMeasure sets padding to 20% of the resolved
 * height times paddingMult and derives the width from that aspect ratio. onSizeChanged and the
 * drawable setters then place the drawable's bounds inside the padding, and onDraw clips to the
 * padded area before drawing. setIconColor tints the drawable with an SRC_IN filter, and both
 * setters apply the current color to a new drawable.
 */
package app.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import drawables.DrawableLoader;
import zaltara.filemanager.R;

public class IconView extends View {
    Drawable drawable;
    int iconColor;
    /**
     * Scales the padding fraction; 1 gives 20% of the height on each side.
     */
    float paddingMult = 1f;
    /**
     * Stored for callers through getType; this view's own code does not read it.
     */
    int type;

    public IconView(Context context) {
        super(context);
        this.setup(context);
    }

    public IconView(Context context, int drawableResource, int type) {
        super(context);
        drawable = DrawableLoader.loadDrawable(context, drawableResource);
        // mutate() gives this view its own drawable state, so the color filter from applyTint does
        // not change other drawables loaded from the same resource.
        if (drawable != null) {
            drawable = drawable.mutate();
        }
        this.type = type;
        this.setup(context);
    }

    /**
     * Width that keeps the intrinsic aspect ratio at this height, e.g. 48×24 intrinsic at 60 gives
     * 120. Returns 0 when there is no drawable.
     */
    private int scaleWidth(int height) {
        int width = 0;
        if (this.drawable != null) {
            width = (int) ((float) this.drawable.getIntrinsicWidth() * height / this.drawable.getIntrinsicHeight());
        }
        return width;
    }

    /**
     * EXACTLY takes the spec size, AT_MOST caps desiredSize at it, and any other mode keeps
     * desiredSize.
     */
    private int resolveDimension(int desiredSize, int measureSpec) {
        int size;
        size = desiredSize;
        int measureSpecSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            default: {
                break;
            }
            case MeasureSpec.EXACTLY: {
                size = measureSpecSize;
                break;
            }
            case MeasureSpec.AT_MOST: {
                size = Math.min(desiredSize, measureSpecSize);
                break;
            }
        }
        return size;
    }

    private void setup(Context context) {
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setBackground(DrawableLoader.loadDrawable(context, R.drawable.dialog_center));
    }

    /**
     * Bounds start at the top-left padding corner with the width scaled from the content height;
     * anything wider than the padded area is cut by the clip in onDraw. Uses getHeight, so it only
     * takes effect once the view has a size.
     */
    private void updateBounds() {
        if (drawable != null) {
            int height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
            int width = this.drawable.getIntrinsicWidth() * height / this.drawable.getIntrinsicHeight();
            this.drawable.setBounds(this.getPaddingLeft(), this.getPaddingTop(), this.getPaddingLeft() + width,  this.getPaddingTop() + height);
        }
    }

    private void applyTint() {
        if (this.drawable != null) {
            this.drawable.setColorFilter(new PorterDuffColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN));
        }
    }

    private int getDesiredHeight() {
        int height = 0;
        if (this.drawable != null) {
            height = this.drawable.getIntrinsicHeight();
        }
        return height;
    }

    public int getType() {
        return this.type;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.clipRect(this.getPaddingLeft(), this.getPaddingTop(), this.getWidth() - this.getPaddingRight(), this.getHeight() - this.getPaddingBottom());
        if (this.drawable != null) {
            this.drawable.draw(canvas);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height comes first because padding depends on it, and the desired height here adds the
        // padding left by the previous pass. E.g. an EXACTLY height of 100 with paddingMult 1
        // gives padding 20 and content 60, and a 48×24 drawable then needs 120 + 40 = 160 wide.
        int height = this.resolveDimension(this.getDesiredHeight() + this.getPaddingTop() + this.getPaddingBottom(), heightMeasureSpec);
        int padding = (int) (this.paddingMult * 0.2F * height);
        this.setPadding(padding, padding, padding, padding);
        this.setMeasuredDimension(this.resolveDimension(this.scaleWidth(height - this.getPaddingTop() - this.getPaddingBottom()) + this.getPaddingLeft() + this.getPaddingRight(), widthMeasureSpec), height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.updateBounds();
    }

    public void setDrawable(int drawableResource) {
        this.drawable = DrawableLoader.loadDrawable(this.getContext(), drawableResource);
        if (this.drawable != null) {
            // As in the constructor: the color filter must not reach other users of the resource.
            this.drawable = this.drawable.mutate();
        }
        this.applyTint();
        if (this.getWidth() > 0) {
            this.updateBounds();
        }
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
        this.applyTint();
    }

    public void setPaddingMult(final float paddingMult) {
        this.paddingMult = paddingMult;
    }

    /**
     * As setDrawable(int): bounds are set here once laid out, before that in onSizeChanged.
     */
    public void setDrawable(Drawable drawable) {
        // Not mutated, unlike the resource setter, so the tint applied next lands on the caller's
        // drawable object.
        this.drawable = drawable;
        applyTint();
        if (this.getWidth() > 0) {
            this.updateBounds();
        }
    }
}
