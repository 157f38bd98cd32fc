/*
 * Re-anchors an action dialog at the center of a given icon each time the dialog calls
 * onReposition.
 */
package zaltara.filemanager;

import app.color.IconView;
import app.dialogs.ActionDialog;
import JalteLio.BaseDialog;

class IconAnchorPositioner implements BaseDialog.PositionListener
{
	final FileListListener listener;
	final IconView icon;
	final ActionDialog dialog;

	IconAnchorPositioner(FileListListener listener, IconView icon, ActionDialog dialog) {
		this.listener = listener;
		this.icon = icon;
		this.dialog = dialog;
	}

	@Override
	public void onReposition() {
		int[] loc = new int[2];
		// The location is read again on every call, so the anchor follows the icon if it has moved
		// since the dialog opened.
		icon.getLocationInWindow(loc);
		dialog.setAnchorX(loc[0]+(icon.getWidth()*0.5f));
		dialog.setAnchorY(loc[1]+(icon.getHeight()*0.5f));
	}
}
