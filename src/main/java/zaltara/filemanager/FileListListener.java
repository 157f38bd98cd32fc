/*
 * Handles the main file list's callbacks for MainActivity. Each tap, long press, icon press or
 * drop reads MainActivity state such as folderStack, currentFolder, the clipboard and the
 * selection, then opens a dialog or edits that state directly. Dialogs are wired to small listener
 * classes that receive this listener, and each is anchored at the centre of the view that
 * triggered it, with a position listener given that view. The top level appears throughout as an
 * empty folder stack or a system-root current folder, always tested with the stack first.
 */
package zaltara.filemanager;

import BrareRo.FileElementView;
import BrareRo.FileEntry;
import BrareRo.FileList;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import app.dialogs.ActionDialog;
import app.dialogs.FileOptionsDialog;
import app.filepicker.Feedback;
import app.color.IconView;
import app.color.ToastView;

import java.util.ArrayList;

/**
 * Connects FileList callbacks to MainActivity: long-press options, taps, the selection icon bar
 * and drag-to-move. Every callback except the icon bar builders does nothing while
 * mainActivity.navigationEnabled is false.
 */
class FileListListener implements FileList.FileListListener {

    /**
     * This is the only state held here. Every check reads the activity's fields at the moment of
     * the callback.
     */
    final MainActivity mainActivity;

    @Override
    public void onItemLongClick(FileEntry entry, FileElementView view) {
        // System-root entries never get an options dialog. The top level means an empty folder
        // stack or a system-root current folder.
        if (mainActivity.navigationEnabled && !entry.isSystemRoot) {
            // The folder stack is tested before currentFolder so that currentFolder is not read at
            // the top level. The one flag that reads it alone checks for null first. The order of
            // these booleans must match the FileOptionsDialog constructor.
            final FileOptionsDialog actionDialog = new FileOptionsDialog(
                    mainActivity, view.directory ? R.string.Folder_options : R.string.File_options,
                    mainActivity.folderStack.isEmpty() || mainActivity.currentFolder.isSystemRoot,
                    view.directory, mainActivity.clipboardFiles.isEmpty(),
                    mainActivity.folderStack.isEmpty() || mainActivity.currentFolder.isSystemRoot, mainActivity.folderStack.isEmpty(),
                    mainActivity.currentFolder != null && mainActivity.currentFolder.isSystemRoot,
                    !view.directory,
                    true,
                    true);
            // The popup listener gets this listener, the dialog, the cell and its entry, so the
            // chosen option can act on the pressed item.
            actionDialog.setListener(new ActionPopupListener(this, actionDialog, view, entry));
            actionDialog.setCloseOnOutsideClick(true);
            actionDialog.setAnchored(true);
            // The dialog grows from the thumbnail's centre in window coordinates. A 64x48
            // thumbnail at (100, 200) gives an origin of (132, 224).
            final int[] coords = new int[2];
            view.thumbnailView.getLocationInWindow(coords);
            actionDialog.setAnchorX(coords[0] + view.thumbnailView.getWidth() * 0.5f);
            actionDialog.setAnchorY(coords[1] + view.thumbnailView.getHeight() * 0.5f);
            // The positioner receives the cell whose thumbnail the anchor was taken from, together
            // with the dialog.
            actionDialog.setPositionListener(new OptionsAnchorPositioner(this, view, actionDialog));
            actionDialog.show();
        }
    }

    @Override
    public void onItemClick(FileEntry entry, FileElementView view) {
        if (mainActivity.navigationEnabled) {
            // Feedback plays for both branches, so a folder tap sounds at once even though the
            // folder opens only after the delay.
            Feedback.playKeyFeedback();

            // A folder opens through a post delayed by 150 ms. A file shows its popup at once.
            if (view.directory) { // If clicking a folder
                // The action is queued on the cell's own message queue and runs on the UI thread.
                view.postDelayed(new DelayedSelectAction(this, view, entry), 150);
            } else { // If clicking a file
                // Files go to openItem with the cell rather than the entry.
                mainActivity.openItem(view);
            }
        }
    }

    /**
     * The numbers passed to IconView (0-6) are the types that onIconClick switches on, so adding
     * or renumbering an icon needs a matching case. Disabled icons are drawn at half opacity.
     */
    @Override
    public ArrayList getIconItems() {
        final ArrayList iconItemArrayList = new ArrayList<>();

        final IconView removeIcon = new IconView(mainActivity, R.drawable.ic_delete, 0);
        iconItemArrayList.add(removeIcon);
        // At the top level, delete is disabled unless preferences.allowDeleteAtRoot is set.
        if ((mainActivity.folderStack.isEmpty() || mainActivity.currentFolder.isSystemRoot) && !mainActivity.prefs.rootDelete) {
            // setEnabled(false) is what blocks the icon; the lowered alpha only shows that it is
            // blocked.
            removeIcon.setEnabled(false);
            removeIcon.setAlpha(0.5f);
        }

        // The remove icon (type 1) exists only at the top level, so case 1 can only arrive from
        // there.
        if (mainActivity.folderStack.isEmpty() || mainActivity.currentFolder.isSystemRoot) {
            // At the top level the bar therefore holds seven icons, types 0 to 6. Inside a folder
            // it holds six, without type 1.
            final IconView removeSourceIcon = new IconView(mainActivity, R.drawable.ic_remove,
                    1);
            iconItemArrayList.add(removeSourceIcon);
        }

        final IconView selectIcon = new IconView(mainActivity, R.drawable.ic_select_all, 2);
        iconItemArrayList.add(selectIcon);

        final IconView copyIcon = new IconView(mainActivity, R.drawable.ic_content_copy, 3);
        // Each glyph gets its own padding factor: copy and share 1.05, cut 1.25, zip 0.89, while
        // delete, remove and select all set none.
        copyIcon.setPaddingMult(1.05f);
        iconItemArrayList.add(copyIcon);

        final IconView cutIcon = new IconView(mainActivity, R.drawable.ic_content_cut, 4);
        cutIcon.setPaddingMult(1.25f);
        iconItemArrayList.add(cutIcon);

        // Cut is disabled at the top level.
        if (mainActivity.folderStack.isEmpty() || mainActivity.currentFolder.isSystemRoot) {
            cutIcon.setEnabled(false);
            cutIcon.setAlpha(0.5f);
        }

        final IconView zipIcon = new IconView(mainActivity, R.drawable.ic_folder_zip, 5);
        zipIcon.setPaddingMult(0.89f);
        iconItemArrayList.add(zipIcon);

        final IconView shareIcon = new IconView(mainActivity, R.drawable.ic_content_share, 6);
        shareIcon.setPaddingMult(1.05f);
        iconItemArrayList.add(shareIcon);

        return iconItemArrayList;
    }

    /**
     * clearSelectionAfter starts true and is cleared by every case that must keep the selection.
     * Only copy, cut and share clear the selection at the end. The dialog cases keep it because
     * their listeners act on selectedItems later.
     */
    @Override
    public void onIconClick(ArrayList selectedItems, IconView iconView) {
        if (mainActivity.navigationEnabled) {
            mainActivity.clearSelectionAfter = true;

            // A type with no case leaves the flag true, so the selection is still cleared below.
            switch (iconView.getType()) {
                case 0: // Delete selected items
                    mainActivity.clearSelectionAfter = false;
                    // The dialog grows from the centre of the tapped icon.
                    final ActionDialog actionDialog = new ActionDialog(mainActivity, R.string.Delete_all, 0);
                    // Confirm goes to DeleteSelectedListener and cancel to ReloadAction. The
                    // remove case uses DeleteAllListener and RefreshAction instead.
                    actionDialog.setConfirmListener(new DeleteSelectedListener(this, selectedItems));
                    actionDialog.setCancelListener(new ReloadAction(this));
                    actionDialog.setShowCancelButton(true);
                    actionDialog.setCloseOnOutsideClick(true);
                    actionDialog.setAnchored(true);
                    final int[] coords = new int[2];
                    iconView.getLocationInWindow(coords);
                    // The dialog is measured before its anchor is set and before it is shown; the
                    // long-press options dialog skips this call.
                    actionDialog.measure();
                    actionDialog.setAnchorX(coords[0] + iconView.getWidth() * 0.5f);
                    actionDialog.setAnchorY(coords[1] + iconView.getHeight() * 0.5f);
                    actionDialog.setPositionListener(new IconAnchorPositioner(this, iconView,
                            actionDialog));
                    actionDialog.show();
                    break;
                case 1: // Remove selected items
                    mainActivity.clearSelectionAfter = false;
                    final ActionDialog removeSourceDialog = new ActionDialog(mainActivity, R.string.Remove_all, 0);
                    removeSourceDialog.setConfirmListener(new DeleteAllListener(this, selectedItems));
                    removeSourceDialog.setCancelListener(new RefreshAction(this));
                    removeSourceDialog.setShowCancelButton(true);
                    removeSourceDialog.setCloseOnOutsideClick(true);
                    removeSourceDialog.setAnchored(true);
                    final int[] removeSourceCoords = new int[2];
                    iconView.getLocationInWindow(removeSourceCoords);
                    removeSourceDialog.measure();
                    removeSourceDialog.setAnchorX(removeSourceCoords[0] + iconView.getWidth() * 0.5f);
                    removeSourceDialog.setAnchorY(removeSourceCoords[1] + iconView.getHeight() * 0.5f);
                    // Positioning here uses SelectedIconAnchorPositioner, not the
                    // IconAnchorPositioner of the delete dialog.
                    removeSourceDialog.setPositionListener(new SelectedIconAnchorPositioner(this, iconView, removeSourceDialog));
                    removeSourceDialog.show();
                    break;
                case 2: // Select all
                    mainActivity.clearSelectionAfter = false;
                    // The flag was cleared above. Otherwise the selection made here would be
                    // cleared again at the end of this method.
                    mainActivity.fileList.selectAll();
                    break;
                case 3: // Copy
                    // Old cut markers are removed before the clipboard is replaced. A null
                    // cutSource marks a copy.
                    mainActivity.setCutMarkers(false);
                    // The clipboard is replaced, not appended to: copying twice keeps only the
                    // second selection.
                    mainActivity.clipboardFiles.clear();
                    for (Object selectedItem : selectedItems) {
                        final FileElementView item = (FileElementView) selectedItem;
                        // The clipboard stores each cell's FileEntry, not the cell itself.
                        mainActivity.clipboardFiles.add(item.entry);
                    }
                    mainActivity.cutSource = null;
                    mainActivity.setPasteButtonState(true);
                    break;
                case 4: // Cut
                    mainActivity.setCutMarkers(false);
                    mainActivity.clipboardFiles.clear();
                    for (Object selectedItem : selectedItems) {
                        final FileElementView item = (FileElementView) selectedItem;
                        mainActivity.clipboardFiles.add(item.entry);
                    }
                    // A cut records the current folder in cutSource and marks the cut items.
                    mainActivity.cutSource = mainActivity.currentFolder;
                    mainActivity.setCutMarkers(true);
                    mainActivity.setPasteButtonState(true);
                    break;
                case 5: // Archive selected items
                    mainActivity.clearSelectionAfter = false;
                    mainActivity.anchorView = iconView;

                    // The archive menu is given mainActivity.pendingList, refilled from the
                    // selection, not selectedItems itself.
                    mainActivity.pendingList.clear();
                    // pendingList is a separate copy, so clearing or changing the selection later
                    // does not change what showArchiveMenu was given.
                    mainActivity.pendingList.addAll(selectedItems);

                    mainActivity.showArchiveMenu(mainActivity.pendingList);
                    break;
                case 6: // Share
                    String mimeType = null;
                    final ArrayList<Uri> sharedUris = new ArrayList<>();

                    for (Object selectedItem : selectedItems) {
                        final FileElementView item = (FileElementView) selectedItem;
                        String itemMimeType = mainActivity.collectMimeType(item.entry, sharedUris);
                        if (mimeType != null) {
                            if (!mimeType.equals(itemMimeType)) {
                                // If item has a different mime type from the group's mime type, set the generic mime type
                                itemMimeType = "*/*";
                            }
                        }

                        mimeType = itemMimeType;
                    }

                    // With no URIs at all the no-files toast shows, whatever the type.
                    if (sharedUris.size() == 0) {
                        final ToastView toast = new ToastView(mainActivity, R.string.no_files_to_share);
                        toast.show();
                    } else if (sharedUris.size() >= 1000 || mimeType == null) { // Too many files to share, or no mime type
                        final ToastView maxSharedFilesToast = new ToastView(mainActivity, R.string.max_shared_files);
                        maxSharedFilesToast.show();
                    } else { // Share the files
                        final Intent sharingIntent = new Intent();
                        // ACTION_SEND_MULTIPLE is used even for a single URI.
                        sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sharedUris);
                        sharingIntent.setType(mimeType);
                        mainActivity.startActivity(Intent.createChooser(sharingIntent, "send"));
                    }
                    break;
            }

            // Reached for every case; only copy, cut and share still have the flag set here.
            if (mainActivity.clearSelectionAfter) {
                mainActivity.fileList.clearSelection();
            }
        }
    }

    /**
     * A drop onto a hover item asks to move only inside a real folder: a non-empty stack and not a
     * system root. The dialog grows from fileList.hoverItem's thumbnail, while the move listeners
     * receive the hoverItem parameter.
     */
    @Override
    public void onItemDrag(final FileElementView hoverItem, float x, float y) {
        if (mainActivity.navigationEnabled) {
            // The stack is tested first, so currentFolder is read only when a folder is open.
            // fileList.hoverItem, not the hoverItem parameter, decides whether there is a drop
            // target.
            if (mainActivity.fileList.hoverItem != null && !mainActivity.folderStack.isEmpty()
                    && !mainActivity.currentFolder.isSystemRoot) {
                int titleResId;
                // Any rubber-band selection uses the "move all" title.
                if (!mainActivity.fileList.rubberBandItems.isEmpty()) {
                    titleResId = R.string.move_all;
                } else {
                    // Without a rubber band, the title follows whether the hoverItem parameter is
                    // a folder.
                    titleResId = hoverItem.directory ? R.string.move_folder : R.string.move_file;
                }
                final ActionDialog actionDialog = new ActionDialog(mainActivity, titleResId, 0);
                actionDialog.setConfirmListener(new CopyPathsListener(this, hoverItem));
                // ClearSelectionAction gets the hoverItem parameter, so a cancel can reset that
                // cell.
                actionDialog.setCancelListener(new ClearSelectionAction(this, hoverItem));
                actionDialog.setShowCancelButton(true);
                actionDialog.setCloseOnOutsideClick(true);
                actionDialog.setAnchored(true);
                final View hoverView = mainActivity.fileList.hoverItem.thumbnailView;
                final int[] hoverCoords = new int[2];
                hoverView.getLocationInWindow(hoverCoords);
                actionDialog.measure();
                actionDialog.setAnchorX(hoverCoords[0] + hoverView.getWidth() * 0.5f);
                actionDialog.setAnchorY(hoverCoords[1] + hoverView.getHeight() * 0.5f);
                // ViewAnchorPositioner receives the thumbnail view the anchor was taken from.
                actionDialog.setPositionListener(new ViewAnchorPositioner(this,
                        hoverView, actionDialog));
                actionDialog.show();
            } else {
                // Otherwise the drop is abandoned. The hover highlight is cleared, and the dragged
                // item is deselected only when nothing else is selected, so an existing selection
                // keeps its highlight.
                if (mainActivity.fileList.hoverItem != null) {
                    mainActivity.fileList.hoverItem.setMySelected(false);
                    mainActivity.fileList.hoverItem = null;
                }

                if (hoverItem != null && mainActivity.fileList.selectedItems.isEmpty()) {
                    hoverItem.setMySelected(false); // Reset the hover item
                }
            }
        }
    }

    /**
     * Dragging is never enabled at the top level. Inside a system root it is enabled only while
     * navigation is disabled.
     */
    @Override
    public boolean isDragEnabled() {
        // The stack test comes first, so currentFolder is never read when the stack is empty.
        return !mainActivity.folderStack.isEmpty() && (!mainActivity.currentFolder.isSystemRoot || !mainActivity.navigationEnabled);
    }

    /**
     * getLocationInWindow writes the area's top-left window position into topRightCoords. The size
     * is the area's current layout size, which is 0x0 before layout.
     */
    @Override
    public FrameLayout.LayoutParams getIconBarLayoutParams(final int[] topRightCoords) {
        mainActivity.toolbar.getLocationInWindow(topRightCoords);
        // The bar is given exactly the toolbar's size, so it covers the toolbar.
        return new FrameLayout.LayoutParams(mainActivity.toolbar.getWidth(),
                mainActivity.toolbar.getHeight());
    }

    FileListListener(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
