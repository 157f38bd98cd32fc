/*
 * Shows one PDF page as a view whose size comes from the page's aspect ratio and the screen
 * dimensions. load must run before layout, drawing or setVisibleArea, because it creates the
 * TiledPageRenderer that those use. A scrolling parent passes its visible rectangle to
 * setVisibleArea, which turns it into view coordinates, lets the renderer load or drop tiles, and
 * hides the view when the page is off screen. Finished tiles reach the screen through the
 * listener, which invalidates the view so onDraw hands the canvas to the renderer.
 */
package pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import zaltara.filemanager.FileManagerBaseActivity;

public class PdfPageView extends View
{
	TiledPageRenderer renderer;

	RectF visibleRect = new RectF();

	int pageNumber;

	/**
	 * Same rule as View.resolveSize: EXACTLY takes the spec size, AT_MOST caps the content size
	 * (content 800 with AT_MOST 600 gives 600), and UNSPECIFIED keeps the content size.
	 */
	private int resolveDimension(int contentSize, int measureSpec)
	{
		int result = contentSize;
		int specSize = MeasureSpec.getSize(measureSpec);

		switch (MeasureSpec.getMode(measureSpec))
		{
			case MeasureSpec.EXACTLY:
				result = specSize;
			break;

			case MeasureSpec.AT_MOST:
				result = Math.min(contentSize, specSize);
			break;

			default:
			break;
		}

		return result;
	}

	private void init(Context context)
	{
		setBackgroundColor(Color.WHITE);
		setVisibility(View.VISIBLE);
	}

	public PdfPageView(Context context)
	{
		super(context);
		init(context);
	}

	int desiredHeight;
	int desiredWidth;

	private int getDesiredHeight()
	{
		return desiredHeight;
		}
	
	private int getDesiredWidth()
	{
		return desiredWidth;
	}
	
	public void setVisibleArea(RectF rect)
	{
		// Subtracting this view's left and top turns parent coordinates into page coordinates; a
		// parent rect with top 1500 over a view whose top is 1200 gives a local top of 300.
		this.visibleRect.set(
				rect.left - getLeft(), rect.top - getTop(),
				rect.right - getLeft(), rect.bottom - getTop());
	
		boolean nowVisible = renderer.update(this.visibleRect);
		// setVisibility is called only when the state actually changes.
		if (nowVisible != (this.getVisibility() == View.VISIBLE))
		{
			if (nowVisible)
				this.setVisibility(View.VISIBLE);
			else
				this.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean isCenterVisible()
	{
		return renderer.isAboveBottom(visibleRect.centerY());
	}
	
	public void load(PdfPageRenderer renderer, int page)
	{
		float[] size = new float[2];
		this.pageNumber = page;
		renderer.getPageSize(page, size);
		
		// Height over width, so a 612 by 792 point page gives about 1.294.
		float aspectRatio = size[1] / size[0];

		// Width first fits the shorter screen dimension; with 1080 and 1920 that page gets 1080 by
		// 1397. A page of ratio 2 would need 2160, more than 1920, so height becomes 1920 and
		// width 960.
		desiredWidth = Math.min(FileManagerBaseActivity.viewHeight2, FileManagerBaseActivity.viewWidth2);
		desiredHeight = (int)(desiredWidth * aspectRatio);
		
		int dim = Math.max(FileManagerBaseActivity.viewHeight2, FileManagerBaseActivity.viewWidth2);
		if (desiredHeight > dim)
		{
			desiredHeight = dim;
			desiredWidth = (int)(dim / aspectRatio);
		}
		
		// Pixels per page point at the coarsest level, about 1.765 for 1080 over 612; tile levels
		// multiply it by powers of two.
		float scale = desiredWidth / size[0];

		this.renderer = new TiledPageRenderer(desiredWidth, desiredHeight, renderer, page, scale);
		this.renderer.setListener(new TiledPageRenderer.RedrawListener()
		{
			@Override public void onChange()
			{ PdfPageView.this.invalidate(); } 
		});
		
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		renderer.draw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Padding is added to the page size before the measure spec is applied.
		setMeasuredDimension(
				resolveDimension(getDesiredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveDimension(getDesiredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}
	
}
