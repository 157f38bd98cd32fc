/*
 * Shows the title and the current value centred between a minus circle and a plus circle at the
 * row's end. onTouchEvent records where the finger was, and onClick uses that x to step the value
 * by one, clamped to [min, max]; an unchanged value does nothing. For the volume and
 * hapticFeedback rows, the new value goes into AppSettings before Feedback.playKeyFeedback(), so
 * the click already uses it. The listener then gets onSelected.
 */
package SettingsPackage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.color.AppSettings;
import app.filepicker.Feedback;
import zaltara.filemanager.R;

/**
 * A row with its title and a number between min and max, with minus and plus buttons at the end.
 * Volume and haptic feedback values go straight to AppSettings, which Feedback reads.
 */
public class SettingsNumber extends SettingsItemView {

    int value;
    int min;
    int max;
    int plusMinusColor = Color.GRAY;
    int smallTextColor = Color.GRAY;
    float touchX;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF minusRect = new RectF();
    RectF plusRect = new RectF();

    public SettingsNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Recorded before super handles the event, so onClick, which runs from that handling,
        // knows where the tap landed.
        touchX = event.getX();
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
        // A tap from the middle of the number onwards adds one, from the minus button to there
        // takes one away; the title part does nothing.
        float middle = (minusRect.right + plusRect.left) * 0.5f;
        int newValue = touchX >= middle ? value + 1 : touchX >= minusRect.left - gap ? value - 1 : value;
        // At a limit the clamp returns the same value, so the tap ends with no feedback and no
        // report.
        newValue = Math.max(min, Math.min(max, newValue));
        if (newValue == value)
            return;
        value = newValue;
        // Only these two row ids write to AppSettings; other rows just report.
        if (viewId == R.id.volume)
            AppSettings.volume = value;
        else if (viewId == R.id.hapticFeedback)
            AppSettings.vibrationLength = value;
        Feedback.playKeyFeedback();
        invalidate();
        // Reported after the redraw is requested, with the clamped value.
        listener.onSelected(index, viewId, value);
    }

    @Override
    public void onPositionChanged(int value, int max) {
        // The minimum becomes 0.
        onRangeChanged(value, 0, max);
    }

    @Override
    public void onRangeChanged(int value, int min, int max) {
        // The value is stored as given; only taps are clamped to the range.
        this.value = value;
        this.min = min;
        this.max = max;
        invalidate();
    }

    @Override
    public void setValueNumber(int value) {
        this.value = value;
        invalidate();
    }

    public void setPlusMinusColor(int color) {
        plusMinusColor = color;
        invalidate();
    }

    @Override
    public void setSmallTextColor(int color) {
        smallTextColor = color;
        invalidate();
    }

    @Override
    protected int measureContent(int unit, int w) {
        // Each button is half a unit square with half a unit between them for the number.
        minusRect.set(0, 0, unit * 0.5f, unit * 0.5f);
        plusRect.set(minusRect);
        // Reserves 1.5 units: two half-unit buttons with the half-unit number gap between them.
        return measureTitle(unit, w, unit * 1.5f);
    }

    @Override
    protected void layoutContent() {
        float top = (height - plusRect.height()) * 0.5f;
        plusRect.offsetTo(width - horizontalPadding - plusRect.width(), top);
        // The minus button sits one full unit left of plus, leaving half a unit between them for
        // the number.
        minusRect.offsetTo(plusRect.left - 2 * minusRect.width(), top);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        int alpha = drawTitle(canvas);

        paint.setColor(smallTextColor);
        paint.setAlpha(alpha);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(value), (minusRect.right + plusRect.left) * 0.5f,
                plusRect.centerY() - (paint.descent() + paint.ascent()) * 0.5f, paint);

        paint.setColor(plusMinusColor);
        paint.setAlpha(alpha);
        // Stroke 10% of a button, circle radius 45%, line arms 30% each way. Minus is one
        // horizontal line; plus adds a vertical one.
        paint.setStrokeWidth(plusRect.width() * 0.1f);
        paint.setStyle(Paint.Style.STROKE);
        float arm = plusRect.width() * 0.3f;
        canvas.drawCircle(minusRect.centerX(), minusRect.centerY(), minusRect.width() * 0.45f, paint);
        canvas.drawCircle(plusRect.centerX(), plusRect.centerY(), plusRect.width() * 0.45f, paint);
        canvas.drawLine(minusRect.centerX() - arm, minusRect.centerY(), minusRect.centerX() + arm, minusRect.centerY(), paint);
        canvas.drawLine(plusRect.centerX() - arm, plusRect.centerY(), plusRect.centerX() + arm, plusRect.centerY(), paint);
        canvas.drawLine(plusRect.centerX(), plusRect.centerY() - arm, plusRect.centerX(), plusRect.centerY() + arm, paint);
        // Returned to FILL so the number text drawn with this paint on the next frame is not
        // outlined.
        paint.setStyle(Paint.Style.FILL);
    }
}
