/*
 * Draws a horizontal slider: a centred title above a rounded track, with an oval knob whose pixel
 * offset along the track stands for a float value between minValue and maxValue. The value and
 * sliderOffset are kept in step in both directions: setValue goes from value to offset through
 * updateSliderOffset, while dragging and shift plus D-pad go from offset to value through
 * getValue, with the mapping mirrored for right-to-left layouts. onSizeChanged computes maxOffset
 * and the geometry that updateRects and onDraw use, so offsets are only meaningful after the first
 * size change. A listener, when set, hears value changes and releases, and setEnabled fades all
 * drawing with an alpha animator.
 */
package ZendaTix;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import app.filepicker.UnitConverter;

import res.StyleAttributes;

import zaltara.filemanager.R;

public class SliderView extends View
{
	/**
	 * Unused; comparisons against the value 1.0 use positionForOne and a 1 dp
	 * distance instead.
	 */
	final float epsilon = 0.01f;

	/** A listener for slider events. */
	public interface SliderViewListener
	{
		void onValueChanged(float value);

		void onSliderReleased();
	}

	// VIEW PROPERTIES
	private float minValue = 0;

	private float maxValue = 1;
	SliderViewListener listener;
	int width;
	int height;
	float textX;
	float textWidth;
	float sidePadding;
	float innerPadding;
	float sliderLeft;
	float trackLength;
	float maxOffset;
	/**
	 * Pixels from sliderLeft to the knob's left edge; touch and key handling clamp it to the range
	 * 0 to maxOffset.
	 */
	float sliderOffset;
	float sliderWidth;
	/**
	 * Applied to the text, track and knob paints on each draw; it is animated between 255 and 50
	 * by setEnabled.
	 */
	int alpha = 255;
	int textColor;
	int sliderColor = Color.RED;
	/**
	 * Knob offset at which the value is exactly 1.0, recomputed on each size change; a slow drag
	 * snaps to it.
	 */
	float positionForOne;
	float strokeInset;
	boolean dragging = false;
	boolean modifierHeld = false;
	String title;
	float value = 0.0f;
	Paint textPaint;
	Paint sliderPaint;
	Paint trackPaint;
	Paint coverPaint;
	Paint focusPaint;
	Paint selectPaint;
	RectF trackRect;
	RectF knobInnerRect;
	RectF knobRect;
	ValueAnimator alphaAnimator = new ValueAnimator();
	float lastTouchX;
	long lastTouchTime;
	float textSize;
	/**
	 * Pixel step for shift plus D-pad; it grows by one per key-down up to 5 and is reset by any
	 * key-up.
	 */
	int keyRepeatCount = 0;

	public SliderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleAttributes.sliderViewAttrs, 0, 0);
		try
		{
			// The indices refer to positions in StyleAttributes.sliderViewAttrs.
			minValue = a.getFloat(1, minValue);
			maxValue = a.getFloat(0, maxValue);
			textColor = a.getColor(3, ResourcesCompat.getColor(context.getResources(), R.color.originalTextColor, null));
			title = a.getString(2);
		}
		finally
		{
			a.recycle();
		}

		// The title must not be null, because onSizeChanged and setTitleText measure it and onDraw
		// draws it.
		if (title == null)
		{
			title = "";
		}

		// Set up the text paint
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(textColor);

		// Clamps the starting value of 0 into range; for example, a minimum of 0.5 makes the value
		// 0.5.
		if (value > maxValue)
		{
			value = maxValue;
		}

		if (value < minValue)
		{
			value = minValue;
		}

		sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		sliderPaint.setColor(sliderColor);
		sliderPaint.setStyle(Style.FILL);
		trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trackPaint.setColor(Color.GRAY);
		trackPaint.setStyle(Style.FILL);
		coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		coverPaint.setStyle(Style.FILL);
		coverPaint.setColor(getResources().getColor(R.color.standardBackground));
		focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		focusPaint.setColor(getResources().getColor(R.color.transparentfocus));
		selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectPaint.setColor(getResources().getColor(R.color.transparentselect));
		trackRect = new RectF();
		knobInnerRect = new RectF();
		knobRect = new RectF();
		alphaAnimator.setDuration(300L);

		alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animator)
			{
				// The cast holds because setEnabled fills the animator with setIntValues.
				alpha = (int) animator.getAnimatedValue();
				invalidate();
			}
		});

		setFocusable(true);
	}

	private float getSliderPositionForOne()
	{
		if (getLayoutDirection() == LAYOUT_DIRECTION_LTR)
		{
			// For example, with range 0 to 4 and maxOffset 200, this gives 50 in LTR and 150 in
			// RTL.
			return (1.0f - minValue) / (maxValue - minValue) * maxOffset;
		}
		else
		{
			return (maxValue - 1.0f) / (maxValue - minValue) * maxOffset;
		}
	}

	private void updateSliderOffset()
	{
		if (getLayoutDirection() == LAYOUT_DIRECTION_LTR)
		{
			// For example, with range 0 to 2, value 0.5 and maxOffset 200, the offset is 50 in LTR
			// and 150 in RTL.
			sliderOffset = (value - minValue) / (maxValue - minValue) * maxOffset;
		}
		else
		{
			sliderOffset = (maxValue - value) / (maxValue - minValue) * maxOffset;
		}
	}

	private float getValue()
	{
		if (getLayoutDirection() == LAYOUT_DIRECTION_LTR)
		{
			// Inverse of updateSliderOffset: an offset of 50 of 200 over the range 0 to 2 gives
			// 0.5 in LTR and 1.5 in RTL.
			return (sliderOffset / maxOffset) * (maxValue - minValue) + minValue;
		}
		else
		{
			return (1.0f - sliderOffset / maxOffset) * (maxValue - minValue) + minValue;
		}
	}

	public boolean isTouchOnSlider(MotionEvent event)
	{
		// The hit zone reaches one knob width to the left of the knob and one past its right edge,
		// so it is three knob widths wide.
		return (sliderLeft + sliderOffset - sliderWidth) < event.getX() && (sliderLeft + sliderOffset + (2 * sliderWidth)) > event.getX();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		textPaint.setAlpha(alpha);
		trackPaint.setAlpha(alpha);
		sliderPaint.setAlpha(alpha);

		// The highlight is drawn first so the title, track and knob sit on top of it.
		if (isFocused())
		{
			canvas.drawRect(0, 0, width, height, focusPaint);

			if (modifierHeld)
			{
				canvas.drawRect(0, 0, width, height, selectPaint);
			}
		}

		updateRects();

		canvas.drawText(title, textX, 0.33f * height, textPaint);
		canvas.drawRoundRect(trackRect, 0.1f * height, 0.1f * height, trackPaint);
		// Fills the knob with the cover colour first, so a translucent track paint doesn't show
		// the track through the knob.
		canvas.drawOval(knobRect, coverPaint);
		canvas.drawOval(knobRect, trackPaint);
		canvas.drawOval(knobInnerRect, sliderPaint);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previous)
	{
		super.onFocusChanged(focused, direction, previous);

		if (!focused)
		{
			modifierHeld = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Only shift plus D-pad moves the knob; a plain D-pad press falls through to
				// super.
				if (event.hasModifiers(KeyEvent.META_SHIFT_ON))
				{
					keyRepeatCount = Math.min(++keyRepeatCount, 5);
					// While the key is held, the knob moves 1, 2, 3, 4, 5, 5 and so on pixels per
					// repeat.
					sliderOffset = Math.min(Math.max(sliderOffset - keyRepeatCount, 0.0f), maxOffset);
					value = getValue();

					if (listener != null)
					{
						listener.onValueChanged(value);
					}

					invalidate();

					return true;
				}
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (event.hasModifiers(KeyEvent.META_SHIFT_ON))
				{
					keyRepeatCount = Math.min(++keyRepeatCount, 5);
					sliderOffset = Math.min(Math.max(sliderOffset + keyRepeatCount, 0.0f), maxOffset);
					value = getValue();

					if (listener != null)
					{
						listener.onValueChanged(value);
					}

					invalidate();

					return true;
				}
				break;

			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				modifierHeld = true;
				invalidate();
				break;

			default:
				break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Reset before the switch, so releasing any key restarts the acceleration.
		keyRepeatCount = 0;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				modifierHeld = false;
				invalidate();
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// A release is reported on any left or right key-up, whether or not shift is held.
				if (listener != null)
				{
					listener.onSliderReleased();
				}

				break;

			default:
				break;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// For example, with width 400 and height 100: textSize is 25, the paddings are 20,
		// sliderWidth is 27, trackLength is 320, sliderLeft is 26.5 and maxOffset is 306.5.
		textSize = height / 4.0f;
		textPaint.setTextSize(textSize);
		sidePadding = 0.05f * width;
		innerPadding = 0.05f * width;
		textWidth = textPaint.measureText(title);
		sliderWidth = 0.27f * height;
		trackLength = width - sidePadding - sidePadding - innerPadding - innerPadding;
		sliderLeft = width - innerPadding - innerPadding - trackLength - 0.5f * sliderWidth;
		strokeInset = Math.max(1.0f, height * 0.01f);
		trackRect = new RectF(width - innerPadding - innerPadding - 0.99f * trackLength, 0.5f * height, width - innerPadding - innerPadding - .02f * trackLength, 0.65f * height);
		maxOffset = width - innerPadding - innerPadding - sidePadding - sidePadding - 0.5f * sliderWidth;
		// This must follow maxOffset, so the current value keeps its place at the new width.
		updateSliderOffset();
		textX = 0.5f * (width - textWidth);
		updateRects();

		positionForOne = getSliderPositionForOne();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
		{
			return super.onTouchEvent(event);
		}

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// Touches that miss the knob fall through, so the knob can't be grabbed by tapping
				// the track.
				if (isTouchOnSlider(event))
				{
					lastTouchX = event.getX();
					lastTouchTime = event.getEventTime();
					dragging = true;
					// Returning true claims the gesture, so the move and up events arrive here.
					return true;
				}

				break;

			case MotionEvent.ACTION_MOVE:
				if (dragging)
				{
					// The knob follows the finger's movement since the last event, not its
					// absolute position.
					sliderOffset += event.getX() - lastTouchX;
					// Speed is the finger distance passed through UnitConverter.toDp, divided by
					// the milliseconds since the previous event.
					float speed = UnitConverter.toDp(Math.abs(event.getX() - lastTouchX)) / (event.getEventTime() - lastTouchTime);
					lastTouchX = event.getX();
					lastTouchTime = event.getEventTime();

					if (sliderOffset > maxOffset)
					{
						sliderOffset = maxOffset;
					}

					if (sliderOffset < 0)
					{
						sliderOffset = 0;
					}

					// Snap to the position of the value 1.0
					if (UnitConverter.toDp(Math.abs(sliderOffset - positionForOne)) < 1.0f
							&& speed < 1.0f)
					{
						// The knob snaps only when it is within 1 dp of the value 1.0 and moving
						// slowly, so fast drags pass over it.
						sliderOffset = positionForOne;
					}

					value = getValue();

					if (listener != null)
					{
						listener.onValueChanged(value);
					}

					invalidate();
					return true;
				}

				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only a drag that began on the knob reports a release.
				if (dragging)
				{
					dragging = false;

					if (listener != null)
					{
						listener.onSliderReleased();
					}

					return true;
				}

				break;

			default:
				break;
		}

		return super.onTouchEvent(event);
	}

	public void setCoverPaint(int color)
	{
		coverPaint.setColor(color);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// The fade starts from the current alpha, so a fade that is interrupted carries on from
		// where it stopped.
		int targetAlpha = enabled ? 0xFF : 50;

		alphaAnimator.setIntValues(alpha, targetAlpha);
		alphaAnimator.start();

		super.setEnabled(enabled);
	}

	public void setFont(Typeface font)
	{
		textPaint.setTypeface(font);
		invalidate();
	}

	public void setSliderColor(int color)
	{
		this.sliderColor = color;
		sliderPaint.setColor(sliderColor);
		invalidate();
	}

	/**
	 * Registers a callback to be invoked when the value changes or the slider is released.
	 *
	 * @param sliderViewListener the {@link SliderViewListener} to attach to this view
	 */
	public void setSliderViewListener(SliderViewListener sliderViewListener)
	{
		this.listener = sliderViewListener;
	}

	public void setTextColor(int color)
	{
		this.textColor = color;
		textPaint.setColor(this.textColor);
		invalidate();
	}

	public void setTitleText(String title)
	{
		this.title = title;
		textWidth = textPaint.measureText(title);
		textX = 0.5f * (width - textWidth);
		invalidate();
	}

	public void setValue(float newValue)
	{
		// For example, with range 0 to 2, setValue(3) stores 2; the listener is told even when the
		// change comes from code.
		value = Math.min(Math.max(newValue, minValue), maxValue);
		updateSliderOffset();

		if (listener != null)
		{
			listener.onValueChanged(value);
		}

		invalidate();
	}

	public void updateRects()
	{
		// The knob is 0.27 of the height tall, the same as sliderWidth, so it is drawn as a
		// circle.
		knobRect = new RectF(sliderLeft + sliderOffset, 0.44f * height, sliderLeft + sliderWidth + sliderOffset, 0.71f * height);
		// Insetting by strokeInset leaves a thin ring of track colour around the coloured knob
		// centre.
		knobInnerRect = new RectF(knobRect.left + strokeInset, knobRect.top + strokeInset, knobRect.right - strokeInset, knobRect.bottom - strokeInset);
	}
}
