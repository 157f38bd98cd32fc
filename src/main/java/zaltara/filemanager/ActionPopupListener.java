package zaltara.filemanager;

import android.content.Intent;
import android.net.Uri;

import app.color.ToastView;
import app.dialogs.ActionDialog;
import app.dialogs.FileDetailsDialog;
import app.dialogs.FileOptionsDialog;
import BrareRo.FileElementView;
import BrareRo.FileEntry;

import java.util.ArrayList;

// Call-back class for the file action popup menu.
class ActionPopupListener implements FileOptionsDialog.OptionListener
{
	final FileListListener listener;
	final FileOptionsDialog options;
	final FileElementView element;
	final FileEntry entry;

	ActionPopupListener(FileListListener listener, FileOptionsDialog options, FileElementView element, FileEntry entry) {
		this.listener = listener;
		this.options = options;
		this.element = element;
		this.entry = entry;
	}

	/**
	 * Option numbers map to fixed actions. A number with no case does nothing.
	 */
	@Override
	public void onOptionSelected(int option) {
		ActionDialog dlg;
		int[] loc;

		switch (option) {
		case 0: // Delete file/folder
			options.setFocusedItem(null);
			int s = element.directory ? R.string.delete_folder : R.string.delete_file;		// Ask before deleting the file
			dlg = new ActionDialog(listener.activity, s, 0);
			dlg.setConfirmListener(new DeleteConfirmListener(this));
			dlg.setCancelable(true);
			dlg.setCloseOnOutsideClick(true);
			loc = new int[2];
			element.thumbnailView.getLocationInWindow(loc);
			// This first position is set before showing. DeleteAnchorPositioner sets it again from
			// the thumbnail once the dialog is shown.
			dlg.measure();
			dlg.setAnchorX(loc[0]+(element.thumbnailView.getWidth()*0.5f));
			dlg.setAnchorY(loc[1]+(element.thumbnailView.getHeight()*0.5f));
			dlg.setPositionListener(new DeleteAnchorPositioner(this, dlg));
			dlg.show();
			break;
		case 1: // Remove file/folder
			options.setFocusedItem(null);
			s = element.directory ? R.string.Remove_folder : R.string.Remove_file;		// Ask before removing the file
			dlg = new ActionDialog(listener.activity, s, 0);
			dlg.setConfirmListener(new RemoveConfirmListener(this));
			dlg.setCancelable(true);
			dlg.setCloseOnOutsideClick(true);

			// Position the dialog centered on the thumbnail icon
			loc = new int[2];
			element.thumbnailView.getLocationInWindow(loc);
			dlg.measure();
			dlg.setAnchorX(loc[0]+(element.thumbnailView.getWidth()*0.5f));
			dlg.setAnchorY(loc[1]+(element.thumbnailView.getHeight()*0.5f));
			dlg.setPositionListener(new RemoveAnchorPositioner(this, dlg));
			dlg.show();
			break;
		case 2: // Rename file/folder
			options.setFocusedItem(null);
			listener.activity.promptRename(element);
			break;
		case 3:
			listener.activity.fileList.beginMultiSelect();
			break;
		case 4:
			// Copy: this entry becomes the only clipboard item and pasteTarget stays null, unlike
			// the cut case below.
			listener.activity.setCutMarkers(false);
			listener.activity.clipboardFiles.clear();
			listener.activity.clipboardFiles.add(entry);
			listener.activity.pasteTarget = null;
			listener.activity.setPasteButtonState(true);
			break;
		case 5:
			// Cut: old markers are cleared before the clipboard is replaced. pasteTarget keeps the
			// folder the entry came from, and markers are set only after the new entry is in
			// place.
			listener.activity.setCutMarkers(false);
			listener.activity.clipboardFiles.clear();
			listener.activity.clipboardFiles.add(entry);
			listener.activity.pasteTarget = listener.activity.currentFolder;
			listener.activity.setCutMarkers(true);
			listener.activity.setPasteButtonState(true);
			break;
		case 6: // Paste
			// Uses whatever the copy or cut cases left in clipboardFiles and pasteTarget, with
			// this entry as the destination.
			listener.activity.pasteClipboard(listener.activity.clipboardFiles, listener.activity.pasteTarget, entry);
			break;
		case 7: // Open with...
			listener.activity.openWithChooser(entry);
			break;
		case 8: // Details
			FileDetailsDialog details = new FileDetailsDialog(listener.activity, entry);
			details.setFullWidth(true);
			details.setCancelable(true);
			// Centred on the thumbnail now, and again by DetailsAnchorPositioner once shown.
			int[] aloc = new int[2];
			element.thumbnailView.getLocationInWindow(aloc);
			details.setAnchorX(aloc[0]+(element.thumbnailView.getWidth()*0.5f));
			details.setAnchorY(aloc[1]+(element.thumbnailView.getHeight()*0.5f));
			details.setPositionListener(new DetailsAnchorPositioner(this, details));
			details.show();
			break;
		case 9: // Archive
			// The list is cleared so the archive menu acts on this element alone. anchorView is
			// set before the menu is shown.
			listener.activity.pendingList.clear();
			listener.activity.pendingList.add(element);
			listener.activity.anchorView = element.thumbnailView;
			listener.activity.showArchiveMenu(listener.activity.pendingList);
			break;
		case 10: // Share
			// A folder is shared as many streams. collectMimeType fills out and returns one type
			// for all of them.
			if (element.directory) {
				ArrayList<Uri> out = new ArrayList<>();
				String type = listener.activity.collectMimeType(element.entry, out);
				ToastView toast;
				// Nothing collected gives one message. 1000 or more files, or no common type,
				// gives the limit message.
				if (out.size() == 0) {
					toast = new ToastView(listener.activity, R.string.no_files_to_share);
					toast.show();
				} else if (out.size() >= 1000 || type == null) {
					toast = new ToastView(listener.activity, R.string.max_shared_files);
					toast.show();
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, out);
					intent.setType(type);
					listener.activity.startActivity(Intent.createChooser(intent, "send"));
				}
			} else {
				// A single file is shared by its own URI and MIME type.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, entry.getUri());
				intent.setType(entry.getMimeType());
				listener.activity.startActivity(Intent.createChooser(intent, "send"));
			}
			break;
		}
	}
}
