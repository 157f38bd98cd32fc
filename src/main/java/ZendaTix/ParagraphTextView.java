/*
 * Lays out and draws a vertical stack of spannable paragraphs, each with its own StaticLayout and
 * paint, and sends touches and clicks to the spans under the finger. onMeasure sizes the view from
 * the widest paragraph, rebuilds every layout at the resulting width and adds up their heights.
 * onDraw draws the paragraphs top to bottom and records each one's position for hit tests. Touch
 * events set the pressed state of TouchableSpans, and performClick sends the last release point to
 * every ClickableSpan under it. A SpanWatcher on each text requests a layout or a redraw when its
 * spans are added, removed or changed.
 */
package ZendaTix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.UpdateAppearance;
import android.text.style.UpdateLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import spans.ParagraphLayoutSpan;
import spans.TouchableSpan;

import java.util.ArrayList;

import res.StyleAttributes;

public class ParagraphTextView extends View {

	/**
	 * Holds Paragraph objects; null entries are skipped when measuring and drawing.
	 */
	ArrayList paragraphs = new ArrayList();
	/**
	 * Used for paragraphs that setText creates later; the setters also pass new values on to
	 * existing paragraphs.
	 */
	float textSize = 10f;
	int   textColor = Color.BLACK;

	public class Paragraph {

		/**
		 * Built by buildLayout during measure; before that it is null, and measureHeight then
		 * reports 0.
		 */
		StaticLayout layout;
		SpannableString text;
		TextPaint paint;
		float spacingMult = 1f;
		float spacingAdd  = 1f;
		boolean includePad = false;
		Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
		/**
		 * Where draw last placed this paragraph, used to turn view touch points into layout
		 * coordinates.
		 */
		float x;
		float y;
		private final Path path = new Path();
		private final RectF bounds = new RectF();

		/**
		 * Scratch objects reused by isTouchingSpan on every hit test.
		 */
		Region clipRegion = new Region();
		Region tapRegion = new Region();
		RectF tmpBounds = new RectF();

		/**
		 * linkColor goes on the paint directly; the pressed color goes in the paint's
		 * drawableState as a one-element array.
		 */
		public void applyLinkColors(int linkColor, int linkColorPressed) {
			paint.linkColor = linkColor;
			int[] array = new int[1];
			array[0] = linkColorPressed;
			paint.drawableState = array;
		}

		public void setTextColor(int textColor) {
			paint.setColor(textColor);
		}

		public void setTextSize(float textSize) {
			paint.setTextSize(textSize);
		}

		public void setTypeface(Typeface typeface) {
			paint.setTypeface(typeface);
		}

		// Determines if a point lies on the text of a span
		private boolean isTouchingSpan(Object span, float x, float y) {
			// Compute the region covered by the span's text
			layout.getSelectionPath(text.getSpanStart(span), text.getSpanEnd(span), path);
			// The path's bounding box, truncated to ints, clips the path into a region that can
			// test integer points.
			path.computeBounds(tmpBounds, false);
			tapRegion.set((int)tmpBounds.left, (int)tmpBounds.top, (int)tmpBounds.right, (int)tmpBounds.bottom);
			clipRegion.setPath(path, tapRegion);
			// See if this region contains the tap, taken into the paragraph's drawn position
			return clipRegion.contains((int)(x - this.x), (int)(y - this.y));
		}

		// Calls onClick on every clickable span under the point
		public void dispatchClick(View parent, float x, float y) {
			// Check for each span and handle the corresponding event
			for (Object span : text.getSpans(0, text.length(), Object.class)) {
				// Every span is scanned, so all overlapping clickable spans under the point
				// receive onClick.
				if (span instanceof ClickableSpan) {
					if (isTouchingSpan(span, x, y))
						((ClickableSpan)span).onClick(parent);
				}
			}
		}

		public boolean handleTouch(MotionEvent event) {
			boolean result = false;
			float x = event.getX();
			float y = event.getY();
			for (Object span : text.getSpans(0, text.length(), Object.class)) {
				if (span instanceof TouchableSpan) {
					switch (event.getAction()) {
						// On release or cancel, every pressed span is released wherever the finger
						// is, and result reports that a redraw is needed.
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							TouchableSpan touchableSpan = (TouchableSpan)span;
							if (touchableSpan.isPressed()) {
								result = true;
								touchableSpan.setPressed(false);
							}
							break;

						case MotionEvent.ACTION_DOWN:
							// A press starts only on a span under the finger.
							if (isTouchingSpan(span, x, y)) {
								result = true;
								touchableSpan = (TouchableSpan)span;
								touchableSpan.setPressed(true);
							}
							break;

						case MotionEvent.ACTION_MOVE:
							touchableSpan = (TouchableSpan)span;
							// Dragging off a pressed span releases it; dragging back onto it does
							// not press it again.
							if (touchableSpan.isPressed() && !isTouchingSpan(span, x, y)) {
								result = true;
								touchableSpan.setPressed(false);
							}
							break;
					}
				}
			}
			return result;
		}

		public void buildLayout(int width) {
			ParagraphLayoutSpan[] spans = text.getSpans(0, text.length(), ParagraphLayoutSpan.class);
			// Layout settings come from the first ParagraphLayoutSpan found; without one, the
			// values from before (the defaults at first) stay in use.
			if (spans.length > 0) {
				ParagraphLayoutSpan referenceSpan = spans[0];
				alignment = referenceSpan.alignment;
				spacingMult = referenceSpan.spacingMult;
				spacingAdd = referenceSpan.spacingAdd;
				includePad = referenceSpan.includePad;
			}
			// Rebuilt on every measure, since the available width may change.
			layout = new StaticLayout(text, paint, width, alignment, spacingMult, spacingAdd, includePad);
		}

		public void draw(Canvas canvas, float parentX, float parentY) {
			x = parentX;
			y = parentY;
			// save and restore keep this translation from affecting the next paragraph, which
			// onDraw positions separately.
			canvas.save();
			canvas.translate(x,y);
			layout.draw(canvas);
			canvas.restore();
		}

		public float measureHeight() {
			return text == null || layout == null ? 0f : layout.getHeight();
		}

		public int measureWidth() {
			// Width of the widest unwrapped line plus one for the dropped fraction.
			return text == null ? 0 : (int)Layout.getDesiredWidth(text, paint) + 1;
		}

		private void setup(SpannableString text, int color, float textSize) {
			this.text = text;
			// The span covers the whole text and INCLUSIVE_INCLUSIVE lets it grow with insertions
			// at either end, so span changes anywhere in the text reach the watcher.
			this.text.setSpan(new SpanChangeWatcher(), 0, this.text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);
			paint.setTextSize(textSize);
		}

		public Paragraph(SpannableString text, int textColor, float textSize) {
			setup(text, textColor, textSize);
		}
	}

	// Watchers for span changes
	public class SpanChangeWatcher implements SpanWatcher {

		@Override
		public void onSpanAdded(Spannable text, Object what, int start, int end) {
			// Spans that change text metrics need a new measure and layout; spans that only change
			// drawing need just a redraw.
			if (what instanceof UpdateLayout)
				requestLayout();
			else if (what instanceof UpdateAppearance)
				invalidate();
		}

		@Override
		public void onSpanRemoved(Spannable text, Object what, int start, int end) {
			if (what instanceof UpdateLayout)
				requestLayout();
			else if (what instanceof UpdateAppearance)
				invalidate();
		}

		@Override
		public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
			if (what instanceof UpdateLayout)
				requestLayout();
			else if (what instanceof UpdateAppearance)
				invalidate();
		}
	}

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

	private void init() {
	}

	private int getDesiredHeight() {
		float result = 0f;
		for (Paragraph p : (ArrayList<Paragraph>)paragraphs) {
			if (p != null)
				result += p.measureHeight();
		}
		// The summed heights are rounded up by one unless the sum is zero: heights of 20.5 and 30
		// give (int)50.5 + 1 = 51.
		return result == 0 ? 0 : 1 + (int)result;
	}

	private int getDesiredWidth() {
		int result = 0;
		for (Paragraph p : (ArrayList<Paragraph>)paragraphs) {
			if (p != null) {
				int w = p.measureWidth();
				result = Math.max(result, w);
			}
		}
		return result;
	}

	public void setLinkState(int color, int pressedColor) {
		for (Paragraph p : (ArrayList<Paragraph>)paragraphs)
			p.applyLinkColors(color, pressedColor);
	}

	private void setTextLayouts(int maxWidth) {
		for (Paragraph p : (ArrayList<Paragraph>)paragraphs) {
			if (p != null)
				p.buildLayout(maxWidth);
		}
	}

	public ParagraphTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleAttributes.ParagraphTextView, 0, 0);
		try {
			textSize = a.getDimension(0, textSize);
			textColor = a.getColor(1, textColor);
		}
		finally {
			a.recycle();
		}
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float x = getPaddingLeft();
		float y = getPaddingTop();
		// Each paragraph starts where the previous one's height ended.
		for (int index = 0; index < paragraphs.size(); index++) {
			Paragraph p = (Paragraph)paragraphs.get(index);
			if (p != null) {
				p.draw(canvas, x, y);
				y += p.measureHeight();
			}
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Width is settled first so the layouts can be built at the content width it leaves; the
		// height is known only once those layouts exist.
		int desiredWidth = getDesiredWidth() + getPaddingLeft() + getPaddingRight();
		int width = measureSize(desiredWidth, widthSpec);
		// For example, an AT_MOST 300 spec with 16 px padding on each side and 500 px of text
		// gives a width of 300 and layouts 268 wide.
		desiredWidth = width - getPaddingLeft() - getPaddingRight();
		setTextLayouts(desiredWidth);
		int desiredHeight = getDesiredHeight() + getPaddingTop() + getPaddingBottom();
		int height = measureSize(desiredHeight, heightSpec);
		setMeasuredDimension(width, height);
	}

	private float lastTouchX;
	private float lastTouchY;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Save the x, y of this event
		if (event.getAction() == MotionEvent.ACTION_UP) {
			lastTouchX = event.getX();
			lastTouchY = event.getY();
		}

		boolean result = false;
		for (Paragraph p : (ArrayList<Paragraph>)paragraphs) {
			if (p.handleTouch(event))
				result = true;
		}
		// Redraw when any span's pressed state changed.
		if (result)
			invalidate();
		// The return value comes from super, not from the span hits, so whether the touch is
		// consumed follows the view's own clickable state.
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		for (Paragraph p : (ArrayList<Paragraph>)paragraphs)
			p.dispatchClick(this, lastTouchX, lastTouchY);
		return super.performClick();
	}

	public void setText(CharSequence text) {
		int length = text.length();
		paragraphs.clear();
		// Replaces all paragraphs with a single one holding the whole text. The cast requires
		// subSequence to return a SpannableString, as it does for a SpannableString argument.
		paragraphs.add(new Paragraph((SpannableString)text.subSequence(0, length), textColor, textSize));
		requestLayout();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		for (Paragraph p : (ArrayList<Paragraph>)paragraphs)
			p.setTextColor(textColor);
	}

	public void setTextSize(float textSize) {
		this.textSize  = textSize;
		for (Paragraph p : (ArrayList<Paragraph>)paragraphs)
			p.setTextSize(textSize);
		// The layouts are rebuilt at the new size when measured again.
		requestLayout();
	}

	public void setTypeface(Typeface typeface) {
		for (Paragraph p : (ArrayList<Paragraph>)paragraphs)
			p.setTypeface(typeface);
		requestLayout();
	}
}
