/*
 * Draws the row title and a rounded colour swatch at the row's end. A tap opens a
 * ColorPickerDialog over the row, starting from the current colour. Each colour change the picker
 * reports redraws the swatch and is passed to the listener with the row's index and viewId. Sizing
 * and drawing go through the measureContent, layoutContent and drawContent hooks of
 * SettingsItemView.
 */
package SettingsPackage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.color.ColorPickerDialog;
import app.filepicker.Feedback;

/**
 * A row with its title and a swatch of its colour; a tap opens the colour picker over the row and
 * reports every colour picked there.
 */
public class SettingsColor extends SettingsItemView {

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF swatch = new RectF();

    public SettingsColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Feedback.playKeyFeedback();
        // A new picker is built on every tap.
        ColorPickerDialog picker = new ColorPickerDialog(getContext());
        picker.setTitle(titleText);
        picker.setListener(new ColorPickerDialog.ColorListener() {
            @Override
            public void onColorChange(int color) {
                // The swatch is updated before the listener is told, so the row already shows the
                // new colour.
                setValueColor(color);
                listener.onValueChanged(index, viewId, color);
            }

            @Override
            public void onClose() {}

            @Override
            public void onOpen() {}
        });
        int[] location = new int[2];
        // The row's top-left in window pixels, along with its width and height, tells the picker
        // where the row is so it can place itself over it.
        getLocationInWindow(location);
        picker.showAt(valueColor, location[0], location[1], getWidth(), getHeight());
    }

    @Override
    public void setValueColor(int color) {
        valueColor = color;
        invalidate();
    }

    @Override
    public void setSmallTextColor(int color) {}

    @Override
    protected int measureContent(int unit, int w) {
        // The swatch is 0.6 by 0.4 unit at the end of the row; the title takes the rest.
        swatch.set(0, 0, unit * 0.6f, unit * 0.4f);
        // Reserves the swatch's width at the end of the row for measureTitle.
        return measureTitle(unit, w, swatch.width());
    }

    @Override
    protected void layoutContent() {
        // Right edge inset by horizontalPadding, vertically centred: a height of 120 with a swatch
        // 40 high gives a top of 40.
        swatch.offsetTo(width - horizontalPadding - swatch.width(), (height - swatch.height()) * 0.5f);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        // The swatch uses the alpha drawTitle returns, so it fades with the title.
        int alpha = drawTitle(canvas);

        paint.setColor(valueColor);
        // setColor also sets the colour's own alpha, so the title's alpha must be applied after
        // it; a translucent colour is therefore drawn at that alpha.
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(swatch, cornerRadius, cornerRadius, paint);
        // The outline in the text colour keeps the swatch visible even when its colour matches the
        // background.
        paint.setColor(textColor);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(swatch, cornerRadius, cornerRadius, paint);
    }
}
