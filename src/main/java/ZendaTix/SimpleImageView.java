/*
 * Shows one drawable scaled to fit inside the padding at its own aspect ratio, centered along
 * whichever axis has room to spare. The drawable comes from a resource attribute at construction
 * or from setDrawable. fitDrawable sets its bounds whenever the size changes, or when a new
 * drawable is set after layout. A color filter set through setColor is kept and applied again to
 * later drawables.
 */
package ZendaTix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import drawables.DrawableLoader;

import res.StyleAttributes;

public class SimpleImageView extends View {

	Drawable drawable;
	ColorFilter colorFilter;

	private void fitDrawable() {
		if (drawable != null) {
			int newWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			int newHeight = getHeight() - getPaddingTop() - getPaddingBottom();
			// The smaller of the two scales is the one that lets the drawable fit.
			float scaleX = (float)newWidth / drawable.getIntrinsicWidth();
			float scaleY = (float)newHeight / drawable.getIntrinsicHeight();
			// The space is relatively wider than the drawable, so the height is filled and the
			// width centered: 200x100 of content and a 50x50 drawable give scales 4 and 2, a width
			// of 100 and 50 px borders left and right.
			if (scaleX > scaleY) {
				int adjustedWidth = (int)(scaleY * drawable.getIntrinsicWidth());
				int border = (int)((newWidth - adjustedWidth) * 0.5f);
				drawable.setBounds(getPaddingLeft() + border, getPaddingTop(), getPaddingLeft() + newWidth - border, getPaddingTop() + newHeight);
			}
			else {
				// Otherwise the width is filled and the spare height is split above and below.
				int adjustedHeight = (int)(scaleX * drawable.getIntrinsicHeight());
				int border = (int)((newHeight - adjustedHeight) * 0.5f);
				drawable.setBounds(getPaddingLeft(), getPaddingTop() + border, getPaddingLeft() + newWidth, getPaddingTop() + newHeight - border);
			}
		}
	}

	public SimpleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleAttributes.SimpleImageView, 0, 0);
		// Index 0 names the drawable resource; -1 is passed to DrawableLoader as it is when the
		// attribute is absent.
		int resId = typedArray.getResourceId(0, -1);
		drawable = DrawableLoader.loadDrawable(context, resId);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (drawable != null)
			drawable.draw(canvas);

	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		fitDrawable();
	}

	public void setColor(int newColor) {
		colorFilter = new PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		drawable.setColorFilter(colorFilter);
		invalidate();
	}

	public void setDrawable(Drawable newDrawable) {
		drawable = newDrawable;
		// Carries a tint set earlier through setColor over to the new drawable.
		if (colorFilter != null)
			newDrawable.setColorFilter(colorFilter);
		// Before the first layout, onSizeChanged fits the drawable instead.
		if (getWidth() > 0 && getHeight() > 0)
			fitDrawable();
		invalidate();
	}
}
