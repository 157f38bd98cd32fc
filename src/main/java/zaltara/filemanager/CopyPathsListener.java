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
			listener.mainActivity.clipboardFiles.clear();
			// If multiple items are selected, copy all of them to the clipboard list.
			if (listener.mainActivity.fileList.selectedItems.size() > 0) {
				for (Object eo : listener.mainActivity.fileList.selectedItems)
					listener.mainActivity.clipboardFiles.add(((FileElementView) eo).entry);
			} else
				listener.mainActivity.clipboardFiles.add(element.entry);
			// cutSource becomes the current folder. The destination is the list's hoverItem,
			// which must not be null here.
			listener.mainActivity.cutSource = listener.mainActivity.currentFolder;
			listener.mainActivity.pasteClipboard(listener.mainActivity.clipboardFiles, listener.mainActivity.cutSource, listener.mainActivity.fileList.hoverItem.entry);
		}
	}
}
