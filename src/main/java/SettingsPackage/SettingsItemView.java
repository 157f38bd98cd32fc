/*
 * Base for settings rows, which subclasses fill in through three hooks. onMeasure derives a size
 * unit and paddings from the available width, asks measureContent for the wanted height and
 * settles it against the height spec. onSizeChanged stores the final size and calls layoutContent,
 * and onDraw calls drawContent. Rows with a title and an end control can use measureTitle, which
 * must run before drawTitle because it builds the text layout drawTitle paints. The empty setters
 * let callers treat every row alike, with subclasses overriding those they use.
 */
package SettingsPackage;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import res.StyleAttributes;

public abstract class SettingsItemView extends View implements View.OnClickListener {

    //Custom view to use for each item in settings window

    protected abstract void drawContent(Canvas canvas);
    /**
     * Returns the desired height for the given unit and width; onMeasure calls it after the unit,
     * text size and spacing fields are set.
     */
    protected abstract int measureContent(int unit, int w);
    protected abstract void layoutContent();

    /**
     * For rows with a control at the end: lays the title out beside an end part endWidth wide and
     * returns the row height.
     */
    int measureTitle(int unit, int w, float endWidth) {
        // The text width leaves padding on both sides, the end part and one gap; e.g. w 1080
        // (padding 54, gap 43.2) with endWidth 200 gives 728 px.
        textLayout = new StaticLayout(titleText, textPaint, (int) (w - 2 * horizontalPadding - endWidth - gap),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        // At least 0.875 of a unit tall (189 px for unit 216), or else the text height plus a gap
        // above and below.
        return (int) Math.max(unit * 0.875f, 2 * gap + textLayout.getHeight());
    }

    /**
     * Draws that title centred in the row, faded while the row is disabled; returns the alpha used.
     */
    int drawTitle(Canvas canvas) {
        // Returned so a subclass can fade its end control to match.
        int alpha = isEnabled() ? 255 : 50;
        textPaint.setAlpha(alpha);
        canvas.save();
        // Centres vertically using the height from the last measure or size change.
        canvas.translate(horizontalPadding, (height - textLayout.getHeight()) * 0.5f);
        textLayout.draw(canvas);
        canvas.restore();
        return alpha;
    }

    SettingsItemListener listener;
    public interface SettingsItemListener {
        void onTap(int id, int type);
        void onValueChanged(int id, int type, int value);
        void onTextChanged(int id, int type, int value, String text);
        void onToggled(int id, int type, boolean on);
        void onSelected(int id, int type, int index);
    }

    public void setActivity(SettingsItemListener listener) {
        this.listener = listener;
    }

    Settings settings;

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void onUpdate() {
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        textPaint.setColor(textColor);
        invalidate();
    }

    public abstract void setSmallTextColor(int color);

    public void setSliderColor(int color) {
    };

    public void setValueColor(int color) {
    };

    public void setToggleColor(int color) {
    }

    public void setPosition(float position) {
    } // SettingsItemView sliders

    public void setOptions(String[] items, int currentIndex) {
    } // Spinners

    public void setIsOn(boolean isOn) {
    }

    public void onPositionChanged(int id, int position) { // SettingsItemView sliders
    };

    public void onRangeChanged(int id, int minPosition, int maxPosition) { //SettingsItemView sliders
    };

    public void setValueNumber(int value) {
    };

    public void setValueTextIndex(int index) {
    };

    public void setSecondLabel(String secondLabel) {
    }

    public void setDeveloperText(String developerText) {
    }

    final float cornerRadius = 5.f;
    TextPaint textPaint;
    int type;
    public int getType() {
        return type;
    }
    int viewId;
    int index;
    public int getIndex() {return index;}

    public void setIndex(int index) {
        this.index = index;
    }

    String titleText;
    public String getTitleText() {
        return titleText;
    }
    public void setTitleText(String titleText) {
        this.titleText = titleText;

        // The title can change the row height, so a new measure is requested.
        requestLayout();
    }
    int textColor;
    StaticLayout textLayout;
    int unit;
    boolean on;
    int valueColor;
    String secondLabel;
    int width;
    int height;
    float textSize;

    float horizontalPadding;
    float verticalPadding;
    float gap;
    float smallGap;
    float spacing;

    public SettingsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, StyleAttributes.settingsItemAttrs, 0, 0);
        try {
            // Index 1 of settingsItemAttrs is read as the title and index 0 as the text colour,
            // defaulting to black; a missing title becomes an empty string.
            titleText = typedArray.getString(1);
            if (titleText == null)
                titleText = "";
            textColor = typedArray.getInt(0, Color.BLACK);
        }
        finally {
            // Recycled in finally, so the array is released even if reading throws.
            typedArray.recycle();
        }

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        setClickable(true);
        setFocusable(true);
        // Captures the id at construction; a later setId does not update viewId.
        viewId = getId();
    }


    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);


        // Base unit for the item's sizes, a fifth of the width
        unit = (int) (widthSize / 5.0f);

        // The other sizes scale with the width: e.g. 1080 px gives unit 216, text 54, padding 54,
        // gap and spacing 43.2 and smallGap 8.64.
        textSize = unit / 4.0f;
        textPaint.setTextSize(textSize);
        horizontalPadding = (float) widthSize * 0.05f;
        verticalPadding = horizontalPadding;
        gap = (float) widthSize * 0.04f;
        spacing = gap;
        smallGap = gap * 0.2f;

        // Called only after those fields are set, since subclasses measure with them.
        int desired = measureContent(unit, widthSize);

        width = widthSize;
        // EXACTLY takes the given height, AT_MOST caps the desired height, and an unspecified mode
        // uses the desired height as it is.
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightSpecMode == MeasureSpec.AT_MOST) {
            height = Math.min(desired, heightSize);
        } else {
            height = desired;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stores the final size, which may differ from the measured one, before layoutContent uses
        // it.
        width = w;
        height = h;

        layoutContent();


    }
}
