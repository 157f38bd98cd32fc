/*
 * Dialog action whose only step is asking the main activity's file list to redraw its rows.
 */
package zaltara.filemanager;

import app.dialogs.ActionDialog;

class RefreshAction implements ActionDialog.ActionCallback
{
	final FileListListener listener;

	RefreshAction(FileListListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAction() {
		listener.mainActivity.fileList.refreshRows();
	}
}
