/*
 * Draws one line of title text that is centered when it fits and scrolls left through one cycle
 * when it is wider than the view. setText and setTextSize rebuild a StaticLayout sized to the
 * text's own width and request a new measure, and onMeasure fits that width to the parent's spec.
 * updateScroll runs on each size or text change. It either centers the text or starts a
 * ValueAnimator that moves it left by its width plus a gap, and onDraw adds a second copy after
 * the gap. The end listener resets the offset, and detaching cancels a running scroll.
 */
package ZendaTix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.filepicker.UnitConverter;

import res.StyleAttributes;

import zaltara.filemanager.R;

public class MyTitleBar extends View {

	TextPaint textPaint;
	StaticLayout layout;
	String text = "";
	float baseOffset;
	float animOffset;
	float animSpacing;
	boolean repeating = false;
	ValueAnimator animator = new ValueAnimator();
	float textSize;

	int textColor;

	/**
	 * Any running scroll is stopped and the offset is reset before a mode is chosen, so a change
	 * of text or size never continues an old animation.
	 */
	private void updateScroll() {
		if (animator != null && animator.isRunning())
			animator.cancel();
		repeating  = false;
		animOffset = 0f;
		// With no text, or before the first layout, nothing is positioned; onSizeChanged calls
		// here again once the view has a width.
		if (text.length() > 0 && getWidth() > 0) {
			// Text wider than the view scrolls. Narrower text is shifted by half the spare width,
			// so a 300 px view and 200 px of text give an offset of 50.
			if (layout.getWidth() > getWidth()) {
				baseOffset    = 0f;
				repeating = true;
				// Goes from 0 to minus (text width + spacing); at the end the second copy drawn in
				// onDraw sits exactly where the first started.
				animator.setFloatValues(0f, -layout.getWidth() - animSpacing);
				// The duration is 30 times the distance as returned by UnitConverter.toDp, so it
				// grows with the distance and the speed stays the same for any text length.
				animator.setDuration((long) (30f * UnitConverter.toDp(layout.getWidth() + animSpacing)));
				// Started through post, on a later pass of the message queue instead of inside
				// this layout callback.
				post(new Runnable() {public void run() {animator.start();}});
			}
			else
				baseOffset = (getWidth() - layout.getWidth()) * 0.5f;
		}
	}

	/**
	 * EXACTLY takes the spec's size, AT_MOST caps the wanted size at it, and UNSPECIFIED keeps the
	 * wanted size.
	 */
	private int measureSize(int size, int spec) {
		int result = size;
		int specSize =  MeasureSpec.getSize(spec);
		int specMode = MeasureSpec.getMode(spec);
		if (specMode == MeasureSpec.EXACTLY)
			result = specSize;
		else if (specMode == MeasureSpec.AT_MOST)
			result = Math.min(size, specSize);
		return result;
	}

	public void createLayout() {
		// The text's own width plus one for the dropped fraction, so the layout keeps the text on
		// one line instead of wrapping it.
		int width = (int)Layout.getDesiredWidth(text, textPaint) + 1;
		layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
	}

	public MyTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleAttributes.MyTitleBar, 0, 0);
		try {
			// Index 0 is the text size, defaulting to UnitConverter.toPixels(15f), and index 1 is
			// the text color, white by default.
			textSize = a.getDimension(0, UnitConverter.toPixels(15f));
			textColor = a.getColor(1, Color.WHITE);
		}
		finally {
			a.recycle();
		}

		textPaint  = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(textSize);
		textPaint.setColor(textColor);

		animSpacing = getResources().getDimension(R.dimen.animate_space);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				animOffset = (Float)animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animOffset = 0f;
				repeating  = false;
				invalidate();
			}
		});
		animator.setInterpolator(new LinearInterpolator());
	}

	/**
	 * Needs layout to exist already; onMeasure calls getDesiredWidth first, and that call rebuilds
	 * it.
	 */
	private int getDesiredHeight() {
		return layout.getHeight();
	}

	private int getDesiredWidth() {
		createLayout();
		return layout.getWidth();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (animator != null && animator.isRunning())
			animator.cancel();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// baseOffset centers text that fits; animOffset moves the text left while it scrolls.
		canvas.translate(baseOffset + animOffset, 0f);
		layout.draw(canvas);
		if (repeating) {
			// The second copy follows the first after the gap and fills the space the first one
			// leaves behind.
			canvas.translate(layout.getWidth() + animSpacing, 0f);
			layout.draw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int desiredWidth = getDesiredWidth() + getPaddingLeft() + getPaddingRight();
		int desiredHeight = getDesiredHeight() + getPaddingTop() + getPaddingBottom();

		int width = measureSize(desiredWidth, widthSpec);
		int height = measureSize(desiredHeight, heightSpec);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		updateScroll();
	}

	public void setText(String text) {
		this.text = text;
		createLayout();
		// A new length changes the measured width, so the parent must lay out again.
		requestLayout();
		updateScroll();
		invalidate();
	}

	public void setTextColor(int textColor) {
		textPaint.setColor(textColor);
		invalidate();
	}

	public void setTextSize(float size) {
		textPaint.setTextSize(size);
		createLayout();
		requestLayout();
		updateScroll();
	}
}
