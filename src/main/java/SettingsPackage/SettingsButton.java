/*
 * Draws a settings row that is only a tappable text label, with no value control. Taps report the
 * row's index and view id to the inherited listener. Enabling or disabling fades the label between
 * full alpha and 50 over 300 ms instead of switching at once. Measuring builds the text layout and
 * pads short labels up to a minimum height.
 */
package SettingsPackage;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.View;

import app.filepicker.Feedback;

public class SettingsButton extends SettingsItemView {

    int alpha = 255;
    /**
     * Each toggle animates from the current alpha, so a toggle during a running fade carries on
     * from where the fade is.
     */
    ValueAnimator alphaAnimator = new ValueAnimator();

    public SettingsButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOnClickListener(this);

        alphaAnimator.setDuration(300);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                alpha = (Integer)animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    @Override
    public void onClick(View view) {
        Feedback.playKeyFeedback();
        if(listener != null)
            listener.onTap(index, viewId);
    }


    @Override
    public void setEnabled(boolean val)
    {
        if(val)
        {
            setFocusable(true);
            alphaAnimator.setIntValues(alpha, 255 );
        }
        else
        {
            setFocusable(false);
            alphaAnimator.setIntValues(alpha, 50 );
        }
        alphaAnimator.start();
        super.setEnabled(val);
    }


    /**
     * Left empty, so secondary text colour changes have no effect on this row.
     */
    @Override
    public void setSmallTextColor(int color) {}


    public void setLayouts(int w)
    {
        // A right-to-left or left-to-right mark, chosen from the layout direction, is put in front
        // of the title so that StaticLayout resolves the paragraph direction to match the row.
        on = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        secondLabel = (on ? "\u200f" : "\u200e") + titleText;
        textLayout = new StaticLayout(secondLabel, textPaint, w, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
    }


    @Override
    protected void layoutContent()
    {

    }

    @Override
    protected int measureContent(int unit, int w)
    {
        // valueColor holds the minimum row height, 87.5% of unit, so unit = 160 gives 140. A
        // shorter text gets the difference split equally above and below it.
        valueColor = (int) (unit * 0.875f);
        // The text width is the offered width minus both horizontalPadding and verticalPadding.
        setLayouts((int) (w - horizontalPadding - verticalPadding));
        int height = (int) (gap + textLayout.getHeight() + spacing);
        if(valueColor > height)
        {
            spacing = gap = (valueColor - textLayout.getHeight()) * 0.5f;
            height = valueColor;
        }
        return height;
    }


    @Override
    protected void drawContent(Canvas canvas)
    {
        // The fade alpha is applied to the text paint on every draw.
        textPaint.setAlpha(alpha);

        canvas.save();
        // Text starts at the left padding and at gap from the top, which centres short labels
        // after measureContent.
        canvas.translate(horizontalPadding, gap);
        textLayout.draw(canvas);
        canvas.restore();
    }
}
