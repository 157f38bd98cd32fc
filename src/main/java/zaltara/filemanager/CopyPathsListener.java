package zaltara.filemanager;

import app.dialogs.ActionDialog;
import BrareRo.FileElementView;

import java.util.ArrayList;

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
			// The entries go into a list of their own, so the clipboard keeps what the user put
			// there. If multiple items are selected, all of them are moved.
			ArrayList files = new ArrayList();
			if (listener.mainActivity.fileList.selectedItems.size() > 0) {
				for (Object eo : listener.mainActivity.fileList.selectedItems)
					files.add(((FileElementView) eo).entry);
			} else
				files.add(element.entry);
			// The destination is the list's hoverItem, which must not be null here. Its drop
			// highlight ends now.
			FileElementView target = listener.mainActivity.fileList.hoverItem;
			target.setMySelected(false);
			listener.mainActivity.fileList.hoverItem = null;
			listener.mainActivity.startPasteOperation(files, listener.mainActivity.currentFolder, target.entry);
		}
	}
}
