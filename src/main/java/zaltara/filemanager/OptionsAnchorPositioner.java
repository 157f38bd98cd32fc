/*
 * Supplies the options dialog's anchor from the element's thumbnail each time BaseDialog asks for
 * a new position, so the dialog follows the thumbnail after layout changes.
 */
package zaltara.filemanager;

import app.dialogs.FileOptionsDialog;
import BrareRo.FileElementView;
import JalteLio.BaseDialog;

/**
 * Keeps the options dialog centred on the element's thumbnail each time it is positioned.
 */
class OptionsAnchorPositioner implements BaseDialog.PositionListener
{
	final FileListListener listener;
	final FileElementView element;
	final FileOptionsDialog options;

	OptionsAnchorPositioner(FileListListener listener, FileElementView element, FileOptionsDialog options) {
		this.listener = listener;
		this.element = element;
		this.options = options;
	}

	@Override
	public void onReposition() {
		// Example: a thumbnail at (100, 40) sized 64 by 48 gives a centre of (132, 64).
		int[] loc = new int[2];
		// Fills loc with the thumbnail's top-left corner in window coordinates; half the width and
		// height are then added on each axis.
		element.thumbnailView.getLocationInWindow(loc);
		// The half is taken as a float, so an odd width such as 65 gives 32.5 rather than being
		// rounded down.
		options.setAnchorX(loc[0] + (element.thumbnailView.getWidth() * 0.5f));
		options.setAnchorY(loc[1] + (element.thumbnailView.getHeight() * 0.5f));
	}
}
