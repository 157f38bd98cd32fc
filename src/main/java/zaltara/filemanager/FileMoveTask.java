package zaltara.filemanager;

import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import BrareRo.FileEntry;
import app.dialogs.ProgressDialog;

import java.util.ArrayList;

/**
 * Moves or copies each FileEntry in list into destination off the UI thread. Progress goes to
 * progressDialog, and list changes are posted back to the UI thread.
 */
class FileMoveTask implements Runnable
{
	final FileSelectActivity activity;
	final ArrayList list;
	final ProgressDialog progressDialog;
	final int title;
	final FileEntry destination;
	final FileEntry sourceParent;

	FileMoveTask(FileSelectActivity activity, ArrayList list, ProgressDialog progressDialog, int title, FileEntry destination, FileEntry sourceParent)
	{
		this.activity = activity;
		this.list = list;
		this.progressDialog = progressDialog;
		this.title = title;
		this.destination = destination;
		this.sourceParent = sourceParent;
	}

	@Override
	public void run()
	{
		// Count folders, files and total size: [folders, files, bytes]
		Long[] info = new Long[] { 0L, 0L, 0L };
		for (int i = 0; i < list.size(); i++) {
			FileEntry file = (FileEntry) list.get(i);
			if (file.isRegularFile()) {
				info[1]++;
				info[2] = info[2] + file.getSize();
			} else {
				info[0]++;
				file.accumulateStats(info);
			}
		}
		// The totals are shown before the cancel check, so the dialog is filled even when nothing
		// is transferred.
		progressDialog.setTitle(title);
		progressDialog.setFileCount(info[1]);
		progressDialog.setFolderCount(info[0]);
		progressDialog.setDestination(destination.getDisplayName());
		progressDialog.setTotal(info[2]);

		// Abort if copy cancelled (before doing anything)
		if (activity.copyCancelled) {
			activity.busy = false;
			return;
		}

		for (int i = 0; i < list.size(); i++) {
			FileEntry source = (FileEntry) list.get(i);

			// Warn instead of moving a folder whose path depth is too close to the destination
			if (source.isDirectory()) {
				int difference = activity.comparePathDepth(destination.getUri(), source.getUri());
				// Folders with a depth difference below 2 are skipped with a warning and never
				// transferred.
				if (difference < 2) {
					activity.runOnUiThread(new ShowPasteWarningRunnable(this, difference));
					continue;
				}
			}

			// Only transfer existing entries when the destination differs from the source parent
			if (source.exists() && (sourceParent == null || !destination.getUri().equals(sourceParent.getUri()))) {
				// Copy/move document
				FileEntry destinationFile = null;
				// This is true only when moveDocument succeeded and its result resolved to an
				// entry.
				boolean moved = false;

				// DocumentsContract.moveDocument exists only from API 24, so older devices always
				// copy.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// Any exception in the move path falls back to copyRecursive for the same
					// source.
					try {
						// Move document if it is on the same root
						if (sourceParent != null && sourceParent.getUri().getLastPathSegment().split(":")[0].equals(destination.getUri().getLastPathSegment().split(":")[0])) {
							progressDialog.setCurrentFile(source.getDisplayName());

							// A move is tried only with a known sourceParent and when the text
							// before the first ':' of both last path segments matches. Any other
							// case copies.
							Uri moveId = DocumentsContract.moveDocument(activity.getContentResolver(), source.getUri(), sourceParent.getUri(), destination.getUri());

							// Search for moved file
							destinationFile = FileEntry.createChild(activity.currentFolder, activity, moveId);

							// Moved entry not resolvable yet, handle it later
							if (destinationFile == null) {
								// postDelayed runs on the UI thread after 100 ms. The continue
								// skips the progress update and PasteRunnable for this entry.
								activity.newFolderButton.postDelayed(new AddMovedFileRunnable(this, moveId), 100);
								continue;
							}

							progressDialog.updateProgress(destinationFile.getSize());

							moved = true;
						} else {
							// Copy document, possibly to a new root
							destinationFile = activity.copyRecursive(destination, source, destination.getUri().equals(activity.currentFolder.getUri()), progressDialog);
						}
					} catch (Exception e) {
						// Fall back to copying if moving fails
						destinationFile = activity.copyRecursive(destination, source, destination.getUri().equals(activity.currentFolder.getUri()), progressDialog);
					}
				} else {
					// For older devices (do not move but instead copy)
					destinationFile = activity.copyRecursive(destination, source, destination.getUri().equals(activity.currentFolder.getUri()), progressDialog);
				}

				// After a cancel, the entry just handled goes to MoveDocumentRunnable, and no result is
				// applied: a cut source stays and the remaining entries are left alone.
				if (activity.copyCancelled) {
					if (destinationFile != null) {
						activity.newFolderButton.postDelayed(new MoveDocumentRunnable(this, moved, destinationFile), 100);
					}
					break;
				}

				// Update list with the transferred entry
				activity.runOnUiThread(new PasteRunnable(this, destinationFile, source, moved));
			}
		}

		// Finish the paste on the UI thread
		activity.runOnUiThread(new FinishPasteRunnable(this));
	}
}
