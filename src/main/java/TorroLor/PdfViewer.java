/*
 * Stacks the pages of a PDF vertically as PdfPageView children, separated by a gap read from a
 * dimension resource. It sits inside a PdfScroller parent that pans and zooms it through
 * translation and scale. setUri opens the document on a CancellableThread and posts each loaded
 * page to the UI thread for addView, so pages appear one by one. After each layout,
 * updateVisibleRect turns the scroller's viewport into unscaled content coordinates and hands that
 * rectangle to every page, and detaching asks the loader to stop and closes the renderer.
 */
package TorroLor;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.filepicker.CancellableThread;

import pdf.PdfPageRenderer;
import pdf.PdfPageView;

import zaltara.filemanager.R;

public class PdfViewer  extends ViewGroup {

    PdfScroller scroller;
    PdfPageRenderer renderer;
    int pageCount;
    int pageSpacing;
    CancellableThread loadThread;

    RectF visibleRect = new RectF();


    /**
     * EXACTLY takes the spec size, AT_MOST takes the smaller of the desired and spec sizes, and
     * UNSPECIFIED takes the desired size.
     */
    private int measureDimension(int desiredSize, int measureSpec)
    {
        int result;
        int specSize =  MeasureSpec.getSize(measureSpec);
        int specMode = MeasureSpec.getMode(measureSpec);

        if(specMode == MeasureSpec.EXACTLY)
            result = specSize;
        else if(specMode == MeasureSpec.AT_MOST)
            result = Math.min(desiredSize, specSize);
        else
            result = desiredSize;

        return result;
    }


    private void readPageSpacing(Context context)
    {
        pageSpacing = context.getResources().getDimensionPixelSize(R.dimen.pdf_space);
    }


    public void updateVisibleRect()
    {
        // Translation moves the content, so its negative is the viewport origin in scaled pixels,
        // and dividing by scale gives content units. With translationX -300, scale 2 and a 1080 px
        // wide scroller, the rect spans x 150 to 690. scaleX is used for both axes.
        float leftPx = -this.getTranslationX();
        float topPx = -this.getTranslationY();
        float scale = this.getScaleX();
        visibleRect.set(leftPx/scale, topPx/scale, leftPx/scale + scroller.getWidth()/scale, topPx/scale + scroller.getHeight()/scale);
        for(int i = 0; i < getChildCount(); i++)
        {
            View page = getChildAt(i);
            if(page instanceof PdfPageView)
                ((PdfPageView)page).setVisibleArea(visibleRect);
        }
    }


    public PdfViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        readPageSpacing(context);
    }


    private int getDesiredHeight()
    {
        // Sums the page heights with one gap between neighbours: three 1000 px pages with 20 px
        // spacing give 3060 minus the trailing 20, which is 3040, and zero pages give 0.
        int count = getChildCount();
        int height = 0;
        for(int i = 0; i < count; i++)
            height += getChildAt(i).getMeasuredHeight() + pageSpacing;
        if(count > 0)
            height -= pageSpacing;
        return height;
    }


    private int getDesiredWidth()
    {
        int count = getChildCount();
        int width = 0;
        for(int i = 0; i < count; i++)
        {
            width = Math.max(width, getChildAt(i).getMeasuredWidth());
        }
        return width;
    }


    /**
     * Returns the 1-based position of the first visible page whose centre is in view; if no page
     * qualifies it returns the page count, which is 0 when there are no pages.
     */
    public int getPageNumber()
    {
        int count = getChildCount();
        for(int i = 0; i < count; i++ )
        {
            if(getChildAt(i).getVisibility() == VISIBLE)
            {
                if(((PdfPageView)getChildAt(i)).isCenterVisible())
                    return i +1;
            }
        }
        return count;
    }


    //----- overrides ----------------------------------------------------------------------------

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The parent is cast directly, so this view must sit inside a PdfScroller;
        // updateVisibleRect relies on the field set here.
        scroller = (PdfScroller)getParent();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The loader checks this flag after each page; close failures on the renderer are ignored.
        if(loadThread != null)
            loadThread.stopRequested = true;
        if(renderer != null)
        {
            try
            {
                renderer.close();
            }
            catch(Exception e) {}
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pageCount = getChildCount();
        int left = this.getPaddingLeft();
        int top = this.getPaddingTop();
        for(int i = 0; i < pageCount; i++)
        {
            View page = getChildAt(i);
            page.layout(left, top, left + page.getMeasuredWidth(), top + page.getMeasuredHeight() );
            top += page.getMeasuredHeight() + pageSpacing;
        }
        // Posted so that the visible area is recomputed after the new positions take effect.
        post(new Runnable() {
            @Override
            public void run() {
               updateVisibleRect();
            }
        });
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pageCount = getChildCount();
        for(int i = 0; i < pageCount; i++)
        {
            View page = getChildAt(i);
            // UNSPECIFIED lets each page report its natural size; the group then takes the widest
            // page and the summed heights, plus padding.
            page.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        int desiredWidth = getDesiredWidth() + getPaddingLeft() + getPaddingRight();
        int desiredHeight = getDesiredHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(measureDimension(desiredWidth, widthMeasureSpec), measureDimension(desiredHeight, heightMeasureSpec));
    }


    public void setUri(final Uri uri)
    {
        loadThread = new CancellableThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Runs on the background thread and opens the document read-only through the
                    // content resolver.
                    renderer = new PdfPageRenderer(getContext().getContentResolver().openFileDescriptor(uri, "r") );
                    pageCount = renderer.getPageCount();
                    for(int i = 0; i < pageCount; i++)
                    {
                        final PdfPageView pageView = new PdfPageView(getContext());
                        pageView.load(renderer, i);
                        CancellableThread me = (CancellableThread)Thread.currentThread();
                        // Checked after each page load, so a stop takes effect at the next page
                        // boundary and no further views are posted.
                        if(me.stopRequested)
                            return;
                        // addView has to run on the UI thread, so each finished page is posted
                        // there.
                        post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                addView(pageView);
                            }
                        });
                    }
                }
                catch(Exception e) {}
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Reached after all pages are loaded or after an exception; the early
                        // return on stop skips this, so loadThread stays set.
                        loadThread = null;
                    }
                });
            }
        });
        loadThread.start();
    }
}
