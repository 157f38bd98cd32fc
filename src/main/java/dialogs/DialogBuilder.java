/*
 * Reuses the two-choice menu with Save as option 0 and Load as option 1, always showing both, and
 * passes a caller-given type back with each tap.
 */
package dialogs;

import android.content.Context;

import zaltara.filemanager.R;

/**
 * Save/load menu for colours: a title over "Save" (option 0) and "Load" (option 1).
 */
public class DialogBuilder extends CompressMenuDialog {

    public interface ItemListener {
        void onItemClick(int option, int type);
    }

    int type;

    public DialogBuilder(Context context, int type, int titleRes) {
        super(context, false, titleRes, R.string.save, R.string.load);
        this.type = type;
    }

    /**
     * Reports only a tapped item, with the type given to the constructor.
     */
    public void setItemListener(final ItemListener listener) {
        // This replaces any listener set through setListener.
        setListener(new CompressMenuDialogListener() {
            @Override
            public void onOptionSelected(int option) {
                // A dismissal without a tap reports -1, which is dropped here, so the item
                // listener only hears taps.
                if (option >= 0)
                    listener.onItemClick(option, type);
            }
        });
    }
}
