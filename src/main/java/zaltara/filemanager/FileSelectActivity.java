/*
 * Lets the user browse folders through FileEntry objects and pick a file to save or load, then
 * returns the chosen URI and the folder chain to the caller in an Intent. The current folder is
 * held in currentFolder, its ancestors on folderStack, and one breadcrumb TextView per level in
 * folderListBox; each navigation step changes all three and then calls reloadFolder. reloadFolder
 * starts a FileLoadTask thread, which builds rows off the UI thread and hands them back through
 * runOnUiThread. Rows are kept both in listItems and in fileList, and the clipboard, pasteSource
 * and renamingItem fields are shared between row handlers, the paste thread and the loaders.
 * Pasting runs a FileMoveTask beside a ProgressDialog and reports back through onItemChanged, and
 * the settings drawer callbacks change language, colors and icon size.
 */
package zaltara.filemanager;

import BrareRo.FileComparator;
import BrareRo.FileElementView;
import BrareRo.FileEntry;
import BrareRo.FileList;

import ZendaTix.LayeredImageView;
import ZendaTix.MyEditText;
import ZendaTix.MyScrollView;
import ZendaTix.SimpleImageView;

import SettingsPackage.Settings;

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
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.color.AppSession;
import app.color.AppSettings;
import app.color.HintBox;
import app.color.ThemeColors;
import app.color.ToastView;

import app.dialogs.ActionDialog;
import app.dialogs.ProgressDialog;
import app.dialogs.SortOrderDialog;

import app.filepicker.CancellableThread;
import app.filepicker.Feedback;

import drawables.BackgroundBuilder;
import drawables.CornerRadii;
import drawables.StateBackground;

import drawables.DrawableLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

public class FileSelectActivity extends BaseAdActivity implements SettingsPackage.SettingsItemView.SettingsItemListener, HintBox.HintBoxListener
{
    /**
     * Hint ids are passed to HintBox.show and come back in onHintDismissed, which clears the
     * preference flag of the matching id so that hint is not shown again.
     */
    final int hintFileSettingsId = 0;
    final int hintNewFolderId = 1;
    final int hintSortId = 2;
    final int hintFolderBackId = 3;
    final int hintPasteId = 4;
    final int hintIconSizeId = 5;

    public DrawerLayout drawerLayout;
    public TextView orderType;
    LinearLayout saveBoxHolder;
    public FileList fileList;
    public FileEntry currentFolder;
    /**
     * Raw stack of the parent FileEntry objects; currentFolder itself is not on it. Each push is
     * paired with a new crumb, so folderListBox holds one more crumb than the stack has entries.
     */
    Stack folderStack = new Stack();
    /**
     * Non-null only while a row's name editor is open; dispatchTouchEvent filters touches by it
     * and FileLoadTask waits on waitLock until it is null again.
     */
    FileElementView renamingItem = null;
    /**
     * Mirrors the rows given to fileList; the name and URI lookups (findListItem, findFileByName,
     * nameExists) search only this list, so they see only rows that have finished loading.
     */
    ArrayList<FileElementView> listItems = new ArrayList<>();
    /**
     * Entries waiting to be pasted; stale or nested entries are pruned by removeListItem and
     * startRename, and FileLoadTask swaps in fresh entry objects with the same URI.
     */
    ArrayList<FileEntry> clipboard = new ArrayList<>();
    public MyEditText saveFileBox;
    public LayeredImageView newFolderButton;
    public LayeredImageView folderBackButton;
    public LayeredImageView pasteFolderButton;
    HorizontalScrollView folderListScroller;
    LinearLayout folderListBox;
    MyScrollView fileListScroller;
    public SimpleImageView sortImage;
    public SimpleImageView orderDirection;
    public SimpleImageView layoutTypeBox;
    public Settings settingsMenu;
    Drawable upArrow;
    Drawable downArrow;
    Drawable gridIcon;
    Drawable listIcon;
    public TextView saveButton;
    public int highlightColor;
    public int blackTextColor;
    TimeAnimator scrollAnimator;
    ViewGroup settingsDrawer;
    ThemeColors colors;
    AppSession strings;
    public AppSettings preferences;
    FileLoadTask loadTask;
    DurationLoadTask durationTask;
    public LinearLayout topLevel;
    ImageButton menuButton;
    /**
     * Folder the clipboard entries came from; a non-null value makes the paste a move (moving text
     * in the dialog, source deleted in onItemChanged), null makes it a copy. It is reset whenever
     * the clipboard empties or a paste finishes.
     */
    FileEntry pasteSource = null;
    /**
     * Read from the intent extra "type": 0 is save mode and 1 is load mode; with any other value
     * the save button keeps its layout text and neither the button nor the Done key starts an
     * action.
     */
    public int openMode;
    /**
     * Compared with the end of typed names including its dot; when the intent gives none, ".xml"
     * is used.
     */
    String fileExtension;
    public int xmlFileType;
    boolean hintShown;
    /**
     * These flags are read and written from both the UI thread and worker threads. interactive
     * gates the button and key handlers and is set back to true in onResume; copyCancelled is set
     * by the progress dialog and polled by copyRecursive; busy is set when a paste starts.
     */
    volatile boolean interactive = true;
    volatile boolean copyCancelled;
    volatile boolean busy;
    /**
     * Monitor used only for the rename wait: FileLoadTask waits on it and the rename listener
     * calls notifyAll on it.
     */
    final Object waitLock = new Object();
    /**
     * Last slide offset of the settings drawer, used to detect the first movement away from fully
     * closed.
     */
    float drawerOffset = 0.0f;

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_file_select;
    }

    /**
     * Only an extension with a leading dot is looked up, with the dot stripped: ".xml" asks
     * MimeTypeMap for "xml". An extension without the dot, or one the map does not know, gives
     * "application/octet-stream".
     */
    public static String mimeTypeOf(String ext)
    {
        String mime = null;
        MimeTypeMap mtm = MimeTypeMap.getSingleton();
        if(ext.startsWith("."))
        {
            mime = mtm.getMimeTypeFromExtension(ext.substring(1));
        }
        if(mime == null)
        {
            mime = "application/octet-stream";
        }
        return mime;
    }

    /**
     * Removes a row and its entry. Clipboard entries at or below the removed entry are dropped
     * first, since comparePathDepth(clip, removed) is below 2 exactly when the removed path is a
     * prefix of the clipboard path, equal paths included.
     */
    public void removeListItem(FileElementView f)
    {
        for(int i = 0; i < clipboard.size(); i++)
        {
            if(clipboard.get(i) != null)
            {
                if(comparePathDepth(clipboard.get(i).getUri(),f.entry.getUri()) < 2)
                {
                    clipboard.remove(clipboard.get(i));
                    // Stepping back keeps the index on the element that shifted into slot i after
                    // the removal.
                    i--;
                }
            }
        }

        // An emptied clipboard leaves nothing to paste, so the paste source is cleared and the
        // button fades out.
        if(clipboard.size() == 0)
        {
            pasteSource = null;
            setPasteEnabled(false);
        }

        // delete runs on its own thread so provider I/O stays off the UI thread; the row is
        // removed right away without waiting for it to finish.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                f.entry.delete();
            }
        }).start();

        // The row is cancelled and taken out of both listItems and fileList so the two lists stay
        // in step.
        f.cancelLoading();
        listItems.remove(f);
        fileList.removeItem(f);
    }

    /**
     * Linear search by Uri equality over loaded rows; the first match is returned, or null when no
     * row has that URI.
     */
    public FileElementView findListItem(FileEntry f)
    {
        FileElementView result = null;

        Uri uri = f.getUri();

        for(FileElementView item : listItems)
        {
            if(item.entry.getUri().equals(uri))
            {
                result = item;
                break;
            }
        }

        return result;
    }

    /**
     * Exact, case-sensitive match against each row's displayName, files and folders alike; the
     * first match wins and null means no loaded row has that name.
     */
    public FileEntry findFileByName(String name)
    {
        FileEntry result = null;

        for(FileElementView item : listItems)
        {
            if(item.displayName.equals(name))
            {
                result = item.entry;
                break;
            }
        }

        return result;
    }

    /**
     * Tries the localized folder word alone, then appends " 2", " 3" and so on until nameExists
     * reports no folder with that name. Example: with "Folder" and "Folder 2" present, the
     * candidates are "Folder", "Folder 2", "Folder 3", and "Folder 3" is returned. Only directory
     * rows are checked.
     */
    public String newFolderName()
    {
        String testName = getString(R.string.folder);
        String candidate = testName + " ";
        int n = 2;

        while(nameExists(testName))
        {
            testName = candidate + String.valueOf(n++);
        }

        return testName;
    }

    /**
     * Appends one crumb for a newly entered level. The new crumb gets highlightColor and the
     * previous last crumb is turned back to blackTextColor, so only the current level stands out.
     * The height is the folder button size, so crumbs line up with the buttons.
     */
    public void addFolderCrumb(String name)
    {
        TextView t = new TextView(this);
        int h = getResources().getDimensionPixelSize(R.dimen.fileSelectButtonSize);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,h);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setLayoutParams(l);

        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.folderListTextSize));
        t.setText(name);
        t.setTextColor(highlightColor);

        // The check skips recoloring for the very first crumb, which has no predecessor.
        if(folderListBox.getChildCount() > 0)
        {
            ((TextView) folderListBox.getChildAt(folderListBox.getChildCount()-1)).setTextColor(blackTextColor);
        }

        folderListBox.addView(t);

        t.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Feedback.playKeyFeedback();
                    if(interactive)
                    {
                        // Distance of the tapped crumb from the last one; 0 means the current
                        // folder was tapped and nothing happens. Example: crumbs root, A, B, C
                        // with stack [root, A, B] and C current; tapping root gives pos 3. The
                        // loop pops B and A and removes crumbs C and B, the next pop makes root
                        // current, and removeLastCrumb drops crumb A.
                        int pos = folderListBox.getChildCount()-1-folderListBox.indexOfChild(view);

                        if(pos > 0)
                        {
                            for(int i = 0; i < pos-1; i++)
                            {
                                folderStack.pop();
                                folderListBox.removeViewAt(folderListBox.getChildCount()-1);
                            }
                            currentFolder = (FileEntry) folderStack.pop();

                            // Back is disabled once the root level is reached, matching the state
                            // set up in onCreate.
                            if(folderStack.isEmpty())
                            {
                                setFolderBackEnabled(false);
                            }

                            // The crumb removal also re-highlights the new last crumb before the
                            // folder is reloaded.
                            removeLastCrumb();
                            reloadFolder();
                        }
                    }
                }
            }
        );
    }

    /**
     * Load-mode action for the typed name. Blank text gives a No_such_file toast. A name without a
     * dot gets fileExtension appended; a name whose suffix from the last dot, lowercased, equals
     * fileExtension is used as typed; any other suffix gives Not_a_valid_file. Example with
     * ".xml": "notes" becomes "notes.xml", "notes.XML" is kept, "notes.v2" is rejected. Each toast
     * gives focus back to saveFileBox when it is dismissed.
     */
    public void loadFromTypedName()
    {
        if(saveFileBox.getText() == null || saveFileBox.getText().toString().trim().isEmpty())
        {
            ToastView toast = new ToastView(this,AppSession.getInstance().getString(R.string.No_such_file));
            toast.setDisplayTime(1000);
            toast.setToastListener
            (
                new ToastView.ToastListener()
                {
                    @Override
                    public void onDismissed()
                    {
                        saveFileBox.requestFocus();
                    }
                }
            );
            toast.show();
        }
        else
        {
            String useName = saveFileBox.getText().toString();
            int extPos = useName.lastIndexOf('.');

            if(extPos < 0 || useName.substring(extPos).toLowerCase().equals(fileExtension))
            {
                if(extPos < 0)
                {
                    useName += fileExtension;
                }

                // The lookup only sees rows already loaded, so a file still being listed by
                // FileLoadTask is reported as not found.
                FileEntry f = findFileByName(useName);

                if(f != null)
                {
                    finishWithResult(f);
                }
                else
                {
                    ToastView toast = new ToastView(this,AppSession.getInstance().getString(R.string.No_such_file));
                    toast.setDisplayTime(1000);
                    toast.setToastListener
                    (
                        new ToastView.ToastListener()
                        {
                            @Override
                            public void onDismissed()
                            {
                                saveFileBox.requestFocus();
                            }
                        }
                    );
                    toast.show();
                }
            }
            else
            {
                ToastView toast = new ToastView(this,AppSession.getInstance().getString(R.string.Not_a_valid_file));
                toast.setDisplayTime(1000);
                toast.setToastListener
                (
                    new ToastView.ToastListener()
                    {
                        @Override
                        public void onDismissed()
                        {
                            saveFileBox.requestFocus();
                        }
                    }
                );
                toast.show();
            }
        }
    }

    /**
     * Checks the directories among listItems against baseName; files are skipped, since
     * listItems keep the provider's order.
     */
    public boolean nameExists(String name)
    {
        boolean result = false;

        for(FileElementView item : listItems)
        {
            if(!item.directory)
            {
                continue;
            }

            // An empty listItems gives false, so the first candidate from newFolderName is
            // accepted.
            if(item.baseName.equals(name))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Pushes the folder's stored order, direction, layout type and per-row count into the controls
     * and into fileList without sorting. reloadFolder calls it after clearing the rows;
     * updateListAdapter covers the sorting side once rows exist.
     */
    public void refreshLayoutControls()
    {
        updateOrderLabel();
        boolean ascending = currentFolder.isAscending();
        int layoutType = currentFolder.getLayoutType();

        if(ascending)
        {
            orderDirection.setDrawable(upArrow);
        }
        else
        {
            orderDirection.setDrawable(downArrow);
        }

        // Layout type 0 shows gridIcon and every other value listIcon; the same rule is used in
        // updateListAdapter and the layout button handler.
        if(layoutType == 0)
        {
            layoutTypeBox.setDrawable(gridIcon);
        }
        else
        {
            layoutTypeBox.setDrawable(listIcon);
        }

        int childPerRow;

        // Each folder keeps separate per-row counts for portrait and landscape; the one for the
        // current orientation is applied here, as in updateListAdapter, onConfigurationChanged and
        // onSelected.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            childPerRow = currentFolder.getChildPerRowPortrait();
        }
        else
        {
            childPerRow = currentFolder.getChildPerRowLandscape();
        }

        fileList.setLayoutType(layoutType);
        fileList.setChildPerRow(childPerRow);
        settingsMenu.findElement(R.id.iconSize).setValueNumber(childPerRow);
    }

    /**
     * Starts a paste only when there is something to paste and a destination. In every case the
     * paste source is then cleared, the paste button disabled and all cut markers hidden; the
     * clipboard list itself is left as it is and handed to the move task.
     */
    public void finishPaste(ArrayList<FileEntry> clipboard, FileEntry sourceFolder, FileEntry destFolder)
    {
        if(clipboard != null && !clipboard.isEmpty() && destFolder != null)
        {
            startPasteOperation(clipboard,sourceFolder,destFolder);
        }

        if(pasteSource != null)
        {
            pasteSource = null;
            setPasteEnabled(false);
        }

        setCutVisible(false);
    }

    /**
     * Resets the cancel flag, then builds a ProgressDialog and a FileMoveTask thread over the
     * given lists. The dialog is centred on the visible area described by the
     * FileManagerBaseActivity inset and size values, and it is shown before the worker thread
     * starts.
     */
    public void startPasteOperation(ArrayList<FileEntry> clipboard, FileEntry sourceFolder, FileEntry destFolder)
    {
        copyCancelled = false;
        busy = true;
        // A non-null source folder marks a move, so the dialog text says moving; a null one says
        // copying.
        int actionText = sourceFolder != null ? R.string.paste_dialog_moving : R.string.paste_dialog_copying;

        ProgressDialog dialog = new ProgressDialog(this,"",R.string.Processing);
        Thread pasteTask = new Thread(new FileMoveTask(this,clipboard,dialog,actionText,destFolder,sourceFolder));
        dialog.setPositionListener
        (
            new BaseDialog.PositionListener()
            {
                @Override
                public void onReposition()
                {
                    // Centre of the visible area: with insetLeft 0 and viewWidth2 1080, the anchor
                    // x is 540. The same formula is applied again whenever the dialog is
                    // repositioned.
                    dialog.setAnchorX(FileManagerBaseActivity.insetLeft+0.5f*FileManagerBaseActivity.viewWidth2);
                    dialog.setAnchorY(FileManagerBaseActivity.insetTop+0.5f*FileManagerBaseActivity.viewHeight2);
                }
            }
        );

        dialog.setListener
        (
            new ProgressDialog.CancelListener()
            {
                @Override
                public void onCancel()
                {
                    // Cancelling only sets the flag; copyRecursive stops at its next check between
                    // buffers or between children.
                    copyCancelled = true;
                }
            }
        );

        dialog.setCancelable(true);
        dialog.setCloseOnOutsideClick(false);
        dialog.setAnchorX(FileManagerBaseActivity.insetLeft+0.5f*FileManagerBaseActivity.viewWidth2);
        dialog.setAnchorY(FileManagerBaseActivity.insetTop+0.5f*FileManagerBaseActivity.viewHeight2);
        dialog.show();

        pasteTask.start();
    }

    /**
     * Applies the result of one pasted item to the visible list. destination is the new entry,
     * source the original, newFolder the folder it went to, and oldLocation the folder it came
     * from for a move (null for a copy). A missing or non-existent destination skips the list
     * changes but still hides the cut markers.
     */
    public void onItemChanged(FileEntry destination, FileEntry source, FileEntry oldLocation, FileEntry newFolder, boolean moved)
    {
        if(destination != null && destination.exists())
        {
            if(newFolder.getUri().equals(currentFolder.getUri()))
            {
                // A copied regular file or a moved entry gets a row here; a copied folder got its
                // row in copyRecursive.
                if(destination.isRegularFile() || moved)
                {
                    FileElementView item = new FileElementView(this,destination);
                    listItems.add(item);
                    fileList.addItem(item);
                    updateListAdapter();
                }
            }

            // For a move, the source row is removed when its folder is on screen, then
            // source.delete removes the original, so a move is a copy followed by a delete.
            if(oldLocation != null)
            {
                if(oldLocation.getUri().equals(currentFolder.getUri()))
                {
                    FileElementView item = findListItem(source);
                    item.cancelLoading();
                    listItems.remove(item);
                    fileList.removeItem(item);
                }

                source.delete();
                pasteSource = null;
                setPasteEnabled(false);
            }
        }

        setCutVisible(false);
    }

    /**
     * Refreshes the order controls and re-sorts fileList with a FileComparator built from the
     * folder's order type and direction. It does not change layout type or per-row count in
     * fileList, only the icon size setting shown in the menu. With order type 4, updateOrderLabel
     * may start a DurationLoadTask that sorts again as durations arrive.
     */
    public void updateListAdapter()
    {
        updateOrderLabel();
        boolean ascending = currentFolder.isAscending();
        int layoutType = currentFolder.getLayoutType();

        orderDirection.setDrawable(ascending ? upArrow : downArrow);
        layoutTypeBox.setDrawable(layoutType == 0 ? gridIcon : listIcon);

        int childPerRow;

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            childPerRow = currentFolder.getChildPerRowPortrait();
        }
        else
        {
            childPerRow = currentFolder.getChildPerRowLandscape();
        }

        FileComparator comparator = new FileComparator(currentFolder.getOrderType(),ascending);
        fileList.sortItems(comparator);
        settingsMenu.findElement(R.id.iconSize).setValueNumber(childPerRow);
    }

    /**
     * Opens the inline name editor on a row. The requested orientation is saved and then locked so
     * a rotation cannot happen while the editor is open; the listener restores it when editing
     * ends. Setting renamingItem makes dispatchTouchEvent filter touches and makes FileLoadTask
     * hold back new rows.
     */
    public void startRename(final FileElementView item)
    {
        final int orientation = getRequestedOrientation();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        renamingItem = item;
        item.setFileNameListener
        (
            new FileElementView.FileNameListener()
            {
                @Override
                public void onNameChanged(String name)
                {
                    // renamingItem is cleared and waitLock notified first, under the lock, so a
                    // FileLoadTask waiting for the rename to end resumes even if the name turns
                    // out invalid.
                    renamingItem = null;

                    synchronized(waitLock)
                    {
                        waitLock.notifyAll();
                    }

                    saveFileBox.requestFocus();

                    ToastView toast;
                    ToastView.ToastListener listener;

                    if(name.isEmpty())
                    {
                        toast = new ToastView(FileSelectActivity.this,AppSession.getInstance().getString(R.string.invalid_filename));
                        toast.setDisplayTime(1000);
                        listener = new ToastView.ToastListener()
                        {
                            @Override
                            public void onDismissed()
                            {
                                saveFileBox.requestFocus();
                            }
                        };
                        toast.setToastListener(listener);
                        toast.show();
                    }
                    else
                    {
                        // For files the row's extension is appended unless the name already ends
                        // with it, compared case-insensitively with Locale.ENGLISH. Example with
                        // ".xml": "report" becomes "report.xml", "REPORT.XML" is kept.
                        if(!item.directory && !name.toLowerCase(Locale.ENGLISH).endsWith(item.extension.toLowerCase(Locale.ENGLISH)))
                        {
                            name = name + item.extension;
                        }

                        // An unchanged name skips the clipboard pruning and the rename call.
                        if(!item.displayName.equals(name))
                        {
                            for(int i = 0; i < clipboard.size(); i++)
                            {
                                if(clipboard.get(i) != null)
                                {
                                    // Drops clipboard entries whose URIs lie under the renamed
                                    // entry's old path, while the renamed entry itself is kept.
                                    if(comparePathDepth(clipboard.get(i).getUri(),item.entry.getUri()) < 2 && !clipboard.get(i).getUri().equals(item.entry.getUri()))
                                    {
                                        clipboard.remove(clipboard.get(i));
                                        i--;
                                    }
                                }
                            }

                            if(clipboard.size() == 0)
                            {
                                pasteSource = null;
                                setPasteEnabled(false);
                            }

                            if(!item.entry.rename(name))
                            {
                                toast = new ToastView(FileSelectActivity.this,R.string.invalid_filename);
                                toast.setDisplayTime(1000);
                                listener = new ToastView.ToastListener()
                                {
                                    @Override
                                    public void onDismissed()
                                    {
                                        saveFileBox.requestFocus();
                                    }
                                };
                                toast.setToastListener(listener);
                                toast.show();
                            }
                        }
                    }

                    // The shown name is re-read from the entry rather than taken from the typed
                    // text. For files it is split at the last dot: "a.b.xml" gives base "a.b" and
                    // extension ".xml", a name without a dot gets extension "". Directories keep a
                    // null extension.
                    String s = item.entry.getDisplayName();

                    if(s == null)
                    {
                        s = "";
                    }

                    String extension = null;

                    if(!item.directory)
                    {
                        int extPos = s.lastIndexOf('.');

                        if(extPos >= 0)
                        {
                            extension = s.substring(extPos);
                            s = s.substring(0,extPos);
                        }
                        else
                        {
                            extension = "";
                        }
                    }

                    item.setDisplayName(s,extension);

                    // A row whose entry no longer exists is removed from fileList; otherwise the
                    // list is re-sorted so the new name takes its place.
                    if(!item.entry.exists())
                    {
                        fileList.removeItem(item);
                    }
                    else
                    {
                        updateListAdapter();
                    }

                    setRequestedOrientation(orientation);
                }
            }
        );

        // The listener above only runs once the editor reports a finished name; this call just
        // opens the editor.
        item.startEditing();
    }

    /**
     * Save-mode action for the typed name. Blank text gives an invalid_filename toast.
     * fileExtension is appended unless the lowercased name already ends with it, so "Notes"
     * becomes "Notes.xml" while "Notes.XML" is kept. A new name creates the file with the MIME
     * type from mimeTypeOf and finishes; a null result from createFile leaves the activity open
     * with no message.
     */
    public void saveFile()
    {
        if(saveFileBox.getText() == null || saveFileBox.getText().toString().trim().isEmpty())
        {
            ToastView toast = new ToastView(this,AppSession.getInstance().getString(R.string.invalid_filename));
            toast.setDisplayTime(1000);
            toast.setToastListener
            (
                new ToastView.ToastListener()
                {
                    @Override
                    public void onDismissed()
                    {
                        saveFileBox.requestFocus();
                    }
                }
            );
            toast.show();
        }
        else
        {
            String name = saveFileBox.getText().toString();

            if(!name.toLowerCase(Locale.ENGLISH).endsWith(fileExtension))
            {
                name = name + fileExtension;
            }

            // A name matching a loaded row asks for confirmation before the existing file is
            // returned; nothing is written here, the caller gets its URI.
            final FileEntry existing = findFileByName(name);

            if(existing == null)
            {
                FileEntry newFile = currentFolder.createFile(mimeTypeOf(fileExtension),name);

                if(newFile != null)
                {
                    finishWithResult(newFile);
                }
            }
            else
            {
                final ActionDialog dialog = new ActionDialog(this,R.string.Overwrite_file, 0);
                dialog.setConfirmListener
                (
                    new ActionDialog.Callback()
                    {
                        @Override
                        public void onResult(boolean commit, int which)
                        {
                            if(commit)
                            {
                                // The dismiss listener is cleared first so closing the dialog
                                // after a confirmed overwrite does not move focus back to the text
                                // box of a finishing activity.
                                dialog.setDismissListener(null);
                                finishWithResult(existing);
                            }
                        }
                    }
                );
                dialog.setCancelable(true);
                dialog.setCloseOnOutsideClick(true);
                // The dialog is measured and anchored at the centre of the save button with an
                // arrow; the position listener recomputes the anchor whenever the dialog is
                // repositioned.
                int[] l = new int[2];
                saveButton.getLocationInWindow(l);
                dialog.measure();
                dialog.setAnchorX(l[0]+0.5f*saveButton.getWidth());
                dialog.setAnchorY(l[1]+0.5f*saveButton.getHeight());
                dialog.setShowArrow(true);
                dialog.setPositionListener
                (
                    new BaseDialog.PositionListener()
                    {
                        @Override
                        public void onReposition()
                        {
                            int[] pos = new int[2];
                            saveButton.getLocationInWindow(pos);
                            dialog.setAnchorX(pos[0]+0.5f*saveButton.getWidth());
                            dialog.setAnchorY(pos[1]+0.5f*saveButton.getHeight());
                        }
                    }
                );
                dialog.setDismissListener
                (
                    new BaseDialog.DismissListener()
                    {
                        @Override
                        public void onDismiss()
                        {
                            saveFileBox.requestFocus();
                        }
                    }
                );
                dialog.show();
            }
        }
    }

    /**
     * Returns the chosen file as the Intent data and builds the "folders" extra: the file URI
     * first, then the current folder and each ancestor upward, leaving out the bottom of the
     * stack. Example: stack [root, A] with B current gives [file, B, A]. onCreate reads
     * "startFolders" in this same order. Popping the stack here also changes currentFolder.
     */
    public void finishWithResult(FileEntry f)
    {
        trackOffsets = false;
        Intent intent = new Intent();
        intent.setData(f.getUri());
        ArrayList<String> result = new ArrayList<>();
        result.add(f.getUri().toString());

        while(!folderStack.isEmpty())
        {
            result.add(currentFolder.getUri().toString());
            currentFolder = (FileEntry) folderStack.pop();
        }

        intent.putExtra("folders",result.toArray(new String[]{}));
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Does nothing when the state does not change, so the hint can only appear on a switch to
     * enabled. The button fades to full opacity or to 0.2 over 200 ms.
     */
    public void setFolderBackEnabled(boolean enabled)
    {
        if(enabled != folderBackButton.isEnabled())
        {
            ViewPropertyAnimator animator = folderBackButton.animate();

            if(enabled)
            {
                animator.alpha(1.0f).setDuration(200).start();

                if(preferences.showFolderBackHint)
                {
                    int[] l = new int[2];
                    folderBackButton.getLocationInWindow(l);
                    HintBox hint = new HintBox(this);
                    hint.setHintBoxListener(this);
                    hint.show(strings.getString(R.string.folder_back_hint),hintFolderBackId, l[0]+0.5f*folderBackButton.getWidth(), l[1]+0.5f*folderBackButton.getHeight());
                }
            }
            else
            {
                animator.alpha(0.2f).setDuration(200).start();
            }

            folderBackButton.setEnabled(enabled);
        }
    }

    /**
     * Showing marks only clipboard entries that have a loaded row; hiding clears the mark on every
     * row in listItems.
     */
    public void setCutVisible(boolean visible)
    {
        if(visible)
        {
            for(FileEntry entry : clipboard)
            {
                FileElementView f = findListItem(entry);

                if(f != null)
                {
                    f.setShowCut(true);
                }
            }
        }
        else
        {
            for(FileElementView f : listItems)
            {
                f.setShowCut(false);
            }
        }
    }

    /**
     * Replaces the displayed rows with those of currentFolder. The previous load task is asked to
     * stop (it checks the flag between entries and again before adding its rows on the UI thread)
     * and every row cancels its own loading before the lists are emptied.
     */
    public void reloadFolder()
    {
        fileList.clearSelection();

        if(loadTask != null)
        {
            loadTask.stopRequested = true;
        }

        for(FileElementView item : listItems)
        {
            item.cancelLoading();
        }

        // scrollOffset holds the last vertical scroll offset of this folder (written by the scroll
        // listener). It is captured here before the list is cleared, so the new load can scroll
        // back to it.
        int scroll = currentFolder.scrollOffset;
        listItems.clear();
        fileList.clearItems();
        fileList.removePages();
        refreshLayoutControls();
        // The new task restores the captured scroll offset once its rows are laid out.
        loadTask = new FileLoadTask(currentFolder,scroll);
        loadTask.start();
    }

    /**
     * Needs at least one crumb; the root crumb added in onCreate provides it.
     */
    public void updateFolderCrumbColors()
    {
        ((TextView)folderListBox.getChildAt(folderListBox.getChildCount()-1)).setTextColor(highlightColor);

        for(int i = 0; i < folderListBox.getChildCount()-1; i++)
        {
            ((TextView)folderListBox.getChildAt(i)).setTextColor(blackTextColor);
        }
    }

    /**
     * Shows the label for the folder's order type: 1 Type, 2 Size, 3 Last modified, 4 Duration,
     * any other value Name.
     */
    public void updateOrderLabel()
    {
        switch(currentFolder.getOrderType())
        {
            default:
                orderType.setText(strings.getString(R.string.Name));
                break;

            case 1:
                orderType.setText(strings.getString(R.string.Type));
                break;

            case 2:
                orderType.setText(strings.getString(R.string.Size));
                break;

            case 3:
                orderType.setText(strings.getString(R.string.Last_modified));
                break;

            case 4:
                orderType.setText(strings.getString(R.string.Duration));
                // Order type 4 starts a background read of durations for audio and video files
                // whose duration is still 0, meaning not yet loaded. Unknown order types show
                // "Name".
                ArrayList<FileElementView> l = new ArrayList<>();

                for(FileElementView item : listItems)
                {
                    // Only files with an audio or video MIME type and a duration of 0 are
                    // collected.
                    if(!item.directory && item.entry.getMimeType() != null && (item.entry.getMimeType().startsWith("audio") || item.entry.getMimeType().startsWith("video")) && item.entry.duration == 0)
                    {
                        l.add(item);
                    }
                }

                if(l.size() > 0)
                {
                    // The folder URI lets the task skip re-sorting once the user has moved to
                    // another folder.
                    durationTask = new DurationLoadTask(l,currentFolder.getUri());
                    durationTask.start();
                }
                break;
        }
    }

    /**
     * Same pattern as setFolderBackEnabled: nothing happens when the state does not change,
     * enabling fades in and may show the paste hint, disabling fades to 0.2.
     */
    public void setPasteEnabled(boolean enabled)
    {
        if(enabled != pasteFolderButton.isEnabled())
        {
            ViewPropertyAnimator animator = pasteFolderButton.animate();

            if(enabled)
            {
                animator.alpha(1.0f).setDuration(200).start();
                if(preferences.showFolderPasteHint)
                {
                    int[] l = new int[2];
                    pasteFolderButton.getLocationInWindow(l);
                    HintBox hint = new HintBox(this);
                    hint.setHintBoxListener(this);
                    hint.show(strings.getString(R.string.folder_paste_hint),hintPasteId,l[0]+0.5f*pasteFolderButton.getWidth(), l[1]+0.5f*pasteFolderButton.getHeight());
                }
            }
            else
            {
                animator.alpha(0.2f).setDuration(200).start();
            }

            pasteFolderButton.setEnabled(enabled);
        }
    }

    /**
     * Callers test for a result below 2, which means f1 lies at or under f2.
     */
    public int comparePathDepth(Uri f1, Uri f2)
    {
        // 1 when the path of f2 is a prefix of the path of f1, 2 otherwise, 0 for empty paths

        int result = 0;

        String[] left = f1.getPathSegments().toArray(new String[]{});
        String[] right = f2.getPathSegments().toArray(new String[]{});

        // Path comparison for comparePathDepth: the left names come from f1 and the right from f2.
        // Only the last decoded path segment of each Uri is compared.
        // For a document Uri, that segment holds the whole document path with its slashes, so
        // splitting it on "/" gives the folder chain. Example: f1 "primary:Music/a/b.mp3" and f2
        // "primary:Music/a" give ["primary:Music","a","b.mp3"] and ["primary:Music","a"]. The
        // second is a prefix of the first, so the result is 1.
        String leftPath = left[left.length-1];
        String rightPath = right[right.length-1];

        String[] rightTokens = rightPath.split("/");
        String[] leftTokens = leftPath.split("/");

        // Equal paths give 1, since every right token matches; the loop only runs when the left
        // path is at least as long.
        if(leftTokens.length != 0 && rightTokens.length != 0)
        {
            result = 1;

            // A left path with fewer tokens cannot lie under the right one. Example: f1
            // "primary:Music" and f2 "primary:Music/a" give 2.
            if(leftTokens.length < rightTokens.length)
            {
                result = 2;
            }
            else
            {
                for(int i = 0; i < rightTokens.length; i++)
                {
                    if(!rightTokens[i].equals(leftTokens[i]))
                    {
                        result = 2;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Each hint id clears its own preference flag so that hint is not shown again. Dismissing the
     * file settings hint also shows the new folder hint if that one is still enabled, so the two
     * appear one after the other.
     */
    @Override
    public void onHintDismissed(int param)
    {
        if(param == hintFileSettingsId){
            preferences.showFileSettingsHint = false;

            if(preferences.showNewFolderHint)
            {
                int[] l = new int[2];
                newFolderButton.getLocationInWindow(l);
                HintBox hint = new HintBox(this);
                hint.setHintBoxListener(this);
                hint.show(strings.getString(R.string.new_folder_hint),hintNewFolderId, l[0]+0.5f*newFolderButton.getWidth(), l[1]+0.5f*newFolderButton.getHeight());
            }
        }else if(param == hintNewFolderId){
            preferences.showNewFolderHint = false;
        }else if(param == hintSortId){
            preferences.showFolderOptionsHint = false;
        }else if(param == hintFolderBackId){
            preferences.showFolderBackHint = false;
        }else if(param == hintPasteId){
            preferences.showFolderPasteHint = false;
        }else if(param == hintIconSizeId){
            preferences.showIconSizeHint = false;
        }
    }

    /**
     * While a rename is open, touches outside fileListScroller are dropped by returning false
     * without dispatching them, so other controls do not react. Inside the scroller, a touch
     * outside the name editor sets fileList.disabled so the list ignores it, and a touch on the
     * editor passes through. With no rename, the list is re-enabled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if(renamingItem != null)
        {
            boolean stealTouch = false;

            float x = ev.getX();
            float y = ev.getY();
            int[] l = new int[2];
            fileListScroller.getLocationInWindow(l);

            if(x >= l[0] && x <= l[0]+fileListScroller.getWidth())
            {
                if(y >= l[1] && y <= l[1]+fileListScroller.getHeight())
                {
                    renamingItem.nameEditor.getLocationInWindow(l);

                    if(x < l[0] || x > l[0]+renamingItem.nameEditor.getWidth())
                    {
                        stealTouch = true;
                    }
                    else
                    {
                        if(y < l[1] || y > l[1]+renamingItem.nameEditor.getHeight())
                        {
                            stealTouch = true;
                        }
                    }

                    fileList.disabled = stealTouch;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            fileList.disabled = false;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * The order matters: an open settings drawer is closed first. Otherwise, only when
     * interactive, a visible selection bar is cleared, else one folder level is popped, else the
     * activity closes. At the root it waits until the crumb scroll animation has stopped.
     */
    @Override
    public void onBackPressed()
    {
        if(drawerLayout.isDrawerOpen(settingsDrawer))
        {
            drawerLayout.closeDrawer(settingsDrawer);
        }
        else if(interactive)
        {
            //if options are active deselect all
            if(fileList.iconBar == null || fileList.iconBar.getVisibility() == View.GONE)
            {
                if(folderStack.isEmpty())
                {
                    if(!scrollAnimator.isRunning())
                    {
                        super.onBackPressed();
                    }
                }
                else
                {
                    currentFolder = (FileEntry) folderStack.pop();

                    if(folderStack.isEmpty())
                    {
                        setFolderBackEnabled(false);
                    }

                    removeLastCrumb();
                    reloadFolder();
                }
            }
            else
            {
                fileList.clearSelection();
            }
        }
    }

    /**
     * Restarts input on the text box, applies the per-row count of the new orientation, and
     * rebuilds the pages: they are removed now and addPages runs later from the list's message
     * queue rather than inside this callback.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);

        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if(inputManager != null)
        {
            inputManager.restartInput(saveFileBox);
        }

        int childPerRow;

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            childPerRow = currentFolder.getChildPerRowPortrait();
        }
        else
        {
            childPerRow = currentFolder.getChildPerRowLandscape();
        }

        fileList.setChildPerRow(childPerRow);
        settingsMenu.findElement(R.id.iconSize).setValueNumber(childPerRow);
        fileList.removePages();
        fileList.post
        (
            new Runnable()
            {
                @Override
                public void run()
                {
                    fileList.addPages();
                }
            }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        topLevel = findViewById(R.id.top_level);
        // Applies the system window top and bottom insets as margins of topLevel and returns the
        // insets unchanged.
        topLevel.setOnApplyWindowInsetsListener
        (
            new View.OnApplyWindowInsetsListener()
            {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                {
                    DrawerLayout.LayoutParams l = (DrawerLayout.LayoutParams) v.getLayoutParams();
                    l.topMargin = insets.getSystemWindowInsetTop();
                    l.bottomMargin = insets.getSystemWindowInsetBottom();
                    return insets;
                }
            }
        );

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    settingsPress(v);
                }
            }
        );
        //HACK: Extract underlying ImageButton toolbar button to include in hint targets
        int count = toolbar.getChildCount();
        View cand;
        ImageButton button;

        // The navigation button is found by identity of its drawable with the toolbar's navigation
        // icon, so that the first hint can be anchored on it.
        for(int i = 0; i < count; i++)
        {
            cand = toolbar.getChildAt(i);

            if(cand instanceof ImageButton)
            {
                button = (ImageButton) cand;
                if(button.getDrawable() == toolbar.getNavigationIcon())
                {
                    menuButton = button;
                }
            }
        }
        // Its click sound is turned off; settingsPress plays Feedback.playKeyFeedback instead.
        menuButton.setId(View.generateViewId());
        menuButton.setSoundEffectsEnabled(false);

        // Keyboard navigation clusters exist from Android O.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            toolbar.setKeyboardNavigationCluster(false);
        }

        toolbar.setTouchscreenBlocksFocus(false);
        preferences = AppSettings.getInstance();
        setCutoutMode(preferences.cutoutDisplay);
        interactive = true;
        colors = ThemeColors.getInstance();
        colors.loadFileSelectColors(this);
        colors.loadFileSelectPrefs(preferences.getPreferences(this),this);

        // Keyboard stays hidden at start and the window resizes when it does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The activity starts in savedFolder; "startFolders" handling below may descend further
        // before the first load.
        currentFolder = savedFolder;

        settingsMenu = findViewById(R.id.menuTop);
        settingsMenu.setup(this);

        drawerLayout = findViewById(R.id.drawer_top_level);
        // The first nonzero slide offset after a fully closed drawer calls startPages once, and an
        // offset back to 0 calls endPageStart. Example: offsets 0, 0.1, 0.5, 0 give one startPages
        // and one endPageStart.
        drawerLayout.addDrawerListener
        (
            new DrawerLayout.SimpleDrawerListener()
            {
                @Override
                public void onDrawerSlide(View view, float slideOffset)
                {
                    super.onDrawerSlide(view, slideOffset);

                    if(view.getId() == R.id.settingsDrawer)
                    {
                        if(slideOffset > 0.0f)
                        {
                            if(drawerOffset == 0.0f)
                            {
                                fileList.startPages();
                            }
                        }
                        else
                        {
                            fileList.endPageStart();
                        }

                        drawerOffset = slideOffset;
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView)
                {
                    super.onDrawerOpened(drawerView);

                    // When the drawer opens outside touch mode, such as with a keyboard or D-pad,
                    // focus goes to the language item.
                    if(!drawerLayout.isInTouchMode())
                    {
                        findViewById(R.id.language).requestFocus();
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView)
                {
                    super.onDrawerClosed(drawerView);

                    if(drawerView.getId() == R.id.settingsDrawer)
                    {
                        settingsMenu.resetOptions();
                    }
                }
            }
        );

        settingsDrawer = findViewById(R.id.settingsDrawer);
        // A listener replaces the drawer's own inset handling, so it applies no inset padding of
        // its own and just passes the insets on.
        settingsDrawer.setOnApplyWindowInsetsListener
        (
            new View.OnApplyWindowInsetsListener()
            {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                {
                    return insets;
                }
            }
        );
        strings = AppSession.getInstance();
        strings.setLanguage(this,preferences.language);
        // Each drawable is mutated so changes made to it do not spread to other users of the same
        // resource.
        upArrow = DrawableLoader.loadDrawable(this,R.drawable.ic_up_arrow);
        downArrow = DrawableLoader.loadDrawable(this,R.drawable.ic_down_arrow);
        gridIcon = DrawableLoader.loadDrawable(this,R.drawable.ic_grid_view);
        listIcon = DrawableLoader.loadDrawable(this,R.drawable.ic_list_view);

        if(upArrow != null){upArrow = upArrow.mutate();}
        if(downArrow != null){downArrow = downArrow.mutate();}
        if(gridIcon != null){gridIcon = gridIcon.mutate();}
        if(listIcon != null){listIcon = listIcon.mutate();}

        orderType = findViewById(R.id.orderType);
        float size = getResources().getDimension(R.dimen.order_radius);
        CornerRadii radii = new CornerRadii(0,size);

        BackgroundBuilder b = new BackgroundBuilder(radii);
        // size is reused: first the corner radius, then the padding. The order label gets 0.8 of the
        // padding at top and bottom, and the direction and layout buttons get half of it on every
        // side. Example: a 10 px padding gives 8 px and 5 px.
        size = getResources().getDimensionPixelSize(R.dimen.order_padding);
        b.setPadding(0,0.8f*size,0,0.8f*size);

        StateBackground mb = new StateBackground(ResourcesCompat.getColor(getResources(),R.color.transparentselect,null),b);
        orderType.setBackground(mb);

        // Opens a SortOrderDialog with the current order preselected, anchored at the centre of
        // the label and re-anchored on reposition; a chosen order is stored in the folder and the
        // list is re-sorted.
        orderType.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Feedback.playKeyFeedback();
                    final SortOrderDialog dialog  = new SortOrderDialog(FileSelectActivity.this,currentFolder.getOrderType());
                    dialog.setListener
                    (
                        new SortOrderDialog.OrderListener()
                        {
                            @Override
                            public void onOrderSelected(int orderType)
                            {
                                currentFolder.setOrderType(orderType);
                                updateListAdapter();
                            }
                        }
                    );
                    dialog.setCancelable(true);
                    dialog.setCloseOnOutsideClick(true);
                    int[] l = new int[2];
                    orderType.getLocationInWindow(l);
                    dialog.setAnchorX(l[0]+0.5f* orderType.getWidth());
                    dialog.setAnchorY(l[1]+0.5f* orderType.getHeight());
                    dialog.setPositionListener
                    (
                        new BaseDialog.PositionListener()
                        {
                            @Override
                            public void onReposition()
                            {
                                int[] pos = new int[2];
                                orderType.getLocationInWindow(pos);
                                dialog.setAnchorX(pos[0]+0.5f* orderType.getWidth());
                                dialog.setAnchorY(pos[1]+0.5f* orderType.getHeight());
                            }
                        }
                    );
                    dialog.show();
                }
            }
        );

        orderDirection = findViewById(R.id.orderDirection);
        // The direction and layout buttons share this square builder but each gets its own
        // StateBackground.
        b = new BackgroundBuilder(new CornerRadii(0, 0));
        size*= 0.5f;
        b.setPadding(size,size,size,size);
        mb = new StateBackground
        (
            ResourcesCompat.getColor(getResources(),R.color.transparentselect,null),
            b
        );
        orderDirection.setBackground(mb);
        sortImage = findViewById(R.id.sortImage);

        orderDirection.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Feedback.playKeyFeedback();
                    // Flips the folder's direction and re-sorts; updateListAdapter also swaps the
                    // arrow icon.
                    currentFolder.toggleAscending();
                    updateListAdapter();
                }
            }
        );

        layoutTypeBox = findViewById(R.id.layout_type_box);

        mb = new StateBackground
        (
            ResourcesCompat.getColor(getResources(),R.color.transparentselect,null),
            b
        );
        layoutTypeBox.setBackground(mb);

        layoutTypeBox.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Feedback.playKeyFeedback();
                    // The pages are removed before the layout type changes and added again after
                    // it.
                    currentFolder.cycleLayoutType();
                    int layoutType = currentFolder.getLayoutType();
                    layoutTypeBox.setDrawable(layoutType == 0 ? gridIcon : listIcon);
                    fileList.removePages();
                    fileList.setLayoutType(layoutType);
                    fileList.addPages();
                }
            }
        );

        blackTextColor = ResourcesCompat.getColor(getResources(),R.color.blackText,null);
        highlightColor = Color.BLUE;
        // Intent extras: "type" sets save or load mode (default 0, save), "xmlFileType" is stored
        // in a field, and "fileExtension" sets the extension checked on typed names.
        openMode = getIntent().getIntExtra("type",0);
        xmlFileType = getIntent().getIntExtra("xmlFileType",0);
        fileExtension = getIntent().getStringExtra("fileExtension");

        if(fileExtension == null)
        {
            fileExtension = ".xml";
        }

        folderListScroller = findViewById(R.id.folderListScroller);
        folderListScroller.setSmoothScrollingEnabled(true);
        folderListBox = findViewById(R.id.folderListBox);
        fileListScroller = findViewById(R.id.fileListScroller);
        // Stores the vertical offset in the current folder on every scroll; reloadFolder reads it
        // back when the folder is shown again.
        fileListScroller.setVerticalScrollListener
        (
            new MyScrollView.VerticalScrollListener()
            {
                @Override
                public void onScroll(int newScrollY)
                {
                    currentFolder.scrollOffset = newScrollY;
                }
            }
        );

        // Requires folderListBox to have a LayoutTransition from its layout. While crumbs animate,
        // the TimeAnimator scrolls the crumb bar to the right on every frame so the newest crumb
        // stays visible; it ends with the transition.
        LayoutTransition layoutTransition = folderListBox.getLayoutTransition();
        scrollAnimator = new TimeAnimator();
        scrollAnimator.setTimeListener
        (
            new TimeAnimator.TimeListener()
            {
                @Override
                public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime)
                {
                    folderListScroller.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            }
        );

        layoutTransition.addTransitionListener
        (
            new LayoutTransition.TransitionListener()
            {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType)
                {
                        folderListScroller.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        scrollAnimator.start();
                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType)
                {
                    folderListScroller.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    scrollAnimator.end();
                }
            }
        );

        // The root crumb for the starting folder; every crumb name carries a leading "/".
        addFolderCrumb("/"+currentFolder.getDisplayName());

        saveBoxHolder = findViewById(R.id.saveBoxHolder);
        saveFileBox = findViewById(R.id.saveFileBox);
        saveFileBox.setOpenKeyboardOnFocus(false);
        saveFileBox.setBackgroundColor(Color.TRANSPARENT);
        saveFileBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        saveFileBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
        saveFileBox.setSingleLine(true);

        // Done starts save (mode 0) or load (mode 1). The action counts as handled only while
        // interactive; otherwise false lets default handling run.
        saveFileBox.setOnEditorActionListener
        (
            new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int id, KeyEvent event)
                {
                    boolean result = false;

                    if(interactive)
                    {
                        switch(openMode)
                        {
                            case 0:
                                saveFile();
                            break;

                            case 1:
                                loadFromTypedName();
                            break;
                        }

                        result = true;
                    }

                    return result;
                }
            }
        );

        saveFileBox.requestFocus();

        saveButton = findViewById(R.id.saveButton);

        switch(openMode)
        {
            case 0:
                saveButton.setText(AppSession.getInstance().getString(R.string.save));
            break;

            case 1:
                saveButton.setText(AppSession.getInstance().getString(R.string.load));
            break;
        }

        saveButton.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(interactive)
                    {
                        Feedback.playKeyFeedback();

                        switch(openMode)
                        {
                            case 0:
                                saveFile();
                            break;

                            case 1:
                                loadFromTypedName();
                            break;
                        }
                    }
                }
            }
        );

        fileList = findViewById(R.id.fileList);
        fileList.setFileListListener(new FileSelectListener(this));

        // Each folder button is two layers: a folder shape tinted with colors.folderColor and a
        // white glyph on top.
        newFolderButton = findViewById(R.id.newFolderButton);
        Drawable fb = DrawableLoader.loadDrawable(this,R.drawable.ic_folder);
        if(fb != null){fb.mutate();}
        newFolderButton.addLayer(fb, colors.folderColor);
        Drawable icon = DrawableLoader.loadDrawable(this, R.drawable.ic_new_folder);
        if(icon != null){icon.mutate();}
        newFolderButton.addLayer(icon, Color.WHITE);

        newFolderButton.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Feedback.playKeyFeedback();

                    // A new folder gets a unique name, a row, and an open name editor straight
                    // away; a null result from createDirectory does nothing.
                    if(interactive)
                    {
                        FileEntry entry = currentFolder.createDirectory(newFolderName());

                        if(entry != null)
                        {
                            FileElementView item = new FileElementView(FileSelectActivity.this,entry);
                            listItems.add(item);
                            fileList.addItem(item);
                            startRename(item);
                        }
                    }
                }
            }
        );

        folderBackButton = findViewById(R.id.folderBackButton);
        fb = DrawableLoader.loadDrawable(this, R.drawable.ic_folder);
        if(fb != null){fb.mutate();}
        folderBackButton.addLayer(fb, colors.folderColor);
        icon = DrawableLoader.loadDrawable(this, R.drawable.ic_folder_back);
        if(icon != null){icon.mutate();}
        folderBackButton.addLayer(icon, Color.WHITE);

        folderBackButton.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Feedback.playKeyFeedback();

                    // Same level pop as the back key, guarded so an empty stack cannot be popped.
                    if(interactive && !folderStack.isEmpty())
                    {
                        currentFolder = (FileEntry) folderStack.pop();

                        if(folderStack.isEmpty())
                        {
                            setFolderBackEnabled(false);
                        }

                        removeLastCrumb();
                        reloadFolder();
                    }
                }
            }
        );

        pasteFolderButton = findViewById(R.id.pasteFolderButton);
        fb = DrawableLoader.loadDrawable(this, R.drawable.ic_folder);
        if(fb != null){fb.mutate();}
        pasteFolderButton.addLayer(fb, colors.folderColor);
        icon = DrawableLoader.loadDrawable(this, R.drawable.ic_paste_folder);
        if(icon != null){icon.mutate();}
        pasteFolderButton.addLayer(icon, Color.WHITE);

        pasteFolderButton.setOnClickListener
        (
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Feedback.playKeyFeedback();

                    if(interactive)
                    {
                        // Pastes into the folder currently shown.
                        finishPaste(clipboard,pasteSource,currentFolder);
                    }
                }
            }
        );

        // Starts the paste button in its disabled, faded state until something is put on the
        // clipboard.
        setPasteEnabled(false);

        // "startFolders" uses the "folders" order of finishWithResult: index 0 is a file and the
        // rest are folders from deepest to shallowest. The loop walks from the last index down to
        // 1, so [file, B, A] opens A under the start folder, then B under A, then puts the file
        // name in the text box. A missing level stops the descent at the last good folder and
        // skips the file name.
        String[] tree = getIntent().getStringArrayExtra("startFolders");
        boolean failed = false;

        if(tree != null)
        {
            try
            {
                if(tree.length > 0)
                {
                    FileEntry entry;

                    for(int i = tree.length-1; i > 0; i--)
                    {
                        entry = FileEntry.createChild(currentFolder,this,Uri.parse(tree[i]));

                        if(entry == null || !entry.exists())
                        {
                            failed = true;
                            break;
                        }
                        else
                        {
                            folderStack.push(currentFolder);
                            addFolderCrumb("/"+entry.getDisplayName());
                            currentFolder = entry;
                        }
                    }

                    if(!failed)
                    {
                        entry = FileEntry.createChild(currentFolder,this,Uri.parse(tree[0]));

                        if(entry != null && entry.exists())
                        {
                            String fileName = entry.getDisplayName();

                            if(fileName != null)
                            {
                                saveFileBox.setText(fileName);
                                saveFileBox.setSelection(fileName.length());
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                //NOP
            }
        }

        // Back is enabled only when levels were restored above.
        setFolderBackEnabled(!folderStack.isEmpty());
        strings.applyLanguage(this);
        strings.applySettingsLanguage(this);
        colors.applyFileSelectTheme(this);
        // The first load runs after language and theme are applied, so new rows use them.
        reloadFolder();
        topLevel.getViewTreeObserver().addOnGlobalLayoutListener(new FileSelectLayoutListener(this));

        // A one-shot layout listener removes itself on the first layout and shows the settings
        // hint 300 ms later at the menu button centre, using the position read during that layout.
        if(preferences.showFileSettingsHint)
        {
            topLevel.getViewTreeObserver().addOnGlobalLayoutListener
            (
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        topLevel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int[] pos = new int[2];
                        menuButton.getLocationInWindow(pos);
                        final HintBox hint = new HintBox(FileSelectActivity.this);
                        hint.setHintBoxListener(FileSelectActivity.this);
                        topLevel.postDelayed
                        (
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    hint.show
                                    (
                                        strings.getString(R.string.file_settings_hint),
                                        hintFileSettingsId,
                                        pos[0]+0.5f*menuButton.getWidth(),
                                        pos[1]+0.5f*menuButton.getHeight()
                                    );
                                }
                            },
                            300
                        );
                    }
                }
            );
        }
    }

    /**
     * Re-applies menu setup, language and theme, then checks on a background thread whether each
     * listed entry still exists. It walks a copy of listItems made when the thread runs, skips
     * system roots, and posts each removal back to the UI thread.
     */
    @Override
    protected void onPickerResult()
    {
        settingsMenu.setup(this);
        strings.applyLanguage(this);
        strings.applySettingsLanguage(this);
        SharedPreferences pref = preferences.getPreferences(this);
        colors.loadFileSelectPrefs(pref,this);
        colors.applyFileSelectTheme(this);

        // drop list entries whose files no longer exist
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                for(final FileElementView item : new ArrayList<>(listItems))
                {
                    FileEntry entry = item.entry;

                    if(!entry.isSystemRoot && !entry.exists())
                    {
                        runOnUiThread
                        (
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    listItems.remove(item);
                                    fileList.removeItem(item);
                                }
                            }
                        );
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onFolderAdded(FileEntry newDoc){}

    /**
     * Saves the settings and theme colors each time the activity pauses, committing the editor
     * synchronously.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        preferences.save(this);
        SharedPreferences.Editor editor = preferences.getEditor(this);
        colors.saveEditorPrefs(editor);
        editor.commit();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        interactive = true;
    }

    /**
     * The haptic feedback option is hidden when there is no vibrator. Pages are added again only
     * when rows exist, balancing removePages in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Feedback.acquire(this);

        if(Feedback.vibrator == null || !Feedback.vibrator.hasVibrator())
        {
            View v = settingsMenu.findElement(R.id.hapticFeedback);
            v.setVisibility(View.GONE);
        }

        if(listItems.size() > 0)
        {
            fileList.addPages();
        }
    }

    @Override
    protected void onStop()
    {
        fileList.removePages();
        super.onStop();
        Feedback.release();
    }

    public void settingsPress(View v)
    {
        Feedback.playKeyFeedback();
        drawerLayout.openDrawer(settingsDrawer);
    }

    @Override
    public void onAllRemoved()
    {
        fileList.endPageStop();
    }

    @Override
    public void onFirstAdded()
    {
        fileList.stopPages();
    }

    /**
     * Copies element into root on the paste thread and returns the new top-level entry, or null
     * when a file copy fails. Files get the same MIME type and name and are copied in 16 KB chunks
     * while copyCancelled is false; a null result from createFile also ends in the catch, since
     * result.getUri() then throws. Folders are created, given a row when updateUi is set, and
     * filled depth-first with updateUi false, so only the top folder gets a row.
     */
    public FileEntry copyRecursive(final FileEntry root, FileEntry element, boolean updateUi, ProgressDialog dialog)
    {
        FileEntry result;
        dialog.setCurrentFile(element.getDisplayName());

        if(!element.isDirectory())
        {
            result = root.createFile(element.getMimeType(),element.getDisplayName());

            try(InputStream is = getContentResolver().openInputStream(element.getUri()); BufferedInputStream in = new BufferedInputStream(is,16*1024))
            {
                // Mode "wt" opens the target for writing and truncates it.
                try(OutputStream os = getContentResolver().openOutputStream(result.getUri(),"wt"); BufferedOutputStream out = new BufferedOutputStream(os,16*1024))
                {
                    int read;
                    byte[] buffer = new byte[16*1024];

                    // If each read fills the buffer, a 40 KB file is copied as 16384, 16384 and
                    // 8192 bytes, and each count is added to the dialog progress.
                    while(!copyCancelled)
                    {
                        read = in.read(buffer);

                        if(read == -1)
                        {
                            break;
                        }

                        out.write(buffer,0,read);
                        dialog.updateProgress(read);
                    }
                }
            }
            catch(Exception ex)
            {
                result = null;
            }
        }
        else
        {
            result = root.createDirectory(element.getDisplayName());

            final FileEntry newEntry = result;

            if(updateUi)
            {
                // The row is created on the UI thread, since this method runs on the paste thread.
                runOnUiThread
                (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            FileElementView item = new FileElementView(FileSelectActivity.this,newEntry);
                            listItems.add(item);
                            fileList.addItem(item);
                            updateListAdapter();
                        }
                    }
                );
            }

            ArrayList<FileEntry> children = element.listChildren();

            for(FileEntry child : children)
            {
                if(copyCancelled)
                {
                    break;
                }

                copyRecursive(result,child,false,dialog);
            }
        }

        return result;
    }

    /**
     * Needs at least two crumbs, because after removing the last one it highlights the new last
     * crumb; callers pop the stack first.
     */
    public void removeLastCrumb()
    {
        folderListBox.removeViewAt(folderListBox.getChildCount() - 1);
        //dont forget to reset the colors
        ((TextView)folderListBox.getChildAt(folderListBox.getChildCount()-1)).setTextColor(highlightColor);
    }

    /**
     * Color edits apply only while custom colors are on. Each known item id sets one ThemeColors
     * field and the theme is re-applied; an unknown id returns without re-applying.
     */
    @Override
    public void onValueChanged(int groupId, int itemId, final int value)
    {
        if(AppSettings.customColors)
        {
            if(itemId == R.id.themeColor)
            {
                colors.primaryColor = value;
            }
            else if(itemId == R.id.themeTextColor)
            {
                colors.textColor = value;
            }
            else if(itemId == R.id.backgroundColor)
            {
                colors.backgroundColor = value;
            }
            else if(itemId == R.id.folderColor)
            {
                colors.folderColor = value;
            }
            else if(itemId == R.id.folderOverlayColor)
            {
                colors.folderOverlayColor = value;
            }
            else if(itemId == R.id.folderTextColor)
            {
                colors.folderTextColor = value;
            }
            else if(itemId == R.id.currentTextColor)
            {
                colors.currentFolderColor = value;
            }
            else
            {
                return;
            }

            colors.applyFileSelectTheme(this);
        }
    }

    /**
     * Reset colors asks for confirmation; button 0 with commit reloads the file select colors,
     * applies them and saves them at once. Any other item is passed to handleLinkClick.
     */
    @Override
    public void onTap(int groupId, int itemId)
    {
        if(itemId == R.id.resetColors)
        {
            final ActionDialog dialog = new ActionDialog(this, R.string.reset_yes_no, 0);
            dialog.setConfirmListener
            (
                new ActionDialog.Callback()
                {
                    @Override
                    public void onResult(boolean commit, int which)
                    {
                        if(which == 0 && commit)
                        {
                            colors.loadFileSelectColors(FileSelectActivity.this);
                            colors.applyFileSelectTheme(FileSelectActivity.this);
                            SharedPreferences.Editor editor = preferences.getEditor(FileSelectActivity.this);
                            colors.saveEditorPrefs(editor);
                            editor.commit();
                        }
                    }
                }
            );
            dialog.setCancelable(true);
            dialog.setCloseOnOutsideClick(true);
            dialog.setDefaultButton(0);
            final View anchor = settingsMenu.findViewById(R.id.resetColors);
            int[] l = new int[2];
            anchor.getLocationInWindow(l);
            dialog.measure();
            // The offset centres the dialog over the reset item: an item at x 100 and 200 wide
            // with a 300 wide dialog gives 100 + 0.5 × (200 − 300) = 50.
            dialog.setOffset(l[0]+0.5f*(anchor.getWidth()-dialog.measuredWidth()),l[1]+0.5f*(anchor.getHeight()-dialog.measuredHeight()));
            dialog.setAnchorX(l[0] + 0.5f * anchor.getWidth());
            dialog.setAnchorY(l[1] + 0.5f * anchor.getHeight());
            dialog.setPositionListener
            (
                new BaseDialog.PositionListener()
                {
                    @Override
                    public void onReposition()
                    {
                        int[] pos = new int[2];
                        anchor.getLocationInWindow(pos);
                        dialog.setAnchorX(pos[0] + 0.5f * anchor.getWidth());
                        dialog.setAnchorY(pos[1] + 0.5f * anchor.getHeight());
                    }
                }
            );
            dialog.show();
        }
        else
        {
            handleLinkClick(itemId);
        }
    }

    /**
     * A language choice stores its index and re-applies texts in both the screen and the settings
     * menu. A color scheme choice stores its index, saves the current colors, then reloads and
     * applies the colors from the preferences.
     */
    @Override
    public void onTextChanged(int groupId, int itemId, int newPosition, String newValue)
    {
        if(itemId == R.id.language)
        {
            preferences.language = newPosition;
            strings.setLanguage(this,newPosition);
            strings.applyLanguage(this);
            strings.applySettingsLanguage(this);
        }
        else if(itemId == R.id.colorScheme)
        {
            preferences.colorScheme = newPosition;
            SharedPreferences.Editor editor = preferences.getEditor(this);
            colors.saveEditorPrefs(editor);
            editor.commit();
            SharedPreferences pref = preferences.getPreferences(this);
            colors.loadFileSelectPrefs(pref,this);
            colors.applyFileSelectTheme(this);
        }
    }

    /**
     * The current colors are saved while the old customColors value still holds; only then is the
     * static flag changed and the colors reloaded and applied.
     */
    @Override
    public void onToggled(int groupId, int itemId, boolean value)
    {
        if(itemId == R.id.customColors)
        {
            if(value)
            {
                settingsMenu.enableAllColorItems();
            }
            else
            {
                settingsMenu.disableAllColorItems();
            }
            SharedPreferences.Editor editor = preferences.getEditor(this);
            colors.saveEditorPrefs(editor);
            editor.commit();
            AppSettings.customColors = value;
            SharedPreferences pref = preferences.getPreferences(this);
            colors.loadFileSelectPrefs(pref,this);
            colors.applyFileSelectTheme(this);
        }
    }

    /**
     * Stores the chosen per-row count for the current orientation in the folder and applies it to
     * the list at once, showing the icon size hint while it is enabled.
     */
    @Override
    public void onSelected(int groupId, int itemId, int newValue)
    {
        if(itemId == R.id.iconSize)
        {
            if(preferences.showIconSizeHint)
            {
                View v = settingsMenu.findElement(R.id.iconSize);
                int[] l = new int[2];
                v.getLocationInWindow(l);
                HintBox hint = new HintBox(this);
                hint.setHintBoxListener(this);
                hint.show(strings.getString(R.string.icon_size_hint),hintIconSizeId, l[0]+0.5f*v.getWidth(), l[1]+0.5f*v.getHeight());
            }

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                currentFolder.setChildPerRowPortrait(newValue);
            }
            else
            {
                currentFolder.setChildPerRowLandscape(newValue);
            }

            fileList.setChildPerRow(newValue);
        }
    }

    /**
     * Reads durations for audio and video rows on a worker thread. Each item is first looked up in
     * FileEntry.durationCache by URI string; otherwise MediaMetadataRetriever reads it and the
     * cache is filled. Each result is set on the UI thread and triggers a full re-sort while the
     * same folder is still shown in duration order.
     */
    public class DurationLoadTask extends CancellableThread
    {
        Uri folderUri;
        ArrayList<FileElementView> items = new ArrayList<>();

        public DurationLoadTask(ArrayList<FileElementView> items, Uri folderUri)
        {
            // The items are copied into the task's own list, so later changes to the caller's list
            // do not affect it.
            this.items.addAll(items);
            this.folderUri = folderUri;
        }

        @Override
        public void run()
        {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            Long time;

            for(final FileElementView element : items)
            {
                if(stopRequested)
                {
                    break;
                }

                time = FileEntry.durationCache.get(element.entry.getUri().toString());

                try
                {
                    long result;

                    if(time != null)
                    {
                        result = time;
                    }
                    else
                    {
                        mmr.setDataSource(FileSelectActivity.this, element.entry.getUri());
                        // A missing duration makes parseLong throw. The catch leaves duration at
                        // 0, so the file is tried again the next time duration order is chosen.
                        result = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        FileEntry.durationCache.put(element.entry.getUri().toString(),result);
                    }

                    final long duration = result;

                    runOnUiThread
                    (
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                element.entry.duration = duration;

                                if(currentFolder.getUri().equals(folderUri) && currentFolder.getOrderType() == 4)
                                {
                                    FileComparator comparator = new FileComparator(currentFolder.getOrderType(),currentFolder.isAscending());
                                    fileList.sortItems(comparator);
                                }
                            }
                        }
                    );
                }
                catch(Exception ex)
                {
                    element.entry.duration = 0;
                }
            }

            // The retriever is released after the loop, also when the task stopped early.
            try
            {
                mmr.release();
            }
            catch(Exception ex){}
        }
    }

    /**
     * Lists a folder's children and builds their rows on a worker thread, then adds them on the UI
     * thread. Before adding, it waits for any open rename and reconciles the clipboard with the
     * fresh entries. After adding, it sorts, restores the scroll offset on the next layout and may
     * show the new folder hint.
     */
    public class FileLoadTask extends CancellableThread
    {
        FileEntry folder;
        int scrollY;
        long startTime;
        boolean messageDue = true;

        public FileLoadTask(FileEntry folder, int scrollY)
        {
            this.folder = folder;
            this.scrollY = scrollY;
        }

        @Override
        public void run()
        {
            startTime = System.currentTimeMillis();

            ArrayList<FileEntry> loadList = folder.listChildren();
            final ArrayList<FileElementView> elements = new ArrayList<>();

            for(FileEntry entry : loadList)
            {
                if(stopRequested)
                {
                    return;
                }

                // Time counts from before listChildren, so a slow listing shows the loading
                // message at the first entry; it is shown at most once per task.
                if(messageDue && (System.currentTimeMillis() - startTime) > 250)
                {
                    messageDue = false;
                    runOnUiThread
                    (
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                fileList.setShowMessage(true);
                            }
                        }
                    );
                }

                elements.add(new FileElementView(FileSelectActivity.this,entry));
            }

            if(stopRequested)
            {
                return;
            }

            // The message is hidden even if it was never shown.
            runOnUiThread
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        fileList.setShowMessage(false);
                    }
                }
            );

            // Holds back the new rows while a rename editor is open, so the list is not replaced
            // under it. The rename listener clears renamingItem and calls notifyAll on waitLock to
            // release this wait.
            // The test runs under the lock, so that notify cannot come between it and the wait.
            synchronized(waitLock)
            {
                while(renamingItem != null)
                {
                    try
                    {
                        waitLock.wait();
                    }
                    catch(InterruptedException ex){}
                }
            }

            runOnUiThread
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checked again on the UI thread, since reloadFolder may have started a
                        // newer task after this runnable was posted.
                        if(!stopRequested)
                        {
                            for(FileElementView item : elements)
                            {
                                for(int i = 0; i < clipboard.size(); i++)
                                {
                                    if(clipboard.get(i) != null && clipboard.get(i).getUri() != null)
                                    {
                                        boolean matches = clipboard.get(i).getUri().equals(item.entry.getUri());

                                        if(matches)
                                        {
                                            // Clipboard entries and the paste source are replaced
                                            // by the freshly loaded entry with the same URI, so
                                            // they refer to the same objects as the rows.
                                            clipboard.set(i,item.entry);
                                        }

                                        if(pasteSource != null)
                                        {
                                            if(pasteSource.getUri().equals(item.entry.getUri()))
                                            {
                                                pasteSource = item.entry;
                                            }
                                            // Cut markers are shown only while a paste source
                                            // exists, so only for a pending move.
                                            if(matches)
                                            {
                                                item.setShowCut(true);
                                            }
                                        }
                                    }
                                }
                            }

                            listItems.addAll(elements);
                            fileList.addItems(elements);
                            updateListAdapter();

                            fileList.addPages();
                            // The saved offset is applied on the first layout change after the
                            // rows are added, and the listener then removes itself.
                            fileList.addOnLayoutChangeListener
                            (
                                new View.OnLayoutChangeListener()
                                {
                                    @Override
                                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                                    {
                                        fileList.removeOnLayoutChangeListener(this);
                                        fileListScroller.setScrollY(scrollY);
                                    }
                                }
                            );

                            // layoutReady gates the hint so it is only placed once the screen has
                            // been laid out.
                            if(layoutReady && preferences.showNewFolderHint)
                            {
                                int[] l = new int[2];
                                newFolderButton.getLocationInWindow(l);
                                HintBox hint = new HintBox(FileSelectActivity.this);
                                hint.setHintBoxListener(FileSelectActivity.this);
                                hint.show(strings.getString(R.string.new_folder_hint),hintNewFolderId, l[0]+0.5f*newFolderButton.getWidth(), l[1]+0.5f*newFolderButton.getHeight());
                            }
                        }
                    }
                }
            );
        }
    }
}
