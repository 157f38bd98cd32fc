/*
 * Carries one transferred item's result to the UI thread. FileTransferTask posts one after each
 * item it handles, and run passes the new and original entries, the task's source parent and
 * destination, and the provider-move flag to MainActivity.handleFileChanged.
 */
package zaltara.filemanager;

import BrareRo.FileEntry;

class ApplyMoveResult implements Runnable {

    final FileTransferTask task;
    final FileEntry newEntry;
    final FileEntry entry;
    final boolean byProvider;
    
    @Override
		public void run()
		{
			task.mainActivity.handleFileChanged(newEntry, entry, task.sourceParent, task.destination, byProvider);
		}
	ApplyMoveResult(final FileTransferTask task, final FileEntry newEntry, final FileEntry entry, final boolean byProvider)
	{
		this.task = task;
		this.newEntry = newEntry;
		this.entry = entry;
		this.byProvider = byProvider;
	}
    
}
