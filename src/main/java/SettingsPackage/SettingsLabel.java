/*
 * Lays out the title and a second line as two StaticLayouts wrapped to the row width minus padding
 * on both sides, with the second at 0.8 times the text size. They are stacked with gap above and
 * below and smallGap between them.
 */
package SettingsPackage;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * A row with its title and a smaller second line of text under it.
 */
public class SettingsLabel extends SettingsItemView {

    TextPaint smallPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    StaticLayout secondLayout;

    public SettingsLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Empty by default, so StaticLayout gets non-null text before any label is set.
        secondLabel = "";
    }

    @Override
    public void setSecondLabel(String secondLabel) {
        this.secondLabel = secondLabel;
        // Asks for a new layout rather than a redraw, because a longer second line can wrap and
        // change the row's height.
        requestLayout();
    }

    @Override
    public void setSmallTextColor(int color) {
        smallPaint.setColor(color);
        invalidate();
    }

    @Override
    protected int measureContent(int unit, int w) {
        int textWidth = (int) (w - 2 * horizontalPadding);
        smallPaint.setTextSize(textSize * 0.8f);
        textLayout = new StaticLayout(titleText, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        secondLayout = new StaticLayout(secondLabel, smallPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        return (int) (2 * gap + textLayout.getHeight() + smallGap + secondLayout.getHeight());
    }

    /**
     * Nothing to position here; drawContent places both layouts by translating the canvas.
     */
    @Override
    protected void layoutContent() {
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.save();
        canvas.translate(horizontalPadding, gap);
        textLayout.draw(canvas);
        // Translations add up, so this moves down past the title plus smallGap from the title's
        // top.
        canvas.translate(0, textLayout.getHeight() + smallGap);
        secondLayout.draw(canvas);
        canvas.restore();
    }
}
