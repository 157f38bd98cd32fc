package zaltara.filemanager;

import app.dialogs.ActionDialog;
import BrareRo.FileElementView;

class CopyPathsListener implements ActionDialog.Callback
{
	final FileListListener listener;
	final FileElementView element;

	CopyPathsListener(FileListListener listener, FileElementView element) {
		this.listener = listener;
		this.element = element;
	}

	/**
	 * A multi-selection takes priority over the single element passed in.
	 */
	@Override
	public void onResult(boolean confirmed, int dismissMode) {
		if (confirmed) {
			// Put the entries on the clipboard list and paste them into the selected item.
			listener.activity.clipboardFiles.clear();
			// If multiple items are selected, copy all of them to the clipboard list.
			if (listener.activity.fileList.selectedItems.size() > 0) {
				for (Object eo : listener.activity.fileList.selectedItems)
					listener.activity.clipboardFiles.add(((FileElementView) eo).entry);
			} else
				listener.activity.clipboardFiles.add(element.entry);
			// pasteTarget becomes the current folder. The destination is the list's selectedItem,
			// which must not be null here.
			listener.activity.pasteTarget = listener.activity.currentFolder;
			listener.activity.pasteClipboard(listener.activity.clipboardFiles, listener.activity.pasteTarget, listener.activity.fileList.selectedItem.entry);
		}
	}
}
