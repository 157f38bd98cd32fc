/*
 * Draws the row title and a pill-shaped switch at the row's end. A tap flips the on state, redraws
 * and reports it; setIsOn changes it without reporting. The switch uses toggleColor when on and
 * toggleOffColor when off, with a white thumb at the matching end.
 */
package SettingsPackage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.filepicker.Feedback;

/**
 * A row with its title and an on/off switch at the end. A tap flips the switch and reports it.
 */
public class SettingsToggle extends SettingsItemView {

    int toggleColor = Color.GRAY;
    int toggleOffColor = Color.LTGRAY;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF track = new RectF();

    public SettingsToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Feedback.playKeyFeedback();
        // The flag is flipped before the redraw and the report, so both see the new state.
        on = !on;
        invalidate();
        listener.onToggled(index, viewId, on);
    }

    @Override
    public void setIsOn(boolean isOn) {
        on = isOn;
        invalidate();
    }

    @Override
    public void setToggleColor(int color) {
        toggleColor = color;
        invalidate();
    }

    public void setToggleOffColor(int color) {
        toggleOffColor = color;
        invalidate();
    }

    @Override
    public void setSmallTextColor(int color) {}

    @Override
    protected int measureContent(int unit, int w) {
        // The switch track is 0.6 unit wide and 0.3 unit high; the title takes the rest.
        track.set(0, 0, unit * 0.6f, unit * 0.3f);
        // Reserves the track's width at the end of the row for measureTitle.
        return measureTitle(unit, w, track.width());
    }

    @Override
    protected void layoutContent() {
        // Right edge inset by horizontalPadding, vertically centred in the row.
        track.offsetTo(width - horizontalPadding - track.width(), (height - track.height()) * 0.5f);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        int alpha = drawTitle(canvas);

        // A corner radius of half the height gives round ends. With unit 100 the track is 60x30, r
        // is 15, and the thumb has radius 12, centred 15 from the end it sits at.
        float r = track.height() * 0.5f;
        paint.setColor(on ? toggleColor : toggleOffColor);
        paint.setAlpha(alpha);
        canvas.drawRoundRect(track, r, r, paint);
        // setColor resets the alpha to the colour's own, so the title's alpha is applied again for
        // the thumb.
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        canvas.drawCircle(on ? track.right - r : track.left + r, track.centerY(), r * 0.8f, paint);
    }
}
