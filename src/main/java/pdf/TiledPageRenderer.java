/*
 * Holds a pyramid of page tiles where index i splits the page into 2^i by 2^i tiles, each rendered
 * at full view size with scale times 2^i and drawn shrunk by 2^i. update receives the visible
 * rectangle in page coordinates, decides visibility, picks a zoom level, starts render threads for
 * missing visible tiles and cancels or drops the rest. Render threads hand bitmaps back through
 * the main-looper handler, which stores them and calls the listener. draw paints index 0 as a
 * backdrop, then index level-2 as a fallback, then the detail tiles at index level-1.
 */
package pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.filepicker.CancellableThread;

import java.lang.ref.SoftReference;

public class TiledPageRenderer
{
	/**
	 * Gates delivery, so tiles that finish after the page is hidden are dropped.
	 */
	boolean visible = false;
	
	RedrawListener listener;
	
	Handler handler = new Handler(Looper.getMainLooper());
	
	int pageIndex;
	PdfPageRenderer pageRenderer;

	/**
	 * Pixels per page point at index 0.
	 */
	float scale;

	int pageWidth;
	int pageHeight;
	
	// Zoom levels; level i is split into 2^i x 2^i tiles
	int levelCount = 5;
	/**
	 * Strong references to the tiles currently drawn; null where nothing is shown.
	 */
	Bitmap[][][] tileBitmaps;
	/**
	 * Soft references outlive release, so a dropped tile can be reused without rendering again
	 * until the garbage collector clears it.
	 */
	SoftReference[][][] tileRefs;
	/**
	 * The thread rendering each slot, or null; a delivery is accepted only while its thread still
	 * fills the slot.
	 */
	CancellableThread[][][] tileThreads;
	
	/**
	 * Tile bitmaps carry 2-pixel margins, so they are drawn over the page area grown by 2 on each
	 * side and overlap their neighbours.
	 */
	Rect destRect;
	/**
	 * Painted white under each tile so the tile covers the coarser layer beneath it.
	 */
	Rect clipRect;
	Paint paint;
	
	/**
	 * Current zoom level, starting at 0; detail tiles live at index level-1, so 0 and 1 show only
	 * the backdrop.
	 */
	int level;
	
	public boolean isAboveBottom(float y)
	{
		return y < pageHeight;
	}
	
	public interface RedrawListener
	{
		void onChange();
	}
	
	public void setListener(RedrawListener listener)
	{
		this.listener = listener;
	}
	
	public TiledPageRenderer(int pageWidth, int pageHeight, PdfPageRenderer pageRenderer, int pageIndex, float scale)
	{
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		
		this.pageIndex = pageIndex;
		this.pageRenderer = pageRenderer;

		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.scale = scale;
		this.destRect = new Rect(-2, -2, pageWidth + 2, pageHeight + 2);
		
		this.clipRect = new Rect(-1, -1, pageWidth + 1, pageHeight + 1);
		
		this.tileBitmaps = new Bitmap[levelCount][][];
		this.tileRefs = new SoftReference[levelCount][][];
		this.tileThreads = new CancellableThread[levelCount][][];
		
		for (int i = 0; i < levelCount; i++)
		{
			int count = (int)Math.pow(2, i);
			
			tileBitmaps[i] = new Bitmap[count][count];
			tileRefs[i] = new SoftReference[count][count];
			tileThreads[i] = new CancellableThread[count][count];
			
			// Each slot starts with a soft reference to null so get() can be called without a null
			// check.
			for (int j = 0; j < count; j++)
				for (int k = 0; k < count; k++)
					tileRefs[i][j][k] = new SoftReference(null);
		}
	}

	/**
	 * The slot is filled before start so the delivery's identity check finds this thread.
	 */
	private void startRender(int level, int x, int y)
	{
		CancellableThread thread = new CancellableThread(new TileRenderTask(this, level, x, y));
		tileThreads[level][x][y] = thread;
		thread.start();
	}

	public boolean update(RectF rect)
	{
		// The page occupies 0..pageWidth by 0..pageHeight in these coordinates.
		boolean nowVisible = rect.intersects(0, 0, pageWidth, pageHeight);

		if (visible != nowVisible)
		{
			visible = nowVisible;
			
			if (visible)
			{
				// On becoming visible, the backdrop is taken from its soft reference or rendered
				// again.
				tileBitmaps[0][0][0] = (Bitmap)tileRefs[0][0][0].get();
				if (tileBitmaps[0][0][0] == null)
				{
					startRender(0, 0, 0);
				}
				else
					listener.onChange();
			}
			else
			{
				// Hiding cancels every thread and drops every strong reference; soft references
				// stay for reuse.
				for (int l = 0; l < levelCount; l++)
				{
					int count = (int)Math.pow(2, l);

					for (int i = 0; i < count; i++)
						for (int j = 0; j < count; j++)
						{
							if (tileThreads[l][i][j] != null)
							{
								tileThreads[l][i][j].stopRequested = true;
								tileThreads[l][i][j] = null;
							}
							tileBitmaps[l][i][j] = null;
						}
				}
			}
		}
		
		if (visible)
		{
			// Pick the zoom level from how much of the page width is visible
			int newLevel = 1;
			float visibleMinimum = rect.width();
			while ((newLevel < levelCount) && (pageWidth / visibleMinimum > 1.5f))
			{
				visibleMinimum *= 2;
				newLevel++;
			}

			if (newLevel != level)
			{
				// Zooming out releases the tiles of the level being left and of every level down to
				// the new one, so a jump of two or more also drops the former backdrop.
				if (newLevel < level)
				{
					for (int l = newLevel; l < level; l++)
					{
						int count = (int)Math.pow(2, l);

						for (int i = 0; i < count; i++)
							for (int j = 0; j < count; j++)
							{
								if (tileThreads[l][i][j] != null)
								{
									tileThreads[l][i][j].stopRequested = true;
									tileThreads[l][i][j] = null;
								}
								tileBitmaps[l][i][j] = null;
							}
					}
				}
				else if (level > 2)
				{
					int count = (int)Math.pow(2, this.level - 2);

					for (int i = 0; i < count; i++)
						for (int j = 0; j < count; j++)
						{
							if (tileThreads[level - 2][i][j] != null)
							{
								tileThreads[level - 2][i][j].stopRequested = true;
								tileThreads[level - 2][i][j] = null;
							}
							tileBitmaps[level - 2][i][j] = null;
						}
				}
				
				level = newLevel;

				Log.d("level", String.valueOf(level));
				
				// The drawn layers depend on level, so a change needs a redraw.
				listener.onChange();
			}
			
			// Only tiles that meet the visible rect are loaded; with count 4 and pageWidth 1080
			// each tile is 270 wide, so column 2 covers 540 to 810.
			if (level > 1)
			{
				int count = (int)Math.pow(2, this.level - 1);

				for (int i = 0; i < count; i++)
					for (int j = 0; j < count; j++)
					{
						float tileWidth = pageWidth / (float)count;
						float tileHeight = pageHeight / (float)count;
						if (rect.intersects(i * tileWidth, j * tileHeight, (i + 1) * tileWidth, (j + 1) * tileHeight))
						{
							// Tiles already shown or already rendering are skipped, and a soft
							// reference is tried before starting a render.
							if ((tileBitmaps[level - 1][i][j] == null) && (tileThreads[level - 1][i][j] == null))
							{
								tileBitmaps[level - 1][i][j] = (Bitmap)tileRefs[level - 1][i][j].get();
								if (tileBitmaps[level - 1][i][j] == null)
								{
									startRender(level - 1, i, j);
								}
								
							}
						}
						else
						{
							// Off-screen tiles lose their strong reference and any running render,
							// but keep their soft reference.
							tileBitmaps[level - 1][i][j] = null;
							if (tileThreads[level - 1][i][j] != null)
							{
								tileThreads[level - 1][i][j].stopRequested = true;
								tileThreads[level - 1][i][j] = null;
							}
							listener.onChange();
						}
					}
			}
		}
		
		return visible;
	}
	
	public void draw(Canvas canvas)
	{
		// The backdrop covers the whole page, including the margin its bitmap was rendered with.
		if (tileBitmaps[0][0][0] != null)
			canvas.drawBitmap(tileBitmaps[0][0][0], null, destRect, paint);
		if (level > 1)
		{
			int count;
			if (level > 2)
			{
				count = (int)Math.pow(2, this.level - 2);
	
				for (int i = 0; i < count; i++)
					for (int j = 0; j < count; j++)
					{
						if (tileBitmaps[level - 2][i][j] != null)
						{
							// Scaling by 1/count and then translating by whole page sizes puts
							// tile (i, j) at i*pageWidth/count; with count 2 and pageWidth 1080,
							// column 1 starts at 540.
							canvas.save();
							canvas.scale(1 / (float)count, 1 / (float)count);
							canvas.translate(pageWidth * i, pageHeight * j);
							canvas.translate(-2, -2);
							canvas.drawRect(clipRect, paint);
							canvas.drawBitmap(tileBitmaps[level - 2][i][j], null, destRect, paint);
							canvas.restore();
						}
					}
			}

			// The finest layer is drawn last so it sits on top of the fallback and the backdrop.
			count = (int)Math.pow(2, this.level - 1);

			for (int i = 0; i < count; i++)
				for (int j = 0; j < count; j++)
				{
					if (tileBitmaps[level - 1][i][j] != null)
					{
						canvas.save();
						canvas.scale(1 / (float)count, 1 / (float)count);
						canvas.translate(pageWidth * i, pageHeight * j);
						canvas.translate(-2, -2);
						canvas.drawRect(clipRect, paint);
						canvas.drawBitmap(tileBitmaps[level - 1][i][j], null, destRect, paint);
						canvas.restore();
					}
				}
		}
	}
	
}
