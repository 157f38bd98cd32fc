/*
 * Hosts a PdfViewer as its first child and lets the user pan, fling and pinch-zoom it by changing
 * the child's translation and scale rather than scrolling this container. Every movement goes
 * through clampTranslationX/clampTranslationY and applyScale, which keep the scaled child within
 * the padded area or position it when smaller. setHorizScrollbar and setVertScrollbar then
 * recompute the bar rectangles that dispatchDraw paints over the child. Bar visibility is driven
 * by three alpha animators and their fade-state fields, and scheduleFade restarts a two-second
 * timer whose task fades the whole set out. Dragging the vertical bar scrolls the child in
 * proportion and shows the viewer's current page number beside it.
 */
package TorroLor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import res.StyleAttributes;
import zaltara.filemanager.R;

// Make a view larger than its parent and add scrollbars

// If the view is smaller than parent, it is centered
// If both dimensions are larger than parent, we limit the scrolling

public class PdfScroller extends ViewGroup {

	/**
	 * When true, resolveChildDimension never returns less than the available padded space, so the
	 * child is measured at least as large as the visible area.
	 */
	boolean wrapContent = false;

	/**
	 * applyScale treats 1 as capping the scale so the whole child fits, 2 as clamping the scale to
	 * 0.9–40, and any other value as leaving the requested scale unchanged.
	 */
	int fitScreenType = 0;  // 0 = eCentreBackground, 1 = eFitScreen, 2 = eFitWidth

	// For fling gestures
	float flingVelocity;
	/**
	 * Fling direction in radians from atan2(vY, vX); flingVelocity is multiplied by each frame's
	 * deltaTime in milliseconds to give the step in pixels.
	 */
	float flingAngle;
	/**
	 * Started by onFling, cancelled by onDown, on detach, or by its own listener once the velocity
	 * drops below zero.
	 */
	TimeAnimator flingAnimator = new TimeAnimator();

	// Scrollbars
	boolean showScrollbars = true;

	/**
	 * Bar thickness, gap from the view's edges, fixed length of the vertical bar and corner radius
	 * of the rounded rectangles, all read from dimension resources in initialize.
	 */
	float scrollbarWidth;
	float scrollbarIndent;
	float scrollbarHeight;
	float arrowRadius;
	float scrollbarSize;
	Paint scrollbarPaint;
	Paint arrowPaint;
	/**
	 * Reused on every draw after rewind, so no Path is allocated while drawing.
	 */
	Path arrowPath = new Path();

	/**
	 * Both rectangles are in this view's coordinates and are rewritten by updateScrollbars and the
	 * two setXxxScrollbar methods.
	 */
	RectF horizBarRect = new RectF();
	RectF vertBarRect = new RectF();

	// Drag page indicator
	Paint labelPaint;
	/**
	 * lastPage lets a drag re-measure the label only when the viewer reports a different page.
	 */
	String pageLabel;
	int lastPage;
	float labelWidth;
	RectF labelRect = new RectF();

	/**
	 * Cached on attach and by setChild; a vertical bar drag reads its page number.
	 */
	PdfViewer viewer;

	/**
	 * True from an ACTION_DOWN inside vertBarRect until ACTION_UP or ACTION_CANCEL; while set, the
	 * scroll, fling and pinch handlers ignore input.
	 */
	boolean dragging;
	float dragStartY;

	GestureDetector gestureDetector;
	ScaleGestureDetector scaleDetector;

	/**
	 * centreFirstLayout picks which initial placement onLayout applies; firstLayout is cleared
	 * after the first layout that has a child and also gates onSizeChanged.
	 */
	boolean centreFirstLayout = false;
	boolean firstLayout = true;

    private boolean fadeScrollBars = true;

    // Fading scrollbars
	boolean mainVisible = true;
    /**
     * Full strength for all three alphas; dispatchDraw halves the main alpha unless the bar is
     * being dragged.
     */
    private final int maxAlpha = 100;
    public int mainAlpha = maxAlpha;
    public int horizAlpha = maxAlpha;
    public int vertAlpha = maxAlpha;
    ValueAnimator mainAlphaAnimator;  // animate the alphas
    ValueAnimator horizAlphaAnimator;
    ValueAnimator vertAlphaAnimator;
	boolean horizVisible = true;
    boolean vertVisible = true;
    /**
     * Each animator's end listener reads its state to decide visibility and then resets it to 0,
     * so a finished fade-out (state 2) leaves that bar hidden.
     */
    int mainFadeState = 0;  // 0 visible, 1 fading in, 2 fading out
    int horizFadeState = 0;  // 0 visible, 1 fading in, 2 fading out
    int vertFadeState = 0;  // 0 visible, 1 fading in, 2 fading out
	Runnable hideScrollbarsTask;
    long fadeDuration = 200;

	/**
	 * When true, applyScale always uses 1 and onTouchEvent skips the scale detector.
	 */
	boolean fixedScale = false;

	/**
	 * Computes the offset that centres the scaled child in the padded area and passes it through
	 * the clamps; in a dimension where the child is larger, the clamp pulls it back into range.
	 * Example: padded width 1000 and a child 500 wide at scale 1 give dx 250.
	 */
	private void centreView(View view) {
		float scaleX = view.getScaleX();
		float scaleY = view.getScaleY();

		float ww = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
		float hh = getHeight() - this.getPaddingTop() - this.getPaddingBottom();

		float dx = (ww - view.getWidth() * scaleX) * 0.5f;
		float dy = (hh - view.getHeight() * scaleY) * 0.5f;

		this.clampTranslationX(dx, view);
		this.clampTranslationY(dy, view);
	}

	/**
	 * Only changes the translation when the scaled child is narrower than the padded width,
	 * centring it horizontally; a wider child keeps its current offset.
	 */
	private void fitToWidth(View view) {
		float scaleX = view.getScaleX();

		int ww = getWidth() - this.getPaddingLeft() - this.getPaddingRight();

		float dw = ww - view.getWidth() * scaleX;

		if (dw > 0.0f) {
			float dx = dw * 0.5f;
			this.clampTranslationX(dx, view);
		}
	}

	/**
	 * EXACTLY returns the spec size, AT_MOST the smaller of desired and spec, and UNSPECIFIED the
	 * desired size. Example: desired 1200 with AT_MOST 800 gives 800.
	 */
	private int measureSize(int desiredSize, int measureSpec) {
		int result;
		int specSize = MeasureSpec.getSize(measureSpec);
		int specMode = MeasureSpec.getMode(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) { //  Parent says we are a given size
			result = specSize;
		} else {
			result = desiredSize; // Use our desired size
			if (specMode == MeasureSpec.AT_MOST)// Parent says we must be no larger than ...
				result = Math.min(result, specSize);
		}

		return result;
	}

	/**
	 * Called from the constructor; it must run before any layout or touch, because those paths use
	 * the animators, detectors and paints created here.
	 */
	private void initialize() {

		arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arrowPaint.setColor(Color.WHITE);
		float strokeWidth = getResources().getDimension(R.dimen.pdf_scrollbar_arrow_width);
		arrowPaint.setStrokeWidth(strokeWidth);
		arrowPaint.setStyle(Paint.Style.STROKE);
		arrowPaint.setStrokeJoin(Paint.Join.ROUND);
		arrowPaint.setStrokeCap(Paint.Cap.ROUND);

		this.setBackgroundColor(Color.LTGRAY);
		
		scrollbarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		scrollbarPaint.setColor(Color.BLACK);

		scrollbarSize = getResources().getDimension(R.dimen.scrollbar_size);
		scrollbarWidth = getResources().getDimension(R.dimen.pdf_scrollbar_width);
		scrollbarIndent = getResources().getDimension(R.dimen.pdf_scrollbar_indent);
		scrollbarHeight = getResources().getDimension(R.dimen.pdf_scrollbar_height);
		arrowRadius = getResources().getDimension(R.dimen.pdf_scrollbar_height);

		gestureDetector = new GestureDetector(getContext(), new GestureListener());
		// With long press disabled, the detector never stops delivering scroll events after the
		// finger has been held still.
		gestureDetector.setIsLongpressEnabled(false);

		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(Color.WHITE);
		// Label text is half the length of the vertical bar.
		float textSize = scrollbarHeight * 0.5f;
		labelPaint.setTextSize(textSize);

		// Each frame moves the child by velocity times deltaTime along flingAngle, clamps it,
		// refreshes the viewer and bars, then lowers the velocity by 0.0025 per millisecond.
		// Example: a 2000 px/s fling gives 1.5, a 24 px step on a 16 ms frame, and stops after
		// about 600 ms.
		flingAnimator.setTimeListener(new TimeAnimator.TimeListener() {
			@Override
			public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
				if (getChildCount() > 0) {
					View child = getChildAt(0);
					float dx = (float) (flingVelocity * deltaTime * Math.cos(flingAngle));
					float dy = (float) (flingVelocity * deltaTime * Math.sin(flingAngle));
					float x = child.getTranslationX();
					float y = child.getTranslationY();
					clampTranslationX(x + dx, child);
					clampTranslationY(y + dy, child);
					PdfViewer pdfViewer = (PdfViewer)getChildAt(0);
					pdfViewer.updateVisibleRect();
					flingVelocity -= deltaTime * 0.0025f;
					setHorizScrollbar(child);
					setVertScrollbar(child);
					scheduleFade();
					// Checked after the move, so the last frame still moves with the final
					// positive speed.
					if (flingVelocity < 0)
						animation.cancel();
				}
			}
		});

		// Fades the main alpha from its current value to 0 unless a fade-out is already running;
		// the end listener then sets mainVisible to false.
		hideScrollbarsTask = new Runnable() {
            @Override
            public void run() {
                if (mainFadeState != 2) {
                    mainAlphaAnimator.cancel();
                    mainAlphaAnimator.setIntValues(mainAlpha, 0);
                    mainFadeState = 2;
                    mainAlphaAnimator.start();
                }
            }
        };

        // Each animated value is copied into the field and the view is invalidated, so
        // dispatchDraw repaints with the new alpha.
        mainAlphaAnimator = new ValueAnimator();
        mainAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                mainAlpha = (Integer) anim.getAnimatedValue();
                invalidate();
            }
        });
        // ValueAnimator.cancel also fires onAnimationEnd, so cancelling a fade-out still marks the
        // bars hidden, which is why callers set visibility after cancel.
        mainAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
				mainVisible = (mainFadeState != 2);
                mainFadeState = 0;
                invalidate();
            }
        });
        mainAlphaAnimator.setDuration(fadeDuration);

        horizAlphaAnimator = new ValueAnimator();
        horizAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                horizAlpha = (Integer) anim.getAnimatedValue();
                invalidate();
            }
        });
        horizAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                horizVisible = (horizFadeState != 2);
                horizFadeState = 0;
                invalidate();
            }
        });
        horizAlphaAnimator.setDuration(fadeDuration);

        vertAlphaAnimator = new ValueAnimator();
        vertAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                vertAlpha = (Integer) anim.getAnimatedValue();
                invalidate();
            }
        });
        vertAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                vertVisible = (vertFadeState != 2);
                vertFadeState = 0;
                invalidate();
            }
        });
        vertAlphaAnimator.setDuration(fadeDuration);
	}

	/**
	 * Called after every movement: the hide timer restarts at 2000 ms, and hidden bars that are
	 * not already fading in fade back up to maxAlpha. Does nothing when scrollbars are off or
	 * fading is disabled.
	 */
	private void scheduleFade() {
		if (showScrollbars && fadeScrollBars) {
			removeCallbacks(hideScrollbarsTask);
			postDelayed(hideScrollbarsTask, 2000);
            if ((mainFadeState != 1) && !mainVisible) {
                mainAlphaAnimator.cancel();
                // Set after cancel because cancel runs the end listener, which would otherwise
                // overwrite this value.
                mainVisible = true;
                mainAlphaAnimator.setIntValues(mainAlpha, maxAlpha);
                mainFadeState = 1;
                mainAlphaAnimator.start();
            }
			invalidate();
        }
	}

	// Constrain the scroll so that we never go beyond edges of the window
	// target is pdfRectF.left
	private void clampTranslationX(float target, View child) {

		// Translation is measured from the child's layout position at the left padding, and the
		// scale pivots on its top-left corner.
		float scale = child.getScaleX();

		float t = target;

		float hw = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
		float doc = child.getWidth() * scale;
		// When the child is wider, the offset stays in [hw - doc, 0]. Example: hw 1000 and doc
		// 1500 turn a target of -700 into -500 and a target of 20 into 0. When it is narrower, the
		// target is ignored and the child is centred.
		if (doc > hw) {
			float limit;
			// Doc bigger than window so limit range
			limit = hw - doc;
			if (t < limit)
				t = limit;
			if (t > 0.0f)
				t = 0.0f;
		} else {
			t = (hw - doc) * 0.5f;
		}

		// Setting and invalidating only on change avoids redundant redraws during flings and
		// scrolls.
		if (child.getTranslationX() != t) {
			child.setTranslationX(t);
			invalidate();
		}
	}

	// Constrain the scroll so that we never go beyond edges of the window
	// target is pdfRectF.top
	private void clampTranslationY(float target, View child) {
		
		float scale = child.getScaleY();
		
		float t = target;
		
		float hh = getHeight() - this.getPaddingTop() - this.getPaddingBottom();
		float doc = child.getHeight()*scale;
		// Unlike the horizontal clamp, a shorter child is not forced to the centre; the target is
		// kept within [0, hh - doc]. Example: hh 1000 and doc 600 allow offsets from 0 to 400.
		if (doc > hh) {
			// Doc bigger than window so limit range
			float limit = hh - doc;
			if (t < limit)
				t = limit;
			if (t > 0.0f)
				t = 0.0f;
		} else {
			if (t < 0.0f)
				t = 0.0f;
			if (t > hh - doc)
				t = hh - doc;
		}

		if (child.getTranslationY() != t) {
			child.setTranslationY(t);
			invalidate();
		}
	}

	// Apply scaling to the view
	private void applyScale(float scale, View view) {

		float s = scale;

		// Example for the first-layout request of 0.1: fixedScale gives 1, type 2 raises it to
		// 0.9, and type 1 keeps it unless a fit limit is lower.
		if (fixedScale) {

			s = 1.0f;

		} else {

			if (fitScreenType != 0) {

				int ww = getWidth()-getPaddingLeft()-getPaddingRight();
				int hh = getHeight()-getPaddingTop()-getPaddingBottom();

				float viewWidth = view.getWidth();
				float viewHeight = view.getHeight();

				// Limits use the unscaled child size, so they do not depend on the current scale.
				// Example: a 1000x800 area and a 2000x1000 child turn a request of 1.0 into
				// min(1.0, 0.5, 0.8) = 0.5.
				if (fitScreenType == 1) {

					float limitX = ww/viewWidth;
					float limitY = hh/viewHeight;

					// Choose the lower scale
					s = Math.min(s, limitX);
					s = Math.min(s, limitY);

				}

				if (fitScreenType == 2) {

					float limit = 0.9f;

					// Limit scaling to fit width
					s = Math.max(limit, s);
					s = Math.min(40.0f, s);

				}

			}
		}

		// Both axes always get the same factor, so the scroll math can read getScaleX for either
		// direction.
		if (view.getScaleX() != s || view.getScaleY() != s) {
			view.setScaleX(s);
			view.setScaleY(s);
			invalidate();
		}
	}

	// Correct the size and location of the scrollbars
	private void updateScrollbars() {

		// Resets the bars to full strength, then hides any direction that cannot scroll. A running
		// fade is stopped first, because its end callback rewrites mainVisible.
		mainAlphaAnimator.cancel();
		if (showScrollbars && (getChildCount() > 0)) {

			View child = getChildAt(0);

			mainVisible = true;
			mainAlpha = maxAlpha;

			// Horiz scrollbar
			float visibleWidth = getWidth()-getPaddingLeft()-getPaddingRight();
			float scale = child.getScaleX();
			float scaledWidth = child.getWidth()*scale;
			float canScrollWidth = (scaledWidth - visibleWidth);
			// The horizontal bar's position and length are proportional to the visible fraction.
			// Example with no padding: width 1000, scaled width 2000 and translation -500 give
			// left 250 and length 500.
			float left = -getWidth()*child.getTranslationX()/scaledWidth;
			float middleWidth = getWidth()*visibleWidth/scaledWidth;
			horizBarRect.set(left, getHeight()-scrollbarIndent-scrollbarWidth, left+middleWidth, getHeight()-scrollbarIndent);

			if (canScrollWidth > 0.0f) {
				horizVisible = true;
				horizAlpha = maxAlpha;
			} else {
				horizVisible = false;
				horizAlpha = 0;
			}

			float useScrollbarHeight;
			useScrollbarHeight = scrollbarHeight;
			// Vertical scrollbar
			float visibleHeight = getHeight()-getPaddingTop()-getPaddingBottom();
			float scaledHeight = child.getHeight()*child.getScaleY();
			float canScrollHeight = (scaledHeight - visibleHeight);
			// The vertical bar has a fixed length, and its top travels over getHeight minus that
			// length as the translation goes from 0 to -canScrollHeight. Example: height 1000, bar
			// 100, canScrollHeight 3000 and translation -1500 give top 450.
			float top = -(getHeight()-useScrollbarHeight)*child.getTranslationY()/canScrollHeight;
			vertBarRect.set(getWidth()-scrollbarIndent-scrollbarWidth, top, getWidth()-scrollbarIndent, top+useScrollbarHeight);

			if (canScrollHeight > 0.0f) {
				vertVisible = true;
				vertAlpha = maxAlpha;
			} else {
				vertVisible = false;
				vertAlpha = 0;
			}

		} else {
			mainVisible = false;
			mainAlpha = 0;
			horizVisible = false;
			horizAlpha = 0;
			vertVisible = false;
			vertAlpha = 0;
		}

        // With fading enabled the hide timer restarts; otherwise any pending hide is removed so
        // the bars stay shown.
        if (fadeScrollBars)
			scheduleFade();
		else {
            mainAlphaAnimator.cancel();
            removeCallbacks(hideScrollbarsTask);
		}

        // Clears the fade states so the next setHorizScrollbar and setVertScrollbar calls decide
        // from horizVisible and vertVisible alone.
        mainFadeState = 0;
        horizFadeState = 0;
        vertFadeState = 0;

        invalidate();
	}

	// Resolve a child layout dimension (MATCH_PARENT, WRAP_CONTENT or a fixed size)
	public int resolveChildDimension(int layoutSize, int calculatedSize, int spaceSize) {
		int childDimension;
		// MATCH_PARENT takes the available space, WRAP_CONTENT the measured size, and any other
		// value is a fixed size in pixels. Example: WRAP_CONTENT measured 600 in 1000 of space
		// gives 600, or 1000 when wrapContent is set.
		switch (layoutSize) {
			case ViewGroup.LayoutParams.MATCH_PARENT:
				childDimension = spaceSize;
				break;
			case ViewGroup.LayoutParams.WRAP_CONTENT:
				childDimension = calculatedSize;
				break;
			default:
				childDimension = layoutSize;
				break;
		}
		return this.wrapContent ? Math.max(childDimension, spaceSize) : childDimension;
	}

	public PdfScroller(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The field initialisers act as defaults, so an absent attribute leaves the field
		// unchanged; the TypedArray is recycled even if a read throws.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleAttributes.pdfScroller, 0, 0);
		try {
			wrapContent = a.getBoolean(R.styleable.pdfScroller_wrapContent, wrapContent);
			fitScreenType = a.getInt(R.styleable.pdfScroller_fitScreenType, fitScreenType);
			showScrollbars = a.getBoolean(R.styleable.pdfScroller_showScrollbars, showScrollbars);
			centreFirstLayout = a.getBoolean(R.styleable.pdfScroller_centreFirstLayout, centreFirstLayout);
            fadeScrollBars = a.getBoolean(R.styleable.pdfScroller_fadeScrollBars, fadeScrollBars);
			fixedScale = a.getBoolean(R.styleable.pdfScroller_fixedScale, fixedScale);
		} finally {
			a.recycle();
		}

		initialize();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// This causes ViewGroup child views to be drawn
		super.dispatchDraw(canvas);

		if (showScrollbars && mainVisible && (getChildCount() > 0)) {

			if (vertVisible) {

                // Main alpha follows its fade: full strength while the bar is dragged, half
                // otherwise.
                int alpha = dragging ? mainAlpha : mainAlpha / 2;

				// Arrows get 40 more alpha than the bar so they show against it. Example: not
				// dragging with both alphas at 100, the bar uses 50 and the arrows 90.
				scrollbarPaint.setAlpha(Math.min(alpha, vertAlpha));
				arrowPaint.setAlpha(Math.min(alpha+40, vertAlpha+40));

				// Scrollbar
				canvas.drawRoundRect(vertBarRect, arrowRadius, arrowRadius, scrollbarPaint);

				// Each chevron's arms end 30% of the bar length in from its end, its tip sits at
				// 20%, and its arms start a quarter of the bar width in from each side.
				float indent = vertBarRect.width() * 0.25f;
				float centreX = vertBarRect.centerX();
				float armInset = vertBarRect.height() * 0.3f;
				float tipInset = vertBarRect.height() * 0.2f;

				// "Up" arrow
				arrowPath.rewind();
				arrowPath.moveTo(vertBarRect.left + indent, vertBarRect.top + armInset);
				arrowPath.lineTo(centreX, vertBarRect.top + tipInset);
				arrowPath.lineTo(vertBarRect.right - indent, vertBarRect.top + armInset);
				// "Down" arrow
				arrowPath.moveTo(vertBarRect.left + indent, vertBarRect.bottom - armInset);
				arrowPath.lineTo(centreX, vertBarRect.bottom - tipInset);
				arrowPath.lineTo(vertBarRect.right - indent, vertBarRect.bottom - armInset);
				canvas.drawPath(arrowPath, arrowPaint);
			}

			// The label sits to the left of the bar by twice the bar width plus the label width,
			// centred on the bar with a height of 70% of the bar length; the text baseline is 18%
			// of the bar length below the centre.
			if (dragging) {
				// Label background
				labelRect.set(vertBarRect.left - vertBarRect.width()*2 - labelWidth - scrollbarWidth*0.5f,
								vertBarRect.centerY() - vertBarRect.height()*0.35f,
								vertBarRect.left - vertBarRect.width()*2 + scrollbarWidth*0.5f,
								vertBarRect.centerY() + vertBarRect.height()*0.35f);
				canvas.drawRoundRect(labelRect, vertBarRect.height()*0.35f, vertBarRect.height()*0.35f, scrollbarPaint);
				// Label text
				canvas.drawText(pageLabel, vertBarRect.left - vertBarRect.width() * 2 - labelWidth, vertBarRect.centerY() + vertBarRect.height() * 0.18f, labelPaint);
			}
		}
	}

	public int getDesiredHeight() {
		// Only called by onMeasure after it has measured the first child.
		View target = getChildAt(0);
		return target.getMeasuredHeight();
	}

	public int getDesiredWidth() {
		View target = getChildAt(0);
		return target.getMeasuredWidth();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The cast requires the first child to be a PdfViewer.
		viewer = (PdfViewer)getChildAt(0);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops every animator and the pending hide so nothing updates this view after it leaves
		// the window.
		flingAnimator.cancel();
        mainAlphaAnimator.cancel();
        horizAlphaAnimator.cancel();
        vertAlphaAnimator.cancel();
        removeCallbacks(hideScrollbarsTask);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();

		if (count > 0)
		{
			View child = getChildAt(0);
			// The child is placed at the padding origin with its measured size; scrolling and
			// zooming only change its translation and scale afterwards.
			child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft()
					+ child.getMeasuredWidth(), getPaddingTop()
					+ child.getMeasuredHeight());

			// A top-left pivot makes the translation equal the offset of the scaled child's
			// top-left corner, which the clamp and scrollbar formulas assume.
			child.setPivotX(0);
			child.setPivotY(0);

			// Scale PDF document to something sensible
			// and correct scrollbars
			if (firstLayout) {
				// The first layout either fits and centres the child or starts from a requested
				// scale of 0.1 and centres it horizontally; later layouts only re-clamp the
				// current offset.
				if (centreFirstLayout) {
					// Always start with fit screen
					int tempFitType = fitScreenType;
					if (fitScreenType == 0)
						fitScreenType = 1;
					applyScale(child.getScaleX(), child);  // scale to fit screen
					centreView(child);
					fitScreenType = tempFitType;
				} else {
					applyScale(0.1f, child);
					fitToWidth(child);
				}

				// Bars in a direction that cannot scroll are hidden immediately rather than faded.
				float visibleWidth = getWidth()-getPaddingLeft()-getPaddingRight();
				float scale = child.getScaleX();
				float scaledWidth = child.getWidth()*scale;
				if (scaledWidth <= visibleWidth) {
					horizAlpha = 0;
					horizVisible = false;
				}
				float visibleHeight = getHeight()-getPaddingTop()-getPaddingBottom();
				float scaledHeight = child.getHeight()*child.getScaleY();
				if (scaledHeight <= visibleHeight) {
					vertAlpha = 0;
					vertVisible = false;
				}
            } else {
				this.clampTranslationX(child.getTranslationX(), child);
				this.clampTranslationY(child.getTranslationY(), child);
			}

			setHorizScrollbar(child);
			setVertScrollbar(child);
			// Every layout with a child restarts the fade timer.
			scheduleFade();

			firstLayout = false;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = 0;
		int desiredHeight = 0;
		View child = null;

		int cc = getChildCount();

		// Determine how much space we really need
		if (cc != 0) {
			child = getChildAt(0);
			if (child.getVisibility() != View.GONE) {

				LayoutParams lp = child.getLayoutParams();
				int cWidthSpec;
				int cHeightSpec;
				int availableWidth;
				int availableHeight;

				availableWidth = 0;
				cWidthSpec = MeasureSpec.UNSPECIFIED;
				if (lp.width >= 0) {
					availableWidth = lp.width;
					cWidthSpec = MeasureSpec.EXACTLY;
				}

				availableHeight = 0;
				cHeightSpec = MeasureSpec.UNSPECIFIED;
				if (lp.height >= 0) {
					availableHeight = lp.height;
					cHeightSpec = MeasureSpec.EXACTLY;
				}

				// Determine amount of free space
				child.measure(MeasureSpec.makeMeasureSpec(availableWidth, cWidthSpec), MeasureSpec.makeMeasureSpec(availableHeight, cHeightSpec));
				desiredWidth = getDesiredWidth() + getPaddingLeft()
						+ getPaddingRight();
				desiredHeight = getDesiredHeight() + getPaddingTop()
						+ getPaddingBottom();

			}
		}

		setMeasuredDimension(measureSize(desiredWidth, widthMeasureSpec), measureSize(desiredHeight, heightMeasureSpec));

		// set the child dimensions
		if ((child != null) && (child.getVisibility() != View.GONE)) {

			// This second pass runs after setMeasuredDimension, because the available space comes
			// from this view's own measured size.
			int w = resolveChildDimension(child.getLayoutParams().width, child.getMeasuredWidth(),
					getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
			int h = resolveChildDimension(child.getLayoutParams().height, child.getMeasuredHeight(),
					getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
			w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
			h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
			child.measure(w, h);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Don't do this on first layout
		if ((this.getChildCount() > 0) && !firstLayout)
        {
            View view = getChildAt(0);
            float scale = view.getScaleX();

            // Limit scale if small views desired
            applyScale(scale, view);

            // May need to limit scrolling because window is wider or taller
            this.clampTranslationX(view.getTranslationX(), view);
            this.clampTranslationY(view.getTranslationY(), view);

            setHorizScrollbar(view);
            setVertScrollbar(view);

            scheduleFade();
        }
	}

	// Detect multitouch scaling (pinch)
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (!dragging && (PdfScroller.this.getChildCount() > 0)) {
				View child = PdfScroller.this.getChildAt(0);
				float startScale = child.getScaleX();
				float focusX = detector.getFocusX();
				float focusY = detector.getFocusY();
				// The focus point is converted to unscaled child coordinates before scaling;
				// child.getX includes the left padding, which is subtracted again when
				// translating. Example with no padding: focus 500, translation -100 and scale 1
				// give cx 600; at scale 2 the new translation is -700, leaving that point at 500.
				float cx = (focusX - child.getX()) / startScale;
				float cy = (focusY - child.getY()) / startScale;
				float newScale = startScale * detector.getScaleFactor();
				applyScale(newScale, child);
				float s = child.getScaleX();
				// Skipped when applyScale kept the old scale, because of fixedScale or a limit, so
				// the document does not shift.
				if (s != startScale) {
					// Scale was applied, so we need to apply a translation to keep the
					// selected point unchanged on the screen.
					float x = focusX - cx * s;
					clampTranslationX(x - getPaddingLeft(), child);
					float y = focusY - cy * s;
					clampTranslationY(y - getPaddingTop(), child);
					setHorizScrollbar(child);
					setVertScrollbar(child);
					scheduleFade();
				}
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true accepts the pinch, so onScale receives the rest of it.
			return true;
		}
	}

	// Detect fling gesture
	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent event) {
			// A new touch stops any running fling; returning true lets the detector deliver later
			// scroll and fling callbacks.
			flingAnimator.cancel();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
			if (!dragging) {
				// GestureDetector reports velocity in pixels per second; the factor scales it to
				// the per-millisecond step used by the fling animator.
				flingVelocity = (float) Math.hypot(vX, vY) * 0.00075f;
				flingAngle = (float) Math.atan2(vY, vX);
				flingAnimator.start();
			}

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!dragging && (PdfScroller.this.getChildCount() > 0)) {

				// Scroll document
				View child = PdfScroller.this.getChildAt(0);

				float x = child.getTranslationX();
				float y = child.getTranslationY();
				// The distances are the previous position minus the current one, so subtracting
				// them moves the document with the finger.
				clampTranslationX(x - distanceX, child);
				clampTranslationY(y - distanceY, child);
				setHorizScrollbar(child);
				setVertScrollbar(child);
				scheduleFade();
			}
			return true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Handle scaling gestures unless the scale is fixed
		if (!fixedScale) {
			scaleDetector.onTouchEvent(event);
		}

		// Handle scrolling and fling gestures
		// Note: this consumes the event even if dragging scrollbars
		gestureDetector.onTouchEvent(event);

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				// Start dragging scrollbar if clicked on
				if (mainVisible && vertVisible && vertBarRect.contains(event.getX(), event.getY())) {
					dragging = true;
				}
				if (dragging) {
					// dragStartY holds the touch offset within the bar, so on each move
					// event.getY() minus it gives the new bar top.
					dragStartY = event.getY() - vertBarRect.top;
					lastPage = viewer.getPageNumber();
					pageLabel = String.valueOf(lastPage);
					labelWidth = labelPaint.measureText(pageLabel);
				}
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				// Scroll if currently dragging scrollbar
				if (dragging) {
					float dy = event.getY() - dragStartY;
					if (this.getChildCount() > 0) {
						View child = this.getChildAt(0);
						float vv = getHeight() - this.getPaddingTop() - this.getPaddingBottom();
						float doc = child.getHeight() * child.getScaleY();
						// Inverts setVertScrollbar's formula from bar top to translation. Example:
						// height 1000, bar 100, scrollable 3000 and bar top 450 give translation
						// -1500.
						clampTranslationY(-dy / (getHeight() - scrollbarHeight) * (doc - vv), child);
						setHorizScrollbar(child);
						setVertScrollbar(child);
						scheduleFade();
						int page = viewer.getPageNumber();
						if (lastPage != page) {
							lastPage = page;
							pageLabel = String.valueOf(page);
							labelWidth = labelPaint.measureText(pageLabel);
						}
					}
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Ending a drag invalidates to remove the label and return the bar to half alpha.
				dragging = false;
				invalidate();
				break;
		}

		// The viewer is refreshed after every event, including ones that did not move the child.
		PdfViewer pdfViewer = (PdfViewer)getChildAt(0);
		pdfViewer.updateVisibleRect();

		return true;
	}

	public void setCentreFirstLayout(boolean cFL) {
		centreFirstLayout = cFL;
	}

	/**
	 * Any existing child is removed first, and the new one is cached as the viewer, so it must be
	 * a PdfViewer.
	 */
	public void setChild(View child) {
		removeAllViews();
		addView(child, 0);
		viewer = (PdfViewer)child;
	}

    public void setFadeScrollBars(boolean fade) {
	    fadeScrollBars = fade;
        // Recomputing the bars applies the new fade setting immediately.
        updateScrollbars();
    }

	public void setFitScreenType(int type) {
		
		fitScreenType = type;		
		
		// Before the first measure (width 0) the type is only stored and takes effect at the next
		// layout.
		if (getChildCount() > 0 && getWidth() > 0) {
			View view = getChildAt(0);
			float scale = view.getScaleX();
			// Limit scale if small views desired
			applyScale(scale, view);

			// May need to limit scrolling because window is wider or taller
			this.clampTranslationX(view.getTranslationX(), view);
			this.clampTranslationY(view.getTranslationY(), view);

			updateScrollbars();
		}
	}

	public void setHorizScrollbar(View view) {
		if (showScrollbars) {
			float visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			float scale = view.getScaleX();
			float scaledWidth = view.getWidth() * scale;
			float canScrollWidth = (scaledWidth - visibleWidth);
			float left = -getWidth() * view.getTranslationX() / scaledWidth;
			float middleWidth = getWidth() * visibleWidth / scaledWidth;
			horizBarRect.set(left, getHeight() - scrollbarIndent - scrollbarWidth, left + middleWidth, getHeight() - scrollbarIndent);

			// A visible bar that cannot scroll starts fading out; a hidden or fading-out bar that
			// can scroll fades in unless a fade-in is already running; every other case returns
			// without restarting the animator.
			if (horizVisible && (horizFadeState != 2)) {
				if (canScrollWidth <= 0.0f) {
                    horizAlphaAnimator.cancel();
                    horizAlphaAnimator.setIntValues(horizAlpha, 0);
                    horizFadeState = 2;
                } else
					return;
			} else {
				if (canScrollWidth <= 0.0f)
					return;
				if (horizFadeState == 1)
					return;
                horizAlphaAnimator.cancel();
                // Set after cancel because cancel runs the end listener, which would otherwise
                // overwrite this value.
                horizVisible = true;
				horizAlphaAnimator.setIntValues(horizAlpha, maxAlpha);
                horizFadeState = 1;
			}
			horizAlphaAnimator.start();
		}
	}
	
	public void setShowScrollbars(boolean show) {
		showScrollbars = show;
		updateScrollbars();
	}

	public void setVertScrollbar(View view) {

		if (showScrollbars) {

			// Shadows the field with the same value.
			float scrollbarHeight = PdfScroller.this.scrollbarHeight;

			float visibleHeight = getHeight() - getPaddingTop() - getPaddingBottom();
			float canScrollHeight = ((view.getHeight() * view.getScaleY()) - visibleHeight);
			float height = view.getHeight() * view.getScaleY();
			float top = -(getHeight() - scrollbarHeight) * view.getTranslationY() / canScrollHeight;
			vertBarRect.set(getWidth() - scrollbarIndent - scrollbarWidth, top, getWidth() - scrollbarIndent, top + scrollbarHeight);

			if (vertVisible && (vertFadeState != 2)) {
				// Same decision as setHorizScrollbar, but it compares the scaled height with the
				// visible height.
				if (height <= visibleHeight) {
                    vertAlphaAnimator.cancel();
                    vertAlphaAnimator.setIntValues(vertAlpha, 0);
                    vertFadeState = 2;
                } else
					return;
            } else {
				if (height <= visibleHeight)
					return;
				if (vertFadeState == 1)
					return;
                vertAlphaAnimator.cancel();
                vertVisible = true;
                vertAlphaAnimator.setIntValues(vertAlpha, maxAlpha);
                vertFadeState = 1;
            }
			vertAlphaAnimator.start();
		}
	}
}
