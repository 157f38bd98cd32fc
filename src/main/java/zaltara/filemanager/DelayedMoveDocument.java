/*
 * Runs on the UI thread 100 ms after FileTransferTask notices a cancel, holding the item it had
 * just transferred and whether a document provider moved it.
 */
package zaltara.filemanager;

import BrareRo.FileEntry;

import android.os.Build;
import android.provider.DocumentsContract;

class DelayedMoveDocument implements Runnable {

    final FileTransferTask task;
    final boolean byProvider;
    final FileEntry entry;
    
    @Override
		public void run()
		{
			// Move the document back to its source folder after the transfer was cancelled
			if (byProvider && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				// Only provider moves on API 24+ are handled; copies are left in place. Any
				// exception is swallowed, so a failed move-back leaves the item in the destination
				// and skips the delete.
				try
				{
					// The arguments are reversed from the original move: the document goes from
					// destination back to sourceParent.
					DocumentsContract.moveDocument(task.mainActivity.getContentResolver(), entry.getUri(), task.destination.getUri(), task.sourceParent.getUri());
					
					entry.delete();
				}
				catch (Exception e)
				{
				}
			}
		}
	DelayedMoveDocument(final FileTransferTask task, final boolean byProvider, final FileEntry entry)
	{
		this.task = task;
		this.byProvider = byProvider;
		this.entry = entry;
	}
    
}
