/*
 * Re-anchors an action dialog at the center of any Android view, so the same positioning also
 * serves anchors that are not icons or thumbnails.
 */
package zaltara.filemanager;

import android.view.View;

import app.dialogs.ActionDialog;
import JalteLio.BaseDialog;

class ViewAnchorPositioner implements BaseDialog.PositionListener
{
	final FileListListener listener;
	final View anchor;
	final ActionDialog dialog;

	ViewAnchorPositioner(FileListListener listener, View anchor, ActionDialog dialog) {
		this.listener = listener;
		this.anchor = anchor;
		this.dialog = dialog;
	}

	@Override
	public void onReposition() {
		int[] loc = new int[2];
		// The anchor view's position is read again on every call rather than stored when the
		// positioner is built.
		anchor.getLocationInWindow(loc);
		dialog.setAnchorX(loc[0]+(anchor.getWidth()*0.5f));
		dialog.setAnchorY(loc[1]+(anchor.getHeight()*0.5f));
	}
}
