/*
 * On a confirmed result it removes the popup's element with removeRootItem rather than deleteItem;
 * a cancelled dialog leaves the element untouched.
 */
package zaltara.filemanager;

import app.dialogs.ActionDialog;

class RemoveConfirmListener implements ActionDialog.Callback
{
	final ActionPopupListener popup;

	RemoveConfirmListener(ActionPopupListener popup) {
		this.popup = popup;
	}

	@Override
	public void onResult(boolean confirmed, int dismissMode) {
		if (confirmed) {
			popup.listener.mainActivity.removeRootItem(popup.element);
		}
	}
}
