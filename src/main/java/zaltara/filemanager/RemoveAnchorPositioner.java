/*
 * Keeps the remove confirmation dialog anchored at the center of the popup element's thumbnail
 * whenever the dialog asks to be repositioned.
 */
package zaltara.filemanager;

import app.dialogs.ActionDialog;
import JalteLio.BaseDialog;

class RemoveAnchorPositioner implements BaseDialog.PositionListener
{
	final ActionPopupListener popup;
	final ActionDialog dialog;

	RemoveAnchorPositioner(ActionPopupListener popup, ActionDialog dialog) {
		this.popup = popup;
		this.dialog = dialog;
	}

	@Override
	public void onReposition() {
		// The two-element array receives the thumbnail's left and top in window coordinates, x at
		// index 0 and y at index 1.
		int[] loc = new int[2];
		popup.element.thumbnailView.getLocationInWindow(loc);
		dialog.setAnchorX(loc[0] + (popup.element.thumbnailView.getWidth() * 0.5f));
		dialog.setAnchorY(loc[1] + (popup.element.thumbnailView.getHeight() * 0.5f));
	}
}
