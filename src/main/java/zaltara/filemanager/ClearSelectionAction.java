/*
 * Runs as a dialog action that drops the list's hover highlight and then either redraws the rows
 * or deselects this action's element.
 */
package zaltara.filemanager;

import BrareRo.FileElementView;
import app.dialogs.ActionDialog;

class ClearSelectionAction implements ActionDialog.ActionCallback
{
	final FileListListener listener;
	final FileElementView element;

	ClearSelectionAction(FileListListener listener, FileElementView element) {
		this.listener = listener;
		this.element = element;
	}

	@Override
	public void onAction() {
		FileElementView s = listener.mainActivity.fileList.hoverItem;
		if (s != null) {
			s.setMySelected(false);
			listener.mainActivity.fileList.hoverItem = null;
		}
		// While other items are still selected, only the rows are redrawn; with none left, the
		// element this action was built for is deselected instead.
		if (!listener.mainActivity.fileList.selectedItems.isEmpty())
			listener.mainActivity.fileList.refreshRows();
		else
			element.setMySelected(false);
	}
}
