package ZendaTix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import app.color.AppSession;
import app.color.ThemeColors;

import res.StyleAttributes;

import zaltara.filemanager.R;

  /** A view that automatically calculates its own text size to fit in a given amount of space. */
  public class TitleView extends View
  {
    int layoutHeight;

    /** The text to draw. */
    CharSequence title;

    /** The text size, in pixels. */
    float textSize = 10.0f;

    /** {@link #scaledTextSize} might be smaller than this size if the text is larger than the
     * available space.
     */
    float scaledTextSize;

    /** The text color. */
    int textColor = Color.BLACK;

    /** The text paint. */
    TextPaint textPaint;

    /** The text layout. */
    StaticLayout layout;
    float textTop;

    public TitleView(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      textColor = ThemeColors.getInstance().textColor;

      TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleAttributes.titleViewAttrs, 0, 0);

      try
      {
        // Resource id -1 means no title attribute was given, so title stays null and initView
        // turns it into "".
        int titleId = a.getResourceId(2, -1);

        if (titleId != -1)
        {
          title = AppSession.getInstance().getString(titleId);
        }

        textSize = a.getDimension(0, textSize);
        textColor = a.getColor(1, textColor);
      }
      finally
      {
        a.recycle();
      }

      initView();
    }

    /** Computes the resolved size against specMode. */
    private int resolveDimension(int size, int measureSpec)
    {
      int specSize = MeasureSpec.getSize(measureSpec);
      int mode = MeasureSpec.getMode(measureSpec);
      int resultSize = size;

      if (mode == MeasureSpec.EXACTLY)
      {
        resultSize = specSize;
      }
      else if (mode == MeasureSpec.AT_MOST)
      {
        resultSize = Math.min(size, specSize);
      }

      return resultSize;
    }

    private void initView()
    {
      if (title == null)
      {
        title = "";
      }

      // Set up a default TextPaint object.
      textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      textPaint.setTextSize(textSize);
      textPaint.setColor(textColor);

      setBackgroundColor(ThemeColors.getInstance().primaryColor);

      int padding = getResources().getDimensionPixelSize(R.dimen.title_padding);
      // Only horizontal padding is set; vertical placement is done through textTop.
      setPadding(padding, 0, padding, 0);
    }

    /** Scales the text down to fit the given height and lays it out in the given width. */
    public void scaleAndLayout(int availableHeight, int desiredHeight, int desiredWidth)
    {
      // Scale the text size and create a static text layout.
      scaledTextSize = 0.99f * scaledTextSize * availableHeight / desiredHeight;
      textPaint.setTextSize(scaledTextSize);
      layout = new StaticLayout(title, textPaint, desiredWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
      layoutHeight = layout.getHeight();
    }

    /** Sets up the layout to fit in the given width. */
    public void layoutText(int availableWidth, int desiredWidth)
    {
      // If the text is too wide, scale it down to 99% of the size that would fit.
      if (availableWidth < desiredWidth)
      {
        // The 0.99 factor leaves a margin so rounding does not force a wrap. Example: size 20,
        // available 100, desired 125 gives 15.84.
        this.scaledTextSize = 0.99f * textSize * availableWidth / desiredWidth;
      }
      else
      {
        this.scaledTextSize = this.textSize;
      }

      textPaint.setTextSize(scaledTextSize);
      layout = new StaticLayout(title, textPaint, availableWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
      layoutHeight = layout.getHeight();
    }

    /** Sets the text to the given string resource. */
    public void setTitle(int resid)
    {
      title = AppSession.getInstance().getString(resid);
      requestLayout();
    }

    /** Sets the text to the given string. */
    public void setTitle(CharSequence newTitle)
    {
      title = newTitle;
      requestLayout();
    }

    /** Calculate desired height. */
    private int getDesiredHeight()
    {
      return layoutHeight;
    }

    /** Calculate desired width. */
    private int getDesiredWidth()
    {
      // Measured at the full text size, not at the size a previous measure pass scaled it to.
      textPaint.setTextSize(textSize);
      float desiredWidth = Layout.getDesiredWidth(title, textPaint);
      // Adds 1 to cover the fraction lost by truncation, e.g. 120.4 becomes 121.
      return ((int) desiredWidth) + 1;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
      super.onDraw(canvas);
      canvas.translate(getPaddingLeft(), textTop);
      // layout is only created during measuring, so drawing relies on onMeasure having run first.
      layout.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
      // Calculate the desired width with padding
      int desiredWidth = getDesiredWidth() + getPaddingLeft() + getPaddingRight();

      // Measure the view to fill the available space
      int measuredWidth = resolveDimension(desiredWidth, widthMeasureSpec);

      // Lay out the text, scaling down the font if there is not enough horizontal space
      layoutText(measuredWidth - getPaddingLeft() - getPaddingRight(), desiredWidth - getPaddingLeft() - getPaddingRight());

      // layoutText must come before this line because getDesiredHeight returns the layoutHeight it
      // sets.
      int desiredHeight = getDesiredHeight() + getPaddingTop() + getPaddingBottom();
      int measuredHeight = resolveDimension(desiredHeight, heightMeasureSpec);

      // If we didn't get enough vertical space, try to scale down the font
      if (measuredHeight < desiredHeight)
      {
        scaleAndLayout(measuredHeight - getPaddingTop() - getPaddingBottom(),
            desiredHeight - getPaddingTop() - getPaddingBottom(),
            measuredWidth - getPaddingLeft() - getPaddingRight());
      }

      setMeasuredDimension(measuredWidth, measuredHeight);

      // Center the text vertically
      textTop = (getMeasuredHeight() - layoutHeight) * 0.5f;
    }

    /** Sets the text color for this view. */
    public void setTextColor(int textColor)
    {
      this.textColor = textColor;
      textPaint.setColor(this.textColor);
      invalidate();
    }

    /** Sets this view's text size. */
    public void setTextSize(float textSize)
    {
      this.textSize = textSize;
      requestLayout();
    }
  }
