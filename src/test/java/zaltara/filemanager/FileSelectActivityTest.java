/*
 * Drives FileSelectActivity, and MainActivity where it launches the picker for a result, over real
 * files in a document tree under Robolectric. Each test builds files under a fresh colors folder,
 * opens the picker with an intent like the one MainActivity sends, then advances the clock with
 * TestDocuments.idle and waits on loadTask before reading the listed rows. Dialogs, hints and
 * toasts live in the popup holder rather than the content, so the helpers find them by walking the
 * holder's view tree for their texts.
 */
package zaltara.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import BrareRo.FileElementView;
import SettingsPackage.Settings;
import app.color.AppSession;
import app.color.AppSettings;
import app.color.IconView;
import app.color.ThemeColors;

@RunWith(RobolectricTestRunner.class)
public class FileSelectActivityTest {
    /**
     * root is the installed document root; colors is the folder handed to the picker as its save
     * folder.
     */
    File root, colors;
    Uri saveFolder;

    @Before
    public void setUp() throws Exception {
        root = TestDocuments.install();
        colors = new File(root, "colors");
        colors.mkdirs();
        Uri tree = TestDocuments.treeUri(colors);
        // Turns the tree URI into the document URI of the tree's own root, the form used both as
        // intent data and as saveFolderUri.
        saveFolder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        Application app = RuntimeEnvironment.getApplication();
        AppSession.init(app);
        ThemeColors.initInstance();
        AppSettings.init(app);
        TestDocuments.newProcess();
    }

    /** The intent MainActivity starts the picker with, the save folder set as the folder picker leaves it. */
    Intent picker(int type, String... startFolders) {
        AppSettings.getInstance().saveFolderUri = saveFolder;
        // type 0 saves and 1 loads, as the button text checked in the load test shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSelectActivity.class).setData(saveFolder)
                .putExtra("type", type).putExtra("xmlFileType", 1);
        // The extra is added only when folders are given; with none it is absent rather than an
        // empty array.
        return startFolders.length > 0 ? intent.putExtra("startFolders", startFolders) : intent;
    }

    /** Starts the picker as MainActivity does and waits for its folder's rows. */
    FileSelectActivity open(int type, String... startFolders) {
        return loaded(TestDocuments.start(FileSelectActivity.class, picker(type, startFolders)));
    }

    /** Runs the clock until the folder load has listed its rows and posted them. */
    static FileSelectActivity loaded(FileSelectActivity activity) {
        // At most 100 rounds of idle(100) while the load thread runs, then 300 more so the rows it
        // posted are laid out.
        for (int i = 0; i < 100 && activity.loadTask.isAlive(); i++)
            TestDocuments.idle(100);
        TestDocuments.idle(300);
        return activity;
    }

    /** Taps a folder cell and waits for its rows. */
    static void enter(FileSelectActivity activity, String name) {
        cell(activity, name).performClick();
        loaded(activity);
    }

    static String files(File folder) {
        String[] names = folder.list();
        // folder.list() has no fixed order, so the names are sorted into a stable string such as
        // [a.xml, b.xml].
        java.util.Arrays.sort(names);
        return java.util.Arrays.toString(names);
    }

    static FileElementView cell(FileSelectActivity activity, String name) {
        for (FileElementView item : activity.fileList.items)
            if (item.displayName.equals(name))
                return item;
        // The failure lists the shown names, so a missing cell shows what was there instead.
        throw new AssertionError(name + " not in " + names(activity));
    }

    static ArrayList<String> names(FileSelectActivity activity) {
        ArrayList<String> names = new ArrayList<>();
        for (FileElementView item : activity.fileList.items)
            names.add(item.displayName);
        return names;
    }

    /** The texts of the dialogs, hints and toasts shown in the popup holder. */
    static ArrayList<String> popupTexts(FileManagerBaseActivity activity) {
        ArrayList<String> texts = new ArrayList<>();
        collect(activity.popupHolder, null, texts);
        return texts;
    }

    /** The view of a shown dialog that carries the text. */
    static View popupView(FileManagerBaseActivity activity, String text) {
        View[] found = new View[1];
        collect(activity.popupHolder, text, found);
        assertNotNull(text + " not in " + popupTexts(activity), found[0]);
        return found[0];
    }

    @SuppressWarnings("unchecked")
    static void collect(View view, String text, Object into) {
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (text == null)
                ((ArrayList<String>) into).add(shown);
            else if (shown.equals(text))
                ((View[]) into)[0] = view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text, into);
    }

    static String text(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** The system Back key, which closes the popup on top. */
    static void backKey(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestDocuments.idle(1000);
    }

    /** Robolectric draws no frames, and the drawer slides as it is drawn: the window is drawn here. */
    static void slide(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // Drawing into an offscreen bitmap 30 times, with a 50 ms idle after each, gives the
        // drawer frames to advance its slide.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            window.draw(new Canvas(picture));
            TestDocuments.idle(50);
        }
    }

    /** A finger down and up at x, y on the view. */
    static void touch(View view, float x, float y) {
        // Both events share down time 0; the up's event time of 10 ms keeps the press a tap rather
        // than a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        TestDocuments.idle(500);
    }

    static int toolbarColor(FileManagerBaseActivity activity) {
        // The toolbar background must be a ColorDrawable, or the cast fails the test.
        return ((ColorDrawable) activity.toolbar.getBackground()).getColor();
    }

    /** Taps a settings row that offers choices and picks the one at index. */
    static void choose(FileSelectActivity activity, int row, int index) {
        activity.settingsMenu.findElement(row).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // index is used as the item id, so each choice's id has to equal its position.
        menu.getMenu().performIdentifierAction(index, 0);
        TestDocuments.idle(500);
    }

    /** Taps the toolbar's menu button and lets the settings drawer slide open. */
    static void openDrawer(FileManagerBaseActivity activity) {
        for (int i = 0; i < activity.toolbar.getChildCount(); i++)
            if (activity.toolbar.getChildAt(i) instanceof ImageButton)
                activity.toolbar.getChildAt(i).performClick();
        slide(activity);
    }

    /** Taps a settings row, which the user can do only while it is enabled. */
    static void tapRow(Settings settings, int id) {
        View row = settings.findElement(id);
        // Checking enabled first keeps performClick from reaching a row a user could not tap.
        assertTrue(row.isEnabled());
        row.performClick();
        TestDocuments.idle(500);
    }

    /** Drags along the hue strip of the shown colour picker. */
    static void pickHue(FileManagerBaseActivity activity, float position) {
        View selector = activity.popupHolder.findViewById(R.id.colorSelector);
        int w = selector.getWidth();
        // x is position times the selector's width, e.g. 0.2 on 500 px gives 100; y is fixed at
        // 0.28 of the width, 140 for 500 px.
        selector.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * position, w * 0.28f, 0));
    }

    /** Taps Save or Load in the shown save / load menu. */
    static void menu(FileManagerBaseActivity activity, int item) {
        // popupView fails the test if no shown view carries the item's text.
        popupView(activity, activity.getString(item)).performClick();
        TestDocuments.idle(500);
    }

    /**
     * Runs the picker the caller has just started for a result, as Android does: the caller is paused and
     * stopped while the user acts in the picker, then started again to receive what the picker returns.
     */
    static void pick(ActivityController<? extends Activity> caller, Consumer<FileSelectActivity> user) {
        ShadowActivity.IntentForResult started = shadowOf(caller.get()).getNextStartedActivityForResult();
        assertEquals(FileSelectActivity.class.getName(), started.intent.getComponent().getClassName());
        // The caller is paused and stopped before the picker launches, as when a new activity
        // covers it.
        caller.pause().stop();
        ActivityController<FileSelectActivity> picker = TestDocuments.launch(FileSelectActivity.class, started.intent);
        user.accept(loaded(picker.get()));
        // The user's actions must have finished the picker, or there would be no result to
        // deliver.
        assertTrue(picker.get().isFinishing());
        picker.pause();
        // Restart, receive the result, then resume: the result arrives after the caller starts
        // again and before it resumes.
        caller.restart();
        shadowOf(caller.get()).receiveResult(started.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        caller.resume();
        // The picker is stopped and destroyed only after the caller has resumed.
        picker.stop().destroy();
        TestDocuments.idle(500);
    }

    @Test
    public void savesIntoANewFileAndReopensThere() throws Exception {
        TestDocuments.write(new File(colors, "sub/old.xml"), "<a/>");
        FileSelectActivity activity = open(0);
        enter(activity, "sub");
        assertEquals("[old.xml]", names(activity).toString());

        // No extension is typed; the file checked below shows .xml is added.
        activity.saveFileBox.setText("mine");
        activity.saveButton.performClick();

        File saved = new File(colors, "sub/mine.xml");
        assertTrue(saved.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(TestDocuments.idOf(saved), DocumentsContract.getDocumentId(result.getData()));
        String[] folders = result.getStringArrayExtra("folders");
        // One entry per level opened, the save folder and sub; passing them back as startFolders
        // reopens sub.
        assertEquals(2, folders.length);

        FileSelectActivity again = open(0, folders);
        assertEquals("sub", again.currentFolder.getDisplayName());
        // The saved name is offered again in the box, now with its extension.
        assertEquals("mine.xml", again.saveFileBox.getText().toString());
        assertEquals("[mine.xml, old.xml]", names(again).toString());
    }

    @Test
    public void backButtonSystemBackAndCrumbGoUp() throws Exception {
        TestDocuments.write(new File(colors, "a/b/c.xml"), "<a/>");
        FileSelectActivity activity = open(0);
        enter(activity, "a");
        enter(activity, "b");
        assertEquals("[c.xml]", names(activity).toString());

        // Up from b shows a's rows, here the single folder b.
        activity.folderBackButton.performClick();
        loaded(activity);
        assertEquals("[b]", names(activity).toString());
        enter(activity, "b");
        // System Back inside a folder goes up one level instead of finishing.
        activity.onBackPressed();
        loaded(activity);
        assertEquals("[b]", names(activity).toString());
        enter(activity, "b");
        // Three crumbs: the save folder, a and b.
        assertEquals(3, activity.folderListBox.getChildCount());
        // The first crumb jumps straight to the save folder, leaving one crumb and a disabled back
        // button.
        activity.folderListBox.getChildAt(0).performClick();
        loaded(activity);
        assertEquals("[a]", names(activity).toString());
        assertEquals(1, activity.folderListBox.getChildCount());
        assertFalse(activity.folderBackButton.isEnabled());

        // At the top level Back finishes the picker.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overwritingAnExistingFileAsksFirst() throws Exception {
        File old = TestDocuments.write(new File(colors, "old.xml"), "<a/>");
        FileSelectActivity activity = open(0);
        cell(activity, "old.xml").performClick();
        assertEquals("old.xml", activity.saveFileBox.getText().toString());
        // Saving over an existing name does not finish yet; a confirmation dialog appears instead.
        activity.saveButton.performClick();
        TestDocuments.idle(500);
        assertFalse(activity.isFinishing());

        assertTrue(popupTexts(activity).contains(activity.getString(R.string.Overwrite_file)));
        popupView(activity, activity.getString(R.string.ok)).performClick();
        TestDocuments.idle(1000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(TestDocuments.idOf(old), DocumentsContract.getDocumentId(shadowOf(activity).getResultIntent().getData()));
        // Still one file, so the old file was written over rather than a second one added.
        assertEquals(1, colors.list().length);
    }

    @Test
    public void loadPicksTheTappedFile() throws Exception {
        File saved = TestDocuments.write(new File(colors, "saved.xml"), "<a/>");
        TestDocuments.write(new File(colors, "other.xml"), "<a/>");
        FileSelectActivity activity = open(1);
        assertEquals(activity.getString(R.string.load), activity.saveButton.getText().toString());
        cell(activity, "saved.xml").performClick();
        activity.saveButton.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(TestDocuments.idOf(saved), DocumentsContract.getDocumentId(shadowOf(activity).getResultIntent().getData()));
        // Loading adds and removes no file.
        assertEquals(2, colors.list().length);
    }

    @Test
    public void loadRefusesANameThatIsNotListed() throws Exception {
        File saved = TestDocuments.write(new File(colors, "saved.xml"), "<a/>");
        TestDocuments.write(new File(colors, "notes.txt"), "a");
        FileSelectActivity activity = open(1);
        // Each pair is a typed name and the message it must raise: a name not in the folder, and a
        // listed file of the wrong kind.
        String[][] refused = {{"missing", activity.getString(R.string.No_such_file)},
                {"notes.txt", activity.getString(R.string.Not_a_valid_file)}};
        for (String[] name : refused) {
            activity.saveFileBox.setText(name[0]);
            // The keyboard's Done action submits the name just as the button does.
            activity.saveFileBox.onEditorAction(EditorInfo.IME_ACTION_DONE);
            TestDocuments.idle(500);
            assertFalse(activity.isFinishing());
            assertTrue(popupTexts(activity).toString(), popupTexts(activity).contains(name[1]));
            TestDocuments.idle(2000);
        }
        // Typed without its extension, saved still matches saved.xml.
        activity.saveFileBox.setText("saved");
        activity.saveFileBox.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(TestDocuments.idOf(saved), DocumentsContract.getDocumentId(shadowOf(activity).getResultIntent().getData()));
    }

    /** Types a name into a cell's editor and presses Done. */
    static void typeName(FileElementView cell, String name) {
        // The cell must already be editing; this helper does not open the editor.
        assertTrue(cell.nameEditor.hasFocus());
        cell.nameEditor.setText(name);
        cell.nameEditor.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void newFolderTakesAFreeNameAndRenameKeepsTheExtension() throws Exception {
        new File(colors, "folder").mkdir();
        TestDocuments.write(new File(colors, "a.xml"), "<a/>");
        FileSelectActivity activity = open(0);
        // folder exists, so the new folder takes the next free name, folder 2.
        activity.newFolderButton.performClick();
        TestDocuments.idle(500);
        assertTrue(new File(colors, "folder 2").isDirectory());
        typeName(cell(activity, "folder 2"), "palettes");
        TestDocuments.idle(500);
        assertTrue(new File(colors, "palettes").isDirectory());

        // A long click opens the name editor on the file's cell.
        cell(activity, "a.xml").performLongClick();
        typeName(cell(activity, "a.xml"), "dark");
        TestDocuments.idle(500);
        assertTrue(new File(colors, "dark.xml").isFile());
        // Folders come before files, and dark keeps the .xml extension it had.
        assertEquals("[folder, palettes, dark.xml]", names(activity).toString());
    }

    /** Long press on one cell and drag to another: the rubber band selects both and shows the icon bar. */
    static void bandSelect(FileElementView from, FileElementView to) throws InterruptedException {
        float x = from.getWidth() / 2f, y = from.getHeight() / 2f;
        // Starts at the centre of from; the target is the same point in to, offset by the column
        // difference of the cells and the row difference of their parents.
        float toX = to.getX() - from.getX() + x, toY = ((View) to.getParent()).getY() - ((View) from.getParent()).getY() + y;
        from.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The 800 ms wait is longer than a long press needs, so the following moves drag a band
        // rather than scroll.
        Thread.sleep(800);
        from.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        from.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        from.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        from.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
        TestDocuments.idle(500);
    }

    /** Taps the icon of the given type on the selection's icon bar (0 delete, 2 select all, 3 copy,
     * 4 cut); the bar's own close icon comes first. */
    static void tapIcon(FileSelectActivity activity, int type) {
        // Walks from the last icon down to index 1, so the close icon at index 0 is never tapped;
        // nothing is clicked if no icon has the type.
        for (int i = activity.fileList.iconBar.getChildCount() - 1; i > 0; i--) {
            View icon = activity.fileList.iconBar.getChildAt(i);
            if (((IconView) icon).getType() == type) {
                icon.performClick();
                break;
            }
        }
        TestDocuments.idle(500);
    }

    @Test
    public void deleteRemovesTheSelectedFiles() throws Exception {
        for (String name : new String[]{"a.xml", "b.xml", "c.xml"})
            TestDocuments.write(new File(colors, name), "<a/>");
        FileSelectActivity activity = open(0);
        bandSelect(cell(activity, "a.xml"), cell(activity, "b.xml"));
        assertEquals(2, activity.fileList.selectedItems.size());
        tapIcon(activity, 0);

        assertEquals("[c.xml]", names(activity).toString());
        assertEquals("[c.xml]", files(colors));
        // Ending the selection removes the icon bar and leaves the field null.
        assertNull(activity.fileList.iconBar);
    }

    /** Runs the clock until the paste's progress dialog has closed. */
    static void pasted(FileSelectActivity activity) {
        String cancel = activity.getString(R.string.cancel);
        // While Cancel is among the popup texts the progress dialog is still up; at most 100
        // rounds of idle(100).
        for (int i = 0; i < 100 && popupTexts(activity).contains(cancel); i++)
            TestDocuments.idle(100);
        assertFalse(popupTexts(activity).contains(cancel));
        TestDocuments.idle(300);
    }

    @Test
    public void copyAndCutPasteIntoAnotherFolder() throws Exception {
        // Names ending in / become folders; each file holds its own name as text, so copied
        // contents can be checked.
        for (String name : new String[]{"a.xml", "b.xml", "copies/", "moved/"})
            if (name.endsWith("/"))
                new File(colors, name).mkdir();
            else
                TestDocuments.write(new File(colors, name), name);
        FileSelectActivity activity = open(0);
        // Paste stays disabled until something is copied or cut.
        assertFalse(activity.pasteFolderButton.isEnabled());
        bandSelect(cell(activity, "a.xml"), cell(activity, "b.xml"));
        tapIcon(activity, 3);
        assertTrue(activity.pasteFolderButton.isEnabled());
        enter(activity, "copies");
        activity.pasteFolderButton.performClick();
        assertTrue(popupTexts(activity).contains(activity.getString(R.string.cancel)));
        pasted(activity);
        assertEquals("[a.xml, b.xml]", names(activity).toString());
        assertEquals("b.xml", text(new File(colors, "copies/b.xml")));
        // A copy leaves its source in place.
        assertTrue(new File(colors, "a.xml").exists());

        activity.folderBackButton.performClick();
        loaded(activity);
        bandSelect(cell(activity, "a.xml"), cell(activity, "b.xml"));
        tapIcon(activity, 4);
        enter(activity, "moved");
        activity.pasteFolderButton.performClick();
        pasted(activity);
        assertEquals("[a.xml, b.xml]", names(activity).toString());
        // After the cut only the two folders are left in colors.
        assertEquals("[copies, moved]", files(colors));
        assertEquals("[a.xml, b.xml]", files(new File(colors, "moved")));
        // The cut's finishing step cleared the clipboard, so paste is disabled again.
        assertFalse(activity.pasteFolderButton.isEnabled());
    }

    @Test
    public void cancelStopsTheCopy() throws Exception {
        // 200 files make the copy long enough to be cancelled partway.
        for (int i = 0; i < 200; i++)
            TestDocuments.write(new File(colors, "big/" + i + ".xml"), "<a/>");
        new File(colors, "copies").mkdir();
        FileSelectActivity activity = open(0);
        bandSelect(cell(activity, "big"), cell(activity, "copies"));
        cell(activity, "copies").performClick();
        // The band took big and copies; tapping copies took it out again, leaving only big.
        assertEquals(1, activity.fileList.selectedItems.size());
        tapIcon(activity, 3);
        enter(activity, "copies");
        activity.pasteFolderButton.performClick();
        popupView(activity, activity.getString(R.string.cancel)).performClick();
        pasted(activity);

        File copy = new File(colors, "copies/big");
        // The copy may never have started or may have stopped early, but never holds all 200
        // files.
        assertTrue(!copy.exists() || copy.list().length < 200);
        assertEquals(200, new File(colors, "big").list().length);
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp")
    public void aCancelledCutStopsKeepsItsSourcesAndItsDialogSitsMidContent() throws Exception {
        for (String name : new String[]{"a.xml", "b.xml"})
            TestDocuments.write(new File(colors, name), name);
        new File(colors, "moved").mkdir();
        ActivityController<FileSelectActivity> controller = TestDocuments.launch(FileSelectActivity.class, picker(0));
        FileSelectActivity activity = loaded(controller.get());
        // bars on the left, top and bottom, then the screen goes off and on
        Insets bars = Insets.of(40, 60, 0, 30);
        // The same insets are given both as shown and ignoring visibility.
        activity.topLevelLayout.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), bars)
                .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars(), bars).build());
        activity.topLevelLayout.requestLayout();
        controller.pause().resume();
        TestDocuments.idle(500);
        // a cut, copied as the provider cannot move, is cancelled while its first entry is written
        TestDocuments.noMoves = true;
        bandSelect(cell(activity, "a.xml"), cell(activity, "b.xml"));
        tapIcon(activity, 4);
        enter(activity, "moved");
        // The latch stays closed until after Cancel is tapped, keeping the paste on its first
        // entry.
        TestDocuments.held = new CountDownLatch(1);
        activity.pasteFolderButton.performClick();
        TestDocuments.idle(1000);

        // its progress dialog sits in the middle of the content, beside the bars
        View dialog = activity.popupHolder.findViewById(R.id.dialogProgressBar);
        // Climbs until the view's parent is a direct child of the holder, leaving dialog as the
        // content inside its wrapper.
        while (((View) dialog.getParent()).getParent() != activity.popupHolder)
            dialog = (View) dialog.getParent();
        int[] at = new int[2], content = new int[2];
        dialog.getLocationInWindow(at);
        activity.topLevel.getLocationInWindow(content);
        // Centres are compared in window coordinates within 1 px; e.g. content at x 40 and 560
        // wide centres at 320, which the dialog's centre must match.
        assertEquals(content[0] + activity.topLevel.getWidth() / 2f, at[0] + dialog.getWidth() / 2f, 1);
        assertEquals(content[1] + activity.topLevel.getHeight() / 2f, at[1] + dialog.getHeight() / 2f, 1);

        popupView(activity, activity.getString(R.string.cancel)).performClick();
        // Released after the cancel, so the held entry can end and the task sees the cancel before
        // starting the next.
        TestDocuments.held.countDown();
        pasted(activity);
        // both sources stay, and the second entry is not started
        assertEquals("a.xml", text(new File(colors, "a.xml")));
        assertEquals("b.xml", text(new File(colors, "b.xml")));
        // At most the first entry may have reached moved.
        assertTrue(new File(colors, "moved").list().length < 2);
        // The finishing step cleared busy even though the paste was cancelled.
        assertFalse(activity.busy);
    }

    @Test
    public void sortLayoutAndIconsPerRowAreKeptForTheFolder() throws Exception {
        // Contents of 900, 90 and 1 characters give three distinct sizes.
        TestDocuments.write(new File(colors, "big.xml"), new String(new char[900]));
        TestDocuments.write(new File(colors, "mid.xml"), new String(new char[90]));
        TestDocuments.write(new File(colors, "small.xml"), "a");
        FileSelectActivity activity = open(0);
        // Name order at first, which puts big before mid before small.
        assertEquals("[big.xml, mid.xml, small.xml]", names(activity).toString());
        activity.orderType.performClick();
        TestDocuments.idle(500);
        activity.popupHolder.findViewById(R.id.dialogSize).performClick();
        TestDocuments.idle(1000);
        assertEquals("[small.xml, mid.xml, big.xml]", names(activity).toString());
        // Flipping the direction re-sorts at once, with no idle needed.
        activity.orderDirection.performClick();
        assertEquals("[big.xml, mid.xml, small.xml]", names(activity).toString());

        openDrawer(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(activity.settingsDrawer));
        int perRow = activity.fileList.childPerRow, width = cell(activity, "big.xml").getWidth();
        View iconSize = activity.settingsMenu.findElement(R.id.iconSize);
        // A touch 2 px from the right end of the icon size row adds one icon per row, so each cell
        // gets narrower.
        touch(iconSize, iconSize.getWidth() - 2, iconSize.getHeight() / 2f);
        assertEquals(perRow + 1, activity.fileList.childPerRow);
        assertTrue(cell(activity, "big.xml").getWidth() < width);
        activity.onBackPressed();
        slide(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(activity.settingsDrawer));

        activity.layoutTypeBox.performClick();
        TestDocuments.idle(500);
        // The other layout makes each cell wider than half the list.
        assertTrue(cell(activity, "big.xml").getWidth() > activity.fileList.getWidth() / 2);

        // A new picker on the same folder brings back sort type, direction, layout and icons per
        // row.
        FileSelectActivity again = open(0);
        assertEquals(activity.getString(R.string.Size), again.orderType.getText().toString());
        assertEquals("[big.xml, mid.xml, small.xml]", names(again).toString());
        assertTrue(cell(again, "big.xml").getWidth() > again.fileList.getWidth() / 2);
        assertEquals(perRow + 1, again.fileList.childPerRow);
    }

    @Test
    public void drawerLanguageSchemeCustomColourAndReset() throws Exception {
        FileSelectActivity activity = open(0);
        openDrawer(activity);
        // Choice 1 of language shows the German text; choice 0 returns to the default string.
        choose(activity, R.id.language, 1);
        assertEquals("Speichern", activity.saveButton.getText().toString());
        choose(activity, R.id.language, 0);
        assertEquals(activity.getString(R.string.save), activity.saveButton.getText().toString());
        int red = toolbarColor(activity);
        choose(activity, R.id.colorScheme, 1);
        int blue = toolbarColor(activity);
        assertNotEquals(red, blue);

        // Theme colour is disabled and the save and load row hidden until custom colours are
        // turned on.
        assertFalse(activity.settingsMenu.findElement(R.id.themeColor).isEnabled());
        assertFalse(activity.settingsMenu.findElement(R.id.saveLoadAllColors).isShown());
        tapRow(activity.settingsMenu, R.id.customColors);
        tapRow(activity.settingsMenu, R.id.themeColor);
        pickHue(activity, 0.2f);
        assertNotEquals(blue, toolbarColor(activity));
        backKey(activity);
        // Back closed the colour picker.
        assertNull(activity.popupHolder.findViewById(R.id.colorSelector));

        tapRow(activity.settingsMenu, R.id.resetColors);
        assertTrue(popupTexts(activity).contains(activity.getString(R.string.reset_yes_no)));
        popupView(activity, activity.getString(R.string.ok)).performClick();
        TestDocuments.idle(1000);
        // Reset drops the custom hue and returns to the colour of the chosen scheme.
        assertEquals(blue, toolbarColor(activity));
    }

    @Test
    public void aFolderIsNotPastedIntoItself() throws Exception {
        new File(colors, "a/inner").mkdirs();
        TestDocuments.write(new File(colors, "z.xml"), "z");
        FileSelectActivity activity = open(0);
        bandSelect(cell(activity, "a"), cell(activity, "z.xml"));
        // The band took a and z.xml; tapping z.xml took it out again, leaving only folder a.
        cell(activity, "z.xml").performClick();
        tapIcon(activity, 3);
        enter(activity, "a");
        enter(activity, "inner");
        // Pasting a into its own subfolder inner is refused with the subfolder warning.
        activity.pasteFolderButton.performClick();
        pasted(activity);
        assertTrue(popupTexts(activity).contains(activity.getString(R.string.Subfolder_warning)));
        // Nothing was written into inner.
        assertEquals(0, new File(colors, "a/inner").list().length);
    }

    @Test
    public void allColoursExportedFromMainActivityComeBackOnImport() throws Exception {
        // MainActivity hands saveFolderUri to the picker, so it is set before launch.
        AppSettings.getInstance().saveFolderUri = saveFolder;
        ActivityController<MainActivity> main = TestDocuments.launch(MainActivity.class, null);
        MainActivity activity = main.get();
        openDrawer(activity);
        tapRow(activity.settingsMenu, R.id.customColors);
        int theme = toolbarColor(activity);
        tapRow(activity.settingsMenu, R.id.saveLoadAllColors);
        menu(activity, R.string.save);
        pick(main, picker -> {
            picker.saveFileBox.setText("theme");
            picker.saveButton.performClick();
        });
        // The file's text is the failure message; the export stores the theme colour as a theme
        // attribute.
        assertTrue(text(new File(colors, "theme.xml")), text(new File(colors, "theme.xml")).contains("theme=\"" + theme + "\""));

        tapRow(activity.settingsMenu, R.id.themeColor);
        pickHue(activity, 0.5f);
        // The hue change makes the later load observable.
        assertNotEquals(theme, toolbarColor(activity));
        backKey(activity);

        tapRow(activity.settingsMenu, R.id.saveLoadAllColors);
        menu(activity, R.string.load);
        pick(main, picker -> {
            cell(picker, "theme.xml").performClick();
            picker.saveButton.performClick();
        });
        assertEquals(theme, toolbarColor(activity));
    }

    @Test
    public void oneColourSavedFromTheColourPickerComesBackOnLoad() throws Exception {
        AppSettings.getInstance().saveFolderUri = saveFolder;
        ActivityController<MainActivity> main = TestDocuments.launch(MainActivity.class, null);
        MainActivity activity = main.get();
        openDrawer(activity);
        tapRow(activity.settingsMenu, R.id.customColors);
        int theme = toolbarColor(activity);
        tapRow(activity.settingsMenu, R.id.themeColor);
        // The colour picker's own save and load button works on one colour, unlike the drawer row.
        activity.popupHolder.findViewById(R.id.saveLoadColor).performClick();
        TestDocuments.idle(500);
        menu(activity, R.string.save);
        pick(main, picker -> {
            picker.saveFileBox.setText("one");
            picker.saveButton.performClick();
        });
        // A single colour is stored as element text rather than as an attribute.
        assertTrue(text(new File(colors, "one.xml")), text(new File(colors, "one.xml")).contains(">" + theme + "<"));

        // The colour picker is still shown after the round trip, so the hue is changed directly.
        pickHue(activity, 0.5f);
        assertNotEquals(theme, toolbarColor(activity));
        activity.popupHolder.findViewById(R.id.saveLoadColor).performClick();
        TestDocuments.idle(500);
        menu(activity, R.string.load);
        pick(main, picker -> {
            cell(picker, "one.xml").performClick();
            picker.saveButton.performClick();
        });
        // Loading the file restores the toolbar colour saved before the hue change.
        assertEquals(theme, toolbarColor(activity));
    }
}
