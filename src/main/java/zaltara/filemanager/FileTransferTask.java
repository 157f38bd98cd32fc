package zaltara.filemanager;

import BrareRo.FileEntry;

import app.dialogs.ProgressDialog;

import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.util.ArrayList;

/**
 * Moves or copies items into destination. sourceParent is set for a cut and null for a copy. UI
 * work is posted with runOnUiThread.
 */
class FileTransferTask implements Runnable {

    final MainActivity mainActivity;
    final ArrayList items;
    final ProgressDialog progressDialog;
    final int titleResId;
    final FileEntry destination;
    final FileEntry sourceParent;

    @Override
    public void run() {
        // Index 0 counts folders, 1 files and 2 bytes, and accumulateStats adds a folder's
        // contents. A 10-byte file plus one folder gives {1, 1, 10} before that folder's contents
        // are added.
        final Long[] totalFoldersAndTotalFilesAndTotalBytes = new Long[]{0L, 0L, 0L};

        // Get total file size and folder information
        for (int i = 0; i < items.size(); i++) {
            final FileEntry entry = (FileEntry) items.get(i);
            if (entry.isRegularFile()) {
                totalFoldersAndTotalFilesAndTotalBytes[1]++;
                totalFoldersAndTotalFilesAndTotalBytes[2] += entry.getSize();
            } else {
                totalFoldersAndTotalFilesAndTotalBytes[0]++;
                entry.accumulateStats(totalFoldersAndTotalFilesAndTotalBytes);
            }
        }

        progressDialog.setTitle(titleResId);
        progressDialog.setFileCount(totalFoldersAndTotalFilesAndTotalBytes[1]);
        progressDialog.setFolderCount(totalFoldersAndTotalFilesAndTotalBytes[0]);
        progressDialog.setDestination(destination.getDisplayName());
        progressDialog.setTotal(totalFoldersAndTotalFilesAndTotalBytes[2]);

        // Cancellation is checked once after counting and again after each item.
        if (mainActivity.cancelled) {
            mainActivity.operationRunning = false;
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            final FileEntry entry = (FileEntry) items.get(i);

            if (entry.isDirectory()) {
                // A result below 2 means the folder may not be pasted here; show a warning instead
                final int sharedPathDepth = mainActivity.sharedPathDepth(destination.getUri(), entry.getUri());
                // A folder whose shared depth with the destination is below 2 is skipped, and
                // ShowPasteWarning shows the warning.
                if (sharedPathDepth < 2) {
                    mainActivity.runOnUiThread(new ShowPasteWarning(this, sharedPathDepth));
                    continue;
                }
            }

            if (!entry.exists()) {
                continue; // Skip entries that no longer exist
            }
            // When source and destination are the same folder, every item is skipped, but
            // FinishTransfer still runs.
            if (sourceParent != null && destination.getUri().equals(sourceParent.getUri())) {
                continue; // If the source and destination folders are the same, skip this entry
            }

            FileEntry movedFile = null;
            boolean isMoved = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Try to move the document using Document Provider
                try {
                    // The provider move is tried only when both last path segments have the same
                    // text before the first ':'. Otherwise, or if the move throws, the item is
                    // copied.
                    if (sourceParent != null && sourceParent.getUri().getLastPathSegment().split(":")[0].equals(destination.getUri().getLastPathSegment().split(":")[0])) {
                        progressDialog.setCurrentFile(entry.getDisplayName());
                        Uri uri = DocumentsContract.moveDocument(mainActivity.getContentResolver(), entry.getUri(), sourceParent.getUri(), destination.getUri());
                        FileEntry child = FileEntry.createChild(mainActivity.currentFolder, mainActivity, uri);
                        // No ApplyMoveResult is posted for this item. Progress and the list entry
                        // are left to RefreshMovedFile.
                        if (child == null) { // The moved document could not be resolved yet
                            mainActivity.newFolderButton.postDelayed(new RefreshMovedFile(this, uri), 100); // Wait for a brief time for the file to be refreshed
                            continue;
                        } else {
                            progressDialog.updateProgress(child.getSize());
                            movedFile = child;
                            isMoved = true;
                        }
                    } else {
                        // The third argument is true when the destination is the folder being
                        // shown.
                        movedFile = mainActivity.copyRecursively(destination, entry, destination.getUri().equals(mainActivity.currentFolder.getUri()), progressDialog);
                    }
                } catch (Exception e) {
                    // If the operation didn't work, copy the document manually
                    movedFile = mainActivity.copyRecursively(destination, entry, destination.getUri().equals(mainActivity.currentFolder.getUri()), progressDialog);
                }
            } else { // Copy files and folders manually
                movedFile = mainActivity.copyRecursively(destination, entry, destination.getUri().equals(mainActivity.currentFolder.getUri()), progressDialog);
            }

            // After a cancel, the item just handled goes to DelayedMoveDocument, and no result is
            // applied: a cut source stays and the remaining items are left alone.
            if (mainActivity.cancelled) {
                if (movedFile != null) {
                    mainActivity.newFolderButton.postDelayed(new DelayedMoveDocument(this, isMoved, movedFile), 100);
                }
                break;
            }

            mainActivity.runOnUiThread(new ApplyMoveResult(this, movedFile, entry, isMoved));
        }

        mainActivity.runOnUiThread(new FinishTransfer(this));
    }

    FileTransferTask(final MainActivity mainActivity, final ArrayList items, final ProgressDialog progressDialog, final int titleResId, final FileEntry destination, final FileEntry sourceParent) {
        this.mainActivity = mainActivity;
        this.items = items;
        this.progressDialog = progressDialog;
        this.titleResId = titleResId;
        this.destination = destination;
        this.sourceParent = sourceParent;
    }
}
