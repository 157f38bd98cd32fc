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
			dlg = new ActionDialog(listener.mainActivity, s, 0);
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
			dlg = new ActionDialog(listener.mainActivity, s, 0);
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
			listener.mainActivity.promptRename(element);
			break;
		case 3:
			listener.mainActivity.fileList.selectAll();
			break;
		case 4:
			// Copy: this entry becomes the only clipboard item and cutSource stays null, unlike
			// the cut case below.
			listener.mainActivity.setCutMarkers(false);
			listener.mainActivity.clipboardFiles.clear();
			listener.mainActivity.clipboardFiles.add(entry);
			listener.mainActivity.cutSource = null;
			listener.mainActivity.setPasteButtonState(true);
			break;
		case 5:
			// Cut: old markers are cleared before the clipboard is replaced. cutSource keeps the
			// folder the entry came from, and markers are set only after the new entry is in
			// place.
			listener.mainActivity.setCutMarkers(false);
			listener.mainActivity.clipboardFiles.clear();
			listener.mainActivity.clipboardFiles.add(entry);
			listener.mainActivity.cutSource = listener.mainActivity.currentFolder;
			listener.mainActivity.setCutMarkers(true);
			listener.mainActivity.setPasteButtonState(true);
			break;
		case 6: // Paste
			// Uses whatever the copy or cut cases left in clipboardFiles and cutSource, with
			// this entry as the destination.
			listener.mainActivity.pasteClipboard(listener.mainActivity.clipboardFiles, listener.mainActivity.cutSource, entry);
			break;
		case 7: // Open with...
			listener.mainActivity.openFileWith(entry);
			break;
		case 8: // Details
			FileDetailsDialog details = new FileDetailsDialog(listener.mainActivity, entry);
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
			listener.mainActivity.pendingList.clear();
			listener.mainActivity.pendingList.add(element);
			listener.mainActivity.anchorView = element.thumbnailView;
			listener.mainActivity.showArchiveMenu(listener.mainActivity.pendingList);
			break;
		case 10: // Share
			// A folder is shared as many streams. collectMimeType fills out and returns one type
			// for all of them.
			if (element.directory) {
				ArrayList<Uri> out = new ArrayList<>();
				String type = listener.mainActivity.collectMimeType(element.entry, out);
				ToastView toast;
				// Nothing collected gives one message. 1000 or more files, or no common type,
				// gives the limit message.
				if (out.size() == 0) {
					toast = new ToastView(listener.mainActivity, R.string.no_files_to_share);
					toast.show();
				} else if (out.size() >= 1000 || type == null) {
					toast = new ToastView(listener.mainActivity, R.string.max_shared_files);
					toast.show();
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, out);
					intent.setType(type);
					listener.mainActivity.startActivity(Intent.createChooser(intent, "send"));
				}
			} else {
				// A single file is shared by its own URI and MIME type.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, entry.getUri());
				intent.setType(entry.getMimeType());
				listener.mainActivity.startActivity(Intent.createChooser(intent, "send"));
			}
			break;
		}
	}
}
