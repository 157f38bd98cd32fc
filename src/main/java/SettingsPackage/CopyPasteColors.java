/*
 * Draws a tappable settings row with one of three icons at the leading edge and a colour swatch
 * rectangle at the trailing edge, and swaps the two sides in right-to-left layouts. The owner
 * picks the icon with setType, the swatch colour with setValueColor and the tint with
 * setIconColor, and each setter redraws. onMeasure fixes the height from the width, and
 * onSizeChanged derives the margins and the two square boxes from the final size. A tap passes the
 * current type and swatch colour to the registered ColorSelectListener.
 */
package SettingsPackage;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import drawables.DrawableLoader;
import app.filepicker.Feedback;

import zaltara.filemanager.R;

public class CopyPasteColors extends View implements View.OnClickListener {

    /**
     * Square box of the drawn icon in view coordinates, also used by getCenterInWindow.
     */
    RectF iconBounds = new RectF();
    /**
     * Swatch rectangle, the same size as iconBounds but at the opposite edge.
     */
    RectF buttonBounds = new RectF();
    int width;
    int height;
    float topMargin;
    float bottomMargin;
    float leftMargin;
    float rightMargin;
    float iconSize;
    /**
     * Width-to-height ratio that onMeasure uses when the parent does not fix the height.
     */
    final float sizeDivisor = 3;
    /**
     * Colour reported on tap and used to fill the swatch; it is 0, fully transparent, until
     * setValueColor is called.
     */
    int valueColor;

    int iconColor;

    Paint fillPaint;
    Paint strokePaint;

    Drawable copyIcon;
    Drawable pasteIcon;
    Drawable saveIcon;

    /**
     * Selects the icon: 0 copy, 1 paste, 2 save; any other value draws no icon but still draws the
     * swatch.
     */
    int type;

    ColorSelectListener listener;


    //----- methods ------------------------------------------------------------------------------

    public void setListener(ColorSelectListener listener)
    {
        this.listener = listener;
    }


    /**
     * Writes the centre of the icon box in window coordinates into pnt[0] and pnt[1], so pnt needs
     * at least two slots; the result means something only after onSizeChanged has laid out the
     * boxes.
     */
    public void getCenterInWindow(float[] pnt)
    {
        int[] location = new int[2];
        getLocationInWindow(location);
        pnt[0] = iconBounds.centerX() + location[0];
        pnt[1] = iconBounds.centerY() + location[1];
    }


    /**
     * Reads width, height, margins and iconSize, so it gives sensible boxes only after
     * onSizeChanged has set them. All three icons get the same bounds because onDraw draws just
     * one of them.
     */
    public void layoutIcons()
    {
        if(getLayoutDirection() == LAYOUT_DIRECTION_LTR)
        {
            buttonBounds.set(width - rightMargin - iconSize, topMargin, width - rightMargin, height - bottomMargin);
            iconBounds.set(leftMargin, topMargin, leftMargin+iconSize, height - bottomMargin);
        }
        else
        {
            buttonBounds.set(leftMargin, topMargin, leftMargin + iconSize, height - bottomMargin);
            iconBounds.set(width - rightMargin - iconSize, topMargin, width - rightMargin, height - bottomMargin);
        }

        copyIcon.setBounds( Math.round(iconBounds.left), Math.round(iconBounds.top), Math.round(iconBounds.right), Math.round(iconBounds.bottom) );
        pasteIcon.setBounds( Math.round(iconBounds.left), Math.round(iconBounds.top), Math.round(iconBounds.right), Math.round(iconBounds.bottom) );
        saveIcon.setBounds( Math.round(iconBounds.left), Math.round(iconBounds.top), Math.round(iconBounds.right), Math.round(iconBounds.bottom) );
    }


    //----- constructor --------------------------------------------------------------------------

    public CopyPasteColors(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(valueColor);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.GRAY);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inMutable = true;

        copyIcon = DrawableLoader.loadDrawable(context, R.drawable.ic_content_copy);
        pasteIcon = DrawableLoader.loadDrawable(context, R.drawable.ic_content_paste);
        saveIcon = DrawableLoader.loadDrawable(context, R.drawable.ic_save_load_icon);
        // setIconColor tints the drawables, so it has to come after they are loaded.
        setIconColor(Color.BLACK);

        // Makes the view focusable and routes taps to onClick below.
        setClickable(true);
        setFocusable(true);
        setOnClickListener(this);
    }


    //----- overrides ----------------------------------------------------------------------------

    @Override
    public void onClick(View view)
    {
        // Feedback plays even when no listener is set.
        Feedback.playKeyFeedback();
        if(listener != null)
            listener.onColorSelected(type, valueColor);
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        switch(type)
        {
            case 0:
            {
                copyIcon.draw(canvas);
                break;
            }
            case 1:
            {
                pasteIcon.draw(canvas);
                break;
            }
            case 2:
            {
                saveIcon.draw(canvas);
                break;
            }
        }
        // The fill is drawn first and the outline second, so the grey stroke stays visible over
        // the swatch colour.
        canvas.drawRect(buttonBounds, fillPaint);
        canvas.drawRect(buttonBounds, strokePaint);
    }


    /**
     * Width always takes the offered size, whatever its mode. Height is width / 3 unless the
     * parent constrains it: a 600 px width gives 200, an EXACTLY height of 150 gives 150, and an
     * AT_MOST limit of 150 gives min(200, 150) = 150.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int dim = (int)(widthSize / sizeDivisor);
        width = widthSize;
        height = dim;
        if(heightMode == MeasureSpec.EXACTLY)
            height = heightSize;
        else
        if(heightMode == MeasureSpec.AT_MOST)
            height = Math.min(dim, heightSize);
        setMeasuredDimension(width, height);
    }


    /**
     * All four margins are 5% of the width, top and bottom included, and the icon is square with
     * side height minus both vertical margins. For 600×200 this gives margins of 30 and an
     * iconSize of 140, with the icon at x 30–170 and the swatch at x 430–570 in LTR, and a stroke
     * of max(1, 2) = 2 px. layoutIcons reads these values, so it must run after they are set.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        leftMargin = 0.05f * width;
        rightMargin = 0.05f * width;
        topMargin = 0.05f * width;
        bottomMargin = 0.05f * width;
        iconSize = height - topMargin - bottomMargin;
        layoutIcons();
        strokePaint.setStrokeWidth( Math.max(1f, 0.01f * height ) );
    }


    //----- functions ----------------------------------------------------------------------------

    public void setIconColor(int color)
    {
        this.iconColor = color;
        // SRC_IN keeps each icon's shape and alpha but replaces its colour with the tint.
        copyIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        pasteIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        saveIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        invalidate();
    }


    public void setType(int type)
    {
        this.type = type;
        invalidate();
    }


    public void setValueColor(int color)
    {
        this.valueColor = color;
        fillPaint.setColor(color);
        invalidate();
    }


    //----- interfaces ---------------------------------------------------------------------------

    public interface ColorSelectListener
    {
        /**
         * Receives the view's type and the swatch colour on each tap.
         */
        public void onColorSelected(int type, int color);
    }
}
