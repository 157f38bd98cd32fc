/*
 * Lets the user pick one colour by dragging across three horizontal strips for hue, saturation and
 * brightness, below a title and a swatch of the current colour. onMeasure derives every size from
 * the width and lays out the swatch and the strips. onTouchEvent chooses a strip on ACTION_DOWN,
 * writes the touched fraction into the shared hsv array and reports the new colour. onDraw
 * rebuilds all three gradients from hsv, so each strip reflects the other two values. listener is
 * called without a null check, so it must be set before the first touch.
 */
package SettingsPackage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks one colour on three strips (hue, saturation, brightness) under a title and a swatch of
 * the colour; every change is reported to listener.
 */
public class SingleColorSelector extends View {

    /**
     * index is the strip that changed (0 hue, 1 saturation, 2 brightness), textColor is the
     * current text colour, and color is the resulting opaque colour.
     */
    public interface ValueChangeListener {
        void onValueChanged(int index, int textColor, int color);
    }

    public ValueChangeListener listener;

    String titleText = "";
    int textColor = Color.BLACK;
    /**
     * Hue in degrees from 0 to 360, then saturation and brightness from 0 to 1; touch handling
     * writes it and drawing reads it.
     */
    float[] hsv = {0, 1, 1};
    /**
     * Strip held by the current gesture, or -1 when the press missed every strip; it is kept from
     * ACTION_DOWN through the move events that follow.
     */
    int strip = -1;
    float padding;
    float stripHeight;
    float gap;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF swatch = new RectF();
    RectF[] strips = {new RectF(), new RectF(), new RectF()};

    public SingleColorSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValueColor(int color) {
        // A colour that the strips already show is kept as is, so hue and saturation survive at
        // black or grey.
        if (color != Color.HSVToColor(hsv))
            Color.colorToHSV(color, hsv);
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes follow the width: text and strips about an eighth of it, gaps a twentieth.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // For a width of 400: padding and gap are 20, strip height is 48, the swatch spans x 284
        // to 380 and y 20 to 68, the strips start at y 88, 156 and 224, and the wanted height is
        // 292.
        padding = w * 0.05f;
        gap = w * 0.05f;
        stripHeight = w * 0.12f;
        textPaint.setTextSize(w * 0.07f);
        float top = padding + stripHeight + gap;
        swatch.set(w - padding - stripHeight * 2, padding, w - padding, padding + stripHeight);
        for (RectF r : strips) {
            r.set(padding, top, w - padding, top + stripHeight);
            top += stripHeight + gap;
        }
        setMeasuredDimension(w, resolveSize((int) (top - gap + padding), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            strip = -1;
            // Each hit band reaches half a gap above and below its strip, so neighbouring bands
            // meet and a press between two strips still selects one.
            for (int i = 0; i < 3; i++)
                if (y >= strips[i].top - gap * 0.5f && y <= strips[i].bottom + gap * 0.5f)
                    strip = i;
        }
        if (strip < 0)
            return false;
        // Keeps a scrolling parent from taking over a drag across a strip.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Clamped fraction along the strip: on a strip starting at x 20 with width 360, x 120
        // gives 0.278, which on the hue strip becomes 100 degrees.
        float position = Math.max(0f, Math.min(1f, (x - strips[strip].left) / strips[strip].width()));
        hsv[strip] = strip == 0 ? position * 360f : position;
        invalidate();
        listener.onValueChanged(strip, textColor, Color.HSVToColor(hsv));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        textPaint.setColor(textColor);
        // Subtracting half of descent plus ascent centres the text vertically on the swatch.
        canvas.drawText(titleText, padding, swatch.centerY() - (textPaint.descent() + textPaint.ascent()) * 0.5f, textPaint);
        paint.setShader(null);
        paint.setColor(Color.HSVToColor(hsv));
        canvas.drawRoundRect(swatch, gap * 0.3f, gap * 0.3f, paint);

        RectF r = strips[0];
        // Seven stops at 0, 60 and so on up to 360 degrees, so the hue gradient ends on the same
        // red it starts with.
        int[] hues = new int[7];
        for (int i = 0; i < 7; i++)
            hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        drawStrip(canvas, r, new LinearGradient(r.left, 0, r.right, 0, hues, null, Shader.TileMode.CLAMP), hsv[0] / 360f);
        r = strips[1];
        // Saturation runs from grey to full colour at the current hue and brightness.
        drawStrip(canvas, r, new LinearGradient(r.left, 0, r.right, 0, Color.HSVToColor(new float[]{hsv[0], 0f, hsv[2]}),
                Color.HSVToColor(new float[]{hsv[0], 1f, hsv[2]}), Shader.TileMode.CLAMP), hsv[1]);
        r = strips[2];
        // Brightness runs from black to full brightness at the current hue and saturation.
        drawStrip(canvas, r, new LinearGradient(r.left, 0, r.right, 0, Color.BLACK,
                Color.HSVToColor(new float[]{hsv[0], hsv[1], 1f}), Shader.TileMode.CLAMP), hsv[2]);
    }

    /** Fills the strip with the gradient and marks position (0..1) with a bar in the text colour. */
    void drawStrip(Canvas canvas, RectF r, Shader shader, float position) {
        paint.setShader(shader);
        canvas.drawRoundRect(r, gap * 0.3f, gap * 0.3f, paint);
        // The shader is cleared so the marker is drawn in solid text colour.
        paint.setShader(null);
        paint.setColor(textColor);
        float x = r.left + position * r.width();
        // The marker is 0.3 gap wide and sticks out 0.2 gap above and below the strip.
        canvas.drawRect(x - gap * 0.15f, r.top - gap * 0.2f, x + gap * 0.15f, r.bottom + gap * 0.2f, paint);
    }
}
