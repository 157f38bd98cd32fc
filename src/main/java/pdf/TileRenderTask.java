/*
 * Renders one tile of a zoom level on its own thread, then posts the bitmap to the main-thread
 * handler for delivery.
 */
package pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;

class TileRenderTask implements Runnable
{
	final TiledPageRenderer owner;
	final int level;
	final int col;
	final int row;
	
	TileRenderTask(TiledPageRenderer owner, int level, int col, int row)
	{
		this.owner = owner;
		this.level = level;
		this.col = col;
		this.row = row;
	}
	
	public void run()
	{
		Matrix matrix = new Matrix();

		// At index level the page is drawn 2^level times larger, so it spans that many tile
		// widths; the translation moves tile (col, row) to the origin and leaves a 2-pixel margin.
		// For level 2 and col 1 the scale is 4 times scale and x shifts by 2 minus pageWidth.
		float scale = (float)(owner.scale * Math.pow(2, level));
		matrix.postScale(scale, scale);
		matrix.postTranslate(-col * owner.pageWidth + 2, -row * owner.pageHeight + 2);

		// Four extra pixels give each tile a 2-pixel border on every side, matching destRect.
		Bitmap tileBitmap = owner.pageRenderer.renderPage(
				owner.pageIndex, owner.pageWidth + 4, owner.pageHeight + 4, matrix);
				
		if (tileBitmap != null)
		{
			owner.handler.post(new TileDeliverTask(this, tileBitmap));
		}
	}
	
}
