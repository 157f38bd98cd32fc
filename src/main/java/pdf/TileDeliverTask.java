package pdf;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

/**
 * Runs on the main thread. A result that arrives after its page was hidden is dropped.
 */
class TileDeliverTask implements Runnable
{
	final TileRenderTask task;
	final Bitmap bitmap;
	// Built on the render thread, so this is the thread that owns the tile's slot.
	final Thread thread = Thread.currentThread();

	TileDeliverTask(TileRenderTask task, Bitmap bitmap)
	{
		this.task = task;
		this.bitmap = bitmap;
	}

	public void run()
	{
		// A slot that no longer holds this thread was cancelled by hiding, zooming out or a
		// restart, so the result is dropped.
		if (task.owner.visible && task.owner.tileThreads[task.level][task.col][task.row] == thread)
		{
			task.owner.tileBitmaps[task.level][task.col][task.row] = bitmap;
			task.owner.tileRefs[task.level][task.col][task.row] = new SoftReference(bitmap);
			
			task.owner.listener.onChange();
			// Clearing the slot lets update start a new render if this bitmap is later released.
			task.owner.tileThreads[task.level][task.col][task.row] = null;
		}
	}
	
}
