/*
 * Draws a clickable dialog row made of an icon followed by text, both styled from XML attributes
 * and theme colours. init reads the attributes, tints the icon and fixes the padding. onMeasure
 * sizes the icon square to the text size and builds the StaticLayout that wraps the text into
 * whatever width is left. onSizeChanged then places the icon, and onDraw paints it before shifting
 * the canvas to draw the text; the layout must exist before updateIconBounds or onDraw run, which
 * the measure pass ensures. The setters change text, size, colour or icon and trigger a re-measure
 * or a redraw.
 */
package ZendaTix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import res.StyleAttributes;

import app.color.AppSession;
import app.color.ThemeColors;

import drawables.DrawableLoader;

import zaltara.filemanager.R;

public class DialogIconText extends View {
    Drawable icon;
    StaticLayout layout;
    String text = "";
    float textSize = 20;
    TextPaint textPaint;

    int textColor = Color.BLACK;
    int iconColor = Color.BLACK;
    boolean tintEnabled = true;

    int iconSize;
    int scaledIconWidth;

    /**
     * Resolves a measure spec against the wanted size: EXACTLY takes the spec size, AT_MOST the
     * smaller of the two, and any other mode keeps the wanted size; for example 300 wanted under
     * AT_MOST 250 gives 250.
     */
    private int measureSize(int size, int measureSpec) {
        int measureSize = size;
        int specSize = MeasureSpec.getSize(measureSpec);
        int mode = MeasureSpec.getMode(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            measureSize = specSize;
        } else if (mode == MeasureSpec.AT_MOST) {
            measureSize = Math.min(size, specSize);
        }
        return measureSize;
    }

    private void init(Context context, AttributeSet attributeSet) {
        // Theme colours are set first so a text colour from the XML attributes can override them;
        // the icon colour comes only from the theme.
        textColor = ThemeColors.getInstance().dialogTextColor;
        iconColor = ThemeColors.getInstance().dialogCheckTextColor;
        if (attributeSet != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, StyleAttributes.dialogIconText, 0, 0);
            try {
                // An absent attribute yields -1, which leaves the text empty.
                int res = typedArray.getResourceId(2, -1);
                if (res != -1) {
                    text = AppSession.getInstance().getString(res);
                }
                textSize = typedArray.getDimension(0, textSize);
                textColor = typedArray.getColor(1, textColor);
                tintEnabled = typedArray.getBoolean(3, tintEnabled);
                int iconResId = typedArray.getResourceId(4, -1);
                if (iconResId != -1) {
                    icon = DrawableLoader.loadDrawable(context, iconResId);
                    if (icon != null) {
                        icon = icon.mutate();
                    }
                }
            } finally {
                typedArray.recycle();
            }
        }
        if (icon != null && tintEnabled) {
            icon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        }
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        setClickable(true);
        setFocusable(true);
        setSoundEffectsEnabled(false);
        setHapticFeedbackEnabled(false);
        // These padding values replace any padding given in XML.
        int horizPad = getResources().getDimensionPixelSize(R.dimen.icon_text_horiz_padding);
        int vertPad = getResources().getDimensionPixelSize(R.dimen.icon_text_vert_padding);
        setPadding(horizPad, vertPad, horizPad, vertPad);
    }

    private void updateIconBounds() {
        if (icon != null && getHeight() > 0) {
            scaledIconWidth = (int) ((((float) icon.getIntrinsicWidth()) * iconSize) / ((float) icon.getIntrinsicWidth()));
            // Centres the icon on the text layout's height rather than the view's: a 30px layout
            // with a 20px icon puts its top 5px below the top padding.
            int top = (int) (getPaddingTop() + (0.5f * (((float) layout.getHeight()) - iconSize)));
            // In right-to-left the icon sits at the right edge, inset from the right padding by
            // the same centring offset.
            int startX = (int) (getLayoutDirection() == LAYOUT_DIRECTION_LTR ? getPaddingLeft() + (0.5f * (((float) iconSize) - scaledIconWidth)) : (getWidth() - getPaddingRight()) - (0.5f * (((float) iconSize) + scaledIconWidth)));
            icon.setBounds(startX, top, scaledIconWidth + startX, iconSize + top);
        }
    }

    public DialogIconText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    private int getDesiredHeight() {
        return layout.getHeight();
    }

    private int getDesiredWidth() {
        // The cast truncates the float width, so one pixel is added to keep the text from
        // wrapping; 120.4 becomes 121.
        return ((int) Layout.getDesiredWidth(text, textPaint)) + 1;
    }

    private void setLayout(int width) {
        layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (icon != null) {
            icon.draw(canvas);
        }
        // Text starts after the left padding, the icon and the left padding again, matching the
        // width reserved in onMeasure; in right-to-left it is placed to end before the icon
        // instead.
        canvas.translate(getLayoutDirection() == LAYOUT_DIRECTION_LTR ? ((float) (getPaddingLeft() * 2)) + iconSize : ((float) (getWidth() - getPaddingRight() * 2)) - iconSize - layout.getWidth(), getPaddingTop());
        layout.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The icon is a square whose side follows the text size, so setTextSize also resizes the
        // icon.
        iconSize = (int) textSize;
        // The left padding counts twice: before the icon and as the gap after it (see onDraw).
        int measureSize = measureSize(getDesiredWidth() + iconSize + getPaddingLeft() * 2 + getPaddingRight(), widthMeasureSpec);
        // The text gets what remains of the measured width, so a narrower AT_MOST limit makes it
        // wrap and raises the height: 200px of text with a 20px icon and 10px paddings wants 250,
        // and a 200 limit leaves a 150px layout.
        setLayout(measureSize - (getPaddingLeft() * 2) - getPaddingRight() - iconSize);
        setMeasuredDimension(measureSize, measureSize(getDesiredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateIconBounds();
    }

    public void setIcon(int iconResId) {
        icon = DrawableLoader.loadDrawable(getContext(), iconResId);
        if (icon != null && tintEnabled) {
            // Its own drawable state, as in init, so the tint does not recolour other users.
            icon = icon.mutate();
            icon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        }
        updateIconBounds();
        forceLayout();
        requestLayout();
    }

    public void setText(String newText) {
        text = newText;
        requestLayout();
    }

    public void setTextColor(int color) {
        textColor = color;
        textPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(float size) {
        textSize = size;
        textPaint.setTextSize(size);
        requestLayout();
    }
}
