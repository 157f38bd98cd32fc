/*
 * Provides the shared setup for the app's screens: onCreate sets up the app-wide singletons on a
 * cold start, inflates the subclass layout and registers five activity-result launchers for
 * storage-access picks. Export and import share tempSelector: both callbacks reapply its theme and
 * then set it to null, and import fails with a toast when it is null. The folder launchers take
 * persistable URI permissions and store the picked entries in AppSettings, and onFolderAdded
 * reports only entries that are new. onResume copies insets and view geometry into static fields
 * and starts a tick every two seconds, which onPause stops.
 */
package zaltara.filemanager;

import JalteLio.BaseDialog;
import JalteLio.PassAllInsetsFrameLayout;
import JalteLio.PopupWindowHolder;

import BrareRo.FileEntry;

import android.animation.TimeAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ads.AdsHelper;
import app.color.AppSession;
import app.color.AppSettings;
import app.color.ColorPickerDialog;
import app.color.HintBox;
import app.color.ThemeColors;
import app.color.ToastView;
import app.dialogs.AboutDialog;
import app.filepicker.Feedback;
import app.filepicker.UnitConverter;
import app.filepicker.XmlDocument;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileManagerBaseActivity extends AppCompatActivity
        implements PopupWindowHolder.PopupWindowHolderListener
{
    AppSettings settings;
    public FileEntry savedFolder;
    public int color;
    public PopupWindowHolder popupHolder;
    public TextView aboutText;
    /**
     * Drives the periodic tick; lastTickTime holds the animator's totalTime at the last tick and
     * is reset to 0 in onResume.
     */
    private final TimeAnimator timer = new TimeAnimator();
    private long lastTickTime = 0;
    /**
     * All launchers are registered in onCreate, because the Activity Result API requires
     * registration before the activity starts.
     */
    public ActivityResultLauncher exportLauncher;
    public ActivityResultLauncher importLauncher;
    ActivityResultLauncher fileOpenLauncher;
    public ActivityResultLauncher folderLauncher;
    ActivityResultLauncher filePickLauncher;
    /**
     * Colour picker that the export and import callbacks reapply the theme to, and that import
     * writes the parsed colour into; set to null after every export or import result.
     */
    public ColorPickerDialog tempSelector;
    public PassAllInsetsFrameLayout topLevelLayout;
    /**
     * Static, so it outlives the activity; it is reset to false only when the settings singleton
     * is missing on creation.
     */
    public static boolean adsInitialized;

    /**
     * Maps 0 to NEVER, 1 to DEFAULT and 3 to SHORT_EDGES; any other value, such as 2, leaves the
     * current mode but still reapplies the attributes. Below API 28 the call does nothing.
     */
    public void setCutoutMode(int cutoutMode)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();

            switch (cutoutMode)
            {
                case 0:
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                    break;
                case 1:
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                    break;
                case 3:
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    break;
            }

            window.setAttributes(params);
        }
    }

    /**
     * Static copies of the top-level layout's insets, refreshed on each onResume so code without
     * an activity reference can read the latest values.
     */
    public static int insetLeft;
    public static int insetTop;
    public static int insetRight;
    public static int insetBottom;
    public static int systemInsetBottom;
    public static int cutoutLeft;
    public static int cutoutTop;
    public static int cutoutRight;
    public static int cutoutBottom;
    public static int tappableInsetBottom;
    /**
     * Updated by the layout listener in onCreate; the offset is the screen location minus the
     * window location of the top-level view.
     */
    public int viewOffsetX;
    public int viewOffsetY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Static mirrors of the instance geometry, written both by the layout listener and by
     * onResume.
     */
    public static int viewOffsetX2;
    public static int viewOffsetY2;
    public static int viewWidth2;
    public static int viewHeight2;
    /**
     * paused starts true and is toggled by onResume and onPause; needsMigration is set in
     * onCreate; layoutReady is set by the global layout listeners.
     */
    boolean paused = true;
    boolean needsMigration = false;
    boolean layoutReady = false;
    /**
     * When false, the layout listener stops updating both the instance and the static geometry.
     */
    public boolean trackOffsets = true;
    public Toolbar toolbar;

    /**
     * Centres the dialog anchor on the about view in window coordinates; for example, a view at
     * (40, 100) sized 80 by 30 gives an anchor at (80, 115).
     */
    public void showAboutTooltip()
    {
        View anchor = findViewById(R.id.aboutApplication);
        AboutDialog dialog = new AboutDialog(this);

        dialog.setCancelable(true);
        dialog.setCloseOnOutsideClick(true);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        dialog.setAnchorX(location[0] + anchor.getWidth() * 0.5f);
        dialog.setAnchorY(location[1] + anchor.getHeight() * 0.5f);

        // Create and set listener
        BaseDialog.PositionListener listener = () ->
        {
            // Recomputes the same centre on each call, so the anchor follows the view if it has
            // moved since the dialog was shown.
            int[] pos = new int[2];
            anchor.getLocationInWindow(pos);
            dialog.setAnchorX(pos[0] + anchor.getWidth() * 0.5f);
            dialog.setAnchorY(pos[1] + anchor.getHeight() * 0.5f);
        };
        dialog.setPositionListener(listener);

        dialog.show();
    }

    /**
     * The layout must contain main_top_level, container, aboutApplication and top_level, because
     * onCreate looks up all four.
     */
    protected abstract int getLayoutResId();
    /**
     * Runs first in both the export and the import callbacks, before the result data is checked.
     */
    protected abstract void onPickerResult();
    /**
     * Called only when a picked entry's URI is not already in its list.
     */
    protected abstract void onFolderAdded(FileEntry folder);

    @Override

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A null instance means a fresh process, so display densities, session, theme and settings
        // are set up in that order and the instance is read again.
        settings = AppSettings.getInstance();

        if (settings == null)
        {
            adsInitialized = false;
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            UnitConverter.scaledDensity = metrics.scaledDensity;
            UnitConverter.scaleFactor = metrics.density;
            AppSession.init(this);
            ThemeColors.initInstance();
            AppSettings.init(this);
            settings = AppSettings.getInstance();
        }

        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutResId());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // On API 29 and above, turns off the contrast scrim the system would otherwise draw behind
        // the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            getWindow().setNavigationBarContrastEnforced(false);
            getWindow().setStatusBarContrastEnforced(false);
        }

        topLevelLayout = findViewById(R.id.main_top_level);

        popupHolder = findViewById(R.id.container);
        popupHolder.setPopupWindowHolderListener(this);

        // Only stored versions 1 to 11 need migration, while 0 and 12 or more do not; a stored 7
        // sets the flag and is then overwritten with 12.
        if (settings.version > 0 && 12 > settings.version)
            needsMigration = true;

        settings.version = 12;

        // Periodic tick every two seconds while the activity is resumed
        timer.setTimeListener((animation, totalTime, deltaTime) ->
        {
            // totalTime starts again from 0 on each timer.start, so after a resume the first tick
            // comes just over 2000 ms later.
            if (totalTime - lastTickTime > 2000)
            {
                Feedback.playSilentTick();
                lastTickTime = totalTime;
            }
        });

        // Writes the current colour as a "color" XML element to the picked document, and stores
        // the "folders" extra in settings first.
        exportLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>()
        {
            @Override

            public void onActivityResult(ActivityResult result)
            {
                onPickerResult();

                if (tempSelector != null)
                    tempSelector.applyTheme();

                // A result without an intent skips the file step but still clears tempSelector.
                Intent data = result.getData();

                if (data != null)
                {
                    Uri uri = data.getData();
                    settings.singleColorFolders = data.getStringArrayExtra("folders");

                    // Mode "wt" truncates any existing content before writing.
                    try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt"))
                    {
                        XmlDocument doc = XmlDocument.createWithText("color", color);

                        if (doc != null)
                            doc.write(stream);
                        else
                            throw new Exception("unable to create xml doc");

                    } catch (Exception e) {
                        new ToastView(FileManagerBaseActivity.this, R.string.Unable_to_save).show();

                        try
                        {
                            // On a failed save the document is deleted, and any error from the
                            // delete is ignored.
                            DocumentsContract.deleteDocument(getContentResolver(), uri);
                        } catch (Exception ignored) { }
                    }
                }

                // Cleared whether or not the save succeeded.
                tempSelector = null;
            }
        });
        // Reads the "color" element as a decimal int into tempSelector; a missing selector, a
        // missing tag or a bad number all reach the catch and show the Invalid_xml toast.
        importLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>()
        {
            @Override
            public void onActivityResult(ActivityResult result)
            {
                onPickerResult();

                if (tempSelector != null)
                    tempSelector.applyTheme();

                Intent data = result.getData();

                if (data != null)
                {
                    Uri uri = data.getData();
                    settings.singleColorFolders = data.getStringArrayExtra("folders");

                    try (InputStream stream = getContentResolver().openInputStream(uri))
                    {
                        if (tempSelector == null)
                            throw new Exception("no temp selector");

                        XmlDocument doc = XmlDocument.parse(stream);
                        String tagValue = doc.getTextByTag("color");

                        if (tagValue != null)
                            tempSelector.setColor(Integer.parseInt(tagValue));
                        else
                            throw new Exception("bad xml file");

                    } catch (Exception e) {
                        new ToastView(FileManagerBaseActivity.this, R.string.Invalid_xml).show();
                    }
                }
                tempSelector = null;
            }
        });

        // Sets the default save folder; the persistable read/write grant keeps the tree URI usable
        // after restarts, and both cached folder arrays are cleared.
        folderLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>()
                {
                    @Override
                    public void onActivityResult(ActivityResult result)
                    {
                        Intent data = result.getData();

                        if (data != null)
                        {
                            Uri selectedDirectoryUri = data.getData();
                            getContentResolver().takePersistableUriPermission(selectedDirectoryUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            savedFolder = FileEntry.fromTreeUri(FileManagerBaseActivity.this, selectedDirectoryUri);
                            settings.saveFolderUri = savedFolder.getUri();
                            settings.allColorsFolders = null;
                            settings.singleColorFolders = null;
                        }
                    }
                });
        // Adds a picked tree to folderUris unless an entry with an equal URI is already there.
        filePickLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>()
                {
                    @Override
                    public void onActivityResult(ActivityResult result)
                    {
                        Intent data = result.getData();

                        if (data != null)
                        {
                            Uri selectedDirectoryUri = data.getData();
                            getContentResolver().takePersistableUriPermission(selectedDirectoryUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            FileEntry folder = FileEntry.fromTreeUri(FileManagerBaseActivity.this, selectedDirectoryUri);
                            boolean isNew = true;

                            for (FileEntry dir : settings.folderUris)
                            {
                                if (folder.getUri().equals(dir.getUri()))
                                {
                                    isNew = false;
                                    break;
                                }
                            }

                            if (isNew)
                            {
                                settings.folderUris.add(folder);
                                onFolderAdded(folder);
                            }
                        }
                    }
                });

        // Handles a single document from ACTION_OPEN_DOCUMENT; a null from createChild is ignored,
        // and the entry is added to downloadUris unless its URI is already there.
        fileOpenLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>()
                {
                    @Override
                    public void onActivityResult(ActivityResult result)
                    {
                        Intent data = result.getData();

                        if (data != null)
                        {
                            Uri selectedDirectoryUri = data.getData();
                            getContentResolver().takePersistableUriPermission(selectedDirectoryUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            FileEntry folder = FileEntry.createChild(null, FileManagerBaseActivity.this, selectedDirectoryUri);

                            if (folder != null)
                            {
                                boolean isNew = true;

                                for (FileEntry dir : settings.downloadUris)
                                {
                                    if (folder.getUri().equals(dir.getUri()))
                                    {
                                        isNew = false;
                                        break;
                                    }
                                }

                                if (isNew)
                                {
                                    settings.downloadUris.add(folder);
                                    onFolderAdded(folder);
                                }
                            }
                        }
                    }
                });
        aboutText = findViewById(R.id.aboutApplication);
        aboutText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Feedback.playKeyFeedback();
                showAboutTooltip();
            }
        });

        View topLevel = findViewById(R.id.top_level);
        // Records where the window sits on screen; a window placed at screen y 120 with the view
        // at window y 0 gives viewOffsetY 120.
        topLevel.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                if (trackOffsets)
                {
                    int[] windowLoc = new int[2];
                    int[] screenLoc = new int[2];

                    v.getLocationInWindow(windowLoc);
                    v.getLocationOnScreen(screenLoc);

                    viewOffsetX = screenLoc[0] - windowLoc[0];
                    viewOffsetY = screenLoc[1] - windowLoc[1];
                    viewWidth = v.getWidth();
                    viewHeight = v.getHeight();
                    viewOffsetX2 = viewOffsetX;
                    viewOffsetY2 = viewOffsetY;
                    viewWidth2 = viewWidth;
                    viewHeight2 = viewHeight;
                }
            }
        });

        // Restores the saved folder from its stored URI; any failure leaves savedFolder null.
        if (settings.saveFolderUri != null)
        {
            try
            {
                savedFolder = FileEntry.createChild(null, this, settings.saveFolderUri);
            } catch (Exception ignored) {
                savedFolder = null;
            }
        }

        AdsHelper.initialize(this);
    }

    /**
     * Accepts any MIME type; the result goes to fileOpenLauncher.
     */
    public void launchFilePicker()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");  // all files
        fileOpenLauncher.launch(intent);
    }

    /**
     * The result goes to filePickLauncher, which adds the tree to folderUris.
     */
    public void launchTreePicker()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        filePickLauncher.launch(intent);
    }

    /**
     * Shows the hint first when the setting asks for it or forceHint is true, and opens the tree
     * picker once the hint is dismissed with any action. Clearing the flag afterwards means the
     * hint appears only once unless forced.
     */
    public void pickDefaultFolder(float pivotX, float pivotY, boolean forceHint)
    {
        if (settings.showFolderSelectHint || forceHint)
        {
            HintBox info = new HintBox(this);
            info.setIsInfoBox(true);

            info.setHintBoxListener(new HintBox.HintBoxListener()
            {
                @Override

                public void onHintDismissed(int action)
                {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    folderLauncher.launch(intent);
                }
            });

            info.show(AppSession.getInstance().getString(R.string.save_folder_message), 0, pivotX, pivotY);
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            folderLauncher.launch(intent);
        }

        settings.showFolderSelectHint = false;
    }

    /**
     * Cancelling the timer stops the ticks while the activity is not visible.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        paused = true;
        timer.cancel();
    }

    /**
     * Restarts the tick and publishes this activity's insets and last known geometry to the static
     * fields, replacing values written by any other instance.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        paused = false;
        lastTickTime = 0;
        timer.start();
        insetLeft = topLevelLayout.insetLeft;
        insetTop = topLevelLayout.insetTop;
        insetRight = topLevelLayout.insetRight;
        insetBottom = topLevelLayout.insetBottom;
        systemInsetBottom = topLevelLayout.systemInsetBottom;
        cutoutLeft = topLevelLayout.cutoutLeft;
        cutoutTop = topLevelLayout.cutoutTop;
        cutoutRight = topLevelLayout.cutoutRight;
        cutoutBottom = topLevelLayout.cutoutBottom;
        tappableInsetBottom = topLevelLayout.tappableInsetBottom;
        viewOffsetX2 = viewOffsetX;
        viewOffsetY2 = viewOffsetY;
        viewWidth2 = viewWidth;
        viewHeight2 = viewHeight;
    }
}
