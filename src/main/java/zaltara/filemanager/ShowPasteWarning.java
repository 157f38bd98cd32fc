/*
 * Shows a four-second toast on the UI thread for a folder that FileTransferTask skipped because
 * its sharedPathDepth result was below 2.
 */
package zaltara.filemanager;

import app.color.ToastView;

class ShowPasteWarning implements Runnable {

    final FileTransferTask task;
    final int result;
	@Override
		public void run()
		{
			// A result of 0 selects the general warning, and any other value selects the subfolder
			// warning.
			final int stringResId = (result == 0 ? R.string.General_paste_warning : R.string.Subfolder_warning);
			final ToastView subfolderPasteToast = new ToastView(task.mainActivity, stringResId);
			subfolderPasteToast.setDisplayTime(4000);
			subfolderPasteToast.show();
		}
	ShowPasteWarning(final FileTransferTask task, final int result)
	{
		this.task = task;
		this.result = result;
	}
    
}
