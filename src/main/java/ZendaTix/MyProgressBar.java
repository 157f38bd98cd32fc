/*
 * Draws a horizontal progress bar as a filled rectangle under a stroked outline, where the fill's
 * width is current's share of total. onSizeChanged places the outline inside the padding. Each
 * change to current or total recomputes the fill from that outline and redraws. increment,
 * setCurrent and setTotal keep current at or below total.
 */
package ZendaTix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import zaltara.filemanager.R;

public class MyProgressBar extends View {

	RectF outlineRect = new RectF();
	RectF progressRect = new RectF();
	Paint outlinePaint;
	Paint progressPaint;

	public long total;
	long current;

	private void initPaints(Context context) {
		outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setColor(Color.BLACK);
		outlinePaint.setStyle(Paint.Style.STROKE);
		float outlineSize = context.getResources().getDimension(R.dimen.progress_bar_outline);
		outlinePaint.setStrokeWidth(outlineSize);
		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(Color.RED);
		progressPaint.setStyle(Paint.Style.FILL);

		// These defaults give a 0 to 100 scale.
		total = 100;
		current = 0;
	}

	private void updateProgressRect() {
		// Before the first layout the outline is still empty, so the fill waits until
		// onSizeChanged calls here.
		if (getWidth() > 0) {
			// The fill ends at the same fraction of the outline as current is of total: with an
			// outline from 10 to 210 and current 25 of 100, right is 200*25/100+10 = 60.
			float right = (outlineRect.width() * current) / total + outlineRect.left;
			progressRect.set(outlineRect.left, outlineRect.top, right, outlineRect.bottom);
		}
	}

	public void increment(long delta) {
		current += delta;
		current = Math.min(current, total);
		updateProgressRect();
		invalidate();
	}

	public void setColors(int outlineColor, int progressColor) {
		outlinePaint.setColor(outlineColor);
		progressPaint.setColor(progressColor);
		invalidate();
	}

	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The fill is drawn first and the outline over it, so the border stays visible over the
		// progress.
		canvas.drawRect(progressRect, progressPaint);
		canvas.drawRect(outlineRect, outlinePaint);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		outlineRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		updateProgressRect();
	}

	public void setCurrent(long current) {
		this.current = current;
		this.current = Math.min(this.current, total);
		updateProgressRect();
		invalidate();
	}

	public void setTotal(long total) {
		this.total = total;
		// Shrinking total clips current to it, so the fill never extends past the outline.
		current = Math.min(current, total);
		updateProgressRect();
		invalidate();
	}
}
