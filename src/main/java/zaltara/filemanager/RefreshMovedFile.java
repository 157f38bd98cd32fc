/*
 * Retries finding a provider-moved document that FileTransferTask could not resolve right away,
 * 100 ms later on the UI thread. It matches a child of the shown folder by its last URI path
 * segment, adds the child's size to the progress dialog, and then adds a view for it before
 * re-sorting.
 */
package zaltara.filemanager;

import BrareRo.FileElementView;
import BrareRo.FileEntry;

import android.net.Uri;

import java.util.ArrayList;

class RefreshMovedFile implements Runnable {

    final FileTransferTask task;
    final Uri uri;
		
    @Override
		public void run()
		{
			// If the user has left the destination folder, or no child matches, nothing is added
			// and that item's bytes never reach the progress dialog.
			if (task.destination.getUri().equals(task.mainActivity.currentFolder.getUri()))
			{
				final ArrayList children = task.mainActivity.currentFolder.listChildren();
				for (int j = 0; j < children.size(); j++)
				{
					if (((FileEntry)children.get(j)).getUri().getLastPathSegment().equals(uri.getLastPathSegment()))
					{
						task.progressDialog.updateProgress(((FileEntry)children.get(j)).getSize());
						final FileElementView elementView = new FileElementView(task.mainActivity, (FileEntry)children.get(j));
						task.mainActivity.displayedItems.add(elementView);
						task.mainActivity.fileList.addItem(elementView);
						task.mainActivity.refreshSortState();
						break;
					}
				}
			}
		}
	RefreshMovedFile(final FileTransferTask task, final Uri uri)
	{
		this.task = task;
		this.uri = uri;
	}
    
}
