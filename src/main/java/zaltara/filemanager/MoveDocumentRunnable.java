/*
 * Undoes one item of a cancelled paste through the task's activity, destination and sourceParent,
 * which it shares with the other runnables posted for the same task.
 */
package zaltara.filemanager;

import BrareRo.FileEntry;

import android.os.Build;
import android.provider.DocumentsContract;

/**
 * Runs after a cancel. Only provider moves on API 24 or later are moved from destination back to
 * sourceParent, and then delete() is called on the entry; copies are not touched.
 */
class MoveDocumentRunnable implements Runnable {

	final FileMoveTask task;
	final boolean moved;
	final FileEntry entry;

	@Override
	public void run()
	{
		// DocumentsContract.moveDocument exists only from API 24, and a copy left its source in
		// place, so nothing is undone otherwise.
		if (moved && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			try
			{
				// Moves the entry's document from destination back into sourceParent; any
				// exception is caught below, so an entry that cannot be moved back stays where it
				// is.
				DocumentsContract.moveDocument(task.activity.getContentResolver(), entry.getUri(), task.destination.getUri(), task.sourceParent.getUri());

				entry.delete();
			}
			catch (Exception e)
			{
			}
		}
	}

	MoveDocumentRunnable(final FileMoveTask task, final boolean moved, final FileEntry entry)
	{
		this.task = task;
		this.moved = moved;
		this.entry = entry;
	}
}
