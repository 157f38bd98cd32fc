/*
 * A pannable, pinch-zoomable image viewer that can also be swiped sideways onto neighbouring
 * images. It keeps three slots (left, current, right), and each holds a bitmap decoded to suit the
 * view size, with its EXIF rotation, mirroring, rotation pivot, fit scale and centring padding.
 * Touches go through a ScaleGestureDetector and a GestureDetector into scale, offsetX and offsetY.
 * clampOffsets then limits these values and decides whether a RegionLoadTask should decode the
 * visible area at a finer sample size. ImageLoadTask threads decode into the slot named by
 * targetSide and apply results on the UI thread through post; switchToLeft and switchToRight
 * rotate the slots and re-target pending loads. A TimeAnimator runs flings, and a ValueAnimator
 * slides offsetX back into bounds or onto a neighbour.
 */
package ZendaTix;

import android.animation.Animator;
import android.animation.TimeAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import app.filepicker.CancellableThread;
import app.filepicker.UnitConverter;

import java.io.InputStream;

/**
 * Loader threads compute into local variables and assign the view's fields only inside Runnables
 * passed to post, so those field writes happen on the UI thread.
 */
public class ScalableImageView extends View {

	/**
	 * onImageTap fires on a confirmed single tap; getLeftUri and getRightUri are asked after a
	 * switch to refill the neighbour slot that the switch just emptied.
	 */
	public interface ScalableImageListener {
		void onImageTap();
		Uri getLeftUri();
		Uri getRightUri();

	}

	/**
	 * Converts a fling's horizontal velocity into swipeVelocity, which onTouchEvent compares
	 * against the cutoffs of 2.5 and -2.5 to decide a fast swipe.
	 */
	static final float SWIPE_SCALE = UnitConverter.toDp(0.002f);

	Uri imageUri;
	/**
	 * Destination rectangle for regionBitmap in decoded-pixel coordinates, taken from the
	 * RegionLoadTask that produced the bitmap.
	 */
	Rect regionRect = new Rect();
	/**
	 * Filled by setMatrix and clamped to the decoded pixel range; if it reaches outside
	 * regionSourceRect, a new region is loaded.
	 */
	RectF visibleRect = new RectF(); //in image coordinates
	/**
	 * Decoded-pixel area requested by the most recent region load.
	 */
	Rect regionSourceRect = new Rect();
	String errorMessage = "";
	StaticLayout errorLayout;
	/**
	 * Y position that vertically centres errorLayout in the view; set by buildErrorLayout.
	 */
	float errorTextY;
	/**
	 * A pinch that leaves offsetX within this distance of 0 closes the side panels.
	 */
	float tapSlop;
	/**
	 * Sampled-down bitmap of the current image; when it is null, onDraw shows errorLayout instead.
	 */
	Bitmap currentBitmap;

	/**
	 * Sample size of the region being shown or requested; when it equals sampleSize, no finer
	 * region is in use.
	 */
	int regionSampleSize;
	int sampleSize;
	Bitmap regionBitmap;
	/**
	 * Full pixel size of the source before sampling and before any rotation swap.
	 */
	int decodedWidth;
	int decodedHeight;
	/**
	 * Cached result of computeFitSize; nulled whenever the view size or the current image changes
	 * so it is recomputed lazily.
	 */
	Point fitSize;

	/**
	 * Size of the sampled bitmap after swapping for 90 or 270 degree rotation, i.e. its on-screen
	 * size at scale 1.
	 */
	int imageWidth;
	int imageHeight;
	/**
	 * Canvas scale applied to the sampled bitmap; clampOffsets keeps it at or above fitScale.
	 */
	float scale = 1f;
	boolean isScaling;
	/**
	 * Pan in view pixels. offsetX above 0 means the image was dragged right past its left edge,
	 * exposing the left neighbour.
	 */
	float offsetX = 0f;
	float offsetY = 0f;
	/**
	 * Padding that centres the image on an axis where its scaled size is smaller than the view.
	 */
	float centerOffsetX;
	float centerOffsetY;

	boolean hasScrolled;
	/**
	 * Image point, in scaled-bitmap units, that sits at the view centre; reloadCurrentImage uses
	 * it to keep that point centred after a resize.
	 */
	float halfViewCenterX;
	float halfViewCenterY;
	/**
	 * Fling speed in pixels per millisecond, reduced on each frame by flingAnimator.
	 */
	float flingVelocity;
	float flingAngle;
	/**
	 * Horizontal fling velocity kept for the swipe decision on ACTION_UP; reset to 0 on every
	 * ACTION_DOWN.
	 */
	float swipeVelocity;
	GestureDetector gestureDetector;
	ScaleGestureDetector scaleDetector;
	TimeAnimator flingAnimator = new TimeAnimator();
	ValueAnimator settleAnimator;
	int settleMode; //0 switched to left, 1 switched to right, 2 back to bounds
	/**
	 * Decoding waits for the first onSizeChanged, because sample sizes and fit scales depend on
	 * the view's dimensions.
	 */
	boolean firstLayoutPending = true;
	int animationDuration = 500;
	/**
	 * True when scale equals fitScale; on resize this keeps a fit-to-view image fitted.
	 */
	boolean atMinScale;
	/**
	 * Largest scale at which the whole image fits in the view, capped at 1 so small images are
	 * never enlarged.
	 */
	float fitScale;
	/**
	 * While true, offsetX may leave the current image's bounds toward an existing neighbour, and
	 * onDraw also draws the neighbours.
	 */
	boolean showingSidePanel;
	TextPaint textPaint;

	/**
	 * The left slot mirrors the current-image fields. It is filled by an ImageLoadTask with
	 * targetSide 0, or by switchToRight with the previous current image.
	 */
	Uri leftUri;
	Bitmap leftBitmap;
	int leftRotation;
	boolean leftMirrored;
	int leftImageWidth;
	int leftImageHeight;
	int leftPivotX;
	int leftPivotY;
	float leftScale;
	float leftCenterX;
	float leftCenterY;
	/**
	 * Vertical pan the image had when it was moved into the left slot, used as its y position in
	 * onDraw; reset to 0 when a settle animation completes.
	 */
	float leftSavedOffsetY = 0f;
	int leftSampleSize;
	int leftDecodedWidth;
	int leftDecodedHeight;
	Point leftFitSize;

	/**
	 * The right slot, filled by an ImageLoadTask with targetSide 1 or by switchToLeft.
	 */
	Uri rightUri;
	Bitmap rightBitmap;
	int rightRotation;
	boolean rightMirrored;
	int rightImageWidth;
	int rightImageHeight;
	int rightPivotX;
	int rightPivotY;
	float rightScale;
	float rightCenterX;
	float rightCenterY;
	float rightSavedOffsetY = 0f;
	int rightSampleSize;
	int rightDecodedWidth;
	int rightDecodedHeight;
	Point rightFitSize;

	/**
	 * EXIF rotation in degrees and horizontal flip of the current image, applied at draw time
	 * instead of baked into the bitmap.
	 */
	int rotation;
	boolean mirrored;
	/**
	 * Translation applied before rotating so the rotated bitmap lands back in positive coordinates
	 * starting at the origin.
	 */
	int rotationPivotX;
	int rotationPivotY;

	/**
	 * One task per slot. Starting a replacement sets stopRequested on the old task so its posted
	 * result is ignored.
	 */
	ImageLoadTask currentLoadTask;
	ImageLoadTask leftLoadTask;
	ImageLoadTask rightLoadTask;
	RegionLoadTask regionLoadTask;

	ScalableImageListener listener;

	public ScalableImageView(Context context) {
		super(context);
		initialize(context);
	}

	public void initialize(Context context) {
		// Five units converted to pixels by UnitConverter; the threshold used when a pinch
		// collapses the side panels.
		tapSlop = UnitConverter.toPixels(5);
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(30);

		//For pinch
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			// Scale and finger span at the start of the gesture; each update scales relative to
			// these instead of compounding small steps.
			float startScale;
			float startSpan;

			@Override
			public boolean onScale(ScaleGestureDetector detector) {

				// Zooming is applied only while viewing the current image alone and a bitmap
				// exists.
				if (!showingSidePanel && currentBitmap != null) {
					float focusX = detector.getFocusX();
					float focusY = detector.getFocusY();

					// Image point under the focus; after rescaling, offsets are solved so that
					// point stays under the fingers. Example: focus 500, offset -100, scale 2
					// gives px 150; at scale 3 the offset becomes 500 - 450 = 50.
					float px = (focusX - offsetX) / scale;
					float py = (focusY - offsetY) / scale;

					scale = startScale * (detector.getCurrentSpan() / startSpan);

					offsetX = focusX - px * scale;
					offsetY = focusY - py * scale;
				}
				else {
					// While zoom is blocked, the scale is held and startSpan is rebased, so
					// zooming resumes from the current finger distance without a jump.
					scale = startScale;
					startSpan = detector.getCurrentSpan();
				}
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				isScaling = true;
				startScale = scale;
				startSpan = detector.getCurrentSpan();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				isScaling = false;
			}
		});

		//For scroll
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			// Anchor of the drag: offsets are computed from the total finger travel since onDown
			// rather than summed from per-event distances.
			float downX;
			float downY;
			float startOffsetX;
			float startOffsetY;
			// Set during a pinch so that the first plain scroll afterwards moves the anchor to the
			// current pointer position.
			boolean rebaseOnNextScroll=false;

			@Override
			public boolean onDown(MotionEvent e) {
				// Touching down stops any running fling.
				flingAnimator.cancel();
				downX = e.getX();
				downY = e.getY();
				startOffsetX = offsetX;
				startOffsetY = offsetY;
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
				if(listener != null) {
					listener.onImageTap();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e0, MotionEvent e1, float vX, float vY) {
				// A fling pans the image unless the side panels are showing, or the touch began at
				// an edge and the fling heads toward that neighbour. Example: at the left edge
				// with vX 3000, only swipeVelocity is set, for the switch decision on release.
				if (!showingSidePanel && (!atLeftEdge || vX <= 0) && (!atRightEdge || vX >= 0)) {
					// Scales px/s into the per-millisecond speed used by flingAnimator; 2000 px/s
					// gives 1.5.
					flingVelocity = (float) Math.hypot(vX, vY) * 0.00075f;
					flingAngle = (float) Math.atan2(vY, vX);
					flingAnimator.start();
				}
				else {
					swipeVelocity = vX * SWIPE_SCALE;
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e0, MotionEvent e1, float distX, float distY) {
				hasScrolled = true;
				// During a pinch onScale also moves the offsets, so incremental distances are
				// applied and the absolute anchor is left stale.
				if (isScaling) {
					offsetX -= distX;
					offsetY -= distY;
					rebaseOnNextScroll=true;
				}
				else if(rebaseOnNextScroll) {
					offsetX -= distX;
					offsetY -= distY;
					downX = e1.getX();
					downY = e1.getY();
					startOffsetX = offsetX;
					startOffsetY = offsetY;
					rebaseOnNextScroll = false;
				}
				else {
					// Normal drag: offset equals the starting offset plus the finger's
					// displacement since touch down.
					offsetX = startOffsetX + (e1.getX() - downX);
					offsetY = startOffsetY + (e1.getY() - downY);
				}
				return true;
			}
		});

		// With long press disabled, a finger held still before dragging still produces onScroll
		// events.
		gestureDetector.setIsLongpressEnabled(false);

		//For fling
		flingAnimator.setTimeListener(new TimeAnimator.TimeListener() {
			@Override
			public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
				// Moves by speed times frame time along the fling direction.
				float dx = (float) (flingVelocity * deltaTime * Math.cos(flingAngle));
				float dy = (float) (flingVelocity * deltaTime * Math.sin(flingAngle));
				offsetX += dx;
				offsetY += dy;
				// Passing true keeps a fling inside the image's own bounds, even if side panels
				// exist.
				clampOffsets(true);
				invalidate();
				// Linear deceleration: a speed of 1.5 reaches 0 after 600 ms, and then the
				// animator cancels itself.
				flingVelocity -= deltaTime * 0.0025f;
				if (flingVelocity < 0) {
					animation.cancel();
				}
			}
		});

		//Used for springing image back to bounds
		settleAnimator = new ValueAnimator();
		settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Only the horizontal offset is animated; offsetY is left where the gesture put
				// it.
				offsetX = (float) animation.getAnimatedValue();
				invalidate();
			}
		});

		//Used to keep track of when springing has finished/cancelled
		settleAnimator.addListener(new Animator.AnimatorListener() {
			// onAnimationEnd is also called after a cancel, so this flag keeps a cancelled settle
			// from resetting state.
			boolean cancelled;

			@Override
			public void onAnimationStart(Animator animation) {
				cancelled = false;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// A completed settle closes the panels, refits all three slots to the view and
				// clears the saved vertical offsets of the neighbours.
				if (!cancelled) {
					showingSidePanel = false;
					updateLeftFitScale();
					updateRightFitScale();
					updateFitScale();
					leftSavedOffsetY = 0f;
					rightSavedOffsetY = 0f;
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});

		settleAnimator.setDuration(animationDuration);
	}

	/**
	 * Recomputes fitScale from the current image size; the centring padding uses the current
	 * scale, not fitScale. Example: view 1080x1920, image 2000x1500 gives min(1, 0.54, 1.28) =
	 * 0.54.
	 */
	public void updateFitScale() {

		fitScale = Math.min(1, Math.min((float) getWidth() / imageWidth,
				(float) getHeight() / imageHeight)); //whichever fit to screen scale is smaller

		if (imageWidth * scale < getWidth()) {
			centerOffsetX = (getWidth() - imageWidth * scale) * 0.5f; //center horizontally when viewing
		}
		else {
			centerOffsetX = 0;
		}

		if (imageHeight * scale < getHeight()) {
			centerOffsetY = (getHeight() - imageHeight * scale) * 0.5f; //center vertically when viewing
		}
		else {
			centerOffsetY = 0;
		}
	}

	/**
	 * Same as updateFitScale for the left slot, except that it writes leftScale directly, so the
	 * neighbour is always shown fitted.
	 */
	public void updateLeftFitScale() {

		leftScale = Math.min(1, Math.min((float) getWidth() / leftImageWidth,
				(float) getHeight() / leftImageHeight)); //whichever fit to screen scale is smaller

		if (leftImageWidth * leftScale < getWidth()) {
			leftCenterX = (getWidth() - leftImageWidth * leftScale) * 0.5f; //center horizontally when viewing
		}
		else {
			leftCenterX = 0;
		}

		if (leftImageHeight * leftScale < getHeight()) {
			leftCenterY = (getHeight() - leftImageHeight * leftScale) * 0.5f; //center vertically when viewing
		}
		else {
			leftCenterY = 0;
		}
	}

	/**
	 * Right-slot counterpart of updateLeftFitScale; rightScale is overwritten with the fit scale.
	 */
	public void updateRightFitScale() {

		rightScale = Math.min(1, Math.min((float) getWidth() / rightImageWidth,
				(float) getHeight() / rightImageHeight)); //whichever fit to screen scale is smaller

		if (rightImageWidth * rightScale < getWidth()) {
			rightCenterX = (getWidth() - rightImageWidth * rightScale) * 0.5f; //center horizontally when viewing
		}
		else {
			rightCenterX = 0;
		}

		if (rightImageHeight * rightScale < getHeight()) {
			rightCenterY = (getHeight() - rightImageHeight * rightScale) * 0.5f; //center vertically when viewing
		}
		else {
			rightCenterY = 0;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops both animators so they no longer update offsets and invalidate a detached view.
		flingAnimator.cancel();
		settleAnimator.cancel();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();

		if(currentBitmap == null) {
			// Without a bitmap, the error text moves with the horizontal pan so it slides during
			// swipes.
			canvas.translate(offsetX, errorTextY);
			errorLayout.draw(canvas);
		}
		else {
			canvas.translate(offsetX + centerOffsetX, offsetY + centerOffsetY);
			canvas.scale(scale, scale);

			// Example for rotation 90 with a 300x200 raw bitmap: imageWidth is 200 and the pivot
			// is (200, 0). Rotating maps x 0..300, y 0..200 onto x -200..0, y 0..300, and the
			// pivot shifts that to 0..200.
			canvas.translate(rotationPivotX, rotationPivotY);
			canvas.rotate(rotation);

			if(mirrored) {
				canvas.translate(currentBitmap.getWidth(), 0);
				canvas.scale(-1, 1);
			}

			canvas.drawBitmap(currentBitmap, 0, 0, null);

			//Draw the larger decoded region
			if (regionBitmap != null) {
				// Moves into decoded-pixel coordinates (e.g. a 2000 px bitmap from a 4000 px
				// source scales by 0.5), so regionRect, expressed in source pixels, covers the
				// same spot as the sampled bitmap.
				canvas.scale((float)currentBitmap.getWidth() / decodedWidth, (float)currentBitmap.getHeight() / decodedHeight);
				canvas.drawBitmap(regionBitmap, null, regionRect, null);
			}
		}

		canvas.restore();

		if (showingSidePanel) {

			canvas.save();

			if(leftBitmap == null) {
				// The left neighbour sits one page to the left; the page width is the view width
				// or the current image's scaled width, whichever is larger.
				canvas.translate(offsetX - Math.max(getWidth(), imageWidth * scale), errorTextY);
				errorLayout.draw(canvas);
			}
			else {
				// For a loaded left image, the page width comes from the left image's own scaled
				// width, and its vertical position is the saved offset plus its centring padding.
				canvas.translate(offsetX + leftCenterX - Math.max(getWidth(), leftImageWidth * leftScale), leftSavedOffsetY + leftCenterY);
				canvas.scale(leftScale, leftScale);

				canvas.translate(leftPivotX, leftPivotY);
				canvas.rotate(leftRotation);

				if (leftMirrored) {
					canvas.translate(leftBitmap.getWidth(), 0);
					canvas.scale(-1, 1);
				}

				if (leftBitmap != null) {
					canvas.drawBitmap(leftBitmap, 0, 0, null);
				}
			}
			canvas.restore();
		}

		if (showingSidePanel) {

			if(rightBitmap == null) {
				// The right neighbour sits one page to the right, where the page width comes from
				// the current image's scaled width or the view width.
				canvas.translate(offsetX + Math.max(getWidth(), imageWidth * scale), errorTextY);
				errorLayout.draw(canvas);
			}
			else {
				canvas.translate(offsetX + rightCenterX + Math.max(getWidth(), imageWidth * scale), rightSavedOffsetY + rightCenterY);
				canvas.scale(rightScale, rightScale);

				canvas.translate(rightPivotX, rightPivotY);
				canvas.rotate(rightRotation);

				if (rightMirrored) {
					canvas.translate(rightBitmap.getWidth(), 0);
					canvas.scale(-1, 1);
				}

				if (rightBitmap != null) {
					canvas.drawBitmap(rightBitmap, 0, 0, null);
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if(firstLayoutPending) {
			firstLayoutPending = false;

			if(imageUri != null) {
				decodeCurrentImage();
			}

			if(leftUri != null) {
				startLeftLoad();
			}

			if(rightUri != null) {
				startRightLoad();
			}
		}
		else {

			if (imageUri != null) {
				updateFitScale(); //Adjust fit scale based on new size of view

				//Adjust scale if image was already fit-to-view
				if (atMinScale) {
					// An image that was fitted stays fitted at the new size.
					scale = fitScale;
				}

				reloadCurrentImage(); //Reload to prevent under/oversampling based on new size
			}

			if (leftUri != null) {
				updateLeftFitScale();
				reloadLeftImage();
			}

			if (rightUri != null) {
				updateRightFitScale();
				reloadRightImage();
			}
		}

		// Fit sizes depend on the view dimensions, so they are dropped and recomputed when next
		// needed.
		fitSize = null;
		leftFitSize = null;
		rightFitSize = null;

		clampOffsets(true);
		// The error text is laid out again to wrap at the new width.
		buildErrorLayout();
	}

	/**
	 * Recorded at ACTION_DOWN: whether the current image was already against its left or right pan
	 * limit, which gates swipe-to-switch.
	 */
	boolean atLeftEdge;
	boolean atRightEdge;

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {

		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			isScaling = false;
			hasScrolled = false;
			atLeftEdge = offsetX >= 0;
			// The right limit is min(0, W - scaledWidth); e.g. a view 1080 wide and an image 2000
			// wide scaled gives -920.
			atRightEdge = offsetX <=Math.min(0, getWidth() - imageWidth * scale);
			swipeVelocity = 0;
			// Cancelling lets the user catch a sliding image; the cancel flag prevents the
			// end-of-settle reset.
			if (settleAnimator.isRunning()) {
				settleAnimator.cancel();
			}
		}

		// The non-short-circuit | makes both detectors receive every event.
		boolean returnValue = scaleDetector.onTouchEvent(motionEvent) | gestureDetector.onTouchEvent(motionEvent);

		// Pinching while the image is nearly centred closes the panels and snaps it back to offset
		// 0.
		if (showingSidePanel && isScaling && Math.abs(offsetX) < tapSlop) {
			showingSidePanel = false;
			offsetX = 0;
		}

		//Show side panels when scrolling at fit scale or with the image centred
		if (!isScaling && hasScrolled && (scale <= fitScale || (centerOffsetX != 0 && centerOffsetY != 0))) {
			showingSidePanel = true;
		}

		// Once the image has moved inward from its edge, or a pinch started, a later fling or
		// release is no longer treated as an edge swipe.
		if (isScaling || (atLeftEdge && offsetX < 0)) { //No longer at the left edge
			atLeftEdge = false;
		}

		if (isScaling || (atRightEdge && offsetX > Math.min(0, getWidth() - imageWidth * scale))) { //No longer at the right edge
			atRightEdge = false;
		}

		// On release, decide whether to switch to a neighbour, slide back, or simply close the
		// panels.
		if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
			if (showingSidePanel && (offsetX > 0 || offsetX < Math.min(0, getWidth() - imageWidth * scale))) {
				// A fast swipe past the bounds switches immediately; e.g. offsetX 100 with
				// swipeVelocity 3 goes to the left image.
				if (offsetX > 0 && swipeVelocity > 2.5f) {
					switchToLeft();
				}
				else if (offsetX < Math.min(0, getWidth() - imageWidth * scale) && swipeVelocity < -2.5f) {
					switchToRight();
				}
				else {
					// A slow drag switches once the image is pulled more than half the view width
					// past its bound; e.g. view width 1080 and offsetX 600 exceeds 540.
					if (offsetX > getWidth() * 0.5f) {
						switchToLeft();
					}
					else {
						if (offsetX < getWidth() * -0.5f + Math.min(0, getWidth() - imageWidth * scale)) {
							switchToRight();
						}
						else {
							animateBackToBounds();
						}
					}
				}
			}
			else {
				// A fast swipe starting at an edge switches even if the image is still within its
				// bounds.
				if (atLeftEdge && swipeVelocity > 2.5f) { //Cutoff velocity
					showingSidePanel = true;
					switchToLeft();
				}
				else {
					if (atRightEdge && swipeVelocity < -2.5f) { //Cutoff velocity
						showingSidePanel = true;
						switchToRight();
					}
					else {
						showingSidePanel = false;
					}
				}
			}
			atLeftEdge = false;
			atRightEdge = false;
		}

		// With panels shown, offsetX is limited only on sides that have no neighbour.
		clampOffsets(!showingSidePanel);
		invalidate();

		return returnValue;
	}

	/**
	 * Clamps scale and pan, refreshes centring and the view-centre point, then starts, keeps or
	 * drops the finer region decode.
	 */
	public void clampOffsets(boolean isCentreImage) {

		scale = Math.max(scale, fitScale); //Lower limit for scale

		atMinScale = scale == fitScale;

		if (isCentreImage) {
			// Restricts offsetX to [W - scaledWidth, 0]; an image narrower than the view is pinned
			// at 0, and centerOffsetX then centres it.
			offsetX = Math.min(0, offsetX);
			offsetX = Math.max(getWidth() - imageWidth * scale, offsetX);

			if (imageWidth * scale < getWidth()) {
				offsetX = 0;
			}
		}
		else {

			// Without a neighbour on a side, the image cannot be pulled away from that edge.
			if (leftUri == null) {
				offsetX = Math.min(0, offsetX);
			}

			if (rightUri == null) {
				offsetX = Math.max(Math.min(getWidth() - imageWidth * scale, 0), offsetX);
			}
		}

		// The vertical axis is always held within the image's bounds.
		offsetY = Math.min(0, offsetY);
		offsetY = Math.max(getHeight() - imageHeight * scale, offsetY);

		if (imageHeight * scale < getHeight()) {
			offsetY = 0;
		}

		if (imageWidth * scale < getWidth()) {
			centerOffsetX = (getWidth() - imageWidth * scale) * 0.5f; //center horizontally when viewing
		}
		else {
			centerOffsetX = 0;
		}

		if (imageHeight * scale < getHeight()) {
			centerOffsetY = (getHeight() - imageHeight * scale) * 0.5f; //center vertically when viewing
		}
		else {
			centerOffsetY = 0;
		}

		halfViewCenterX = (getWidth() * 0.5f - offsetX) / scale;
		halfViewCenterY = (getHeight() * 0.5f - offsetY) / scale;

		// A region is only useful when the base bitmap was sampled down; at sample 1 it already
		// has full resolution.
		if(currentBitmap == null || sampleSize <= 1) {
			regionBitmap = null;
			regionSampleSize = sampleSize;
			if(regionLoadTask != null) {
				regionLoadTask.stopRequested = true;
			}
			return;
		}

		//Check if zoomed below sample size
		int newSampleSize = computeSampleSize(decodedWidth, decodedHeight, rotation, scale * 0.5f);
		if (newSampleSize < sampleSize) {
			// Fills inverseMatrix and visibleRect, which startRegionLoad relies on.
			setMatrix(scale);

			if(fitSize == null) {
				fitSize = computeFitSize();
			}

			//Reload region if the sample size changed or the visible area leaves the loaded region
			if(newSampleSize != regionSampleSize || (visibleRect.left < regionSourceRect.left || visibleRect.top < regionSourceRect.top ||
					visibleRect.right > regionSourceRect.right || visibleRect.bottom > regionSourceRect.bottom)) {

				regionSampleSize = newSampleSize;
				startRegionLoad();
			}
		}
		else {
			// Zoomed out below the threshold, so the region is dropped and any pending region load
			// is stopped.
			regionBitmap = null; //currently region is unusable, remove any present
			regionSampleSize = sampleSize;
			if(regionLoadTask != null) {
				regionLoadTask.stopRequested = true;
			}
		}
	}

	/**
	 * Builds the onDraw transform plus the decoded-pixel scale, then inverts it to map the view's
	 * corners into source pixels. The scale parameter shadows the field.
	 */
	public void setMatrix(float scale) {
		forwardMatrix.reset();
		forwardMatrix.preTranslate(offsetX + centerOffsetX, offsetY + centerOffsetY);
		forwardMatrix.preScale(scale, scale);

		forwardMatrix.preTranslate(rotationPivotX, rotationPivotY);
		forwardMatrix.preRotate(rotation);

		if(mirrored) {
			forwardMatrix.preTranslate(currentBitmap.getWidth(), 0);
			forwardMatrix.preScale(-1, 1);
		}

		forwardMatrix.preScale((float) currentBitmap.getWidth() / decodedWidth, (float) currentBitmap.getHeight() / decodedHeight);

		forwardMatrix.invert(inverseMatrix);

		//Set bounds of currently visible region in image coordinates
		visibleRect.set(0, 0, getWidth(), getHeight());
		inverseMatrix.mapRect(visibleRect);

		//Various handling for flipped view (view flipped horizontally or vertically)
		if (visibleRect.left > visibleRect.right) {
			float temp = visibleRect.left;
			visibleRect.left = visibleRect.right;
			visibleRect.right = temp;
		}

		if (visibleRect.top > visibleRect.bottom) {
			float temp = visibleRect.top;
			visibleRect.top = visibleRect.bottom;
			visibleRect.bottom = temp;
		}

		// Clamped to the source pixel range, so a visible area larger than the image ends at its
		// borders.
		visibleRect.left = Math.max(0, visibleRect.left);
		visibleRect.top = Math.max(0, visibleRect.top);
		visibleRect.right = Math.min(decodedWidth - 1, visibleRect.right);
		visibleRect.bottom = Math.min(decodedHeight - 1, visibleRect.bottom);
	}

	/**
	 * Scratch point and matrices reused between calls to avoid allocating during touch handling.
	 */
	float[] mappedCenter = new float[2];
	Matrix forwardMatrix = new Matrix();
	Matrix inverseMatrix = new Matrix();

	private void startRegionLoad() {
		//Load region of zoomed image
		if(regionLoadTask != null) {
			regionLoadTask.stopRequested = true;
		}

		mappedCenter[0] = getWidth() * 0.5f; //centre of the view
		mappedCenter[1] = getHeight() * 0.5f;
		inverseMatrix.mapPoints(mappedCenter); //in decoded image coordinates

		// Ratio between region and base sampling, halved as in the threshold check; e.g. region 1
		// with base 4 gives 0.5.
		float canvasToDecodedScale = regionSampleSize / (sampleSize * 0.5f);

		// Requests a rectangle around the view centre extending fitSize times the ratio on each
		// side, clipped to the source, which leaves a margin for panning before a reload is
		// needed.
		regionSourceRect.left = Math.max(0, (int) (mappedCenter[0] - fitSize.x * canvasToDecodedScale)); //Represent bounds in region coordinates
		regionSourceRect.top = Math.max(0, (int) (mappedCenter[1] - fitSize.y * canvasToDecodedScale));
		regionSourceRect.right = Math.min(decodedWidth - 1, (int) (mappedCenter[0] + fitSize.x * canvasToDecodedScale));
		regionSourceRect.bottom = Math.min(decodedHeight - 1, (int) (mappedCenter[1] + fitSize.y * canvasToDecodedScale));

		// The task copies regionSourceRect, so later edits to that field do not change an
		// in-flight request.
		regionLoadTask = new RegionLoadTask(imageUri, regionSourceRect, regionSampleSize); //Region coordinates
		regionLoadTask.start();
	}

	/** Compute the width/height of the minimum size region that should be sampled to fill the viewport */
	public Point computeFitSize() {

		int iterations = 20;

		float min = fitScale;
		float max = 10;

		//Binary search for scale
		float scale = 0;
		for(int j=0; j<iterations; j++) {
			scale = (min + max) * 0.5f;

			int tempSampleSize = computeSampleSize(decodedWidth, decodedHeight, rotation, 0.5f * scale);
			if(tempSampleSize < sampleSize) {
				max = scale;
			}
			else {
				min = scale;
			}
		}

		float scaleX = (float) decodedWidth / (scale * currentBitmap.getWidth());
		float scaleY = (float) decodedHeight / (scale * currentBitmap.getHeight());
		// For sideways rotations, the view's height runs along the source's width.
		if(rotation == 90 || rotation == 270) {
			return new Point((int) (scaleX * getHeight()), (int) (scaleY * getWidth()));
		}
		else {
			return new Point((int) (scaleX * getWidth()), (int) (scaleY * getHeight()));
		}
	}

	/**
	 * Returns the power-of-two sample needed for the source to cover the view scaled by viewScale,
	 * with view sides swapped for 90 or 270 degree rotation.
	 */
	public int computeSampleSize(int decodedWidth, int decodedHeight, int rotation, float viewScale) {
		//Swap view dimensions for images rotated by 90 or 270 degrees
		int width;
		int height;

		if(rotation == 90 || rotation == 270) {
			width = (int) (getHeight() * viewScale);
			height = (int) (getWidth() * viewScale);
		}
		else {
			width = (int) (getWidth() * viewScale);
			height = (int) (getHeight() * viewScale);
		}

		return calculateInSampleSize(decodedWidth, decodedHeight, width, height);
	}

	/**
	 * Slides offsetX to 0 if the image was dragged right, otherwise to its right limit. Duration
	 * is proportional to distance: 270 px in a 1080 px view takes 125 ms.
	 */
	public void animateBackToBounds() {

		settleMode = 2;

		float targetOffsetX = 0;

		if(offsetX >= 0) {
			targetOffsetX = 0;
		}
		else {
			targetOffsetX = Math.min(0, getWidth() - imageWidth * scale);
		}

		settleAnimator.setFloatValues(offsetX, targetOffsetX);
		settleAnimator.setDuration((int) (animationDuration * Math.abs(offsetX-targetOffsetX) / getWidth()));

		settleAnimator.start();
	}

	/**
	 * The current image becomes the right neighbour and the left becomes current, shown fitted;
	 * the listener then supplies a new left URI, which loads asynchronously.
	 */
	public void switchToLeft() {
		if (leftUri != null) {

			rightUri = imageUri;
			rightBitmap = currentBitmap;
			rightRotation = rotation;
			rightMirrored = mirrored;
			rightImageWidth = imageWidth;
			rightImageHeight = imageHeight;
			rightPivotX = rotationPivotX;
			rightPivotY = rotationPivotY;
			rightScale = scale;
			rightCenterX = centerOffsetX;
			rightCenterY = centerOffsetY;
			rightSavedOffsetY = offsetY;
			rightSampleSize = sampleSize;
			rightDecodedWidth = decodedWidth;
			rightDecodedHeight = decodedHeight;
			rightFitSize = fitSize;

			imageUri = leftUri;
			currentBitmap = leftBitmap;
			rotation = leftRotation;
			mirrored = leftMirrored;
			imageWidth = leftImageWidth;
			imageHeight = leftImageHeight;
			rotationPivotX = leftPivotX;
			rotationPivotY = leftPivotY;
			scale = fitScale = leftScale;
			centerOffsetX = leftCenterX;
			centerOffsetY = leftCenterY;
			offsetY = leftSavedOffsetY;
			sampleSize = leftSampleSize;
			decodedWidth = leftDecodedWidth;
			decodedHeight = leftDecodedHeight;
			fitSize = leftFitSize;
			// Any region belonged to the previous image, so it is discarded.
			regionBitmap = null;
			regionSampleSize = sampleSize;

			//Hand pending loads over to their new sides
			if(regionLoadTask != null) {
				regionLoadTask.stopRequested=true;
			}

			if(rightLoadTask != null) {
				rightLoadTask.stopRequested=true;
			}

			rightLoadTask = currentLoadTask;
			if(rightLoadTask != null) {
				rightLoadTask.targetSide = 1;
			}

			currentLoadTask = leftLoadTask;
			if(currentLoadTask != null) {
				currentLoadTask.targetSide = 2;
			}

			leftLoadTask = null;
			leftBitmap = null;

			if(listener != null) {
				setUriLeft(listener.getLeftUri());
			}

			// Shifting by one page keeps the new current image where it was drawn as the left
			// neighbour, so the switch shows no jump.
			offsetX -= Math.max(getWidth(), leftImageWidth * leftScale);
			clampOffsets(false);

			invalidate();

			settleMode = 0;
			// Slides to the new image's right limit, which is 0 when it is no wider than the view.
			settleAnimator.setFloatValues(offsetX, Math.min(0, getWidth() - leftImageWidth * leftScale));
			settleAnimator.setDuration((int) (animationDuration * Math.abs(offsetX - Math.min(0, getWidth() - leftImageWidth * leftScale)) / getWidth()));
			settleAnimator.start();
		}
		else {
			// No neighbour to switch to, so the panels close and offsetX is clamped back.
			showingSidePanel = false;
		}
	}

	/**
	 * Mirror of switchToLeft: current moves to the left slot, right becomes current, and the
	 * listener supplies a new right URI.
	 */
	public void switchToRight() {
		if (rightUri != null) {

			leftUri = imageUri;
			leftBitmap = currentBitmap;
			leftRotation = rotation;
			leftMirrored = mirrored;
			leftImageWidth = imageWidth;
			leftImageHeight = imageHeight;
			leftPivotX = rotationPivotX;
			leftPivotY = rotationPivotY;
			leftScale = scale;
			leftCenterX = centerOffsetX;
			leftCenterY = centerOffsetY;
			leftSavedOffsetY = offsetY;
			leftSampleSize = sampleSize;
			leftDecodedWidth = decodedWidth;
			leftDecodedHeight = decodedHeight;
			leftFitSize = fitSize;

			imageUri = rightUri;
			currentBitmap = rightBitmap;
			rotation = rightRotation;
			mirrored = rightMirrored;
			imageWidth = rightImageWidth;
			imageHeight = rightImageHeight;
			rotationPivotX = rightPivotX;
			rotationPivotY = rightPivotY;
			scale = fitScale = rightScale;
			centerOffsetX = rightCenterX;
			centerOffsetY = rightCenterY;
			offsetY = rightSavedOffsetY;
			sampleSize = rightSampleSize;
			decodedWidth = rightDecodedWidth;
			decodedHeight = rightDecodedHeight;
			fitSize = rightFitSize;
			regionBitmap = null;
			regionSampleSize = sampleSize;

			//Hand pending loads over to their new sides
			if(leftLoadTask != null) {
				leftLoadTask.stopRequested=true;
			}

			if(regionLoadTask != null) {
				regionLoadTask.stopRequested=true;
			}

			leftLoadTask = currentLoadTask;
			if(leftLoadTask != null) {
				leftLoadTask.targetSide = 0;
			}

			currentLoadTask = rightLoadTask;
			if(currentLoadTask != null) {
				currentLoadTask.targetSide = 2;
			}

			rightLoadTask = null;
			rightBitmap = null;

			if(listener != null) {
				setUriRight(listener.getRightUri());
			}

			// The left slot now holds the previous current image, so the shift uses its scaled
			// width as the page width.
			offsetX += Math.max(getWidth(), leftImageWidth * leftScale);
			clampOffsets(false);

			invalidate();

			settleMode = 1;
			// Settles at 0, bringing the new image's left edge to the view's left edge.
			settleAnimator.setFloatValues(offsetX, 0);
			settleAnimator.setDuration((int) (animationDuration * Math.abs(offsetX) / getWidth()));
			settleAnimator.start();
		}
		else {
			showingSidePanel = false;
		}
	}

	/**
	 * Returns the largest power of two that keeps both halved dimensions at or above the request;
	 * e.g. 4000x3000 into 1080x1920 gives 2, and a source that already fits gives 1.
	 */
	public int calculateInSampleSize(
			int width, int height, int reqWidth, int reqHeight) {
		// Raw height and width of image

		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Double inSampleSize until both halved dimensions fall below
			// the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					|| (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public void setScalableImageListener(ScalableImageListener listener) {
		this.listener=listener;
	}

	/**
	 * Before the first layout only the URI is stored, and onSizeChanged performs the decode.
	 */
	public void setUri(Uri uri) {
		imageUri = uri;
		if(uri != null && getWidth() > 0) {
			decodeCurrentImage();
		}
	}

	public void setUriLeft(Uri uri) {
		leftUri = uri;
		if(uri != null && getWidth() > 0) {
			startLeftLoad();
		}
	}

	public void setUriRight(Uri uri) {
		rightUri = uri;
		if(uri != null && getWidth() > 0) {
			startRightLoad();
		}
	}

	/**
	 * resetZoom true means the neighbour is shown at its fit scale when the load lands.
	 */
	public void startLeftLoad() {
		if (leftLoadTask != null) {
			leftLoadTask.stopRequested = true;
		}
		leftLoadTask = new ImageLoadTask(leftUri, 0, true);
		leftLoadTask.start();
	}

	public void startRightLoad() {
		if (rightLoadTask != null) {
			rightLoadTask.stopRequested = true;
		}
		rightLoadTask =new ImageLoadTask(rightUri,1,true);
		rightLoadTask.start();
	}

	/**
	 * Decodes synchronously on the calling thread in three passes over fresh streams: EXIF
	 * orientation, bounds only, then the sampled bitmap.
	 */
	public void decodeCurrentImage() {
		try {
			InputStream in = getContext().getContentResolver().openInputStream(imageUri);
			ExifInterface exif = new ExifInterface(in);
			rotation = exif.getRotationDegrees();
			mirrored = exif.isFlipped();
			in.close();

			in = getContext().getContentResolver().openInputStream(imageUri);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, opt);
			decodedWidth = opt.outWidth;
			decodedHeight = opt.outHeight;
			// Sample size chosen so the bitmap roughly fills the view at scale 1.
			sampleSize = opt.inSampleSize = computeSampleSize(decodedWidth, decodedHeight, rotation, 1f);
			opt.inJustDecodeBounds = false;
			in.close();

			in = getContext().getContentResolver().openInputStream(imageUri);
			Bitmap temp = BitmapFactory.decodeStream(in, null, opt);
			in.close();
			currentBitmap = temp;

			if (rotation == 90 || rotation == 270) {
				imageWidth = temp.getHeight();
				imageHeight = temp.getWidth();
			}
			else {
				imageWidth = temp.getWidth();
				imageHeight = temp.getHeight();
			}
			// Rotations other than these four leave the previous pivot unchanged.
			switch (rotation) {
				case 0:
					rotationPivotX = 0;
					rotationPivotY = 0;
					break;
				case 90:
					rotationPivotX = imageWidth;
					rotationPivotY = 0;
					break;
				case 180:
					rotationPivotX = imageWidth;
					rotationPivotY = imageHeight;
					break;
				case 270:
					rotationPivotX = 0;
					rotationPivotY = imageHeight;
					break;
				default:
					break;
			}

			// A new image always starts fitted and unpanned.
			scale = fitScale = Math.min(1, Math.min((float)getWidth() / imageWidth, (float)getHeight() / imageHeight));
			offsetX = 0;
			offsetY = 0;
			centerOffsetX = 0;
			centerOffsetY = 0;

			fitSize=null;
			clampOffsets(true);

			invalidate();
		}
		catch (Exception e) {
			currentBitmap = null;
		}
	}

	public void setErrorMessage(String message) {
		errorMessage = message;
		// Before layout, onSizeChanged builds the layout once the width is known.
		if(getWidth() > 0 && getHeight() > 0) {
			buildErrorLayout();
		}
	}

	private void buildErrorLayout() {
		// Wraps to the view width, centred, with line spacing multiplier 1 and no extra spacing.
		errorLayout = new StaticLayout(errorMessage, textPaint, getWidth(), Layout.Alignment.ALIGN_CENTER,
				1,
				0,
				false);

		// Negative if the text is taller than the view.
		errorTextY = (getHeight() - errorLayout.getHeight()) * 0.5f;
	}

	/**
	 * After a resize, re-pans to keep the same image point at the view centre, and reloads only if
	 * the ideal sample size changed; the reload keeps the zoom.
	 */
	public void reloadCurrentImage() {
		if(currentBitmap != null) {
			//Update offsets relative to new size of view & reload current image accordingly
			offsetX = getWidth() * 0.5f - halfViewCenterX * scale;
			offsetY = getHeight() * 0.5f - halfViewCenterY * scale;

			//Check whether there has been a size difference worth reloading for
			int newSampleSize = computeSampleSize(decodedWidth, decodedHeight, rotation, 1);
			if(newSampleSize == sampleSize) {
				return;
			}

			if(currentLoadTask!=null) {
				currentLoadTask.stopRequested = true;
			}

			currentLoadTask = new ImageLoadTask(imageUri, 2, false);
			currentLoadTask.start();
		}
		else if(imageUri != null) {
			if (currentLoadTask != null) {
				currentLoadTask.stopRequested = true;
			}

			// No bitmap yet, e.g. after a failed decode, so a fresh fitted load is started.
			currentLoadTask = new ImageLoadTask(imageUri, 2, true);
			currentLoadTask.start();
		}
	}

	/**
	 * Reloads the right neighbour only if its ideal sample size changed, or loads it when it has a
	 * URI but no bitmap.
	 */
	public void reloadRightImage() {
		if(rightBitmap != null) {
			int newSampleSize = computeSampleSize(rightDecodedWidth, rightDecodedHeight, rightRotation, 1f);

			if(newSampleSize == rightSampleSize) {
				return;
			}

			if(rightLoadTask != null) {
				rightLoadTask.stopRequested=true;
			}

			rightLoadTask = new ImageLoadTask(rightUri,1,false);
			rightLoadTask.start();
		}
		else if(rightUri != null) {
			if(rightLoadTask != null) {
				rightLoadTask.stopRequested=true;
			}

			rightLoadTask = new ImageLoadTask(rightUri, 1, true);
			rightLoadTask.start();
		}
	}

	/**
	 * Left-slot counterpart of reloadRightImage.
	 */
	public void reloadLeftImage() {
		if(leftBitmap != null) {
			int newSampleSize = computeSampleSize(leftDecodedWidth, leftDecodedHeight, leftRotation, 1f);

			if(newSampleSize == leftSampleSize) {
				return;
			}

			if(leftLoadTask != null) {
				leftLoadTask.stopRequested=true;
			}

			leftLoadTask = new ImageLoadTask(leftUri,0,false);
			leftLoadTask.start();
		}
		else if(leftUri != null) {
			if(leftLoadTask != null) {
				leftLoadTask.stopRequested=true;
			}

			leftLoadTask = new ImageLoadTask(leftUri, 0, true);
			leftLoadTask.start();
		}
	}

	/**
	 * Background decode for one slot. targetSide 0 is left, 1 is right and 2 is current; a switch
	 * can change it while the decode runs. resetZoom decides whether the current image is refitted
	 * or keeps its zoom.
	 */
	public class ImageLoadTask extends CancellableThread {
		Uri uri;

		volatile int targetSide;
		boolean resetZoom;

		public int getTargetSide() {
			return targetSide;
		}

		public ImageLoadTask(Uri uri, int targetSide, boolean resetZoom) {
			this.uri = uri;
			this.targetSide = targetSide;
			this.resetZoom = resetZoom;
		}

		@Override
		public void run() {
			try {
				InputStream in = getContext().getContentResolver().openInputStream(uri);
				ExifInterface exif = new ExifInterface(in);
				int rotation = exif.getRotationDegrees();
				boolean mirrored = exif.isFlipped();
				in.close();

				in = getContext().getContentResolver().openInputStream(uri);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, opt);
				int decodedWidth = opt.outWidth;
				int decodedHeight = opt.outHeight;
				int sample = opt.inSampleSize = computeSampleSize(decodedWidth, decodedHeight, rotation, 1f);
				opt.inJustDecodeBounds = false;
				in.close();

				in = getContext().getContentResolver().openInputStream(uri);
				Bitmap bitmap = BitmapFactory.decodeStream(in, null, opt);
				in.close();

				int imageWidth;
				int imageHeight;

				if (rotation == 90 || rotation == 270) {
					imageWidth = bitmap.getHeight();
					imageHeight = bitmap.getWidth();
				}
				else {
					imageWidth = bitmap.getWidth();
					imageHeight = bitmap.getHeight();
				}

				int pivotX = 0;
				int pivotY = 0;

				switch (rotation) {
					case 90:
						pivotX = imageWidth;
						pivotY = 0;
						break;
					case 180:
						pivotX = imageWidth;
						pivotY = imageHeight;
						break;
					case 270:
						pivotX = 0;
						pivotY = imageHeight;
						break;
					case 0:
					default:
						break;
				}

				float scale = 0;

				// Fit scale for the view size read on this thread.
				scale = Math.min(1, Math.min((float) getWidth() / imageWidth,
						(float) getHeight() / imageHeight)); //whichever fit to screen scale is smaller

				float centerX = 0;
				float centerY = 0;

				if (imageWidth * scale < getWidth()) {
					centerX = (getWidth() - imageWidth * scale) * 0.5f; //center horizontally when viewing
				}

				if (imageHeight * scale < getHeight()) {
					centerY = (getHeight() - imageHeight * scale) * 0.5f; //center vertically when viewing
				}

				// Final copies so the posted Runnable can capture them.
				final Bitmap finalBitmap = bitmap;
				final int finalRotation = rotation;
				final boolean finalMirrored = mirrored;
				final int finalWidth = imageWidth;
				final int finalHeight = imageHeight;
				final int finalPivotX = pivotX;
				final int finalPivotY = pivotY;
				final float finalScale = scale;
				final float finalCenterX = centerX;
				final float finalCenterY = centerY;

				final int finalSample = sample;
				final int finalDecodedWidth = decodedWidth;
				final int finalDecodedHeight = decodedHeight;


				post(new Runnable() {
					@Override
					public void run() {
						// Checked on the UI thread, so a task replaced before its result lands
						// changes nothing.
						if(!stopRequested) {
							// targetSide is read here, not when the task started, so a slot switch
							// during the decode sends the result to the image's new slot.
							if (getTargetSide() == 0) {
								leftUri = uri;
								leftBitmap = finalBitmap;
								leftRotation = finalRotation;
								leftMirrored = finalMirrored;
								leftImageWidth = finalWidth;
								leftImageHeight = finalHeight;
								leftPivotX = finalPivotX;
								leftPivotY = finalPivotY;
								leftScale = finalScale;
								leftCenterX = finalCenterX;
								leftCenterY = finalCenterY;
								leftSampleSize = finalSample;
								leftDecodedWidth = finalDecodedWidth;
								leftDecodedHeight = finalDecodedHeight;
								leftFitSize=null;
							}
							else if (getTargetSide() == 1) {
								rightUri = uri;
								rightBitmap = finalBitmap;
								rightRotation = finalRotation;
								rightMirrored = finalMirrored;
								rightImageWidth = finalWidth;
								rightImageHeight = finalHeight;
								rightPivotX = finalPivotX;
								rightPivotY = finalPivotY;
								rightScale = finalScale;
								rightCenterX = finalCenterX;
								rightCenterY = finalCenterY;
								rightSampleSize = finalSample;
								rightDecodedWidth = finalDecodedWidth;
								rightDecodedHeight = finalDecodedHeight;
								rightFitSize=null;
							}
							else if (getTargetSide() == 2) {
								imageUri = uri;
								currentBitmap = finalBitmap;
								ScalableImageView.this.rotation = finalRotation;
								ScalableImageView.this.mirrored = finalMirrored;
								ScalableImageView.this.imageWidth = finalWidth;
								ScalableImageView.this.imageHeight = finalHeight;
								rotationPivotX = finalPivotX;
								rotationPivotY = finalPivotY;

								// Keeps the on-screen size when resampling: old sample 2 at scale
								// 1.5 reloaded at sample 4 gives 1.5 * 4 / 2 = 3, since the bitmap
								// is half as large.
								if (!resetZoom && fitScale != ScalableImageView.this.scale) {
									ScalableImageView.this.scale = ScalableImageView.this.scale * finalSample / sampleSize;
								}
								else {
									ScalableImageView.this.scale = finalScale;
								}
								fitScale = finalScale;
								centerOffsetX = finalCenterX;
								centerOffsetY = finalCenterY;
								sampleSize = finalSample;
								ScalableImageView.this.decodedWidth = finalDecodedWidth;
								ScalableImageView.this.decodedHeight = finalDecodedHeight;
								// The region and fit size belonged to the old bitmap, so they are
								// reset and any pending region load is stopped.
								regionBitmap = null;
								regionSampleSize = finalSample;
								fitSize=null;

								if(regionLoadTask!=null) {
									regionLoadTask.stopRequested=true;
								}
							}

							// With panels shown, clamping only limits the sides that lack a
							// neighbour.
							clampOffsets(!showingSidePanel);
							invalidate();
						}
					}
				});
			}
			catch (Exception e) {
				// Applied on the UI thread as results are, and only if this task was not
				// superseded.
				post(new Runnable() {
					@Override
					public void run() {
						// On failure the slot's bitmap is cleared and its scale set to 1, so
						// onDraw shows the error text for that slot.
						if (!stopRequested) {
							if (getTargetSide() == 0) {
								leftBitmap = null;
								leftScale = 1;
							}
							else if (getTargetSide() == 1) {
								rightBitmap = null;
								rightScale = 1;
							}
							else if (getTargetSide() == 2) {
								currentBitmap = null;
								scale = 1;
							}
							invalidate();
						}
					}
				});
			}
		}
	}

	/**
	 * Decodes only the requested rectangle of the source at a given sample size and posts it with
	 * that rectangle for onDraw.
	 */
	public class RegionLoadTask extends CancellableThread {

		Uri uri;
		Rect region = new Rect();
		int sampleSize;

		public RegionLoadTask(Uri uri, Rect region, int sampleSize) {
			this.uri = uri;
			// Copies the rectangle so changes to the caller's Rect after construction do not
			// affect this request.
			this.region.set(region);
			this.sampleSize = sampleSize;
		}

		@Override
		public void run() {
			// A failure in any step posts nothing, so the view keeps the sampled bitmap and any
			// earlier region.
			try {
				InputStream in = getContext().getContentResolver().openInputStream(uri);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = sampleSize;
				BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(in, false);
				Bitmap bitmap = regionDecoder.decodeRegion(region, opt);
				in.close();

				post(new Runnable() {
					@Override
					public void run() {
						if(!stopRequested) {
							// The task's own rectangle becomes the draw destination, matching the
							// pixels that were decoded.
							regionRect = region;
							regionBitmap = bitmap;
							invalidate();
						}
					}
				});
			}
			catch (Exception e) {

			}
		}
	}
}
