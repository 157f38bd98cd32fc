/*
 * Builds and shows a toast on the task's activity, its text chosen from the difference value the
 * task supplied.
 */
package zaltara.filemanager;

import app.color.ToastView;

/**
 * Shows the paste warning for 4 seconds. A difference of 0 gives the general warning; any other
 * value gives the subfolder warning.
 */
class ShowPasteWarningRunnable implements Runnable {

	final FileMoveTask task;
	final int difference;

	@Override
	public void run()
	{
		// Example: difference 0 picks General_paste_warning, while 1 or -1 picks
		// Subfolder_warning.
		final int stringResId = (difference == 0 ? R.string.General_paste_warning : R.string.Subfolder_warning);
		final ToastView subfolderPasteToast = new ToastView(task.activity, stringResId);
		subfolderPasteToast.setDisplayTime(4000);
		subfolderPasteToast.show();
	}

	ShowPasteWarningRunnable(final FileMoveTask task, final int difference)
	{
		this.task = task;
		this.difference = difference;
	}
}
