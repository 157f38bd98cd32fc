package zaltara.filemanager;

import app.dialogs.ActionDialog;
import BrareRo.FileElementView;

import java.util.ArrayList;

class DeleteSelectedListener implements ActionDialog.Callback
{
	final FileListListener listener;
	final ArrayList selection;

	DeleteSelectedListener(FileListListener listener, ArrayList selection) {
		this.listener = listener;
		this.selection = selection;
	}

	/**
	 * Deletes each selected element in turn, then ends the selection. Every item must be a
	 * FileElementView or the cast throws.
	 */
	@Override
	public void onResult(boolean confirmed, int dismissMode) {
		if (confirmed) {
			for (Object o : selection)
				listener.mainActivity.deleteItem((FileElementView) o);
			listener.mainActivity.fileList.clearSelection();
		}
	}
}
