package zaltara.filemanager;

import JalteLio.PopupCallbacks;

class ReloadAction implements PopupCallbacks.ActionCallback
{
	final FileListListener listener;

	ReloadAction(FileListListener listener) {
		this.listener = listener;
	}

	/**
	 * Reloads the file list when the popup action fires.
	 */
	@Override
	public void onAction() {
		listener.activity.fileList.refresh();
	}
}
