package zaltara.filemanager;

import app.dialogs.FileDetailsDialog;
import JalteLio.PopupCallbacks;

/**
 * Re-centres the details dialog on the thumbnail when positioned, reading its location at that
 * moment.
 */
class DetailsAnchorPositioner implements PopupCallbacks.PositionCallback
{
	final ActionPopupListener popup;
	final FileDetailsDialog details;

	DetailsAnchorPositioner(ActionPopupListener popup, FileDetailsDialog details) {
		this.popup = popup;
		this.details = details;
	}

	@Override
	public void onPositioned() {
		int[] loc = new int[2];
		popup.element.thumbnailView.getLocationInWindow(loc);
		details.setPosX(loc[0] + (popup.element.thumbnailView.getWidth() * 0.5f));
		details.setPosY(loc[1] + (popup.element.thumbnailView.getHeight() * 0.5f));
	}
}
