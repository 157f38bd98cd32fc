/*
 * Shows a list of file actions, hides or disables buttons from constructor flags, and reports the
 * tapped action as an integer code. onClick records the code, marks an action pending and
 * dismisses after the base dialog's delay. onDismiss passes the code to the OptionListener only
 * when an action is pending, so closing without a tap reports nothing. showWarnings can pop rename
 * hints over the rename button, each clearing its setting when dismissed.
 */
package app.dialogs;

import ZendaTix.TitleView;

import android.content.Context;
import android.view.View;

import app.color.AppSession;
import app.color.AppSettings;
import app.color.HintBox;
import app.color.ThemeColors;
import drawables.BackgroundBuilder;
import drawables.CornerRadii;
import app.filepicker.Feedback;

import JalteLio.BaseDialog;

import zaltara.filemanager.R;

public class FileOptionsDialog extends BaseDialog implements View.OnClickListener {

	/**
	 * result holds the last tapped code, 0 to 10; titleRes is the string resource shown in the
	 * title bar.
	 */
	int result, titleRes;
	boolean showPaste, pasteLocked, showRemove, cutLocked, showOpenWith, showCompress, showShare;
	/**
	 * actionPending tells a tap-driven dismissal from any other; applyTheme clears it and onClick
	 * sets it.
	 */
	boolean checkFolderWarning, checkFileWarning, actionPending;
	OptionListener listener;
	View dialogView;

	// constructor method
	public FileOptionsDialog (Context callingContext, int title, boolean remove, boolean paste, boolean pasteLock,
							  boolean cutLock, boolean folderWarning, boolean fileWarning,
							  boolean openWith, boolean compress, boolean share) {
		super(callingContext);

		titleRes = title;
		showPaste = paste;
		pasteLocked = pasteLock;
		showRemove = remove;
		cutLocked = cutLock;
		checkFolderWarning = folderWarning;
		checkFileWarning = fileWarning;
		showOpenWith = openWith;
		showCompress = compress;
		showShare = share;

		// Runs after every flag is stored, because it reads them to hide or disable buttons.
		setupButtons(callingContext);
	}


	/**
	 * Every button is routed to onClick, including ones hidden or disabled below.
	 */
	public void setupButtons(Context callingContext) {
		// inflate the dialogs view
		dialogView = inflateLayout(R.layout.dialog_file_options);

		((TitleView)dialogView.findViewById(R.id.titleBar)).setTitle(titleRes);

		// assign the listeners
		dialogView.findViewById(R.id.dialogDelete).setOnClickListener(this);
		dialogView.findViewById(R.id.dialogRemove).setOnClickListener(this);
		dialogView.findViewById(R.id.dialogRename).setOnClickListener(this);
		dialogView.findViewById(R.id.dialogSelectAll).setOnClickListener(this);
		dialogView.findViewById(R.id.dialogCut).setOnClickListener(this);
		dialogView.findViewById(R.id.dialogCopy).setOnClickListener(this);
		dialogView.findViewById(R.id.dialogPaste).setOnClickListener(this);
		dialogView.findViewById(R.id.dialogOpenWith).setOnClickListener(this);
		dialogView.findViewById(R.id.dialogDetails).setOnClickListener(this);
		dialogView.findViewById(R.id.dialogCompress).setOnClickListener(this);
		dialogView.findViewById(R.id.dialogShare).setOnClickListener(this);

		// disable buttons, if necessary
		if (showRemove) {
			// Delete stays visible but is disabled at half opacity when the folder warning applies
			// and the rootDelete setting is off; when showRemove is false only the remove button
			// is hidden.
			if (checkFolderWarning && !AppSettings.getInstance().rootDelete) {
				dialogView.findViewById(R.id.dialogDelete).setEnabled(false);
				dialogView.findViewById(R.id.dialogDelete).setAlpha(0.5f);
			}
		} else {
			dialogView.findViewById(R.id.dialogRemove).setVisibility(View.GONE);
		}
		if (showPaste) {
			// Paste is hidden when not offered, and disabled at half opacity when offered but
			// locked.
			if (pasteLocked) {
				dialogView.findViewById(R.id.dialogPaste).setEnabled(false);
				dialogView.findViewById(R.id.dialogPaste).setAlpha(0.5f);
			}
		} else {
			dialogView.findViewById(R.id.dialogPaste).setVisibility(View.GONE);
		}
		// Cut is disabled on its own flag, regardless of the others.
		if (cutLocked) {
			dialogView.findViewById(R.id.dialogCut).setEnabled(false);
			dialogView.findViewById(R.id.dialogCut).setAlpha(0.5f);
		}
		if (!showOpenWith) {
			dialogView.findViewById(R.id.dialogOpenWith).setVisibility(View.GONE);
		}
		if (!showCompress) {
			dialogView.findViewById(R.id.dialogCompress).setVisibility(View.GONE);
		}
		if (!showShare) {
			dialogView.findViewById(R.id.dialogShare).setVisibility(View.GONE);
		}
	}

	// this method will allow us to set the option listener
	public void setListener(OptionListener newListener) {
		// May stay null, in which case onDismiss reports nothing.
		listener = newListener;
	}

	/**
	 * Both hints point at the center of the rename button in window coordinates, so both appear
	 * together when both flags and settings are on.
	 */
	@Override
	// this method will show any warning hints
	public void showWarnings() {
		super.showWarnings();

		// verify that the folder rename warning should be displayed
		if (checkFolderWarning && AppSettings.getInstance().showRenameFolderWarning) {
			int renameLocation[] = new int[2];
			View renameView = dialogView.findViewById(R.id.dialogRename);
			renameView.getLocationInWindow(renameLocation);
			HintBox renameFolderHint = new HintBox(context);
			renameFolderHint.setHintBoxListener(new HintBox.HintBoxListener() {
				@Override
				public void onHintDismissed(int itemId) {
					// Clearing the setting keeps this hint from showing again for as long as it
					// stays false.
					AppSettings.getInstance().showRenameFolderWarning = false;
				}
			});
			renameFolderHint.show(AppSession.getInstance().getString(R.string.rename_folder_warning), 0, renameLocation[0] +
							renameView.getWidth() * 0.5f, renameLocation[1] + renameView.getHeight() * 0.5f);
		}

		// verify that the file rename warning should be displayed
		if (checkFileWarning && AppSettings.getInstance().showRenameFileWarning) {
			int renameLocation[] = new int[2];
			View renameView = dialogView.findViewById(R.id.dialogRename);
			renameView.getLocationInWindow(renameLocation);
			HintBox renameFileHint = new HintBox(context);
			renameFileHint.setHintBoxListener(new HintBox.HintBoxListener() {
				@Override
				public void onHintDismissed(int itemId) {
					AppSettings.getInstance().showRenameFileWarning = false;
				}
			});
			renameFileHint.show(AppSession.getInstance().getString(R.string.rename_file_warning), 0, renameLocation[0] +
							renameView.getWidth() * 0.5f, renameLocation[1] + renameView.getHeight() * 0.5f);
		}
	}

	/**
	 * Resetting actionPending means a dismissal not preceded by a tap after this call reports
	 * nothing.
	 */
	@Override
	// this method will apply the right theme to the views and backgrounds
	public void applyTheme() {
		actionPending = false;
		ThemeColors colorScheme = ThemeColors.getInstance();

		// create the background object for this dialog
		float strokeWidth = dialogView.getResources().getDimensionPixelSize(R.dimen.dialog_stroke) + 1;
		float radius = dialogView.getResources().getDimensionPixelSize(R.dimen.dialog_radius);
		CornerRadii radii = new CornerRadii(strokeWidth, radius);
		BackgroundBuilder newBG = new BackgroundBuilder(radii);
		newBG.setFillColor(colorScheme.dialogBackgroundColor);
		newBG.setStrokeColor(colorScheme.primaryColor);
		// set this new background
		setDialogBackground(newBG);
	}

	// this method will be called when one of the options is clicked.
	@Override
	public void onClick(View v) {
		Feedback.playKeyFeedback();
		// Codes follow the tapped button: delete 0, remove 1, rename 2, select all 3, copy 4, cut
		// 5, paste 6, open with 7, details 8, compress 9; any other view, which among the
		// registered buttons is share, gives 10.
		if (v.getId() == R.id.dialogDelete) {
			result = 0;
		} else if (v.getId() == R.id.dialogRemove) {
			result = 1;
		} else if (v.getId() == R.id.dialogRename) {
			result = 2;
		} else if (v.getId() == R.id.dialogSelectAll) {
			result = 3;
		} else if (v.getId() == R.id.dialogCopy) {
			result = 4;
		} else if (v.getId() == R.id.dialogCut) {
			result = 5;
		} else if (v.getId() == R.id.dialogPaste) {
			result = 6;
		} else if (v.getId() == R.id.dialogOpenWith) {
			result = 7;
		} else if (v.getId() == R.id.dialogDetails) {
			result = 8;
		} else if (v.getId() == R.id.dialogCompress) {
			result = 9;
		} else {
			result = 10;
		}

		// Further clicks during delay overwrite result and post another dismiss, so the
		// last click wins.
		actionPending = true;
		// The dismissal waits for the base dialog's delay on its handler instead of closing at
		// once.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		}, delay);
	}

	@Override
	public void onDismiss() {
		super.onDismiss();
		// if a listener was provided, return the results
		if (listener != null && actionPending) {
			// Runs after the base class's dismissal work, with the last code stored by onClick.
			listener.onOptionSelected(result);
		}
	}

	// custom interface for listening for which option was selected
	public interface OptionListener {
		/**
		 * Receives one of the codes 0 to 10 set in onClick.
		 */
		void onOptionSelected(int option);
	}

}
