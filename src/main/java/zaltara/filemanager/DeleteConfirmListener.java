/*
 * Deletes the popup's element through the main activity only when the dialog closes as confirmed;
 * a cancel does nothing.
 */
package zaltara.filemanager;

import app.dialogs.ActionDialog;

class DeleteConfirmListener implements ActionDialog.Callback
{
	final ActionPopupListener popup;

	DeleteConfirmListener(ActionPopupListener popup) {
		this.popup = popup;
	}

	@Override
	public void onResult(boolean confirmed, int dismissMode) {
		if (confirmed)
			popup.listener.mainActivity.deleteItem(popup.element);
	}
}
