/*
 * Wraps an Android PdfRenderer so background tile threads and the UI thread can open pages through
 * one shared object. Every method that opens a page is synchronized because PdfRenderer allows
 * only one open page at a time. Rendering checks the calling thread's stop flag first and reports
 * cancellation or any failure as a null bitmap.
 */
package pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import app.filepicker.CancellableThread;

import java.io.IOException;

public class PdfPageRenderer
{
	PdfRenderer pdfRenderer;
	
	public PdfPageRenderer(ParcelFileDescriptor fd) throws IOException
	{
		pdfRenderer = new PdfRenderer(fd);
	}
	
	/**
	 * Synchronized so the renderer is never closed under a page that a tile thread has open.
	 */
	public synchronized void close()
	{
		if (pdfRenderer != null)
			pdfRenderer.close();
	}
	
	/**
	 * Returns null when the calling CancellableThread has been asked to stop or when opening or
	 * rendering fails, so callers treat null as nothing to deliver.
	 */
	public synchronized Bitmap renderPage(int pageIndex, int width, int height, Matrix matrix)
	{
		if (Thread.currentThread() instanceof CancellableThread)
		{
			if (((CancellableThread)Thread.currentThread()).stopRequested)
				return null;
		}
		
		// Try-with-resources closes the page even when rendering throws, so the next openPage does
		// not fail on a page left open.
		try (PdfRenderer.Page page = pdfRenderer.openPage(pageIndex))
		{
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// The matrix maps page points into bitmap pixels, and the whole bitmap is the
			// destination.
			page.render(bmp, new Rect(0, 0, width, height), matrix, 
					PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			return bmp;
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	public int getPageCount()
	{
		return pdfRenderer.getPageCount();
	}
	
	/**
	 * size needs at least two entries; it receives the page width and height in points.
	 */
	public synchronized void getPageSize(int pageIndex, float[] size)
	{
		PdfRenderer.Page page = pdfRenderer.openPage(pageIndex);
		size[0] = page.getWidth();
		size[1] = page.getHeight();
		page.close();
	}

}
