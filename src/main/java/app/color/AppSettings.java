/*
 * Holds the app's persisted settings in one process-wide instance and moves them between memory
 * and Android SharedPreferences. init creates the instance once, fills the fields with defaults
 * through setDefaults and then lets load overwrite each one that has a stored key, so a missing
 * key keeps its default. save writes the same keys back and commits them. Language and colour
 * scheme live in memory as indexes into the AppSession and ThemeColors tables but are stored as
 * the table values. load and save also read and write the shared FileEntry.xmlStore document next
 * to the folder lists.
 */
package app.color;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;

import java.util.ArrayList;

import BrareRo.FileEntry;
import app.filepicker.XmlDocument;
import zaltara.filemanager.R;

public class AppSettings {

    /**
     * Null until init runs; getInstance returns it as is, so a caller that runs before init gets
     * null.
     */
    private static AppSettings instance;
    public static AppSettings getInstance() {
        return instance;
    }
    /**
     * Once the instance exists, later calls do nothing, even with a different Context, so
     * prefsName stays as the first call set it.
     */
    public static void init(Context context) {
        if(instance==null) {
            instance = new AppSettings();
            instance.setDefaults(context);
            instance.load(context);
        }
    }

    public String prefsName;
    /**
     * Index into AppSession.languageValues, not the stored language code; load and save convert
     * between the two.
     */
    public int language;
    /**
     * Index into ThemeColors.themeValues; the preference file holds the theme value itself.
     */
    public int colorScheme;
    public int version;
    /**
     * Static, like vibrationLength and customColors, so it is shared outside the instance, yet
     * setDefaults and load still reset and reload it.
     */
    public static int volume;
    public static long vibrationLength;
    public long interstitialTime;
    public boolean interstitialBlocked;
    public static boolean customColors;
    public int singleColorPaste;
    public boolean autoHideVideoControls;
    public int videoControlsTime;
    public int cutoutDisplay;
    public final long pollInterval = 40;
    private AppSettings() {
    }
    /**
     * Both accessors open the preference file named by prefsName in private mode (0), so
     * setDefaults must have set prefsName first.
     */
    public SharedPreferences.Editor getEditor(Context context) {
        return context.getSharedPreferences(prefsName, 0).edit();
    }
    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(prefsName, 0);
    }
    /**
     * Must run before load: it sets prefsName, which load reads from, and creates the empty folder
     * lists that load appends to.
     */
    public void setDefaults(Context context) {
        prefsName = context.getString(R.string.save_data_string);
        language = 0;
        colorScheme = 0;
        version = 0;
        volume = 7;
        vibrationLength = 0;
        // Defaults to the time of init, so without a stored interTime the timer starts when the
        // settings are first created in this process.
        interstitialTime=System.currentTimeMillis();
        interstitialBlocked=true;
        customColors=false;
        singleColorPaste=Color.BLACK;
        autoHideVideoControls = true;
        videoControlsTime=5;
        cutoutDisplay=0x3;
        folderUris = new ArrayList();
        downloadUris = new ArrayList();
        // Null here; load replaces both with arrays, empty when no size key is stored, and save
        // treats null as size zero.
        singleColorFolders=null;
        allColorsFolders = null;
        saveFolderUri=null;
        showFileSettingsHint =true;
        showFolderPasteHint =true;
        showFolderBackHint =true;
        showNewFolderHint =true;
        showFolderOptionsHint =true;
        showFolderSelectHint =true;
        showDownloadFolderHint =true;
        showAddFolderHint =true;
        showFileFolderHint =true;
        showAddFileHint =true;
        showNewFolderMainHint =true;
        showRenameFolderWarning =true;
        showRenameFileWarning =true;
        showIconSizeHint =true;
        rootDelete=false;
    }
    public ArrayList<FileEntry> folderUris;
    public ArrayList<FileEntry> downloadUris;
    public Uri saveFolderUri;
    public String[] singleColorFolders;
    public String[] allColorsFolders;

    public boolean showFileSettingsHint;
    public boolean showFolderPasteHint;
    public boolean showFolderBackHint;
    public boolean showNewFolderHint;
    public boolean showFolderOptionsHint;
    public boolean showFolderSelectHint;
    public boolean showDownloadFolderHint;
    public boolean showAddFolderHint;
    public boolean showFileFolderHint;
    public boolean showAddFileHint;
    public boolean showNewFolderMainHint;
    public boolean showRenameFolderWarning;
    public boolean showRenameFileWarning;
    public boolean showIconSizeHint;

    public boolean rootDelete;


    /**
     * Each getter gets the current field as its default, so a key absent from the file leaves the
     * setDefaults value in place.
     */
    public void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
        // The stored value is the language code; indexOfLanguage turns it back into the index that
        // save looks up in languageValues.
        language = AppSession.getInstance().indexOfLanguage(prefs.getInt("languageCode", language));
        colorScheme = ThemeColors.getInstance().indexOfThemeValue(prefs.getInt("colorScheme", colorScheme));
        version = prefs.getInt("versionNumber", version);
        volume = prefs.getInt("volume", volume);
        vibrationLength = prefs.getLong("vibLength", vibrationLength);
        interstitialTime = prefs.getLong("interTime", interstitialTime);
        interstitialBlocked = prefs.getBoolean("interBlock", interstitialBlocked);
        customColors = prefs.getBoolean("customColors", customColors);
        singleColorPaste=prefs.getInt("singleColorPaste", singleColorPaste);
        autoHideVideoControls=prefs.getBoolean("autoDisappearVideoControls", autoHideVideoControls);
        videoControlsTime=prefs.getInt("videoControlsTime", videoControlsTime);
        cutoutDisplay=prefs.getInt("cutoutDisplay", cutoutDisplay);
        // A parse exception, a null parse result (sent to the catch by the thrown Exception) or a
        // root other than folder_info all end with a new empty folder_info document, so xmlStore
        // holds either the parsed folder_info document or a fresh one.
        try {
            String str = prefs.getString("folderInfoNew", null);
            if(str!=null) {
                FileEntry.xmlStore = XmlDocument.parseString(str);
                if(FileEntry.xmlStore==null) {
                    throw new Exception();
                }
                if(!FileEntry.xmlStore.getRoot().getTagName().equals("folder_info")) {
                    FileEntry.xmlStore=XmlDocument.create("folder_info");
                }
            } else {
                FileEntry.xmlStore=XmlDocument.create("folder_info");
            }
        }catch (Exception e) {
            FileEntry.xmlStore=XmlDocument.create("folder_info");
        }
        // Runs after xmlStore is set, so it works on the document just loaded or created.
        FileEntry.pruneStaleRoots(context);
        int i, nUris;
        // Entries are stored as a count plus indexed keys: with nUris 2, load reads folderUri0 and
        // folderUri1, and a missing key is skipped.
        nUris = prefs.getInt("nUris", 0);
        String id;
        FileEntry entry;
        boolean isNew;
        for (i = 0; i < nUris; i++) {
            id = prefs.getString("folderUri" + i, null);
            if (id != null) {
                // An entry createChild returns as null is dropped, and one whose Uri equals an
                // entry already in the list is not added again, so folderUris holds no duplicate
                // Uris.
                entry = FileEntry.createChild(null, context, Uri.parse(id));
                if(entry!=null) {
                    isNew=true;
                    for (FileEntry existing : folderUris) {
                        if (entry.getUri().equals(existing.getUri())) {
                            isNew = false;
                            break;
                        }
                    }
                    if(isNew) {
                        folderUris.add(entry);
                    }
                }
            }
        }
        // Same count-and-index scheme and duplicate check as above, with nDownloads and
        // downloadUriN keys feeding downloadUris.
        nUris = prefs.getInt("nDownloads", 0);
        for (i = 0; i < nUris; i++) {
            id = prefs.getString("downloadUri" + i, null);
            if (id != null) {
                entry = FileEntry.createChild(null, context, Uri.parse(id));
                if(entry!=null) {
                    isNew=true;
                    for (FileEntry existing : downloadUris) {
                        if (entry.getUri().equals(existing.getUri())) {
                            isNew = false;
                            break;
                        }
                    }
                    if(isNew) {
                        downloadUris.add(entry);
                    }
                }
            }
        }
        // Stays null, as setDefaults left it, when no saveFolderUri key exists.
        String uri=prefs.getString("saveFolderUri", null);
        if(uri!=null) {
            saveFolderUri=Uri.parse(uri);
        }
        // Array length comes from the size key; a slot whose key is missing stays null, and with
        // no size key the array is empty rather than null.
        nUris = prefs.getInt("singleColorFoldersSize", 0);
        singleColorFolders=new String[nUris];
        for (i = 0; i < nUris; i++) {
            id = prefs.getString("singleColorFolders" + i, null);
            singleColorFolders[i]=id;
        }
        nUris = prefs.getInt("allColorsFoldersSize", 0);
        allColorsFolders=new String[nUris];
        for (i = 0; i < nUris; i++) {
            id = prefs.getString("allColorsFolders" + i, null);
            allColorsFolders[i]=id;
        }

        this.showFileSettingsHint = prefs.getBoolean("showFileSettingsHint", showFileSettingsHint);
        this.showFolderPasteHint = prefs.getBoolean("showFolderPasteHint", showFolderPasteHint);
        this.showFolderBackHint = prefs.getBoolean("showFolderBackHint", showFolderBackHint);
        this.showNewFolderHint = prefs.getBoolean("showNewFolderHint", showNewFolderHint);
        this.showFolderOptionsHint = prefs.getBoolean("showFolderOptionsHint", showFolderOptionsHint);
        this.showFolderSelectHint = prefs.getBoolean("showFolderSelectHint", showFolderSelectHint);
        this.showDownloadFolderHint = prefs.getBoolean("showDownloadFolderHint", showDownloadFolderHint);
        this.showAddFolderHint = prefs.getBoolean("showAddFolderHint", showAddFolderHint);
        this.showFileFolderHint = prefs.getBoolean("showFileFolderHint", showFileFolderHint);
        this.showAddFileHint = prefs.getBoolean("showAddFileHint", showAddFileHint);
        // Here and at iconSizeHint the key name differs from the field name; save uses the same
        // strings, so both places must change together.
        this.showNewFolderMainHint = prefs.getBoolean("showNewFolderHintMain", showNewFolderMainHint);
        this.showRenameFolderWarning = prefs.getBoolean("showRenameFolderWarning", showRenameFolderWarning);
        this.showRenameFileWarning = prefs.getBoolean("showRenameFileWarning", showRenameFileWarning);
        this.showIconSizeHint = prefs.getBoolean("iconSizeHint", showIconSizeHint);

        this.rootDelete = prefs.getBoolean("rootDelete", rootDelete);
    }

    /**
     * Writes every value load reads, under the same key names. If a list shrinks, say from 3 to 2
     * entries, the old folderUri2 key stays in the file, but load ignores it because it reads only
     * up to the stored count.
     */
    public void save(Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(prefsName, 0).edit();
        // Turns the index back into the stored code, so language must be a valid index into
        // languageValues or the array access throws.
        prefs.putInt("languageCode", AppSession.getInstance().languageValues[language]);
        prefs.putInt("colorScheme", ThemeColors.getInstance().themeValues[colorScheme]);
        prefs.putInt("versionNumber", version);
        prefs.putInt("volume", volume);
        prefs.putLong("vibLength", vibrationLength);
        prefs.putLong("interTime", interstitialTime);
        prefs.putBoolean("interBlock", interstitialBlocked);
        prefs.putBoolean("customColors", customColors);
        prefs.putInt("singleColorPaste", singleColorPaste);
        prefs.putBoolean("autoDisappearVideoControls", autoHideVideoControls);
        prefs.putInt("videoControlsTime", videoControlsTime);
        prefs.putInt("cutoutDisplay", cutoutDisplay);

        // xmlStore must be non-null here; load sets it up before save can use it.
        prefs.putString("folderInfoNew", FileEntry.xmlStore.toString());
        // No key is written when saveFolderUri is null, so a value stored earlier is left as it
        // was.
        if(saveFolderUri!=null) {
            prefs.putString("saveFolderUri", saveFolderUri.toString());
        }
        int i;
        int nUris=folderUris.size();
        prefs.putInt("nUris", nUris);
        for (i = 0; i < nUris; i++) {
            prefs.putString("folderUri"+i, folderUris.get(i).getUri().toString());
        }
        nUris=downloadUris.size();
        prefs.putInt("nDownloads", nUris);
        for (i = 0; i < nUris; i++) {
            prefs.putString("downloadUri"+i, downloadUris.get(i).getUri().toString());
        }
        // A null array is saved as size 0, so load gets back an empty array rather than null.
        if(singleColorFolders==null) {
            nUris=0;
        } else {
            nUris = singleColorFolders.length;
        }
        prefs.putInt("singleColorFoldersSize", nUris);
        for (i = 0; i < nUris; i++) {
            prefs.putString("singleColorFolders"+i, singleColorFolders[i]);
        }
        if(allColorsFolders==null) {
            nUris=0;
        } else {
            nUris = allColorsFolders.length;
        }
        prefs.putInt("allColorsFoldersSize", nUris);
        for (i = 0; i < nUris; i++) {
            prefs.putString("allColorsFolders"+i, allColorsFolders[i]);
        }
        prefs.putBoolean("showFileSettingsHint", this.showFileSettingsHint);
        prefs.putBoolean("showFolderPasteHint", this.showFolderPasteHint);
        prefs.putBoolean("showFolderBackHint", this.showFolderBackHint);
        prefs.putBoolean("showNewFolderHint", this.showNewFolderHint);
        prefs.putBoolean("showFolderOptionsHint", this.showFolderOptionsHint);
        prefs.putBoolean("showFolderSelectHint", this.showFolderSelectHint);
        prefs.putBoolean("showDownloadFolderHint", this.showDownloadFolderHint);
        prefs.putBoolean("showAddFolderHint", this.showAddFolderHint);
        prefs.putBoolean("showFileFolderHint", this.showFileFolderHint);
        prefs.putBoolean("showAddFileHint", this.showAddFileHint);
        prefs.putBoolean("showNewFolderHintMain", this.showNewFolderMainHint);
        prefs.putBoolean("showRenameFolderWarning", this.showRenameFolderWarning);
        prefs.putBoolean("showRenameFileWarning", this.showRenameFileWarning);
        prefs.putBoolean("iconSizeHint", this.showIconSizeHint);

        prefs.putBoolean("rootDelete", rootDelete);
        // commit writes to storage synchronously on the calling thread, unlike apply.
        prefs.commit();
    }
}
