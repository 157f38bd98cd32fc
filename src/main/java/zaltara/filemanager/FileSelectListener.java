/*
 * Handles file list callbacks for FileSelectActivity, acting only while activity.interactive is
 * true. A folder tap pushes the current folder, adds a crumb, makes the entry current and reloads.
 * A file tap copies its name into the save box with the cursor at the end. Icon presses remove
 * cells, select all, or fill the clipboard with the selected entries.
 */
package zaltara.filemanager;

import BrareRo.FileElementView;
import BrareRo.FileEntry;
import BrareRo.FileList;

import android.widget.FrameLayout;

import app.color.IconView;
import app.filepicker.Feedback;

import java.util.ArrayList;

/**
 * Connects FileList callbacks to FileSelectActivity: taps, rename on long press and the selection
 * icon bar. Dragging is disabled.
 */
class FileSelectListener implements FileList.FileListListener {

    final FileSelectActivity activity;

    @Override
    public void onItemClick(FileEntry entry, FileElementView view) {
        if (activity.interactive) {
            Feedback.playKeyFeedback();

            if (view.directory) {
                // The current folder is pushed before currentFolder is replaced; in the other
                // order the stack would receive the folder being entered.
                activity.folderStack.push(activity.currentFolder);
                // A folder named Music adds the crumb /Music.
                activity.addFolderCrumb("/" + entry.getDisplayName());
                activity.currentFolder = entry;
                // Back is enabled because the stack now holds at least one folder.
                activity.setFolderBackEnabled(true);
                activity.reloadFolder();
            } else {
                final String name = entry.getDisplayName();
                activity.saveFileBox.setText(name);
                // For a five-character name the cursor lands at index 5, after the last character.
                activity.saveFileBox.setSelection(name.length());
            }
        }
    }

    @Override
    public void onItemLongClick(FileEntry entry, FileElementView view) {
        if (activity.interactive) {
            // Rename starts for files and folders alike.
            activity.startRename(view);
        }
    }

    /**
     * The types are those of FileListListener: 0 delete, 2 select all, 3 copy, 4 cut.
     */
    @Override
    public ArrayList getIconItems() {
        final ArrayList iconItemArrayList = new ArrayList<>();

        iconItemArrayList.add(new IconView(activity, R.drawable.ic_delete, 0));
        iconItemArrayList.add(new IconView(activity, R.drawable.ic_select_all, 2));

        final IconView copyIcon = new IconView(activity, R.drawable.ic_content_copy, 3);
        copyIcon.setPaddingMult(1.05f);
        iconItemArrayList.add(copyIcon);

        final IconView cutIcon = new IconView(activity, R.drawable.ic_content_cut, 4);
        cutIcon.setPaddingMult(1.25f);
        iconItemArrayList.add(cutIcon);

        return iconItemArrayList;
    }

    /**
     * Every action except select all ends the selection. A cut records the current folder in
     * pasteSource; a copy leaves it null.
     */
    @Override
    public void onIconClick(ArrayList selectedItems, IconView iconView) {
        if (activity.interactive) {
            switch (iconView.getType()) {
                case 0: // Delete
                    for (Object selectedItem : selectedItems) {
                        // Delete removes each selected cell through removeListItem at once, with
                        // no confirmation dialog.
                        activity.removeListItem((FileElementView) selectedItem);
                    }
                    break;
                case 2: // Select all
                    activity.fileList.selectAll();
                    // return rather than break skips the clearSelection below.
                    return;
                case 3: // Copy
                case 4: // Cut
                    // Cut markers from any earlier cut are hidden before the clipboard is
                    // replaced, for copy and cut alike.
                    activity.setCutVisible(false);
                    activity.clipboard.clear();
                    for (Object selectedItem : selectedItems) {
                        activity.clipboard.add(((FileElementView) selectedItem).entry);
                    }
                    // Copy and cut share the filling code; the type is read again to choose
                    // pasteSource.
                    if (iconView.getType() == 4) {
                        activity.pasteSource = activity.currentFolder;
                        activity.setCutVisible(true);
                    } else {
                        activity.pasteSource = null;
                    }
                    activity.setPasteEnabled(true);
                    break;
            }

            // A type with no case also reaches this line, so it clears the selection too.
            activity.fileList.clearSelection();
        }
    }

    @Override
    public void onItemDrag(FileElementView view, float x, float y) {
    }

    @Override
    public boolean isDragEnabled() {
        return false;
    }

    /**
     * The bar covers saveBoxHolder: its window top-left goes into topRightCoords, its size into
     * the returned params.
     */
    @Override
    public FrameLayout.LayoutParams getIconBarLayoutParams(final int[] topRightCoords) {
        activity.saveBoxHolder.getLocationInWindow(topRightCoords);
        return new FrameLayout.LayoutParams(activity.saveBoxHolder.getWidth(),
                activity.saveBoxHolder.getHeight());
    }

    FileSelectListener(final FileSelectActivity activity) {
        this.activity = activity;
    }
}
