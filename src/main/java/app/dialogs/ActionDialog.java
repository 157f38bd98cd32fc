/*
 * Confirmation dialog built on CompressMenuDialog with cancel and OK labels. Its single menu
 * listener maps option 1 to confirmation and every other option to cancellation, then forwards the
 * result to the optional Callback and ActionCallback. The focus choice takes effect in applyTheme,
 * so setDefaultButton must run before the theme is applied.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import dialogs.CompressMenuDialog;
import zaltara.filemanager.R;

/**
 * Yes/no confirmation: a question over the OK choice, with a cancel choice when asked for.
 */
public class ActionDialog extends CompressMenuDialog {

    public interface Callback {
        void onResult(boolean confirmed, int which);
    }

    /**
     * Runs when the dialog closes without being confirmed.
     */
    public interface ActionCallback {
        void onAction();
    }

    Callback callback;
    ActionCallback cancelListener;
    int defaultButton = -1;

    public ActionDialog(Context context, int titleRes, int type) {
        super(context, true, titleRes, R.string.cancel, R.string.ok);
        setListener(new CompressMenuDialogListener() {
            @Override
            public void onOptionSelected(int option) {
                // which is always 0, and confirmed is true only for option 1.
                if (callback != null)
                    callback.onResult(option == 1, 0);
                // Runs after callback, for every option other than 1.
                if (option != 1 && cancelListener != null)
                    cancelListener.onAction();
            }
        });
    }

    public void setConfirmListener(Callback callback) {
        this.callback = callback;
    }

    public void setCancelListener(ActionCallback cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setShowCancelButton(boolean show) {
        // View.GONE also removes the item's space from the layout.
        hereItem.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 0 gives the OK choice the focus when shown.
     */
    public void setDefaultButton(int button) {
        defaultButton = button;
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // Only the value 0 moves focus; any other value leaves focus where it is.
        if (defaultButton == 0)
            chooseItem.requestFocus();
    }
}
