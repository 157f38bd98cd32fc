/*
 * Re-anchors the file details dialog at the center of the popup element's thumbnail each time the
 * dialog calls onReposition.
 */
package zaltara.filemanager;

import app.dialogs.FileDetailsDialog;
import JalteLio.BaseDialog;

class DetailsAnchorPositioner implements BaseDialog.PositionListener
{
	final ActionPopupListener popup;
	final FileDetailsDialog details;

	DetailsAnchorPositioner(ActionPopupListener popup, FileDetailsDialog details) {
		this.popup = popup;
		this.details = details;
	}

	@Override
	public void onReposition() {
		int[] loc = new int[2];
		popup.element.thumbnailView.getLocationInWindow(loc);
		details.setAnchorX(loc[0] + (popup.element.thumbnailView.getWidth() * 0.5f));
		// The vertical anchor is the thumbnail's top in the window plus half its height, so a top
		// of 400 and a height of 80 give 440.
		details.setAnchorY(loc[1] + (popup.element.thumbnailView.getHeight() * 0.5f));
	}
}
