package zaltara.filemanager;

/**
 * Posted after every item has been handled. It closes the progress dialog and, only for a cut,
 * where sourceParent is set, empties the moved list (the clipboard when it was pasted).
 */
class FinishTransfer implements Runnable {

    final FileTransferTask task;
    
    @Override
		public void run()
		{
			task.mainActivity.operationRunning = false;
			task.progressDialog.dismiss();
			if (task.sourceParent != null)
			{
				// This is a cut action
				task.items.clear();
			}
		}
	FinishTransfer(final FileTransferTask task)
	{
		this.task = task;
	}
    
}
