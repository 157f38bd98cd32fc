/*
 * Reuses the two-choice menu under the Decompressing title, with extract here (0) and choose
 * folder (1); the first is hidden for the system root.
 */
package dialogs;

import android.content.Context;

import zaltara.filemanager.R;

/**
 * Where to extract an archive: into the current folder (option 0) or a chosen one (option 1).
 */
public class ExtractDialog extends CompressMenuDialog {

    public interface ExtractDialogListener extends CompressMenuDialogListener {
    }

    /**
     * The "Files" root is virtual, so nothing can be extracted into it.
     */
    public ExtractDialog(Context context, boolean isSystemRoot) {
        super(context, isSystemRoot, R.string.Decompressing, R.string.extract_here, R.string.choose_folder);
    }
}
