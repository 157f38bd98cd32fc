/*
 * A heading row that cannot be clicked or focused, drawn with bold text at 1.3 times the text
 * size, wrapped to the row width and centred vertically; setColors sets its background and text
 * colour together.
 */
package SettingsPackage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

/**
 * The heading above the settings rows, drawn in the theme colour with the theme text colour.
 */
public class SettingsTitle extends SettingsItemView {

    public SettingsTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(false);
        setFocusable(false);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setColors(int background, int text) {
        setBackgroundColor(background);
        setTextColor(text);
    }

    @Override
    public void setSmallTextColor(int color) {}

    @Override
    protected int measureContent(int unit, int w) {
        // 1.3 times the text size, in the bold typeface set by the constructor.
        textPaint.setTextSize(textSize * 1.3f);
        textLayout = new StaticLayout(titleText, textPaint, (int) (w - 2 * horizontalPadding), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        // Height is the larger of the suggested minimum and the text plus gap above and below.
        return Math.max(getSuggestedMinimumHeight(), (int) (2 * gap + textLayout.getHeight()));
    }

    @Override
    protected void layoutContent() {
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.save();
        // Centred vertically, so when the minimum height wins, the extra space is split evenly
        // above and below the text.
        canvas.translate(horizontalPadding, (height - textLayout.getHeight()) * 0.5f);
        textLayout.draw(canvas);
        canvas.restore();
    }
}
