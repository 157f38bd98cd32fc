package zaltara.filemanager;

import app.dialogs.ActionDialog;
import BrareRo.FileElementView;

import java.util.ArrayList;

class DeleteAllListener implements ActionDialog.Callback
{
	final FileListListener listener;
	final ArrayList selection;

	DeleteAllListener(FileListListener listener, ArrayList selection) {
		this.listener = listener;
		this.selection = selection;
	}

	/**
	 * Deletes each element in turn, then ends the selection. Every item must be a
	 * FileElementView or the cast throws.
	 */
	@Override
	public void onResult(boolean confirmed, int dismissMode) {
		if (confirmed) {
			for (Object o : selection)
				listener.mainActivity.removeRootItem((FileElementView) o);
			listener.mainActivity.fileList.clearSelection();
		}
	}
}
