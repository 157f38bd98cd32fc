/*
 * Puts a moved document on screen. When the move's destination is the folder currently shown, it
 * relists that folder and finds the entry by its last path segment. It then adds the entry's size
 * to the progress dialog and appends a new cell to both listItems and fileList before refreshing
 * the adapter.
 */
package zaltara.filemanager;

import BrareRo.FileElementView;
import BrareRo.FileEntry;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Adds a provider-moved document once it can be listed. It acts only if the destination is still
 * displayed, and matches the first child with the same last path segment. With no match nothing is
 * added.
 */
class AddMovedFileRunnable implements Runnable {

	final FileMoveTask task;
	final Uri moveId;

	@Override
	public void run()
	{
		if (task.destination.getUri().equals(task.activity.currentFolder.getUri()))
		{
			final ArrayList<FileEntry> children = task.activity.currentFolder.listChildren();
			for (FileEntry child : children)
			{
				if (child.getUri().getLastPathSegment().equals(moveId.getLastPathSegment()))
				{
					// Progress advances by the entry's size as read from the new listing.
					task.progressDialog.updateProgress(child.getSize());
					final FileElementView elementView = new FileElementView(task.activity, child);
					task.activity.listItems.add(elementView);
					task.activity.fileList.addItem(elementView);
					task.activity.updateListAdapter();
					break;
				}
			}
		}
	}

	AddMovedFileRunnable(final FileMoveTask task, final Uri moveId)
	{
		this.task = task;
		this.moveId = moveId;
	}
}
