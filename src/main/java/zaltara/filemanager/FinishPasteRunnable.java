/*
 * Ends a paste run: it clears the activity's shared busy flag, then closes the task's progress
 * dialog and, for a cut only, empties the clipboard.
 */
package zaltara.filemanager;

/**
 * Posted after every item has been handled. It closes the progress dialog and clears the clipboard
 * only for a cut, where sourceParent is set.
 */
class FinishPasteRunnable implements Runnable {

	final FileMoveTask task;

	@Override
	public void run()
	{
		task.activity.busy = false;
		task.progressDialog.dismiss();
		// A copy leaves sourceParent null, so its clipboard entries stay for further pastes.
		if (task.sourceParent != null)
		{
			task.activity.clipboard.clear();
		}
	}

	FinishPasteRunnable(final FileMoveTask task)
	{
		this.task = task;
	}
}
