/*
 * Draws a media seek bar: a rounded track, a round thumb, the current and total times as text, and
 * optional text above the thumb. Touches go through onTouchEvent, which records the playing state
 * and ends drags, into a GestureDetector whose down and scroll callbacks turn the finger's x into
 * a time, move the thumb and report it through MediaTimerListener. The geometry is computed in
 * onSizeChanged from the view height below an extra top offset used in video mode, and
 * setCurrentTime can only move the thumb after that first size change. While dragging, outside
 * time updates are ignored so playback does not pull the thumb away.
 */
package ZendaTix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import zaltara.filemanager.FileManagerBaseActivity;
import zaltara.filemanager.R;

public class MediaTimer extends View {
    boolean dragging;
    GestureDetector gestureDetector;
    MediaTimerListener listener;
    Paint sliderPaint;
    float sliderRadius;
    float sliderWidth;
    Paint textPaint;
    int totalTime;
    float totalTextWidth;
    boolean isVideo = false;
    String currentTimeText = "0";
    String totalTimeText = "0";
    int position = 0;
    boolean touchEnabled = true;
    Paint buttonPaint;
    float buttonSize;
    String buttonText;
    float buttonTextWidth;
    float buttonTextY;
    float timeEndX;
    int videoOffset;
    boolean wasPlaying;
    float sliderPadding;
    RectF sliderRect;
    float textBaseline;
    float thumbX;
    float thumbY;
    boolean initialized;

    /**
     * EXACTLY uses the spec size, AT_MOST caps the wanted size at it, and UNSPECIFIED keeps the
     * wanted size.
     */
    private int measureDimension(int desired, int measureSpec) {
        int size = MeasureSpec.getSize(measureSpec);
        int mode = MeasureSpec.getMode(measureSpec);
        return mode == MeasureSpec.EXACTLY ? size : mode == MeasureSpec.AT_MOST ? Math.min(desired, size) : desired;
    }

    private void updateTotalTextWidth() {
        totalTextWidth = textPaint.measureText(totalTimeText);
    }

    public void init(Context context) {
        // Stays false until onSizeChanged has laid out the track, telling setCurrentTime whether
        // thumbX can be computed.
        initialized = false;
        sliderRect = new RectF();
        sliderWidth = getResources().getDimension(R.dimen.media_slider_width);
        sliderPadding = getResources().getDimension(R.dimen.media_slider_padding);
        buttonSize = getResources().getDimension(R.dimen.media_slider_button);
        sliderRadius = sliderWidth * 0.5f;
        sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sliderPaint.setColor(Color.GRAY);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        buttonPaint.setColor(Color.RED);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                // Set even when touch is disabled; onTouchEvent clears it again at up or cancel.
                dragging = true;
                if (touchEnabled) {
                    int total = totalTime;
                    // Maps x onto the track minus half a thumb width at each end, then clamps to
                    // 0..totalTime: with the track at left 20, width 220, height 20 and a 60000 ms
                    // total, x = 130 gives 60000 * 100 / 200 = 30000.
                    int time = Math.max(0, Math.min(total, (int) ((total * (motionEvent.getX() - sliderRect.left - (sliderRect.height() * 0.5f))) / (sliderRect.width() - sliderRect.height()))));
                    // force bypasses the dragging guard that was just set above.
                    setCurrentTime(time, true);
                    MediaTimerListener mediaTimerListener = listener;
                    if (mediaTimerListener != null) {
                        mediaTimerListener.onSeek(time);
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
                if (touchEnabled) {
                    int total = totalTime;
                    // Uses the current event's x with the same mapping as onDown, so the thumb
                    // follows the finger.
                    int time = Math.max(0, Math.min(total, (int) ((total * (motionEvent2.getX() - sliderRect.left - (sliderRect.height() * 0.5f))) / (sliderRect.width() - sliderRect.height()))));
                    setCurrentTime(time, true);
                    MediaTimerListener mediaTimerListener = listener;
                    if (mediaTimerListener != null) {
                        mediaTimerListener.onSeek(time);
                    }
                }
                return true;
            }
        });
        // With long press on, a press held still would stop later moves from arriving as scrolls.
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setCurrentTime(int time, boolean force) {
        // While the user drags, only updates coming from the drag itself are applied.
        if (force || !this.dragging) {
            // Milliseconds are truncated to whole seconds and shown as s, m:ss or h:mm:ss: 45000
            // gives 45, 75000 gives 1:15, 3725000 gives 1:02:05.
            int seconds = time / 1000;
            if (seconds < 60) {
                this.currentTimeText = String.valueOf(seconds);
            } else {
                int minutes = seconds / 60;
                String secondsText = String.valueOf(seconds % 60);
                if (secondsText.length() == 1) {
                    secondsText = "0" + secondsText;
                }
                if (minutes < 60) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(minutes);
                    sb.append(":");
                    sb.append(secondsText);
                    this.currentTimeText = sb.toString();
                } else {
                    int hours = minutes / 60;
                    String minutesText = String.valueOf(minutes % 60);
                    if (minutesText.length() == 1) {
                        minutesText = "0" + minutesText;
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append(hours);
                    sb.append(":");
                    sb.append(minutesText);
                    sb.append(":");
                    sb.append(secondsText);
                    this.currentTimeText = sb.toString();
                }
            }
            // Before the first onSizeChanged the slider rectangle is empty, so only the text and
            // the stored position change.
            this.position = time;
            if (this.initialized) {
                // Inverse of the touch mapping: 30000 of 60000 on the track above, with a 20px
                // slider width, gives 0.5 * 200 + 20 + 10 = 130.
                this.thumbX = ((((float) time / this.totalTime) * (this.sliderRect.width() - this.sliderWidth)) + this.sliderRect.left) + (this.sliderWidth * 0.5f);
            }
            invalidate();
        }
    }

    public MediaTimer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public int getDesiredHeight() {
        // Video mode adds videoOffset on top of the base height, leaving room above the track for
        // the button text.
        return getResources().getDimensionPixelSize(R.dimen.media_timer_height) + this.videoOffset;
    }

    public int getDesiredWidth() {
        // The width is the dimension resource capped at 90% of viewWidth2, but never less than the
        // minimum width.
        return Math.max(getMinimumWidth(), Math.min(getResources().getDimensionPixelSize(R.dimen.media_timer_width), (int) (FileManagerBaseActivity.viewWidth2 * 0.9f)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(this.sliderRect, this.sliderRadius, this.sliderRadius, this.sliderPaint);
        canvas.drawText(this.currentTimeText, this.sliderPadding, this.textBaseline, this.textPaint);
        canvas.drawText(this.totalTimeText, this.timeEndX - this.totalTextWidth, this.textBaseline, this.textPaint);
        String str = this.buttonText;
        if (str != null) {
            canvas.drawText(str, this.thumbX - (this.buttonTextWidth * 0.5f), this.buttonTextY, this.textPaint);
        }
        // The thumb is hidden while there is no positive total time.
        if (this.totalTime > 0) {
            canvas.drawCircle(this.thumbX, this.thumbY, this.buttonSize * 0.5f, this.buttonPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getDesiredWidth() + getPaddingLeft() + getPaddingRight();
        int desiredHeight = getDesiredHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(measureDimension(desiredWidth, widthMeasureSpec), measureDimension(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The track is sliderWidth tall and centred 35% of the way down the area below
        // videoOffset, inset by sliderPadding on both sides; with h 100 and no offset its centre
        // is at 35.
        this.sliderRect.set(this.sliderPadding, this.videoOffset + ((h - this.videoOffset) * 0.35f) - (this.sliderWidth * 0.5f), w - this.sliderPadding, this.videoOffset + ((h - this.videoOffset) * 0.35f) + (this.sliderWidth * 0.5f));
        this.initialized = true;
        // Recomputes the thumb for the stored position, with a zero total placing it at the start
        // of the track.
        this.thumbX = (this.totalTime > 0 ? ((float) this.position / this.totalTime) * (this.sliderRect.width() - this.sliderWidth) : 0.0f) + this.sliderRect.left + (this.sliderWidth * 0.5f);
        this.thumbY = this.sliderRect.centerY();
        // Text size is 32% of the area below the offset and the baseline sits at 98%, so the times
        // fill the lower part under the track.
        this.textBaseline = this.videoOffset + ((h - this.videoOffset) * 0.98f);
        this.buttonTextY = this.videoOffset;
        this.timeEndX = w - this.sliderPadding;
        this.textPaint.setTextSize((h - this.videoOffset) * 0.32f);
        // The text size just changed, so both measured text widths are refreshed.
        updateTotalTextWidth();
        String str = this.buttonText;
        if (str != null) {
            this.buttonTextWidth = this.textPaint.measureText(str);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // The playing state is captured at the down so onSeekEnd can report it after seeking.
        if (action == MotionEvent.ACTION_DOWN) {
            MediaTimerListener mediaTimerListener = this.listener;
            if (mediaTimerListener != null && this.touchEnabled) {
                this.wasPlaying = mediaTimerListener.isPlaying();
            }
            // A new touch removes any text shown above the thumb.
            this.buttonText = null;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            MediaTimerListener mediaTimerListener = this.listener;
            if (mediaTimerListener != null && this.touchEnabled) {
                mediaTimerListener.onSeekEnd(this.wasPlaying);
            }
            // Ends the drag so setCurrentTime accepts outside updates again.
            this.dragging = false;
        }
        // onDown returns true, so the detector's result keeps this view receiving the rest of the
        // gesture.
        return this.gestureDetector.onTouchEvent(motionEvent);
    }

    public void setButtonColor(int color) {
        this.buttonPaint.setColor(color);
        invalidate();
    }

    public void setButtonText(String str) {
        this.buttonText = str;
        if (str != null) {
            this.buttonTextWidth = this.textPaint.measureText(str);
        }
        invalidate();
    }

    public void setIsVideoTimer(boolean video) {
        this.isVideo = video;
        // requestLayout lets onMeasure and onSizeChanged pick up the new offset.
        this.videoOffset = this.isVideo ? getResources().getDimensionPixelSize(R.dimen.media_timer_extra) : 0;
        requestLayout();
    }

    public void setMediaTimerListener(MediaTimerListener mediaTimerListener) {
        this.listener = mediaTimerListener;
    }

    public void setTextColor(int color) {
        this.textPaint.setColor(color);
        invalidate();
    }

    public void setTotalTime(int time) {
        // Only the text changes here; the thumb is repositioned at the next setCurrentTime or size
        // change.
        this.totalTime = time;
        int seconds = time / 1000;
        if (seconds < 60) {
            this.totalTimeText = String.valueOf(seconds);
        } else {
            int minutes = seconds / 60;
            String secondsText = String.valueOf(seconds % 60);
            if (secondsText.length() == 1) {
                secondsText = "0" + secondsText;
            }
            if (minutes < 60) {
                StringBuilder sb = new StringBuilder();
                sb.append(minutes);
                sb.append(":");
                sb.append(secondsText);
                this.totalTimeText = sb.toString();
            } else {
                int hours = minutes / 60;
                String minutesText = String.valueOf(minutes % 60);
                if (minutesText.length() == 1) {
                    minutesText = "0" + minutesText;
                }
                StringBuilder sb = new StringBuilder();
                sb.append(hours);
                sb.append(":");
                sb.append(minutesText);
                sb.append(":");
                sb.append(secondsText);
                this.totalTimeText = sb.toString();
            }
        }
        updateTotalTextWidth();
        invalidate();
    }

    public void setTouchIsEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public interface MediaTimerListener {
        boolean isPlaying();

        void onSeek(int time);

        void onSeekEnd(boolean wasPlaying);
    }
}
