/*
 * Hands one pasted item's source and destination entries to the activity, with the task's source
 * and destination folders, so the list is updated for that item.
 */
package zaltara.filemanager;

import BrareRo.FileEntry;

/**
 * Applies one item's result on the UI thread. moved tells onItemChanged whether the document was
 * moved by the provider rather than copied.
 */
class PasteRunnable implements Runnable {

	final FileMoveTask task;
	final FileEntry dest;
	final FileEntry source;
	final boolean moved;

	@Override
	public void run()
	{
		// sourceParent is null for a copy and is passed on as it stands.
		task.activity.onItemChanged(dest, source, task.sourceParent, task.destination, moved);
	}

	PasteRunnable(final FileMoveTask task, final FileEntry dest, final FileEntry source, final boolean moved)
	{
		this.task = task;
		this.dest = dest;
		this.source = source;
		this.moved = moved;
	}
}
