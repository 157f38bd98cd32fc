/*
 * Runs the main screen of a file browser. It shows the contents of currentFolder as
 * FileElementView cells in a FileList, and tracks the path above that folder both in folderStack
 * and in a row of clickable crumb TextViews. Opening, renaming, deleting, cut and paste,
 * compressing and extracting are routed to dialogs and background tasks. Navigation keeps one
 * order: change folderStack and currentFolder, adjust the crumbs, then call refreshFolderView,
 * which stops the previous FolderLoader, empties the lists and starts a loader that builds cells
 * off the UI thread and posts them back. Sorting by duration relies on FileEntry.durationCache,
 * which FolderDurationScanner fills at start and DurationLoader fills on demand.
 */
package zaltara.filemanager;

import BrareRo.FileComparator;
import BrareRo.FileElementView;
import BrareRo.FileEntry;
import BrareRo.FileList;
import BrareRo.ThumbnailView;

import ZendaTix.LayeredImageView;
import ZendaTix.MyScrollView;
import ZendaTix.SimpleImageView;

import SettingsPackage.Settings;
import SettingsPackage.SettingsItemView;

import JalteLio.BaseDialog;

import android.animation.LayoutTransition;
import android.animation.TimeAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import drawables.BackgroundBuilder;
import drawables.CornerRadii;
import drawables.StateBackground;

import app.color.AppSettings;
import app.color.HintBox;
import app.color.AppSession;
import app.color.ThemeColors;
import app.color.ToastView;

import app.dialogs.ActionDialog;
import app.dialogs.AudioPlayerDialog;
import dialogs.DialogBuilder;
import app.dialogs.CompressDialog;
import dialogs.CompressMenuDialog;
import dialogs.ExtractDialog;
import app.dialogs.ImagePreviewDialog;
import app.dialogs.PdfPreviewDialog;
import app.dialogs.ProgressDialog;
import app.dialogs.SortOrderDialog;
import dialogs.VideoPlayerDialog;

import drawables.DrawableLoader;

import app.filepicker.CancellableThread;
import app.filepicker.CompressTask;
import app.filepicker.Feedback;
import app.filepicker.FileTask;
import app.filepicker.GunzipTask;
import app.filepicker.GzipTask;
import app.filepicker.ListTask;
import app.filepicker.TarGzipExtractTask;
import app.filepicker.TarGzipTask;
import app.filepicker.TarTask;
import app.filepicker.UntarTask;
import app.filepicker.UnzipTask;
import app.filepicker.XmlDocument;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.w3c.dom.Element;

public class MainActivity extends BaseAdActivity implements SettingsItemView.SettingsItemListener, HintBox.HintBoxListener
{
    /**
     * The settings drawer content. Its item callbacks arrive in onTap, onToggled, onSelected,
     * onTextChanged and onValueChanged, while refreshLayoutControls, refreshSortState and
     * onConfigurationChanged keep its icon size item showing the current per-row count.
     */
    public Settings settingsMenu;
    /**
     * The archive chosen for extraction. showExtractDialog sets it and extractArchive reads it,
     * which may happen only later, after the folder picker returns through decompressLauncher.
     */
    FileElementView archiveItem;
    public DrawerLayout drawerLayout;
    public FileList fileList;
    ThemeColors themeColors;
    boolean clearSelectionAfter;
    ViewGroup settingsDrawer;
    /**
     * View that the compress dialogs and the compress progress dialog are centered on; its window
     * position is read again on every reposition, so the dialogs follow it across rotation.
     */
    View anchorView;
    /**
     * The folder whose contents are shown. It is volatile, so a reassignment made on the UI thread
     * is visible to any other thread that reads it.
     */
    public volatile FileEntry currentFolder;
    /**
     * The running duration lookup for the shown folder, or null; refreshOrderLabel stops it and
     * may replace it on every call.
     */
    DurationLoader durationLoader;
    boolean unusedFlag;
    /**
     * Archive format for the next compress or extract: 0 zip, 1 gzip, 2 tar, 3 tar plus gzip.
     * showArchiveMenu sets it from the chosen option and openItem sets it from the file extension.
     * The switches in compressIntoFolder and extractArchive read it and treat any other value as
     * zip.
     */
    int compressionType;
    /**
     * Background duration scan started in onCreate and stopped in onDestroy.
     */
    FolderDurationScanner mediaScanner;
    public LayeredImageView newFolderButton;
    public LayeredImageView folderBackButton;
    public LayeredImageView pasteFolderButton;
    public LinearLayout folderListBox;
    HorizontalScrollView folderListScroller;
    /**
     * Runs while the crumb row's layout transition animates, and onBackPressed lets the activity
     * close only when it is idle.
     */
    TimeAnimator scrollAnimator;
    /**
     * Color of every crumb but the last, which uses selectedTextColor.
     */
    public int textColor;
    public int selectedTextColor;
    /**
     * Cancel flag for paste operations, polled by copyRecursively between chunks and before each
     * child.
     */
    volatile boolean cancelled;
    volatile boolean operationRunning;
    MyScrollView fileListScroller;
    /**
     * Source of localized strings; setLanguage in onCreate and onTextChanged chooses its language.
     */
    AppSession stringProvider;
    Drawable folderIcon;
    Drawable fileIcon;
    Drawable newFolderIcon;

    // icons and labels for file order and layout selection
    public TextView orderTypeText;
    public SimpleImageView orderDirectionImage;
    public SimpleImageView sortImage;
    public SimpleImageView layoutTypeImage;
    Drawable upArrow;
    Drawable downArrow;
    Drawable gridIcon;
    Drawable listIcon;

    public ActivityResultLauncher<Intent> exportColorsLauncher;
    public ActivityResultLauncher<Intent> importColorsLauncher;
    public ActivityResultLauncher<Intent> decompressLauncher;
    public LinearLayout topLevel;
    public ActivityResultLauncher<Intent> compressLauncher;
    ImageButton menuButton;
    /**
     * The loader of the shown folder's cells, or the last one started; refreshFolderView stops it
     * before it starts another.
     */
    FolderLoader folderLoader;

    // settings preferences
    public AppSettings prefs;

    // browsed folders, the current one excluded
    public Stack folderStack = new Stack<>();
    /**
     * The cell whose name is being edited, or null. While it is set, dispatchTouchEvent filters
     * touches and FolderLoader waits on renameLock before it adds cells.
     */
    FileElementView renamingItem = null;
    /**
     * Scratch buffer used only by dispatchTouchEvent; the other methods allocate their own array
     * on each call.
     */
    int[] locationBuffer = new int[2];
    /**
     * Cells of the shown folder in the order they were added, not in display order, because only
     * fileList is sorted. Every add or remove here is paired with the same change on fileList.
     */
    public ArrayList displayedItems = new ArrayList<>();

    // file transfers (cut and paste)
    ArrayList clipboardFiles = new ArrayList<>();
    /**
     * Folder the clipboard was cut from, or null for a copy. startPasteOperation picks the moving
     * title when it is set, and it is cleared when a paste runs or the clipboard becomes empty.
     */
    FileEntry cutSource = null;
    ArrayList pendingList = new ArrayList<>();
    /**
     * When false, crumb clicks, the three folder buttons and back navigation do nothing; onCreate
     * and onResume set it to true.
     */
    volatile boolean navigationEnabled = true;

    // hint types
    final int hintFileSettings;
    /**
     * Hint ids, fixed at 0 to 8 in declaration order by the constructor; they are passed to
     * HintBox.show and come back as the case labels of onHintDismissed.
     */
    final int hintNewFolderMain;
    final int hintFolderOptions;
    final int hintFolderBack;
    final int hintFolderPaste;
    final int hintAddFolder;
    final int hintFileFolder;
    final int hintAddFile;
    final int hintIconSize;

    /**
     * Monitor shared by promptRename's name listener, which notifies it, and FolderLoader, which
     * waits on it while renamingItem is set.
     */
    final Object renameLock;
    /**
     * Cells chosen for compression. showCompressMenu stores them and compressIntoFolder reads
     * them, including when that runs later from compressLauncher after a folder pick.
     */
    ArrayList compressTargets;
    /**
     * Last slide offset of the settings drawer. An offset of zero counts as closed, so pages start
     * only on the first movement away from it.
     */
    float drawerOffset;

    /**
     * Walks the tree below current depth first and caches the duration of every audio or video
     * file whose duration is 0. Only FileEntry.durationCache gets the value; duration is not set
     * here. This must run on a CancellableThread, because the stop flag is read through a cast of
     * the current thread, and that cast fails on any other thread.
     */
    private static void loadMediaDurations(FileEntry current, MediaMetadataRetriever metaRetriever, Context context) {

        // Directories only recurse and never get a duration of their own.
        if (current.isDirectory()) {

            for (FileEntry child : current.listChildren()) {

                // Checked before each child, so a stop ends even a deep walk after at most the
                // current file.
                if (((CancellableThread) Thread.currentThread()).stopRequested) return;

                loadMediaDurations(child, metaRetriever, context);
            }
            return;
        }

        // A nonzero duration is already known, so the retriever is skipped.
        if (current.duration == 0L) {

            if (((CancellableThread) Thread.currentThread()).stopRequested) return;

            String mimeType = current.getMimeType();
            // Only media types are probed; a null type or any other type is skipped.
            if (mimeType != null && (mimeType.startsWith("audio") || mimeType.startsWith("video"))) {

                try {
                    metaRetriever.setDataSource(context, current.getUri());
                    // extractMetadata can return null, and Long.parseLong then throws a
                    // NumberFormatException that lands in the catch below.
                    long duration = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                    // cache the duration for later look ups
                    FileEntry.durationCache.put(current.getUri().toString(), duration);
                }
                catch (Exception ex) {

                    // A file whose data source or metadata fails keeps duration 0 and gets no
                    // cache entry, so a later DurationLoader tries it again.
                    current.duration = 0L;
                }
            }
        }
    }

    /**
     * Builds an archive of compressTargets inside folder in the format chosen by compressionType,
     * behind a modal progress dialog anchored on anchorView. The task reports each produced entry
     * through onCompleted and the overall result through onFinished, and both are posted to the UI
     * thread. Cancelling the dialog sets the task's stopRequested flag. The selection is cleared
     * when the target is refused and when the task finishes; a first entry with no display name
     * returns before any dialog appears.
     */
    public void compressIntoFolder(FileEntry folder) {

        ArrayList files = new ArrayList();
        long total = 0L;
        int fileCount = 0;
        int folderCount = 0;
        // First pass: refuse the whole request if any source contains the target, and count files,
        // folders and bytes for the dialog. Folders add nothing to total.
        for (FileElementView cell : (ArrayList<FileElementView>) compressTargets) {

            // ensure that the target folder doesn't lie within a source folder
            if (sharedPathDepth(folder.getUri(), cell.entry.getUri()) < 2) {

                ToastView toast = new ToastView(this, R.string.unsafe_compress);
                toast.setDisplayTime(8000);
                toast.show();
                fileList.clearSelection();
                return;
            }

            if (cell.directory)
                folderCount++;
            else {
                fileCount++;
                total += cell.entry.getSize();
            }

            files.add(cell.entry);
        }

        // The first entry names the archive, even when several are selected.
        String displayName = ((FileEntry) files.get(0)).getDisplayName();
        if (displayName == null)
            return;

        // The base name drops only the last extension: photo.jpg gives photo, archive.tar.gz gives
        // archive.tar, and a name with no dot is kept whole.
        int pos = displayName.lastIndexOf('.');
        String filename;
        if (pos >= 0)
            filename = displayName.substring(0, pos);
        else
            filename = displayName;

        // The dialog is created before the task because every task constructor takes it.
        final ProgressDialog progressDialog = new ProgressDialog(this, "", R.string.Compressing);

        final FileTask task;
        switch (compressionType) {

            // Gzip keeps the full name and appends .gz, so photo.jpg becomes photo.jpg.gz; the
            // other formats use the base name, as in photo.tar, photo.tgz or photo.zip.
            case 1:

                task = new GzipTask(this, files, folder, displayName + ".gz", progressDialog);
                break;

            case 2:

                task = new TarTask(this, files, folder, filename + ".tar", progressDialog);
                break;

            case 3:

                // Only the tar plus gzip case switches the title from Compressing to Processing.
                progressDialog.setTitle(R.string.Processing);
                task = new TarGzipTask(this, files, folder, filename + ".tgz", progressDialog);
                break;

            default:

                task = new CompressTask(this, files, folder, filename + ".zip", progressDialog);
                break;
        }

        progressDialog.setTotal(total);
        progressDialog.setFileCount(fileCount);
        progressDialog.setFolderCount(folderCount);
        progressDialog.setDestination(folder.getDisplayName());
        progressDialog.setListener(new ProgressDialog.CancelListener() {

            @Override
            public void onCancel() {

                task.stopRequested = true;
            }
        });
        progressDialog.setModal(true);
        progressDialog.setAnchored(true);

        // Anchors the dialog at the center of anchorView in window coordinates; the position
        // listener below recomputes it after a rotation moves the view.
        int[] locationBuffer = new int[2];
        anchorView.getLocationInWindow(locationBuffer);
        progressDialog.setAnchorX(locationBuffer[0] + anchorView.getWidth() * 0.5f);
        progressDialog.setAnchorY(locationBuffer[1] + anchorView.getHeight() * 0.5f);

        // listener to reposition menu on screen rotation
        progressDialog.setPositionListener(new BaseDialog.PositionListener() {

            @Override
            public void onReposition() {

                int[] locationBuffer = new int[2];
                anchorView.getLocationInWindow(locationBuffer);
                progressDialog.setAnchorX(locationBuffer[0] + anchorView.getWidth() * 0.5f);
                progressDialog.setAnchorY(locationBuffer[1] + anchorView.getHeight() * 0.5f);
            }
        });
        progressDialog.show();
        task.setListener(new FileTask.Callback() {

            @Override
            public void onCompleted(final FileEntry source, final FileEntry target) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // The new entry is shown only when the shown folder is a real folder whose
                        // last path segment equals the target's; otherwise the archive is written
                        // but not added to the screen.
                        if (currentFolder.isVirtual || !target.getUri().getLastPathSegment().equals(currentFolder.getUri().getLastPathSegment()))
                            return;

                        // Skips an entry already on screen, matched by uri, so a repeated report
                        // adds no duplicate cell.
                        for (FileElementView cell : (ArrayList<FileElementView>) displayedItems)
                            if (source.getUri().equals(cell.entry.getUri()))
                                return;

                        FileElementView element = new FileElementView(MainActivity.this, source);
                        displayedItems.add(element);
                        fileList.addItem(element);

                        // Re-sorts so the new cell lands in its order position; through
                        // refreshOrderLabel this also restarts any duration loading.
                        refreshSortState();
                    }
                });
            }

            @Override
            public void onFinished(final boolean success) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (!success) {

                            // display error
                            int ret;
                            // The error text follows the selection: a single folder, a single
                            // file, or several entries.
                            if (compressTargets.size() == 1) {
                                if (((FileElementView) compressTargets.get(0)).directory)
                                    ret = R.string.Unable_compress_folder;
                                else
                                    ret = R.string.Unable_compress_file;
                            }
                            else
                                ret = R.string.Unable_compress_file_folder;

                            new ToastView(MainActivity.this, ret).show();
                        }
                        progressDialog.dismiss();
                        fileList.clearSelection();
                    }
                });
            }
        });
        task.start();
    }

    /**
     * Second step of compression, after the format choice: asks whether to write the archive into
     * the current folder or into one picked with the system tree picker. The list is kept in
     * compressTargets because the picker path reaches compressIntoFolder only later, through
     * compressLauncher. For the title, one folder gives Compress_folder, one file gives
     * Compress_file, and two or more entries give Compress_all.
     */
    public void showCompressMenu(ArrayList list) {

        int title;
        if (list.size() == 1) {

            if (((FileElementView) list.get(0)).directory)
                title = R.string.Compress_folder;
            else
                title = R.string.Compress_file;
        }
        else
            title = R.string.Compress_all;

        compressTargets = list;

        // The flag tells the dialog whether the current folder is the top-level list or a system
        // root.
        final CompressMenuDialog compressMenuDialog = new CompressMenuDialog(this, folderStack.isEmpty() || currentFolder.isSystemRoot, title);
        compressMenuDialog.setModal(true);
        compressMenuDialog.setAnchored(true);

        int[] locationBuffer = new int[2];
        anchorView.getLocationInWindow(locationBuffer);
        compressMenuDialog.setAnchorX(locationBuffer[0] + anchorView.getWidth() * 0.5f);
        compressMenuDialog.setAnchorY(locationBuffer[1] + anchorView.getHeight() * 0.5f);

        // listener to reposition menu on screen rotation
        compressMenuDialog.setPositionListener(new BaseDialog.PositionListener() {

            @Override
            public void onReposition() {

                int[] locationBuffer = new int[2];
                anchorView.getLocationInWindow(locationBuffer);
                compressMenuDialog.setAnchorX(locationBuffer[0] + anchorView.getWidth() * 0.5f);
                compressMenuDialog.setAnchorY(locationBuffer[1] + anchorView.getHeight() * 0.5f);
            }
        });
        compressMenuDialog.setListener(new CompressMenuDialog.CompressMenuDialogListener() {

            @Override
            public void onOptionSelected(int optionIndex) {

                // Option 0 compresses here and option 1 opens the tree picker; any other index is
                // a dismissal that drops the selection.
                if (optionIndex == 0)
                    compressIntoFolder(currentFolder);
                else if (optionIndex == 1) {

                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    compressLauncher.launch(intent);
                }
                else
                    fileList.clearSelection();
            }
        });
        compressMenuDialog.show();
    }

    /**
     * Copies source into parent, recursing through folders, and returns the new entry, or null
     * when a file copy throws. Files are streamed in 16 KiB chunks, and each chunk is reported to
     * the progress dialog. A folder is created first and then filled child by child. The cancelled
     * flag is polled between chunks and before each child, so a cancel leaves a partial copy and
     * still returns its entry. The copy blocks on I/O; its one list change is posted to the UI
     * thread.
     */
    public FileEntry copyRecursively(FileEntry parent, FileEntry source, boolean addToList, ProgressDialog progressDialog) {

        // Shows the name of each entry as the walk reaches it, folders included.
        progressDialog.setCurrentFile(source.getDisplayName());

        final FileEntry destination;
        if (!source.isDirectory()) {

            // The new file keeps the source's mime type and display name. If destination is null,
            // dereferencing it in the resource list below throws inside the try, so the method
            // returns null.
            destination = parent.createFile(source.getMimeType(), source.getDisplayName());

            // copy the file contents from source to target
            try (InputStream inputStream = getContentResolver().openInputStream(source.getUri());
                 BufferedInputStream is = new BufferedInputStream(inputStream, 16384);
                 OutputStream outputStream = getContentResolver().openOutputStream(destination.getUri(), "wt");
                 BufferedOutputStream os = new BufferedOutputStream(outputStream, 16384)) {

                byte[] bytes = new byte[16384];
                // A cancel stops the loop at a chunk boundary; the streams still close and the
                // partial file's entry is returned.
                while (!cancelled) {

                    int read = is.read(bytes);
                    if (read == -1)
                        break;
                    os.write(bytes, 0, read);
                    progressDialog.updateProgress(read);
                }
            }
            catch (Exception ex) {
                return null;
            }
            return destination;
        }

        destination = parent.createDirectory(source.getDisplayName());

        // Only the top call passes true. The copied folder's own cell is added to the shown list,
        // while its children, copied with addToList false, are not; a copied file gets no cell
        // here.
        if (addToList)
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    FileElementView cell = new FileElementView(MainActivity.this, destination);
                    displayedItems.add(cell);
                    fileList.addItem(cell);

                    refreshSortState();
                }
            });

        for (FileEntry child : source.listChildren()) {

            // Checked before each child; a cancel returns the partly filled folder.
            if (cancelled)
                return destination;
            // The child's result is ignored, so a failed file inside a folder does not stop the
            // rest of the copy.
            copyRecursively(destination, child, false, progressDialog);
        }
        return destination;
    }

    /**
     * Unpacks archiveItem into folder with the task chosen by compressionType, behind a modal
     * progress dialog anchored on the archive's thumbnail. Each entry the task reports through
     * onCompleted is shown only when it lands in the shown folder. onFinished shows an error toast
     * on failure and closes the dialog. Unlike compressIntoFolder, it leaves the selection alone.
     * showExtractDialog must have set archiveItem before this runs.
     */
    public void extractArchive(FileEntry folder) {

        final ProgressDialog progressDialog = new ProgressDialog(this, "", R.string.Processing);

        final ListTask task;
        switch (compressionType) {

            case 1:
                task = new GunzipTask(this, archiveItem.entry, folder, progressDialog);
                break;

            case 2:
                task = new UntarTask(this, archiveItem.entry, folder, progressDialog);
                break;

            case 3:
                task = new TarGzipExtractTask(this, archiveItem.entry, folder, progressDialog);
                break;

            default:
                task = new UnzipTask(this, archiveItem.entry, folder, progressDialog);
                break;
        }

        // Cancelling sets the task's own stop flag; the dialog stays until onFinished dismisses
        // it.
        progressDialog.setListener(new ProgressDialog.CancelListener() {

            @Override
            public void onCancel() {

                task.stopRequested = true;
            }
        });
        progressDialog.setModal(true);
        progressDialog.setAnchored(true);

        int[] locationBuffer = new int[2];
        archiveItem.thumbnailView.getLocationInWindow(locationBuffer);
        progressDialog.setAnchorX(locationBuffer[0] + archiveItem.thumbnailView.getWidth() * 0.5f);
        progressDialog.setAnchorY(locationBuffer[1] + archiveItem.thumbnailView.getHeight() * 0.5f);

        // listener to reposition menu on screen rotation
        progressDialog.setPositionListener(new BaseDialog.PositionListener() {

            @Override
            public void onReposition() {

                int[] locationBuffer = new int[2];
                archiveItem.thumbnailView.getLocationInWindow(locationBuffer);
                progressDialog.setAnchorX(locationBuffer[0] + archiveItem.thumbnailView.getWidth() * 0.5f);
                progressDialog.setAnchorY(locationBuffer[1] + archiveItem.thumbnailView.getHeight() * 0.5f);
            }
        });
        progressDialog.show();
        task.setListener(new ListTask.Callback() {

            @Override
            public void onCompleted(final FileEntry source, final FileEntry target) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Same filter as in compressIntoFolder: the folder must be real, its last
                        // path segment must match, and the uri must not be on screen yet.
                        if (currentFolder.isVirtual || !target.getUri().getLastPathSegment().equals(currentFolder.getUri().getLastPathSegment()))
                            return;

                        for (FileElementView cell : (ArrayList<FileElementView>) displayedItems)
                            if (source.getUri().equals(cell.entry.getUri()))
                                return;

                        FileElementView element = new FileElementView(MainActivity.this, source);
                        displayedItems.add(element);
                        fileList.addItem(element);

                        refreshSortState();
                    }
                });
            }

            @Override
            public void onFinished(final boolean success) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (!success) {

                            // display error
                            new ToastView(MainActivity.this, R.string.Error_decompress).show();
                        }
                        progressDialog.dismiss();
                    }
                });
            }
        });
        task.start();
    }

    // remove most recently browsed folder from list
    public void popFolderCrumb() {

        // Needs at least two crumbs. The last crumb is removed, and the one before it, now last,
        // takes the selected color; the Root crumb added in onCreate stays first.
        folderListBox.removeViewAt(folderListBox.getChildCount() - 1);
        TextView view = (TextView) folderListBox.getChildAt(folderListBox.getChildCount() - 1);
        view.setTextColor(selectedTextColor);
    }

    /**
     * Removes item from the screen at once and deletes its entry on a separate thread, without
     * waiting for the result. Clipboard entries at or below the deleted path are dropped first,
     * and when the clipboard becomes empty, cutSource is cleared and paste is disabled.
     */
    public void deleteItem(final FileElementView item) {

        // drop clipboard entries lying inside the deleted item
        for (int i = 0; i < clipboardFiles.size(); i++) {

            if (clipboardFiles.get(i) != null && sharedPathDepth(((FileEntry) clipboardFiles.get(i)).getUri(), item.entry.getUri()) < 2) {

                // After a removal, i steps back so the element that shifted into this index is
                // tested too. With entries A, B and C, where A and B lie inside the item, index 0
                // removes A, returns to 0, removes B, and then C is tested.
                clipboardFiles.remove(clipboardFiles.get(i));
                i--;
            }
        }

        if (clipboardFiles.size() == 0) {

            cutSource = null;
            setPasteButtonState(false);
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                item.entry.delete();
            }
        }).start();

        // Thumbnail loading stops before the cell leaves both lists.
        item.cancelLoading();
        displayedItems.remove(item);
        fileList.removeItem(item);
    }

    /**
     * Stores the archive in archiveItem and asks where to extract it: option 0 is the current
     * folder, and option 1 is a folder from the system tree picker whose result reaches
     * extractArchive through decompressLauncher. The dialog is cancelable and stays anchored on
     * the archive's thumbnail.
     */
    public void showExtractDialog(final FileElementView element) {

        archiveItem = element;

        // The dialog is told whether the current folder is a system root.
        final ExtractDialog extractDialog = new ExtractDialog(this, currentFolder.isSystemRoot);
        extractDialog.setModal(true);
        extractDialog.setCancelable(true);
        extractDialog.setAnchored(true);

        int[] locationBuffer = new int[2];
        element.thumbnailView.getLocationInWindow(locationBuffer);
        extractDialog.setAnchorX(locationBuffer[0] + element.thumbnailView.getWidth() * 0.5f);
        extractDialog.setAnchorY(locationBuffer[1] + element.thumbnailView.getHeight() * 0.5f);

        // listener to reposition menu on screen rotation
        extractDialog.setPositionListener(new BaseDialog.PositionListener() {

            @Override
            public void onReposition() {

                int[] locationBuffer = new int[2];
                element.thumbnailView.getLocationInWindow(locationBuffer);
                extractDialog.setAnchorX(locationBuffer[0] + element.thumbnailView.getWidth() * 0.5f);
                extractDialog.setAnchorY(locationBuffer[1] + element.thumbnailView.getHeight() * 0.5f);
            }
        });

        extractDialog.setListener(new ExtractDialog.ExtractDialogListener() {

            @Override
            public void onOptionSelected(int optionId) {

                if (optionId == 0)
                    extractArchive(currentFolder);
                else if (optionId == 1) {

                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    decompressLauncher.launch(intent);
                }
            }
        });
        extractDialog.show();
    }

    /**
     * Linear search by uri over displayedItems. It returns null when no cell matches, and also
     * when entry's uri is null, since equals(null) is false.
     */
    public FileElementView findItemFor(FileEntry entry) {

        Uri uri = entry.getUri();
        for (FileElementView cell : (ArrayList<FileElementView>) displayedItems)
            if (cell.entry.getUri() != null && cell.entry.getUri().equals(uri))
                return cell;
        return null;
    }

    /**
     * Returns the first unused name among the folder string, then that string plus a space and 2,
     * 3 and so on. With a folder string of Folder and folders named Folder and Folder 2 on screen,
     * two checks fail and Folder 3 is returned. Only folders in displayedItems are compared, so a
     * name held by a file or by an item not yet loaded is not seen.
     */
    public String nextFolderName() {

        String folderName = getString(R.string.folder);
        String baseName = folderName + " ";

        int i = 2;
        while (folderNameExists(folderName))
        {
            folderName = baseName + i;
            i++;
        }

        return folderName;
    }

    /**
     * Appends a crumb for folderName as the new last entry in the selected color, and dims the
     * previous last crumb. Clicking a crumb goes back to its folder by popping folderStack once
     * per crumb to its right, so the stack and the crumb row shrink together.
     */
    public void addFolderCrumb(String folderName) {

        // textView for most recently browsed
        TextView crumbTextView = new TextView(this);

        int rowHeight = getResources().getDimensionPixelSize(R.dimen.fileSelectButtonSize);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, rowHeight);
        crumbTextView.setGravity(Gravity.CENTER_VERTICAL);
        crumbTextView.setLayoutParams(params);
        crumbTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.folderListTextSize));
        crumbTextView.setText(folderName);

        crumbTextView.setTextColor(selectedTextColor);

        // if another text view already exists, darken it
        if (folderListBox.getChildCount() > 0) {
            TextView view = (TextView) folderListBox.getChildAt(folderListBox.getChildCount() - 1);
            view.setTextColor(textColor);
        }
        folderListBox.addView(crumbTextView);

        // when a crumb is clicked, go back to that folder
        crumbTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Feedback.playKeyFeedback();

                if (!navigationEnabled) return;

                // generation counts the crumbs to the right of the clicked one. With four crumbs
                // and a click on index 1, generation is 2: the loop pops one folder and one crumb,
                // then the final pop makes the clicked folder current and popFolderCrumb removes
                // one more crumb, leaving two. Clicking the last crumb gives 0, so nothing
                // happens.
                int generation = folderListBox.getChildCount() - 1 - folderListBox.indexOfChild(view);
                if (generation <= 0) return;

                for (int i = 0; i < generation - 1; i++) {

                    // This resets the folder being left; folders popped in between are discarded
                    // without a reset.
                    currentFolder.scrollOffset = 0;
                    folderStack.pop();
                    folderListBox.removeViewAt(folderListBox.getChildCount() - 1);
                }

                currentFolder.scrollOffset = 0;
                currentFolder = (FileEntry) folderStack.pop();
                // Back is disabled once the stack is empty, as at the top level.
                if (folderStack.isEmpty()) setBackEnabled(false);

                popFolderCrumb();
                refreshFolderView();
            }
        });
    }

    /**
     * Reads seven theme colors from the attributes of a file_manager_colors element, the format
     * exportColorsToXml writes. Each attribute is parsed on its own, so one bad value marks the
     * import as partly invalid and keeps that color's previous value while the others still apply.
     * A missing root or an unreadable stream reports invalid XML. The theme is applied in every
     * case, including after an error.
     */
    public void importColorsFromXml(Uri uri) {

        boolean hasException = false;
        boolean isInvalid = false;

        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            try {
                XmlDocument doc = XmlDocument.parse(inputStream);

                Element xmlRoot = doc.findElement("file_manager_colors");
                // A missing root element is handled like a parse failure.
                if (xmlRoot == null)
                    throw new Exception();

                try {
                    // Values are decimal ints as String.valueOf writes them, so a color with its
                    // top bit set is negative, for example -1 for opaque white. A missing
                    // attribute reads as an empty string, which fails to parse.
                    themeColors.primaryColor = Integer.parseInt(xmlRoot.getAttribute("theme"));
                }
                catch (Exception ex) {
                    isInvalid = true;
                }

                try {
                    themeColors.textColor = Integer.parseInt(xmlRoot.getAttribute("theme_text"));
                }
                catch (Exception ex) {
                    isInvalid = true;
                }

                try {
                    themeColors.backgroundColor = Integer.parseInt(xmlRoot.getAttribute("background"));
                }
                catch (Exception ex) {
                    isInvalid = true;
                }

                try {
                    themeColors.folderColor = Integer.parseInt(xmlRoot.getAttribute("folder"));
                }
                catch (Exception ex) {
                    isInvalid = true;
                }

                try {
                    themeColors.folderOverlayColor = Integer.parseInt(xmlRoot.getAttribute("folder_overlay"));
                }
                catch (Exception ex) {
                    isInvalid = true;
                }

                try {
                    themeColors.folderTextColor = Integer.parseInt(xmlRoot.getAttribute("folder_text"));
                }
                catch (Exception ex) {
                    isInvalid = true;
                }

                try {
                    themeColors.currentFolderColor = Integer.parseInt(xmlRoot.getAttribute("current_folder"));
                }
                catch (Exception ex) {
                    isInvalid = true;
                }
            }
            finally {
                if (inputStream != null)
                    inputStream.close();
            }
        }
        catch (Exception ex) {
            hasException = true;
        }

        ToastView toast;

        if (hasException) {

            toast = new ToastView(this, R.string.Invalid_xml);
            toast.show();
        }
        else if (isInvalid) {

            toast = new ToastView(this, R.string.Partially_invalid_xml);
            toast.show();
        }

        themeColors.applyMainTheme(this);
    }

    // displayedItems keeps provider order, so every cell is checked
    public boolean folderNameExists(String name) {

        // Only folders count, compared by baseName with case-sensitive equals, so Folder and
        // folder are different names here.
        for (FileElementView cell : (ArrayList<FileElementView>) displayedItems) {

            if (!cell.directory) continue;

            if (cell.baseName.equals(name))
                return true;
        }
        return false;
    }

    /**
     * Hands the entry to another app with ACTION_VIEW and grants read and write access to its uri.
     * When no app can handle it, startActivity throws and a short toast appears instead.
     */
    public void openFile(FileEntry entry) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(entry.getUri(), entry.getMimeType());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivity(intent);
        }
        catch (Exception ex) {
            ToastView toast = new ToastView(this, R.string.no_program_available);
            toast.setDisplayTime(2200);
            toast.show();
        }
    }

    /**
     * Chooses how to open a cell from its mime type. Audio, image and video open in dialogs
     * anchored on the thumbnail; other types are handled by file extension. A null mime type opens
     * nothing.
     */
    public void openItem(final FileElementView item) {

        // The cell's position in fileList.items is passed, together with fileList, to the player
        // and preview dialogs.
        int index = fileList.items.indexOf(item);
        FileEntry entry = item.entry;
        if (entry.getMimeType() == null)
            return;

        BaseDialog dialog;
        BaseDialog.PositionListener positionListener;
        if (entry.getMimeType().startsWith("audio")) {

            final AudioPlayerDialog audioDialog = new AudioPlayerDialog(this, fileList, index);
            dialog = audioDialog;
            dialog.setModal(true);
            dialog.setCancelable(true);
            dialog.setAnchored(true);
            // The audio player is the only cancelable dialog here. It sits at the bottom center,
            // raised by the media_bottom dimension.
            dialog.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            dialog.setOffset(0.0f, -getResources().getDimension(R.dimen.media_bottom));
            int[] locationBuffer = new int[2];
            item.thumbnailView.getLocationInWindow(locationBuffer);
            dialog.setAnchorX(locationBuffer[0] + item.thumbnailView.getWidth() * 0.5f);
            dialog.setAnchorY(locationBuffer[1] + item.thumbnailView.getHeight() * 0.5f);
            positionListener = new BaseDialog.PositionListener() {

                @Override
                public void onReposition() {

                    int[] locationBuffer = new int[2];
                    item.thumbnailView.getLocationInWindow(locationBuffer);
                    audioDialog.setAnchorX(locationBuffer[0] + item.thumbnailView.getWidth() * 0.5f);
                    audioDialog.setAnchorY(locationBuffer[1] + item.thumbnailView.getHeight() * 0.5f);
                }
            };
        }
        else if (entry.getMimeType().startsWith("image")) {

            final ImagePreviewDialog imageDialog = new ImagePreviewDialog(this, fileList, index);
            dialog = imageDialog;
            dialog.setModal(true);
            dialog.setAnchored(true);
            dialog.setGravity(Gravity.NO_GRAVITY);
            dialog.setOffset(0.0f, 0.0f);
            int[] locationBuffer = new int[2];
            item.thumbnailView.getLocationInWindow(locationBuffer);
            dialog.setAnchorX(locationBuffer[0] + item.thumbnailView.getWidth() * 0.5f);
            dialog.setAnchorY(locationBuffer[1] + item.thumbnailView.getHeight() * 0.5f);
            positionListener = new BaseDialog.PositionListener() {

                @Override
                public void onReposition() {

                    int[] locationBuffer = new int[2];
                    item.thumbnailView.getLocationInWindow(locationBuffer);
                    imageDialog.setAnchorX(locationBuffer[0] + item.thumbnailView.getWidth() * 0.5f);
                    imageDialog.setAnchorY(locationBuffer[1] + item.thumbnailView.getHeight() * 0.5f);
                }
            };
        }
        else if (!entry.getMimeType().startsWith("video")) {

            // archives are extracted, pdf files previewed and anything else handed to another app
            if (item.extension.equalsIgnoreCase(".zip"))
                compressionType = 0;
            else if (item.extension.equalsIgnoreCase(".gz"))
                compressionType = 1;
            else if (item.extension.equalsIgnoreCase(".tgz"))
                compressionType = 3;
            else if (item.extension.equalsIgnoreCase(".tar"))
                compressionType = 2;
            else if (item.extension.equalsIgnoreCase(".pdf")) {

                // PDF files open in a preview dialog anchored on the thumbnail and leave
                // compressionType unchanged.
                final PdfPreviewDialog pdfDialog = new PdfPreviewDialog(this, entry);
                pdfDialog.setModal(true);
                pdfDialog.setAnchored(true);
                pdfDialog.setGravity(Gravity.NO_GRAVITY);
                pdfDialog.setOffset(0.0f, 0.0f);
                int[] locationBuffer = new int[2];
                item.thumbnailView.getLocationInWindow(locationBuffer);
                pdfDialog.setAnchorX(locationBuffer[0] + item.thumbnailView.getWidth() * 0.5f);
                pdfDialog.setAnchorY(locationBuffer[1] + item.thumbnailView.getHeight() * 0.5f);
                pdfDialog.setPositionListener(new BaseDialog.PositionListener() {

                    @Override
                    public void onReposition() {

                        int[] locationBuffer = new int[2];
                        item.thumbnailView.getLocationInWindow(locationBuffer);
                        pdfDialog.setAnchorX(locationBuffer[0] + item.thumbnailView.getWidth() * 0.5f);
                        pdfDialog.setAnchorY(locationBuffer[1] + item.thumbnailView.getHeight() * 0.5f);
                    }
                });
                pdfDialog.show();
                return;
            }
            else {
                // Any other extension falls back to an external app.
                openFile(entry);
                return;
            }

            // Only the four archive extensions reach here, after compressionType has been set from
            // them. The comparison ignores case, so FILE.ZIP counts as zip.
            showExtractDialog(item);
            return;
        }
        else {

            final VideoPlayerDialog videoDialog = new VideoPlayerDialog(this, fileList, index);
            dialog = videoDialog;
            dialog.setModal(true);
            dialog.setAnchored(true);
            dialog.setGravity(Gravity.NO_GRAVITY);
            dialog.setOffset(0.0f, 0.0f);
            int[] locationBuffer = new int[2];
            item.thumbnailView.getLocationInWindow(locationBuffer);
            dialog.setAnchorX(locationBuffer[0] + item.thumbnailView.getWidth() * 0.5f);
            dialog.setAnchorY(locationBuffer[1] + item.thumbnailView.getHeight() * 0.5f);
            positionListener = new BaseDialog.PositionListener() {

                @Override
                public void onReposition() {

                    int[] locationBuffer = new int[2];
                    item.thumbnailView.getLocationInWindow(locationBuffer);
                    videoDialog.setAnchorX(locationBuffer[0] + item.thumbnailView.getWidth() * 0.5f);
                    videoDialog.setAnchorY(locationBuffer[1] + item.thumbnailView.getHeight() * 0.5f);
                }
            };
        }
        dialog.setPositionListener(positionListener);
        dialog.show();
    }

    /**
     * Same view intent as openFile, but always shown through the system chooser, titled with the
     * open_file_with string.
     */
    public void openFileWith(FileEntry entry) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(entry.getUri(), entry.getMimeType());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, stringProvider.getString(R.string.open_file_with));
        try {
            startActivity(chooser);
        }
        catch (Exception ex) {
            ToastView toast = new ToastView(this, R.string.no_program_available);
            toast.setDisplayTime(2200);
            toast.show();
        }
    }

    /**
     * Refreshes the order label, direction arrow and layout icon from the current folder's
     * settings, then applies its layout type and the per-row count for the present orientation to
     * fileList. refreshFolderView calls it before loading; unlike refreshSortState, it does not
     * sort.
     */
    public void refreshLayoutControls() {

        refreshOrderLabel();

        boolean isAscending = currentFolder.isAscending();
        int layoutType = currentFolder.getLayoutType();

        // apply file order and direction to folder contents
        orderDirectionImage.setDrawable(isAscending ? upArrow : downArrow);
        // Layout type 0 shows the grid icon; any other value shows the list icon.
        layoutTypeImage.setDrawable(layoutType == 0 ? gridIcon : listIcon);

        int childPerRow;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            childPerRow = currentFolder.getChildPerRowPortrait();
        else
            childPerRow = currentFolder.getChildPerRowLandscape();

        fileList.setLayoutType(layoutType);
        fileList.setChildPerRow(childPerRow);
        // Keeps the icon size setting in step with the count just applied.
        settingsMenu.findElement(R.id.iconSize).setValueNumber(childPerRow);
    }

    /**
     * Pastes files into destination, as a move when source is set. A null or virtual destination
     * is refused with a toast, and cutSource and the cut markers stay as they are. Otherwise the
     * transfer starts if there is anything to paste, cutSource is cleared with the paste button
     * disabled, and every cut marker is removed. The clipboard list itself is not cleared here.
     */
    public void pasteClipboard(ArrayList files, FileEntry source, FileEntry destination)
    {
        // don't allow posting to a virtual folder
        if (destination == null || destination.isVirtual)
        {
            ToastView toast = new ToastView(this, R.string.unable_post_folder);
            toast.setDisplayTime(1500);
            toast.show();
            return;
        }

        // An empty clipboard starts no transfer, but the cut state is still cleared below.
        if (files != null && !files.isEmpty())
            startPasteOperation(files, source, destination);

        if (cutSource != null) {

            cutSource = null;
            setPasteButtonState(false);
        }

        setCutMarkers(false);
    }

    /**
     * Runs a FileTransferTask on a new thread behind a modal progress dialog centered on the
     * content area rather than on a view.
     */
    public void startPasteOperation(ArrayList files, FileEntry source, FileEntry destination) {

        // Both flags are set before the worker starts: cancelled is reset, and operationRunning stays
        // set until FinishTransfer. The dialog's cancel sets cancelled, and copyRecursively polls it.
        cancelled = false;
        operationRunning = true;

        // a cut operation has a source folder to remove the files from
        int title = source == null ? R.string.paste_dialog_copying : R.string.paste_dialog_moving;
        final ProgressDialog progressDialog = new ProgressDialog(this, "", R.string.Processing);
        Thread thread = new Thread(new FileTransferTask(this, files, progressDialog, title, destination, source));

        // listener to reposition menu on screen rotation
        progressDialog.setPositionListener(new BaseDialog.PositionListener() {

            @Override
            public void onReposition() {

                // Center of the area given by the base activity's inset and size values,
                // recomputed on each reposition.
                progressDialog.setAnchorX(FileManagerBaseActivity.insetLeft + FileManagerBaseActivity.viewWidth2 * 0.5f);
                progressDialog.setAnchorY(FileManagerBaseActivity.insetTop + FileManagerBaseActivity.viewHeight2 * 0.5f);
            }
        });

        progressDialog.setListener(new ProgressDialog.CancelListener() {

            @Override
            public void onCancel() {

                cancelled = true;
            }
        });
        progressDialog.setModal(true);
        progressDialog.setAnchored(false);
        progressDialog.setAnchorX(FileManagerBaseActivity.insetLeft + FileManagerBaseActivity.viewWidth2 * 0.5f);
        progressDialog.setAnchorY(FileManagerBaseActivity.insetTop + FileManagerBaseActivity.viewHeight2 * 0.5f);
        progressDialog.show();
        thread.start();
    }

    /**
     * Applies a finished file event to the screen. If eventEntry exists, a cell is added for it
     * when its folder is shown and it is a regular file or byProvider is set. For a move,
     * sourceFolder is set: the source cell is removed when that folder is shown, the source entry
     * is deleted, and the cut state is cleared. Cut markers are cleared on every call, even when
     * eventEntry is null or missing.
     */
    public void handleFileChanged(FileEntry eventEntry, FileEntry sourceEntry, FileEntry sourceFolder, FileEntry changedFolder, boolean byProvider) {

        if (eventEntry != null && eventEntry.exists()) {

            // add the new entry if its folder is displayed
            if (changedFolder.getUri().equals(currentFolder.getUri()) && (eventEntry.isRegularFile() || byProvider)) {

                FileElementView element = new FileElementView(this, eventEntry);
                displayedItems.add(element);
                fileList.addItem(element);

                refreshSortState();
            }

            // a moved entry is removed from its source folder
            if (sourceFolder != null) {

                if (sourceFolder.getUri().equals(currentFolder.getUri())) {

                    FileElementView element = findItemFor(sourceEntry);
                    element.cancelLoading();
                    displayedItems.remove(element);
                    fileList.removeItem(element);
                }

                // The move finishes by deleting the source after the new entry is known to exist.
                sourceEntry.delete();
                cutSource = null;
                setPasteButtonState(false);
            }
        }

        setCutMarkers(false);
    }

    /**
     * Refreshes the order label and icons like refreshLayoutControls, then sorts fileList with a
     * FileComparator built from the folder's order type and direction. It is called after most
     * changes to the shown items, and through refreshOrderLabel each call stops any running
     * DurationLoader; in duration order it then starts a new one for the media still at zero.
     */
    public void refreshSortState() {

        refreshOrderLabel();

        boolean isAscending = currentFolder.isAscending();
        int layoutType = currentFolder.getLayoutType();

        // apply file order and direction to folder contents
        orderDirectionImage.setDrawable(isAscending ? upArrow : downArrow);
        layoutTypeImage.setDrawable(layoutType == 0 ? gridIcon : listIcon);

        int childPerRow;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            childPerRow = currentFolder.getChildPerRowPortrait();
        else
            childPerRow = currentFolder.getChildPerRowLandscape();

        FileComparator comparator = new FileComparator(currentFolder.getOrderType(), isAscending);
        fileList.sortItems(comparator);

        settingsMenu.findElement(R.id.iconSize).setValueNumber(childPerRow);
    }

    /**
     * Removes a cell from the screen and, depending on where it is shown, from the saved list it
     * came from: folderUris at the top level, or downloadUris inside a system root. Elsewhere only
     * the screen changes.
     */
    public void removeRootItem(FileElementView item) {

        if (folderStack.isEmpty())
            prefs.folderUris.remove(item.entry);
        else if (currentFolder.isSystemRoot)
            prefs.downloadUris.remove(item.entry);

        item.cancelLoading();
        displayedItems.remove(item);
        fileList.removeItem(item);
    }

    /**
     * Starts inline editing of item's name. The screen orientation is locked until the listener
     * runs, then set back to the previous request. The listener rejects an empty name, keeps a
     * file's extension, renames the entry if the name changed, and updates the cell from the name
     * the entry reports afterwards.
     */
    public void promptRename(final FileElementView item) {

        final int orientation = getRequestedOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        renamingItem = item;
        item.setFileNameListener(new FileElementView.FileNameListener() {

            @Override
            public void onNameChanged(String name) {

                String extension = null;
                // Cleared before notifyAll, so a FolderLoader that wakes sees null and leaves its
                // wait loop.
                renamingItem = null;

                // release a folder loader waiting for the rename to finish
                synchronized (renameLock) {
                    renameLock.notifyAll();
                }

                ToastView toast;
                // An empty name renames nothing, but the cell is still reset below to the entry's
                // current name.
                if (name.isEmpty()) {

                    toast = new ToastView(MainActivity.this, AppSession.getInstance().getString(R.string.invalid_filename));
                    toast.setDisplayTime(1000);
                    toast.show();
                }
                else {

                    if (!item.directory) {

                        // Locale.ENGLISH keeps lowercasing independent of the device language.
                        // With extension .jpg, typing Beach gives Beach.jpg, while beach.JPG is
                        // kept as typed.
                        Locale locale = Locale.ENGLISH;
                        if (!name.toLowerCase(locale).endsWith(item.extension.toLowerCase(locale)))
                            name = name + item.extension;
                    }

                    if (!item.displayName.equals(name)) {

                        // Drops clipboard entries that lie below the renamed item but keeps the
                        // item's own entry; i steps back after each removal, as in deleteItem.
                        for (int i = 0; i < clipboardFiles.size(); i++) {

                            if (clipboardFiles.get(i) != null
                                    && sharedPathDepth(((FileEntry) clipboardFiles.get(i)).getUri(), item.entry.getUri()) < 2
                                    && !((FileEntry) clipboardFiles.get(i)).getUri().equals(item.entry.getUri())) {

                                clipboardFiles.remove(clipboardFiles.get(i));
                                i--;
                            }
                        }

                        if (clipboardFiles.size() == 0) {

                            cutSource = null;
                            setPasteButtonState(false);
                        }

                        // Runs only when the name really changed; a failed rename shows a toast,
                        // and the cell is reset from the entry below.
                        if (!item.entry.rename(name)) {

                            toast = new ToastView(MainActivity.this, R.string.unable_rename);
                            toast.setDisplayTime(1000);
                            toast.show();
                        }
                    }
                }

                // The name is read back from the entry, so the cell shows what was stored, not
                // what was typed. For a file named Beach.jpg, the split gives the base Beach and
                // the extension .jpg; with no dot the extension is empty, and folders pass null.
                String baseName = item.entry.getDisplayName();
                if (baseName == null)
                    baseName = "";

                if (!item.directory) {

                    int pos = baseName.lastIndexOf('.');
                    if (pos >= 0) {

                        extension = baseName.substring(pos);
                        baseName = baseName.substring(0, pos);
                    }
                    else
                        extension = "";
                }

                item.setDisplayName(baseName, extension);
                // An entry that no longer exists after the edit leaves the screen; otherwise the
                // list is re-sorted under its new name.
                if (!item.entry.exists()) {
                    displayedItems.remove(item);
                    fileList.removeItem(item);
                }
                else
                    refreshSortState();

                setRequestedOrientation(orientation);
            }
        });
        item.startEditing();
    }

    /**
     * Writes the seven theme colors as decimal attributes of a file_manager_colors root to uri,
     * truncating any old content. On any failure it shows a toast and tries to delete the
     * document, ignoring any error from that delete.
     */
    public void exportColorsToXml(Uri uri) {

        try (OutputStream outputStream = getContentResolver().openOutputStream(uri, "wt")) {

            XmlDocument doc = XmlDocument.create("file_manager_colors");
            if (doc == null)
                throw new Exception("unable to create xml doc");

            Element xmlRoot = doc.findElement("file_manager_colors");
            xmlRoot.setAttribute("theme", String.valueOf(themeColors.primaryColor));
            xmlRoot.setAttribute("theme_text", String.valueOf(themeColors.textColor));
            xmlRoot.setAttribute("background", String.valueOf(themeColors.backgroundColor));
            xmlRoot.setAttribute("folder", String.valueOf(themeColors.folderColor));
            xmlRoot.setAttribute("folder_overlay", String.valueOf(themeColors.folderOverlayColor));
            xmlRoot.setAttribute("folder_text", String.valueOf(themeColors.folderTextColor));
            xmlRoot.setAttribute("current_folder", String.valueOf(themeColors.currentFolderColor));
            doc.write(outputStream);
        }
        catch (Exception ex) {

            new ToastView(this, R.string.Unable_to_save).show();

            // remove the partly written file
            try {
                DocumentsContract.deleteDocument(getContentResolver(), uri);
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * Fades the back button to full or 0.2 alpha over 200 ms and switches its enabled state. This
     * happens only when the state actually changes, so repeated calls start no new animation.
     */
    public void setBackEnabled(boolean enabled) {

        if (enabled != folderBackButton.isEnabled()) {

            folderBackButton.animate().alpha(enabled ? 1.0f : 0.2f).setDuration(200L).start();
            folderBackButton.setEnabled(enabled);
        }
    }

    /**
     * With show true, marks the clipboard entries that are on screen, found by uri. With false, it
     * clears the mark on every shown cell, not just those from the clipboard.
     */
    public void setCutMarkers(boolean show) {

        if (show) {

            for (FileEntry cell : (ArrayList<FileEntry>) clipboardFiles) {

                FileElementView element = findItemFor(cell);
                if (element != null)
                    element.setShowCut(true);
            }
        }
        else {

            for (FileElementView cell : (ArrayList<FileElementView>) displayedItems)
                cell.setShowCut(false);
        }
    }

    /**
     * Color picker result from the settings menu, ignored while custom colors are off. A known
     * option stores the color in the matching ThemeColors field and reapplies the theme; an
     * unknown option returns without repainting.
     */
    @Override
    public void onValueChanged(int type, int optionId, int color) {

        if (!AppSettings.customColors)
            return;

        if (optionId == R.id.themeColor)
            themeColors.primaryColor = color;
        else if (optionId == R.id.themeTextColor)
            themeColors.textColor = color;
        else if (optionId == R.id.backgroundColor)
            themeColors.backgroundColor = color;
        else if (optionId == R.id.folderColor)
            themeColors.folderColor = color;
        else if (optionId == R.id.folderOverlayColor)
            themeColors.folderOverlayColor = color;
        else if (optionId == R.id.folderTextColor)
            themeColors.folderTextColor = color;
        else if (optionId == R.id.currentTextColor)
            themeColors.currentFolderColor = color;
        else
            return;

        themeColors.applyMainTheme(this);
    }

    /**
     * Reloads the screen for currentFolder. It clears the selection, stops the previous loader,
     * swaps the new folder button's icon, empties both item lists, and starts a FolderLoader that
     * fills them again off the UI thread. Call it after changing currentFolder and the crumbs.
     */
    public void refreshFolderView() {

        fileList.clearSelection();

        // stop the loader if it is still loading the previous folder
        CancellableThread loader = folderLoader;
        // The old loader checks stopRequested right before it adds its cells, so once stopped it
        // adds nothing for the folder it was loading.
        if (loader != null)
            loader.stopRequested = true;

        // Inside a system root the button shows the file icon, to match its file picker action
        // there; elsewhere it shows the folder icon.
        if (currentFolder.isSystemRoot)
            newFolderButton.replaceLayer(fileIcon, 0);
        else
            newFolderButton.replaceLayer(folderIcon, 0);

        // Thumbnail work for the old cells is stopped before they are dropped.
        for (FileElementView cell : (ArrayList<FileElementView>) displayedItems)
            cell.cancelLoading();

        // Read before the list is emptied. The scroll listener copies every scroll change into
        // currentFolder.scrollOffset, so clearing the items first could overwrite the offset that
        // FolderLoader is about to restore.
        int initialScrollY = currentFolder.scrollOffset;

        displayedItems.clear();
        fileList.clearItems();
        fileList.removePages();

        refreshLayoutControls();

        folderLoader = new FolderLoader(currentFolder, initialScrollY);
        folderLoader.start();
    }

    /**
     * Highlights the last crumb and gives every earlier one the normal color. At least one crumb
     * must exist.
     */
    public void refreshCrumbColors() {

        ((TextView) folderListBox.getChildAt(folderListBox.getChildCount() - 1)).setTextColor(selectedTextColor);
        for (int i = 0; i < folderListBox.getChildCount() - 1; i++)
            ((TextView) folderListBox.getChildAt(i)).setTextColor(textColor);
    }

    /**
     * Sets the order label from the folder's order type: 1 is Type, 2 Size, 3 Last modified, 4
     * Duration, and any other value Name. A running DurationLoader is stopped first on every call.
     * In duration order, a new loader starts for media cells whose duration is still zero, and
     * none starts when there are no such cells.
     */
    public void refreshOrderLabel() {

        CancellableThread loader = durationLoader;
        if (loader != null)
            loader.stopRequested = true;
        durationLoader = null;

        int orderType = currentFolder.getOrderType();
        if (orderType == 4) {

            orderTypeText.setText(stringProvider.getString(R.string.Duration));

            // media files whose duration is not yet known
            ArrayList items = new ArrayList();
            for (FileElementView cell : (ArrayList<FileElementView>) displayedItems) {

                // Only non-folder cells with an audio or video type and a zero duration are
                // loaded; the others sort with whatever duration they already hold.
                if (!cell.directory && cell.entry.getMimeType() != null
                        && (cell.entry.getMimeType().startsWith("audio") || cell.entry.getMimeType().startsWith("video"))
                        && cell.entry.duration == 0L)
                    items.add(cell);
            }

            if (items.size() > 0) {

                durationLoader = new DurationLoader(items, currentFolder.getUri());
                durationLoader.start();
            }
            return;
        }

        int label;
        if (orderType == 1)
            label = R.string.Type;
        else if (orderType == 2)
            label = R.string.Size;
        else if (orderType == 3)
            label = R.string.Last_modified;
        else
            label = R.string.Name;
        orderTypeText.setText(stringProvider.getString(label));
    }

    /**
     * Fades the paste button in or out and sets its enabled state when hasItem differs from the
     * current state. Enabling it also shows the folder paste hint while that hint is still due.
     */
    public void setPasteButtonState(boolean hasItem) {

        if (hasItem != pasteFolderButton.isEnabled()) {

            // start animated fade in or out
            ViewPropertyAnimator paste = pasteFolderButton.animate();
            if (hasItem) {

                paste.alpha(1.0f).setDuration(200L).start();

                if (prefs.showFolderPasteHint) {

                    int[] locationBuffer = new int[2];
                    pasteFolderButton.getLocationInWindow(locationBuffer);
                    HintBox hintBox = new HintBox(this);
                    hintBox.setHintBoxListener(this);
                    hintBox.show(stringProvider.getString(R.string.folder_paste_hint), hintFolderPaste, locationBuffer[0] + pasteFolderButton.getWidth() * 0.5f, locationBuffer[1] + pasteFolderButton.getHeight() * 0.5f);
                }
            }
            else
                paste.alpha(0.2f).setDuration(200L).start();

            pasteFolderButton.setEnabled(hasItem);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    // collects the uris of all files below the entry, returns their common mime type
    public String collectMimeType(FileEntry folder, ArrayList fileUris) {

        if (folder.isDirectory()) {
            String mimeType1 = null;
            for (FileEntry entry : folder.listChildren()) {

                String mimeType2 = collectMimeType(entry, fileUris);
                // Once 1000 uris are collected, the walk stops and null is returned through every
                // level, because each caller checks the size after its call.
                if (fileUris.size() >= 1000) return null;
                if (mimeType1 == null) {
                    mimeType1 = mimeType2;
                    continue;
                }

                if (!mimeType1.equals(mimeType2))
                    mimeType1 = "*/*"; // generic type
            }
            return mimeType1;
        }

        // A file adds its uri and reports its own type.
        fileUris.add(folder.getUri());
        return folder.getMimeType();
    }

    @Override
    public void onAllRemoved() {
        fileList.endPageStop();
    }

    @Override
    public void onFirstAdded() {
        fileList.stopPages();
    }

    @Override
    public void onHintShown() {
        // The file list ignores input while a hint box is up; onHintHidden enables it again.
        fileList.disabled = true;
    }

    // 1 if the path of the first uri lies within the second, 2 if not, 0 for an empty path
    public int sharedPathDepth(Uri uri, Uri uri2) {

        // Only the last path segment of each uri is compared, split on slashes. Last segments
        // a/b/c and a/b give path [a, b, c] and path2 [a, b], which match fully, so the result is
        // 1. With a/x and a/b, the second parts differ, giving 2; with a and a/b, path is shorter,
        // also giving 2.
        List pathSegments = uri.getPathSegments();
        int i = 0;
        String[] segments = (String[]) pathSegments.toArray(new String[0]);
        String[] segments2 = uri2.getPathSegments().toArray(new String[0]);
        String[] path = segments[segments.length - 1].split("/");
        String[] path2 = segments2[segments2.length - 1].split("/");
        if (path.length != 0 && path2.length != 0) {

            if (path.length < path2.length)
                return 2;

            for (; i < path2.length; i++) {
                if (!path2[i].equals(path[i]))
                    return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Handles taps on settings items. Choosing the save folder, resetting colors, and saving or
     * loading all colors are handled here; any other option goes to handleLinkClick.
     */
    @Override
    public void onTap(int type, int optionId) {

        if (optionId == R.id.selectSaveFile) {

            View view = settingsMenu.findViewById(R.id.selectSaveFile);
            int[] locationBuffer = new int[2];
            view.getLocationInWindow(locationBuffer);
            pickDefaultFolder(locationBuffer[0] + view.getWidth() * 0.5f, locationBuffer[1] + view.getHeight() * 0.5f, false);
            return;
        }

        if (optionId == R.id.resetColors) {

            final ActionDialog resetDialog = new ActionDialog(this, R.string.reset_yes_no, 0);
            resetDialog.setConfirmListener(new ActionDialog.Callback() {

                @Override
                public void onResult(boolean confirmed, int optionIndex) {

                    // Only a confirmed first option resets: default colors are loaded, applied,
                    // and written to preferences at once with commit.
                    if (optionIndex == 0 && confirmed) {

                        themeColors.loadMainColors(MainActivity.this);
                        themeColors.applyMainTheme(MainActivity.this);
                        SharedPreferences.Editor editor = prefs.getEditor(MainActivity.this);
                        themeColors.saveEditorPrefs(editor);
                        editor.commit();
                    }
                }
            });
            resetDialog.setModal(true);
            resetDialog.setAnchored(true);
            resetDialog.setGravity(Gravity.NO_GRAVITY);
            final View view = settingsMenu.findViewById(R.id.resetColors);
            int[] locationBuffer = new int[2];
            view.getLocationInWindow(locationBuffer);
            resetDialog.measure();
            // The offset centers the measured dialog over the item. For an item at x 100 with
            // width 400 and a dialog 200 wide, the x offset is 100 + (400 - 200) * 0.5 = 200.
            resetDialog.setOffset(locationBuffer[0] + (view.getWidth() - resetDialog.measuredWidth()) * 0.5f, locationBuffer[1] + (view.getHeight() - resetDialog.measuredHeight()) * 0.5f);
            resetDialog.setAnchorX(locationBuffer[0] + view.getWidth() * 0.5f);
            resetDialog.setAnchorY(locationBuffer[1] + view.getHeight() * 0.5f);
            resetDialog.setPositionListener(new BaseDialog.PositionListener() {
                @Override
                public void onReposition() {

                    int[] locationBuffer = new int[2];
                    view.getLocationInWindow(locationBuffer);
                    resetDialog.setAnchorX(locationBuffer[0] + view.getWidth() * 0.5f);
                    resetDialog.setAnchorY(locationBuffer[1] + view.getHeight() * 0.5f);
                }
            });
            resetDialog.show();
            return;
        }

        if (optionId == R.id.saveLoadAllColors) {

            final View view = settingsMenu.findElement(R.id.saveLoadAllColors);

            final DialogBuilder allColorsDialog = new DialogBuilder(this, 0, R.string.All_colors);
            allColorsDialog.setItemListener(new DialogBuilder.ItemListener() {

                @Override
                public void onItemClick(int optionIndex, int fileType) {

                    Intent intent;
                    if (optionIndex == 0) {

                        FileEntry saveFolder;
                        // FileSelectActivity starts in the saved folder, but only while that
                        // folder is set and still exists; otherwise the user is first asked to
                        // pick a default folder. Type 0 goes with the export launcher and type 1
                        // with the import launcher, and the folders returned last time are passed
                        // back as startFolders.
                        if (prefs.saveFolderUri != null && (saveFolder = savedFolder) != null && saveFolder.exists()) {

                            intent = new Intent(MainActivity.this, FileSelectActivity.class);
                            intent.setData(prefs.saveFolderUri);
                            intent.putExtra("type", 0);
                            intent.putExtra("xmlFileType", 1);
                            String[] startFolders = prefs.allColorsFolders;
                            if (startFolders != null)
                                intent.putExtra("startFolders", startFolders);
                            exportColorsLauncher.launch(intent);
                            return;
                        }

                        View view2 = settingsMenu.findElement(R.id.saveLoadAllColors);
                        int[] locationBuffer2 = new int[2];
                        view2.getLocationInWindow(locationBuffer2);
                        pickDefaultFolder(locationBuffer2[0] + view2.getWidth() * 0.5f, locationBuffer2[1] + view2.getHeight() * 0.5f, true);
                    }
                    else if (optionIndex == 1) {

                        FileEntry saveFolder;
                        if (prefs.saveFolderUri != null && (saveFolder = savedFolder) != null && saveFolder.exists()) {

                            intent = new Intent(MainActivity.this, FileSelectActivity.class);
                            intent.setData(prefs.saveFolderUri);
                            intent.putExtra("type", 1);
                            intent.putExtra("xmlFileType", 1);
                            String[] startFolders = prefs.allColorsFolders;
                            if (startFolders != null)
                                intent.putExtra("startFolders", startFolders);
                            importColorsLauncher.launch(intent);
                            return;
                        }

                        View view2 = settingsMenu.findElement(R.id.saveLoadAllColors);
                        int[] locationBuffer2 = new int[2];
                        view2.getLocationInWindow(locationBuffer2);
                        pickDefaultFolder(locationBuffer2[0] + view2.getWidth() * 0.5f, locationBuffer2[1] + view2.getHeight() * 0.5f, true);
                    }
                }
            });

            allColorsDialog.setModal(true);
            allColorsDialog.setAnchored(true);
            int[] locationBuffer = new int[2];
            view.getLocationInWindow(locationBuffer);
            allColorsDialog.setAnchorX(locationBuffer[0] + view.getWidth() * 0.5f);
            allColorsDialog.setAnchorY(locationBuffer[1] + view.getHeight() * 0.5f);

            // listener to reposition menu on screen rotation
            allColorsDialog.setPositionListener(new BaseDialog.PositionListener() {
                @Override
                public void onReposition() {

                    int[] locationBuffer2 = new int[2];
                    view.getLocationInWindow(locationBuffer2);
                    allColorsDialog.setAnchorX(locationBuffer2[0] + view.getWidth() * 0.5f);
                    allColorsDialog.setAnchorY(locationBuffer2[1] + view.getHeight() * 0.5f);
                }
            });
            allColorsDialog.show();
            return;
        }

        handleLinkClick(optionId);
    }

    // called when a hint box is closed; shows the next hint in the sequence
    @Override
    public void onHintDismissed(int hintType) {

        HintBox hintBox;
        String text;
        float x;
        int top;
        // Each case turns off its own hint flag. File settings (0) leads to the add folder hint,
        // and add folder (5) to the file folder hint on the first shown cell. New folder main (1)
        // and add file (7) both lead to the folder back hint, shown after the switch. The other
        // hints end the chain.
        switch (hintType) {
            case 0:
                prefs.showFileSettingsHint = false;
                if (prefs.showAddFolderHint) {

                    int[] locationBuffer = new int[2];
                    newFolderButton.getLocationInWindow(locationBuffer);
                    HintBox addFolderHint = new HintBox(this);
                    addFolderHint.setHintBoxListener(this);
                    addFolderHint.show(stringProvider.getString(R.string.add_folder_hint), hintAddFolder,
                            locationBuffer[0] + newFolderButton.getWidth() * 0.5f, locationBuffer[1] + newFolderButton.getHeight() * 0.5f);
                }
                return;
            case 1:
                prefs.showNewFolderMainHint = false;
                if (prefs.showFolderBackHint) {

                    int[] locationBuffer = new int[2];
                    folderBackButton.getLocationInWindow(locationBuffer);
                    hintBox = new HintBox(this);
                    hintBox.setHintBoxListener(this);
                    text = stringProvider.getString(R.string.folder_back_hint);
                    x = locationBuffer[0] + folderBackButton.getWidth() * 0.5f;
                    top = locationBuffer[1];
                    break;
                }
                return;
            case 2:
                prefs.showFolderOptionsHint = false;
                return;
            case 3:
                prefs.showFolderBackHint = false;
                return;
            case 4:
                prefs.showFolderPasteHint = false;
                return;
            case 5:
                prefs.showAddFolderHint = false;
                if (displayedItems.size() > 0 && prefs.showFileFolderHint) {

                    View view = ((FileElementView) displayedItems.get(0)).thumbnailView;
                    int[] locationBuffer = new int[2];
                    view.getLocationInWindow(locationBuffer);
                    HintBox fileFolderHint = new HintBox(this);
                    fileFolderHint.setHintBoxListener(this);
                    // From API 30 on, a separate hint text is used.
                    int hintText = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? R.string.file_folder_hint_sdk30
                            : R.string.file_folder_hint;
                    fileFolderHint.show(stringProvider.getString(hintText), hintFileFolder, locationBuffer[0] + view.getWidth() * 0.5f, locationBuffer[1] + view.getHeight() * 0.5f);
                }
                return;
            case 6:
                prefs.showFileFolderHint = false;
                return;
            case 7:
                prefs.showAddFileHint = false;
                if (prefs.showFolderBackHint) {

                    int[] locationBuffer = new int[2];
                    folderBackButton.getLocationInWindow(locationBuffer);
                    hintBox = new HintBox(this);
                    hintBox.setHintBoxListener(this);
                    text = stringProvider.getString(R.string.folder_back_hint);
                    x = locationBuffer[0] + folderBackButton.getWidth() * 0.5f;
                    top = locationBuffer[1];
                    break;
                }
                return;
            case 8:
                prefs.showIconSizeHint = false;
                return;
            default:
                return;
        }
        // Reached only from cases 1 and 7, which set hintBox, text, x and top; y is the back
        // button's vertical center.
        hintBox.show(text, hintFolderBack, x, top + folderBackButton.getHeight() * 0.5f);
    }

    /**
     * Runs after returning from another activity. It rebuilds the settings menu, reapplies
     * language and theme from stored preferences, and drops cells whose entries were removed in
     * the meantime.
     */
    @Override
    protected void onPickerResult() {

        settingsMenu.setup(this);
        stringProvider.applyLanguage(this);
        stringProvider.applySettingsLanguage(this);

        SharedPreferences preferences = prefs.getPreferences(this);
        themeColors.loadMainPrefs(preferences, this);
        themeColors.applyMainTheme(this);

        // remove items whose files no longer exist
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Iterates over a copy because the removals, posted to the UI thread, change
                // displayedItems while this loop runs; system roots are never checked.
                for (final FileElementView element : new ArrayList<FileElementView>(displayedItems)) {

                    FileEntry entry = element.entry;
                    if (!entry.isSystemRoot && !entry.exists()) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayedItems.remove(element);
                                fileList.removeItem(element);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    @Override
    public void onTextChanged(int type, int optionId, int valueNumber, String valueText) {

        if (optionId == R.id.language) {

            // The language index is stored and applied to both the screen texts and the settings
            // texts.
            prefs.language = valueNumber;
            stringProvider.setLanguage(this, valueNumber);
            stringProvider.applyLanguage(this);
            stringProvider.applySettingsLanguage(this);
            return;
        }

        if (optionId == R.id.colorScheme) {

            prefs.colorScheme = valueNumber;
            // The current colors are stored before the scheme's preferences are reloaded and
            // applied.
            SharedPreferences.Editor editor = prefs.getEditor(this);
            themeColors.saveEditorPrefs(editor);
            editor.commit();

            SharedPreferences preferences = prefs.getPreferences(this);
            themeColors.loadMainPrefs(preferences, this);
            themeColors.applyMainTheme(this);
        }
    }

    /**
     * Adds a cell for a newly added location and re-sorts. At the top level, a non-virtual entry
     * gets the volume overlay, the same rule FolderLoader uses.
     */
    @Override
    protected void onFolderAdded(FileEntry folder) {

        FileElementView element = new FileElementView(this, folder);
        if (folderStack.isEmpty() && !element.entry.isVirtual)
            element.setVolumeOverlay();
        displayedItems.add(element);
        fileList.addItem(element);
        refreshSortState();
    }

    @Override
    public void onToggled(int type, int optionId, boolean checked) {

        if (optionId == R.id.customColors) {

            if (checked)
                settingsMenu.enableAllColorItems();
            else
                settingsMenu.disableAllColorItems();

            // The colors are saved before AppSettings.customColors changes and reloaded after it,
            // in that order.
            SharedPreferences.Editor editor = prefs.getEditor(this);
            themeColors.saveEditorPrefs(editor);
            editor.commit();
            AppSettings.customColors = checked;
            SharedPreferences preferences = prefs.getPreferences(this);
            themeColors.loadMainPrefs(preferences, this);
            themeColors.applyMainTheme(this);
            return;
        }

        if (optionId == R.id.deleteInRoot) {

            prefs.rootDelete = checked;
            return;
        }

        if (optionId == R.id.autoCloseVideoControls) {

            prefs.autoHideVideoControls = checked;
            settingsMenu.findElement(R.id.closeControlsAfter).setEnabled(checked);
            return;
        }

        if (optionId == R.id.displayInCutout) {

            // Cutout mode is 3 when checked and 1 when not. Portrait always uses 3, so the stored
            // choice takes effect only in landscape, here and in onCreate and
            // onConfigurationChanged.
            if (checked)
                prefs.cutoutDisplay = 3;
            else
                prefs.cutoutDisplay = 1;

            setCutoutMode(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? prefs.cutoutDisplay : 3);
            fileList.requestLayout();
        }
    }

    @Override
    public void onSelected(int type, int optionId, int value) {

        if (optionId == R.id.iconSize) {

            if (prefs.showIconSizeHint) {

                View view = settingsMenu.findElement(R.id.iconSize);
                int[] locationBuffer = new int[2];
                view.getLocationInWindow(locationBuffer);
                HintBox hintBox = new HintBox(this);
                hintBox.setHintBoxListener(this);
                hintBox.show(stringProvider.getString(R.string.icon_size_hint), hintIconSize, locationBuffer[0] + view.getWidth() * 0.5f,
                        locationBuffer[1] + view.getHeight() * 0.5f);
            }

            // The per-row count is stored in the current folder for the present orientation only,
            // and applied to the list at once.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                currentFolder.setChildPerRowPortrait(value);
            else
                currentFolder.setChildPerRowLandscape(value);

            fileList.setChildPerRow(value);
            return;
        }

        // Stores the chosen time after which video controls close.
        if (optionId == R.id.closeControlsAfter)
            prefs.videoControlsTime = value;
    }

    @Override
    public void onHintHidden() {
        fileList.disabled = false;
    }

    /**
     * First step of compression: chooses the archive format for list, then passes the same list on
     * to showCompressMenu. For the dialog flags, one file gives isFileSingle true and isZipFile
     * false, while a folder or several entries give false and true; isZipFile fills two
     * parameters.
     */
    public void showArchiveMenu(final ArrayList list) {

        int title;
        if (list.size() == 1) {

            if (((FileElementView) list.get(0)).directory)
                title = R.string.Compress_folder;
            else
                title = R.string.Compress_file;
        }
        else
            title = R.string.Compress_all;

        boolean isFileSingle = list.size() == 1 && !((FileElementView) list.get(0)).directory;
        boolean isZipFile = list.size() > 1 || ((FileElementView) list.get(0)).directory;

        final CompressDialog compressDialog = new CompressDialog(this, title, isFileSingle, isZipFile, isZipFile);
        compressDialog.setListener(new CompressDialog.CompressListener() {

            @Override
            public void onFormatSelected(int optionIndex) {

                // The chosen index becomes compressionType directly, from 0 to 3; any other index
                // cancels and clears the selection.
                switch (optionIndex) {

                    case 0: compressionType = 0; break;
                    case 1: compressionType = 1; break;
                    case 2: compressionType = 2; break;
                    case 3: compressionType = 3; break;
                    default:
                        fileList.clearSelection();
                        return;
                }

                showCompressMenu(list);
            }
        });
        compressDialog.setModal(true);
        compressDialog.setAnchored(true);

        int[] locationBuffer = new int[2];
        anchorView.getLocationInWindow(locationBuffer);
        compressDialog.setAnchorX(locationBuffer[0] + anchorView.getWidth() * 0.5f);
        compressDialog.setAnchorY(locationBuffer[1] + anchorView.getHeight() * 0.5f);

        // listener to reposition menu on screen rotation
        compressDialog.setPositionListener(new BaseDialog.PositionListener() {

            @Override
            public void onReposition() {

                int[] locationBuffer = new int[2];
                anchorView.getLocationInWindow(locationBuffer);
                compressDialog.setAnchorX(locationBuffer[0] + anchorView.getWidth() * 0.5f);
                compressDialog.setAnchorY(locationBuffer[1] + anchorView.getHeight() * 0.5f);
            }
        });
        compressDialog.show();
    }

    /**
     * Fixes the hint ids 0 to 8 that onHintDismissed switches on, creates the rename monitor, and
     * starts with an empty compression list and a closed drawer.
     */
    public MainActivity() {
        hintFileSettings = 0;
        hintNewFolderMain = 1;
        hintFolderOptions = 2;
        hintFolderBack = 3;
        hintFolderPaste = 4;
        hintAddFolder = 5;
        hintFileFolder = 6;
        hintAddFile = 7;
        hintIconSize = 8;
        renameLock = new Object();
        compressTargets = new ArrayList<>();
        drawerOffset = 0.0f;
    }

    /**
     * While a name is being edited, a touch outside the file list's scroller is dropped without
     * dispatch. One inside the scroller but outside the name editor is dispatched with the file
     * list disabled, so it does not act on cells. Event coordinates are compared with window
     * positions of the views. When no rename is active, the list is always enabled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        boolean outside = false;
        if (renamingItem != null) {

            float x = event.getX();
            float y = event.getY();

            // ignore touches outside the file list while renaming
            fileListScroller.getLocationInWindow(locationBuffer);
            int left = locationBuffer[0];
            if (x < left || x > left + fileListScroller.getWidth())
                return false;
            int top = locationBuffer[1];
            if (y < top || y > top + fileListScroller.getHeight())
                return false;

            renamingItem.nameEditor.getLocationInWindow(locationBuffer);
            int editLeft = locationBuffer[0];
            // A touch counts as outside when x lies left or right of the editor, or when x is
            // within it but y is above or below it.
            if (!(x < editLeft) && !(x > editLeft + renamingItem.nameEditor.getWidth())) {

                int editTop = locationBuffer[1];
                if (y < editTop || y > editTop + renamingItem.nameEditor.getHeight())
                    outside = true;
            }
            else
                outside = true;

            fileList.disabled = outside;
        }
        else
            fileList.disabled = false;

        return super.dispatchTouchEvent(event);
    }

    /**
     * Back is handled in order. An open settings drawer closes first. Otherwise, if navigation is
     * enabled, a visible selection is cleared, or else the view goes up one folder, or else, at
     * the top level, the activity is left, but only when the crumb scroll animation is not
     * running. With navigation disabled and the drawer closed, back does nothing.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(settingsDrawer))
            drawerLayout.closeDrawer(settingsDrawer);

        else if (navigationEnabled) {

            // if selection menu is displayed don't navigate up
            View bar = fileList.iconBar;
            if (bar != null && bar.getVisibility() != View.GONE) {

                fileList.clearSelection();
            }
            else if (!folderStack.isEmpty()) {

                // The folder being left forgets its scroll offset, and the parent reloads at the
                // offset stored in its scrollOffset.
                currentFolder.scrollOffset = 0;
                currentFolder = (FileEntry) folderStack.pop();
                if (folderStack.isEmpty()) setBackEnabled(false);

                popFolderCrumb();
                refreshFolderView();
            }
            else if (!scrollAnimator.isRunning()) {

                super.onBackPressed();
            }
        }
    }

    /**
     * After a rotation, the cutout mode and the per-row count follow the new orientation, and the
     * icon size setting shows the new count.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        int childPerRow;
        int cutoutType;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            childPerRow = currentFolder.getChildPerRowPortrait();
            cutoutType = 3;
        }
        else {
            childPerRow = currentFolder.getChildPerRowLandscape();
            cutoutType = prefs.cutoutDisplay;
        }

        setCutoutMode(cutoutType);

        fileList.setChildPerRow(childPerRow);
        settingsMenu.findElement(R.id.iconSize).setValueNumber(childPerRow);

        // Pages are removed now and added again in a runnable posted to the list's queue, so they
        // are rebuilt after the configuration change is processed.
        fileList.removePages();
        fileList.post(new Runnable() {

            @Override
            public void run() {

                fileList.addPages();
            }
        });
    }

    /**
     * Wires up the screen: result launchers, toolbar, order and layout controls, crumb row, the
     * three folder buttons and the drawer. It starts the duration scan at a virtual root, loads
     * that root with refreshFolderView, and schedules the first-use hint.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

        // The four launchers are registered here because the Activity Result API requires
        // registration before the activity is started.
        exportColorsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult activityResult) {

                // The menu, language and theme are restored first. Only if data came back are the
                // returned folders remembered and the file written.
                onPickerResult();

                Intent data = activityResult.getData();
                if (data != null) {
                    Uri uri = data.getData();
                    prefs.allColorsFolders = data.getStringArrayExtra("folders");
                    exportColorsToXml(uri);
                }
            }
        });
        importColorsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult activityResult) {

                onPickerResult();

                Intent data = activityResult.getData();
                if (data != null) {
                    Uri uri = data.getData();
                    prefs.allColorsFolders = data.getStringArrayExtra("folders");
                    importColorsFromXml(uri);
                }
            }
        });
        decompressLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult activityResult) {

                // Without result data, nothing is extracted.
                Intent data = activityResult.getData();
                if (data != null) {
                    Uri uri = data.getData();
                    FileEntry folder = FileEntry.fromTreeUri(MainActivity.this, uri);
                    extractArchive(folder);
                }
            }
        });
        compressLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult activityResult) {

                Intent data = activityResult.getData();
                if (data != null) {
                    Uri uri = data.getData();
                    FileEntry folder = FileEntry.fromTreeUri(MainActivity.this, uri);
                    compressIntoFolder(folder);
                }
            }
        });

        topLevel = (LinearLayout) findViewById(R.id.top_level);
        topLevel.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                // The top level takes the system window insets as its top and bottom margins,
                // which keeps it between the status and navigation bars.
                ViewGroup.MarginLayoutParams layoutParams = (DrawerLayout.LayoutParams) view.getLayoutParams();
                layoutParams.topMargin = windowInsets.getSystemWindowInsetTop();
                layoutParams.bottomMargin = windowInsets.getSystemWindowInsetBottom();
                return windowInsets;
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                settingsPress(v);
            }
        });

        // Each drawable is mutated so that later tinting or changes do not spread to other users
        // of the same resource.
        Drawable drawable = DrawableLoader.loadDrawable(this, R.drawable.ic_up_arrow);
        if (drawable != null)
            drawable = drawable.mutate();
        upArrow = drawable;

        drawable = DrawableLoader.loadDrawable(this, R.drawable.ic_down_arrow);
        if (drawable != null)
            drawable = drawable.mutate();
        downArrow = drawable;

        drawable = DrawableLoader.loadDrawable(this, R.drawable.ic_grid_view);
        if (drawable != null)
            drawable = drawable.mutate();
        gridIcon = drawable;

        drawable = DrawableLoader.loadDrawable(this, R.drawable.ic_list_view);
        if (drawable != null)
            drawable = drawable.mutate();
        listIcon = drawable;

        // label to display file order option
        orderTypeText = (TextView) findViewById(R.id.orderType);
        // Rounded, pressed-state background for the order label, with a vertical padding of 0.8
        // times the order padding.
        float cornerRadius = getResources().getDimension(R.dimen.order_radius);
        BackgroundBuilder backgroundBuilder = new BackgroundBuilder(new CornerRadii(0.0f, cornerRadius));
        float orderPadding = getResources().getDimensionPixelSize(R.dimen.order_padding);
        float verticalPadding = 0.8f * orderPadding;
        backgroundBuilder.setPadding(0.0f, verticalPadding, 0.0f, verticalPadding);
        StateBackground orderTypeBackground = new StateBackground(
                ResourcesCompat.getColor(getResources(), R.color.transparentselect, null),
                backgroundBuilder);
        orderTypeText.setBackground(orderTypeBackground);
        orderTypeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Feedback.playKeyFeedback();

                // The dialog starts at the current order type; a pick stores it in the folder and
                // re-sorts.
                final SortOrderDialog sortOrderDialog = new SortOrderDialog(MainActivity.this, currentFolder.getOrderType());
                sortOrderDialog.setListener(new SortOrderDialog.OrderListener() {

                    @Override
                    public void onOrderSelected(int option) {

                        currentFolder.setOrderType(option);
                        refreshSortState();
                    }
                });
                sortOrderDialog.setModal(true);
                sortOrderDialog.setAnchored(true);
                int[] locationBuffer = new int[2];
                orderTypeText.getLocationInWindow(locationBuffer);
                sortOrderDialog.setAnchorX(locationBuffer[0] + orderTypeText.getWidth() * 0.5f);
                sortOrderDialog.setAnchorY(locationBuffer[1] + orderTypeText.getHeight() * 0.5f);

                // listener to reposition menu on screen rotation
                sortOrderDialog.setPositionListener(new BaseDialog.PositionListener() {

                    @Override
                    public void onReposition() {

                        int[] locationBuffer = new int[2];
                        orderTypeText.getLocationInWindow(locationBuffer);
                        sortOrderDialog.setAnchorX(locationBuffer[0] + orderTypeText.getWidth() * 0.5f);
                        sortOrderDialog.setAnchorY(locationBuffer[1] + orderTypeText.getHeight() * 0.5f);
                    }
                });
                sortOrderDialog.show();
            }
        });

        orderDirectionImage = (SimpleImageView) findViewById(R.id.orderDirection);
        BackgroundBuilder backgroundBuilder2 = new BackgroundBuilder(new CornerRadii(0, 0.0f));
        float halfPadding = orderPadding * 0.5f;
        backgroundBuilder2.setPadding(halfPadding, halfPadding, halfPadding, halfPadding);

        StateBackground orderDirectionBackground = new StateBackground(
                ResourcesCompat.getColor(getResources(), R.color.transparentselect, null),
                backgroundBuilder2);
        orderDirectionImage.setBackground(orderDirectionBackground);
        sortImage = (SimpleImageView) findViewById(R.id.sortImage);

        orderDirectionImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Feedback.playKeyFeedback();
                // Direction is stored per folder before the list is re-sorted.
                currentFolder.toggleAscending();
                refreshSortState();
            }
        });

        layoutTypeImage = (SimpleImageView) findViewById(R.id.layout_type_box);
        StateBackground layoutTypeBackground = new StateBackground(
                ResourcesCompat.getColor(getResources(), R.color.transparentselect, null),
                backgroundBuilder2);
        layoutTypeImage.setBackground(layoutTypeBackground);
        layoutTypeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Feedback.playKeyFeedback();

                // Layout type is stored per folder. Pages are removed before the type changes and
                // added again after it.
                currentFolder.cycleLayoutType();
                int type = currentFolder.getLayoutType();

                layoutTypeImage.setDrawable(type == 0 ? gridIcon : listIcon);

                fileList.removePages();
                fileList.setLayoutType(type);
                fileList.addPages();
            }
        });

        folderIcon = DrawableLoader.loadDrawable(this, R.drawable.ic_folder);
        newFolderIcon = DrawableLoader.loadDrawable(this, R.drawable.ic_new_folder);
        fileIcon = DrawableLoader.loadDrawable(this, R.drawable.ic_file);

        // find the navigation button of the toolbar
        int count = toolbar.getChildCount();
        // Finds the toolbar's navigation button by matching its drawable against the navigation
        // icon, so the file settings hint can point at it.
        for (int j = 0; j < count; j++) {

            View childView = toolbar.getChildAt(j);
            if (childView instanceof ImageButton) {
                ImageButton button = (ImageButton) childView;
                if (button.getDrawable() == toolbar.getNavigationIcon())
                    menuButton = button;
            }
        }

        menuButton.setId(View.generateViewId());
        menuButton.setSoundEffectsEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            toolbar.setKeyboardNavigationCluster(false);
        toolbar.setTouchscreenBlocksFocus(false);

        prefs = AppSettings.getInstance();

        // Cutout mode is 3 in portrait and the stored choice otherwise, the same rule as in
        // onConfigurationChanged.
        int cutout = 3;
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            cutout = prefs.cutoutDisplay;

        setCutoutMode(cutout);

        navigationEnabled = true;

        // load color preferences
        themeColors = ThemeColors.getInstance();
        themeColors.loadMainColors(this);
        themeColors.loadMainPrefs(prefs.getPreferences(this), this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Starts at a virtual root entry. The duration cache is emptied before the background scan
        // runs over that root's children.
        currentFolder = FileEntry.createVirtual(this, "folders", "principle_root_node_57295");
        FileEntry.durationCache.clear();
        mediaScanner = new FolderDurationScanner(currentFolder, this);
        mediaScanner.start();

        settingsMenu = (Settings) findViewById(R.id.menuTop);
        settingsMenu.setup(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_top_level);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                super.onDrawerSlide(drawerView, slideOffset);

                if (drawerView.getId() == R.id.settingsDrawer) {

                    // Pages start when the drawer first leaves offset 0 and end when it returns to
                    // 0; drawerOffset remembers the last offset for that test.
                    if (slideOffset > 0.0f) {
                        if (drawerOffset == 0.0f)
                            fileList.startPages();
                    }
                    else
                        fileList.endPageStart();
                    drawerOffset = slideOffset;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);

                // request focus when in non-touch mode
                if (!drawerLayout.isInTouchMode())
                    findViewById(R.id.language).requestFocus();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

                super.onDrawerClosed(drawerView);

                // Closing the settings drawer resets its options.
                if (drawerView.getId() == R.id.settingsDrawer)
                    settingsMenu.resetOptions();
            }
        });

        settingsDrawer = (ViewGroup) findViewById(R.id.settingsDrawer);
        settingsDrawer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                // Returns the insets unchanged, so the drawer itself takes no margins from them.
                return insets;
            }
        });

        stringProvider = AppSession.getInstance();
        stringProvider.setLanguage(this, prefs.language);

        textColor = ResourcesCompat.getColor(getResources(), R.color.blackText, null);
        // Earlier crumbs use the blackText color; the last one is blue.
        selectedTextColor = Color.BLUE;

        folderListScroller = (HorizontalScrollView) findViewById(R.id.folderListScroller);
        folderListScroller.setSmoothScrollingEnabled(true);
        folderListBox = (LinearLayout) findViewById(R.id.folderListBox);
        fileListScroller = (MyScrollView) findViewById(R.id.fileListScroller);
        fileListScroller.setVerticalScrollListener(new MyScrollView.VerticalScrollListener() {

            @Override
            public void onScroll(int scrollY) {

                // scrollOffset is the folder's saved vertical scroll offset. Navigation code
                // zeroes it on the folder being left, and a folder popped from the stack is
                // reloaded at whatever offset it last recorded.
                currentFolder.scrollOffset = scrollY;
            }
        });

        // keep the newest crumb in view while the crumb list animates
        LayoutTransition folderListTransition = folderListBox.getLayoutTransition();
        // Scrolls the crumb row to its right end on every animation frame while a crumb transition
        // runs, so the newest crumb stays in view as widths change.
        scrollAnimator = new TimeAnimator();
        scrollAnimator.setTimeListener(new TimeAnimator.TimeListener() {

            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {

                folderListScroller.fullScroll(View.FOCUS_RIGHT);
            }
        });
        folderListTransition.addTransitionListener(new LayoutTransition.TransitionListener() {

            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

                folderListScroller.fullScroll(View.FOCUS_RIGHT);
                scrollAnimator.start();
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

                folderListScroller.fullScroll(View.FOCUS_RIGHT);
                scrollAnimator.end();
            }
        });

        // The Root crumb is always first, and popFolderCrumb relies on it remaining.
        addFolderCrumb(stringProvider.getString(R.string.Root));

        fileList = (FileList) findViewById(R.id.fileList);
        fileList.setFileListListener(new FileListListener(this));

        // New Folder button
        newFolderButton = (LayeredImageView) findViewById(R.id.newFolderButton);
        // Two layers: the folder shape in the theme's folder color, with a white symbol on top.
        // refreshFolderView replaces only the base layer.
        Drawable newFolderBase = DrawableLoader.loadDrawable(this, R.drawable.ic_folder);
        if (newFolderBase != null)
            newFolderBase.mutate();
        newFolderButton.addLayer(newFolderBase, themeColors.folderColor);

        Drawable newFolderSymbol = DrawableLoader.loadDrawable(this, R.drawable.ic_new_folder);
        if (newFolderSymbol != null)
            newFolderSymbol.mutate();
        newFolderButton.addLayer(newFolderSymbol, Color.WHITE);

        newFolderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Feedback.playKeyFeedback();

                // Blocked while navigation is disabled. At the top level the button adds a
                // location with the tree picker, and inside a system root it opens the file
                // picker. In any other folder it creates a folder with the next free name and
                // starts renaming it.
                if (!navigationEnabled) return;

                // at the top level a new location is added
                if (folderStack.isEmpty()) {

                    launchTreePicker();
                    return;
                }

                if (!currentFolder.isSystemRoot) {

                    // When folder is null, nothing is added and no rename starts.
                    FileEntry folder = currentFolder.createDirectory(nextFolderName());

                    if (folder != null) {

                        FileElementView element = new FileElementView(MainActivity.this, folder);
                        displayedItems.add(element);
                        fileList.addItem(element);

                        promptRename(element);
                    }
                } else
                    launchFilePicker();
            }
        });

        folderBackButton = (LayeredImageView) findViewById(R.id.folderBackButton);
        Drawable folderBackBase = DrawableLoader.loadDrawable(this, R.drawable.ic_folder);
        if (folderBackBase != null)
            folderBackBase.mutate();
        folderBackButton.addLayer(folderBackBase, themeColors.folderColor);
        Drawable folderBackSymbol = DrawableLoader.loadDrawable(this, R.drawable.ic_folder_back);
        if (folderBackSymbol != null)
            folderBackSymbol.mutate();
        folderBackButton.addLayer(folderBackSymbol, Color.WHITE);
        folderBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Feedback.playKeyFeedback();

                if (!navigationEnabled || folderStack.isEmpty()) return;

                // Same steps as going up in onBackPressed: reset the offset of the folder being
                // left, pop, disable back at the top, drop the crumb, and reload.
                currentFolder.scrollOffset = 0;
                currentFolder = (FileEntry) folderStack.pop();
                if (folderStack.isEmpty()) setBackEnabled(false);

                popFolderCrumb();
                refreshFolderView();
            }
        });

        // button for pasting into folders
        pasteFolderButton = (LayeredImageView) findViewById(R.id.pasteFolderButton);
        Drawable pasteFolderBase = DrawableLoader.loadDrawable(this, R.drawable.ic_folder);
        if (pasteFolderBase != null)
            pasteFolderBase.mutate();
        pasteFolderButton.addLayer(pasteFolderBase, themeColors.folderColor);
        Drawable pasteFolderSymbol = DrawableLoader.loadDrawable(this, R.drawable.ic_paste_folder);
        if (pasteFolderSymbol != null)
            pasteFolderSymbol.mutate();
        pasteFolderButton.addLayer(pasteFolderSymbol, Color.WHITE);

        pasteFolderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Feedback.playKeyFeedback();

                if (!navigationEnabled) return;

                // Pastes into the shown folder, as a move when cutSource is set.
                pasteClipboard(clipboardFiles, cutSource, currentFolder);
            }
        });

        // Initial state: paste is disabled, and back is enabled only below the top level, where
        // the still empty stack leaves it off.
        setPasteButtonState(false);
        setBackEnabled(!folderStack.isEmpty());

        stringProvider.applyLanguage(this);
        stringProvider.applySettingsLanguage(this);

        themeColors.applyMainTheme(this);

        // First load of the start folder.
        refreshFolderView();

        // hide displayInCutout option below API 28
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            findViewById(R.id.displayInCutout).setVisibility(View.GONE);

        topLevel.getViewTreeObserver().addOnGlobalLayoutListener(new MainActivityLayoutListener(this));
        if (prefs.showFileSettingsHint) {

            // Shows the file settings hint once, 300 ms after the first layout pass, pointing at
            // the menu button. The listener removes itself at once, so later layouts do not repeat
            // it.
            topLevel.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        topLevel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        final int[] pos = new int[2];
                        menuButton.getLocationInWindow(pos);

                        final HintBox menuHint = new HintBox(MainActivity.this);
                        menuHint.setHintBoxListener(MainActivity.this);

                        topLevel.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                menuHint.show(stringProvider.getString(R.string.file_settings_hint), hintFileSettings,
                                        pos[0] + menuButton.getWidth() * 0.5f, pos[1] + menuButton.getHeight() * 0.5f);
                            }
                        }, 300L);
                    }
                });
        }
    }

    @Override
    protected void onDestroy() {

        // Only the scanner is stopped here; it checks the flag between entries.
        CancellableThread scanner = mediaScanner;
        if (scanner != null)
            scanner.stopRequested = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Settings and colors are persisted with commit on every pause.
        prefs.save(this);

        SharedPreferences.Editor editor = prefs.getEditor(this);
        themeColors.saveEditorPrefs(editor);
        editor.commit();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Navigation is enabled again on every resume.
        navigationEnabled = true;
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Feedback is acquired here and released in onStop; the haptic option is hidden when the
        // device has no vibrator.
        Feedback.acquire(this);

        Vibrator vibrator = Feedback.vibrator;
        if (vibrator == null || !vibrator.hasVibrator())
            settingsMenu.findElement(R.id.hapticFeedback).setVisibility(View.GONE);

        // Pages are added back only when the list has items; onStop removes them.
        if (displayedItems.size() > 0)
            fileList.addPages();
    }

    @Override
    protected void onStop() {

        fileList.removePages();

        super.onStop();

        Feedback.release();
    }

    public void settingsPress(View view) {

        Feedback.playKeyFeedback();

        // open settings menu
        drawerLayout.openDrawer(settingsDrawer);
    }

    /**
     * Started once in onCreate on the children of the start folder. Fills FileEntry.durationCache
     * in the background so that duration sorting later finds values ready, and onDestroy stops it.
     * The children are listed in the constructor, on the calling thread.
     */
    public static class FolderDurationScanner extends CancellableThread {

        ArrayList folders;
        Context context;

        public FolderDurationScanner(FileEntry folder, Context context) {
            folders = folder.listChildren();
            this.context = context;
        }

        @Override
        public void run() {

            // One retriever serves the whole walk and is released at the end; a release error is
            // ignored.
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            for (FileEntry cell : (ArrayList<FileEntry>) folders) {

                // The stop flag is also checked here, before each top-level child.
                if (stopRequested) break;

                loadMediaDurations(cell, metaRetriever, context);
            }

            try {
                metaRetriever.release();
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Builds cells for one folder on a background thread and hands them to the UI thread. There it
     * relinks clipboard entries to the new entries, adds the cells, sorts, restores the scroll
     * offset, and may show first-use hints. stopRequested is checked for each child, after the
     * loop, and again on the UI thread just before the cells are added, so a loader that
     * refreshFolderView has replaced adds nothing.
     */
    public class FolderLoader extends CancellableThread {

        /**
         * Start time of the run, used for the loading message delay.
         */
        long startTime;
        /**
         * True until the loading message has been posted, so it is posted at most once.
         */
        boolean messagePending = true;
        FileEntry folder;
        /**
         * Scroll offset to restore once the new cells are laid out.
         */
        int scrollY;

        public FolderLoader(FileEntry folder, int scrollY) {

            this.folder = folder;
            this.scrollY = scrollY;
        }

        @Override
        public void run() {

            startTime = System.currentTimeMillis();

            ArrayList children = folder.listChildren();
            final ArrayList cells = new ArrayList();

            for (FileEntry child : (ArrayList<FileEntry>) children) {

                if (stopRequested) return;

                // show the loading message for slow folders
                if (messagePending && System.currentTimeMillis() - startTime > 250L) {

                    // The elapsed time includes listChildren. If listing takes 200 ms and the
                    // first cells another 60 ms, the check before the next child sees 260 ms and
                    // posts the message once.
                    messagePending = false;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            fileList.setShowMessage(true);
                        }
                    });
                }

                cells.add(new FileElementView(MainActivity.this, child));
            }

            if (stopRequested) return;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Hides the message whether or not it was ever shown.
                    fileList.setShowMessage(false);
                }
            });

            // wait for a running rename to finish
            synchronized (renameLock) {

                // Woken by notifyAll in onRenamed. The loop tests renamingItem again because a
                // wake-up by itself does not prove the rename ended; the test holds the lock, so
                // that notify cannot come between it and the wait.
                while (renamingItem != null) {
                    try {
                        renameLock.wait();
                    } catch (InterruptedException ex) {}
                }
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // A newer refreshFolderView has stopped this loader, so its cells belong to a
                    // folder that is no longer shown.
                    if (stopRequested) return;

                    for (FileElementView cell : (ArrayList<FileElementView>) cells) {

                        // replace clipboard entries by the newly loaded ones
                        for (int i = 0; i < clipboardFiles.size(); i++) {

                            if (clipboardFiles.get(i) == null || ((FileEntry) clipboardFiles.get(i)).getUri() == null)
                                continue;

                            // A clipboard entry with the same uri as a new cell is replaced by the
                            // cell's entry, and cutSource is replaced the same way, so later paste
                            // and marker checks use the objects now on screen. Cut markers are
                            // drawn only while a cut is pending.
                            boolean inList = ((FileEntry) clipboardFiles.get(i)).getUri().equals(cell.entry.getUri());
                            if (inList)
                                clipboardFiles.set(i, cell.entry);

                            FileEntry source = cutSource;
                            if (source != null) {

                                if (source.getUri().equals(cell.entry.getUri()))
                                    cutSource = cell.entry;

                                if (inList)
                                    cell.setShowCut(true);
                            }
                        }
                        // Top-level cells that are not virtual get the volume overlay.
                        if (folderStack.isEmpty() && !cell.entry.isVirtual)
                            cell.setVolumeOverlay();
                    }

                    displayedItems.addAll(cells);
                    fileList.addItems(cells);

                    refreshSortState();

                    fileList.addPages();

                    // restore the scroll position once the list is laid out
                    fileList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                            // The listener removes itself, so the offset is restored once, on the
                            // first layout after the cells arrive.
                            fileList.removeOnLayoutChangeListener(this);

                            fileListScroller.setScrollY(scrollY);
                        }
                    });

                    // At the top level the folder options hint needs more than one item; in a
                    // subfolder it needs one. When the first cell is a system root, the hint
                    // points at the second cell.
                    if (layoutReady && prefs.showFolderOptionsHint && (folderStack.isEmpty() && displayedItems.size() > 1 || !folderStack.isEmpty() && displayedItems.size() > 0)) {

                        FileElementView first = (FileElementView) displayedItems.get(0);
                        final ThumbnailView folderImage = ((FileElementView) (first.entry.isSystemRoot
                                ? displayedItems.get(1) : displayedItems.get(0))).thumbnailView;
                        folderImage.post(new Runnable() {

                            @Override
                            public void run() {

                                int[] locationBuffer = new int[2];
                                folderImage.getLocationInWindow(locationBuffer);

                                HintBox menuHint = new HintBox(MainActivity.this);
                                menuHint.setHintBoxListener(MainActivity.this);
                                menuHint.show(stringProvider.getString(R.string.folder_options_hint), hintFolderOptions,
                                        locationBuffer[0] + folderImage.getWidth() * 0.5f, locationBuffer[1] + folderImage.getHeight() * 0.5f);
                            }
                        });
                    }

                    // The new folder hint appears only inside an ordinary folder, where the button
                    // creates folders.
                    if (layoutReady && prefs.showNewFolderMainHint && !folderStack.isEmpty() && !currentFolder.isSystemRoot) {

                        int[] locationBuffer = new int[2];
                        newFolderButton.getLocationInWindow(locationBuffer);
                        HintBox menuHint = new HintBox(MainActivity.this);
                        menuHint.setHintBoxListener(MainActivity.this);
                        menuHint.show(stringProvider.getString(R.string.new_folder_hint_main), hintNewFolderMain,
                                locationBuffer[0] + newFolderButton.getWidth() * 0.5f, locationBuffer[1] + newFolderButton.getHeight() * 0.5f);
                    }
                }
            });
        }
    }

    /**
     * Loads durations for a fixed set of media cells in the background. After each one it
     * re-sorts, as long as the folder, identified by uri, is still shown in duration order.
     * refreshOrderLabel starts it after stopping any previous one.
     */
    public class DurationLoader extends CancellableThread {

        ArrayList items;
        Uri uri;

        public DurationLoader(ArrayList items2, Uri uri) {

            // The cells are copied, so later changes to the caller's list do not affect this run.
            this.items = new ArrayList();
            items.addAll(items2);
            this.uri = uri;
        }

        @Override
        public void run() {

            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            for (final FileElementView cell : (ArrayList<FileElementView>) this.items) {

                if (stopRequested) break;

                // FileEntry.durationCache maps a uri string to a duration in ms. This loader and
                // FolderDurationScanner both fill it, so a cached file skips the retriever.
                Long cached = FileEntry.durationCache.get(cell.entry.getUri().toString());

                try {
                    long duration2;
                    if (cached != null)
                        duration2 = cached;
                    else {
                        // Cache misses are read with the retriever and stored under the uri string
                        // for later lookups.
                        metaRetriever.setDataSource(MainActivity.this, cell.entry.getUri());
                        duration2 = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        FileEntry.durationCache.put(cell.entry.getUri().toString(), duration2);
                    }
                    final long duration = duration2;

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // duration is written on the UI thread, where the comparator reads
                            // it. Each new duration re-sorts the whole list, but only while the
                            // same folder is still shown in duration order.
                            cell.entry.duration = duration;

                            // re-sort if the folder is still shown ordered by duration
                            if (currentFolder.getUri().equals(uri) && currentFolder.getOrderType() == 4) {

                                FileComparator comparator = new FileComparator(currentFolder.getOrderType(), currentFolder.isAscending());
                                fileList.sortItems(comparator);
                            }
                        }
                    });
                }
                catch (Exception ex) {

                    // A file whose metadata cannot be read keeps zero and gets no cache entry; the
                    // loop moves on to the next cell.
                    cell.entry.duration = 0L;
                }
            }

            try {
                // The shared retriever is released once at the end; a release error is ignored.
                metaRetriever.release();
            }
            catch (Exception ex) {}
        }
    }
}
