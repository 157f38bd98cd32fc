/*
 * Robolectric tests of the file operations that MainActivity offers: extracting zip, tar, tgz and
 * gz archives, compressing, deleting, selecting, copying, cutting, pasting and dragging, sharing,
 * details, new folders and renaming. Each test writes real files under docs, drives the activity's
 * views, and then reads the disk back. The archive helpers use java.util.zip and Commons Compress,
 * so the app's archives are checked by code other than its own. openDocs sets the activity field
 * and must run before the instance helpers, which reuse MainActivityBrowseTest's static helpers.
 * The TestDocuments switches held, failWrites and noMoves are static, so a test that sets one
 * resets it afterwards.
 */
package zaltara.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import BrareRo.FileElementView;
import app.color.IconView;
import app.color.ToastView;
import drawables.DrawableLoader;

@RunWith(RobolectricTestRunner.class)
public class MainActivityFileOpsTest {
    /**
     * docs is created before every test, and openDocs adds it as a location.
     */
    File root, docs;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        root = TestDocuments.install();
        docs = new File(root, "docs");
        docs.mkdirs();
    }

    /** Starts the app, adds docs as a location and opens it. */
    void openDocs() {
        activity = TestDocuments.start(MainActivity.class);
        // At the top level this button starts the tree picker that pick answers with docs.
        activity.newFolderButton.performClick();
        pick(docs);
        open("docs");
    }

    void open(String folder) {
        MainActivityBrowseTest.enter(activity, folder);
    }

    /** Answers the folder or file picker. */
    void pick(File file) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A directory is answered through the tree picker and a file through the document picker;
        // the assertion checks that the activity asked for the matching one.
        boolean tree = file.isDirectory();
        assertEquals(tree ? Intent.ACTION_OPEN_DOCUMENT_TREE : Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(tree ? TestDocuments.treeUri(file) : TestDocuments.documentUri(file)));
        TestDocuments.idle(1500);
    }

    void backKey() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestDocuments.idle(1000);
    }

    /** Goes up a level. */
    void back() {
        // Goes up by calling onBackPressed directly and waits for the new listing; backKey, by
        // contrast, sends the key so an open popup can take it first.
        activity.onBackPressed();
        MainActivityBrowseTest.listed(activity);
    }

    FileElementView cell(String name) {
        return MainActivityBrowseTest.cell(activity, name);
    }

    /** Long-presses a cell and taps an entry of its options menu. */
    void option(String name, int id) {
        MainActivityBrowseTest.option(activity, name, id);
    }

    void click(View view) {
        view.performClick();
        TestDocuments.idle(1000);
    }

    /** Taps the text shown in the topmost dialog that has it. */
    void press(int text) {
        // A missing text leaves nothing to click, so the test fails at once.
        click(find(activity.popupHolder, activity.getString(text)));
    }

    static TextView find(View view, String text) {
        // isShown skips texts in views that are hidden or not attached, so only a visible button
        // can match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown())
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    boolean shows(int text) {
        return find(activity.popupHolder, activity.getString(text)) != null;
    }

    void newFolder() {
        activity.newFolderButton.performClick();
        TestDocuments.idle(500);
    }

    /** Types a name into a cell's editor and ends with Done. */
    void type(FileElementView item, String name) {
        // onEditorAction with IME_ACTION_DONE runs the editor's action handling, as the keyboard's
        // Done key would.
        item.nameEditor.setText(name);
        item.nameEditor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestDocuments.idle(500);
    }

    /** Writes an archive of name, text pairs (a name ending in "/" is a folder); .gz takes one text. */
    static void pack(File file, String... entries) throws IOException {
        String name = file.getName();
        OutputStream out = new FileOutputStream(file);
        // Any name ending in "gz" is gzip-wrapped first, which covers both .gz and .tgz. A .tgz
        // then falls through to the tar branch and becomes a gzipped tar.
        if (name.endsWith("gz"))
            out = new GZIPOutputStream(out);
        if (name.endsWith(".zip")) {
            ZipOutputStream zip = new ZipOutputStream(out);
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                // A zip entry name ending in "/" is a folder entry, and its text is empty.
                zip.write(entries[i + 1].getBytes("UTF-8"));
            }
            zip.close();
        } else if (name.endsWith(".gz")) {
            // A plain .gz holds only the text at entries[1]; the name at entries[0] is ignored.
            out.write(entries[1].getBytes("UTF-8"));
            out.close();
        } else {
            TarArchiveOutputStream tar = new TarArchiveOutputStream(out);
            for (int i = 0; i < entries.length; i += 2) {
                byte[] bytes = entries[i + 1].getBytes("UTF-8");
                // TarArchiveEntry treats a name ending in "/" as a folder; its size is then 0,
                // matching the empty text.
                TarArchiveEntry entry = new TarArchiveEntry(entries[i]);
                entry.setSize(bytes.length);
                tar.putArchiveEntry(entry);
                tar.write(bytes);
                tar.closeArchiveEntry();
            }
            // Closing the archive stream also closes the gzip and file streams beneath it.
            tar.close();
        }
    }

    /** An archive's content as {name=text}; a .gz holds one unnamed text. */
    static String unpack(File file) throws IOException {
        TreeMap<String, String> content = new TreeMap<>();
        String name = file.getName();
        InputStream in = new FileInputStream(file);
        // Mirrors pack: gzip is unwrapped first, and the remaining format is chosen by the same
        // name endings.
        if (name.endsWith("gz"))
            in = new GZIPInputStream(in);
        if (name.endsWith(".zip")) {
            ZipInputStream zip = new ZipInputStream(in);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                content.put(entry.getName(), text(zip));
        } else if (name.endsWith(".gz"))
            content.put("", text(in));
        else {
            TarArchiveInputStream tar = new TarArchiveInputStream(in);
            for (ArchiveEntry entry; (entry = tar.getNextEntry()) != null; )
                content.put(entry.getName(), text(tar));
        }
        in.close();
        // The TreeMap sorts the entries by name, so the result can be compared with a fixed string
        // such as PACKED.
        return content.toString();
    }

    static String text(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reading stops at end of stream; the buffer is never empty, so each read returns at least
        // one byte until -1.
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }

    /** A folder's files (and empty folders, ending in "/") as {path=text}. */
    static String tree(File folder) throws IOException {
        TreeMap<String, String> content = new TreeMap<>();
        tree(folder, "", content);
        return content.toString();
    }

    static void tree(File folder, String path, TreeMap<String, String> content) throws IOException {
        File[] children = folder.listFiles();
        // Only an empty folder below the root is recorded, as its "path/" with empty text; an
        // empty root gives {}.
        if (children.length == 0 && !path.isEmpty())
            content.put(path, "");
        for (File child : children)
            if (child.isDirectory())
                tree(child, path + child.getName() + "/", content);
            else
                content.put(path + child.getName(), read(child));
    }

    /**
     * Name/text pairs for pack; "empty/" is a folder entry.
     */
    static final String[] CONTENT = {"a.txt", "alpha", "sub/b.txt", "beta", "empty/", ""};
    /**
     * What unpack or tree should show for CONTENT once sorted by name.
     */
    static final String PACKED = "{a.txt=alpha, empty/=, sub/b.txt=beta}";

    /** Taps an archive and extracts it here (into null) or into a picked folder. */
    void extract(String name, File into) {
        click(cell(name));
        // With a target folder, choose_folder opens the tree picker, which pick then answers.
        press(into == null ? R.string.extract_here : R.string.choose_folder);
        if (into != null)
            pick(into);
        TestDocuments.idle(1000);
    }

    @Test
    public void extractHereAndIntoAFolder() throws Exception {
        File zip = new File(docs, "z.zip"), tar = new File(docs, "t.tar"), tgz = new File(docs, "t.tgz");
        pack(zip, CONTENT);
        pack(tar, CONTENT);
        pack(tgz, CONTENT);
        pack(new File(docs, "n.txt.gz"), "", "gamma");
        File out = new File(root, "out"), out2 = new File(root, "out2");
        out.mkdirs();
        out2.mkdirs();
        openDocs();

        extract("t.tar", out);
        assertEquals(PACKED, tree(out));
        // the temporary tar unpacked from the .tgz is removed afterwards
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Snapshot of the .tar files in the temp directory before the .tgz is extracted. Every
        // .tar found afterwards must be in this snapshot, so the intermediate tar did not stay.
        TreeSet<String> tars = new TreeSet<>(Arrays.asList(tmp.list((dir, name) -> name.endsWith(".tar"))));
        extract("t.tgz", out2);
        assertEquals(PACKED, tree(out2));
        assertTrue(tars.containsAll(Arrays.asList(tmp.list((dir, name) -> name.endsWith(".tar")))));
        // from the "Files" list, which is no folder, only into a picked one
        File out3 = new File(root, "out3");
        out3.mkdirs();
        back();
        open("Files");
        // Inside Files this button starts the document picker, through which z.zip is added to the
        // list.
        activity.newFolderButton.performClick();
        pick(zip);
        extract("z.zip", out3);
        assertEquals(PACKED, tree(out3));
        back();
        open("docs");
        extract("z.zip", null);
        extract("n.txt.gz", null);
        File gz = new File(docs, "n.txt.gz"), txt = new File(docs, "n.txt");
        assertEquals("gamma", read(txt));
        // Deleting the archives and n.txt must leave exactly CONTENT, which proves that "extract
        // here" wrote the zip's content into docs.
        for (File file : new File[]{zip, tar, tgz, gz, txt})
            assertTrue(file.delete());
        assertEquals(PACKED, tree(docs));
    }

    /** Cancels the progress dialog of work whose writes are held, then lets the writes go. */
    void cancel() {
        press(R.string.cancel);
        // The latch is released so the held writes can finish and the cancelled work can clean up.
        // It is then cleared so later work is not held.
        TestDocuments.held.countDown();
        TestDocuments.held = null;
        TestDocuments.idle(1000);
    }

    void rotate(String orientation) {
        // setQualifiers switches the configuration, and onConfigurationChanged is delivered to the
        // same activity instance, so the running work and its dialog stay.
        RuntimeEnvironment.setQualifiers(orientation);
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        TestDocuments.idle(500);
    }

    /** The text a DialogIconText of the progress dialog shows. */
    static String text(android.view.View view) throws Exception {
        // Reads the private field text by reflection; renaming that field makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field text = ZendaTix.DialogIconText.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(view);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void cancelledOrFailedWorkLeavesNoPartAndTheCutSourceWhole() throws Exception {
        pack(new File(docs, "n.txt.gz"), "", "gamma");
        File a = TestDocuments.write(new File(docs, "a.txt"), "alpha");
        new File(docs, "out").mkdirs();
        openDocs();

        // no partial file or archive stays, also when the screen turned meanwhile
        TestDocuments.held = new CountDownLatch(1);
        extract("n.txt.gz", null);
        rotate("+land");
        cancel();
        assertFalse(new File(docs, "n.txt").exists());
        TestDocuments.held = new CountDownLatch(1);
        // Compresses a.txt as a zip into this folder, again held and then cancelled after a
        // rotation; no a.zip may stay.
        option("a.txt", R.id.dialogCompress);
        click(activity.popupHolder.findViewById(R.id.dialogZip));
        press(R.string.into_this_folder);
        rotate("+port");
        cancel();
        assertFalse(new File(docs, "a.zip").exists());
        TestDocuments.failWrites = true;
        // With every write failing, both tar and tgz compression of out must report the failure.
        for (int format : new int[]{R.id.dialogTar, R.id.dialogTgz}) {
            option("out", R.id.dialogCompress);
            compress(format, null);
            assertTrue(shows(R.string.Unable_compress_folder));
        }
        // The folder holds only the original three entries, so no half-written archive stayed.
        assertEquals("[a.txt, n.txt.gz, out]", new TreeSet<>(Arrays.asList(docs.list())).toString());
        TestDocuments.failWrites = false;

        // a cancelled cut, copied as the provider cannot move, keeps its source
        TestDocuments.noMoves = true;
        // a.txt is cut and pasted into out; with noMoves the paste is done as a copy, so the
        // cancel must leave the source in place.
        option("a.txt", R.id.dialogCut);
        TestDocuments.held = new CountDownLatch(1);
        option("out", R.id.dialogPaste);
        cancel();
        assertEquals("alpha", read(a));
        assertTrue(MainActivityBrowseTest.names(activity).contains("a.txt"));
    }

    /** Taps an icon of the selection bar. */
    void icon(int type) {
        click(iconView(type));
    }

    /** The icons follow the bar's back arrow. */
    IconView iconView(int type) {
        // Returns the first bar icon of this type, or fails with the missing type.
        for (int i = 1; i < activity.fileList.iconBar.getChildCount(); i++)
            if (activity.fileList.iconBar.getChildAt(i) instanceof IconView && ((IconView) activity.fileList.iconBar.getChildAt(i)).getType() == type)
                return (IconView) activity.fileList.iconBar.getChildAt(i);
        throw new AssertionError("no icon " + type);
    }

    /** Picks an archive format and writes the archive here (into null) or into a picked folder. */
    void compress(int format, File into) {
        // The format button is looked up in the open compress dialog; into_this_folder writes
        // beside the source.
        click(activity.popupHolder.findViewById(format));
        press(into == null ? R.string.into_this_folder : R.string.choose_folder);
        if (into != null)
            pick(into);
        TestDocuments.idle(1000);
    }

    @Test
    public void compressFileFolderAndSelection() throws Exception {
        TestDocuments.write(new File(docs, "a.txt"), "alpha");
        TestDocuments.write(new File(docs, "c.txt"), "gamma");
        TestDocuments.write(new File(docs, "sub/b.txt"), "beta");
        new File(docs, "sub/empty").mkdirs();
        File out = new File(root, "out");
        out.mkdirs();
        openDocs();

        // from the top level, which is no folder, only into a picked one
        back();
        option("docs", R.id.dialogCompress);
        compress(R.id.dialogZip, out);
        // Compressing a location packs it under its own name, so every path starts with "docs/".
        assertEquals("{docs/a.txt=alpha, docs/c.txt=gamma, docs/sub/b.txt=beta, docs/sub/empty/=}", unpack(new File(out, "docs.zip")));
        open("docs");
        // Select all from a.txt, then the type-5 icon; the test expects the selection to be packed
        // into sub.zip without a folder prefix.
        option("a.txt", R.id.dialogSelectAll);
        icon(5);
        compress(R.id.dialogZip, null);
        assertEquals("{a.txt=alpha, c.txt=gamma, sub/b.txt=beta, sub/empty/=}", unpack(new File(docs, "sub.zip")));
        option("a.txt", R.id.dialogCompress);
        compress(R.id.dialogGZip, null);
        // A gzip of one file holds one unnamed text, keyed "" by unpack.
        assertEquals("{=alpha}", unpack(new File(docs, "a.txt.gz")));
        option("c.txt", R.id.dialogCompress);
        compress(R.id.dialogZip, out);
        assertEquals("{c.txt=gamma}", unpack(new File(out, "c.zip")));
        option("sub", R.id.dialogCompress);
        compress(R.id.dialogTar, out);
        assertEquals("{sub/b.txt=beta, sub/empty/=}", unpack(new File(out, "sub.tar")));
        option("sub", R.id.dialogCompress);
        compress(R.id.dialogTgz, null);
        assertEquals("{sub/b.txt=beta, sub/empty/=}", unpack(new File(docs, "sub.tgz")));

        // an archive may not be written inside what it packs
        option("sub", R.id.dialogCompress);
        // The target lies inside sub, so the app must refuse and write nothing there.
        compress(R.id.dialogZip, new File(docs, "sub/empty"));
        assertTrue(shows(R.string.unsafe_compress));
        assertEquals(0, new File(docs, "sub/empty").list().length);
    }

    @Test
    public void deleteOneSeveralAndAtTheTopLevelWhenAllowed() throws Exception {
        for (String name : new String[]{"a.txt", "b.txt", "c.txt", "sub/x.txt"})
            TestDocuments.write(new File(docs, name), name);
        openDocs();

        option("a.txt", R.id.dialogDelete);
        // Back dismisses the confirmation, so a.txt must stay.
        backKey();
        assertTrue(new File(docs, "a.txt").exists());
        option("a.txt", R.id.dialogDelete);
        press(R.string.ok);
        assertFalse(new File(docs, "a.txt").exists());

        // Selecting all gives b.txt, c.txt and sub, and tapping c.txt takes it out. Cancel keeps
        // all three entries; OK deletes b.txt and sub, leaving only c.txt.
        option("b.txt", R.id.dialogSelectAll);
        click(cell("c.txt"));
        icon(0);
        press(R.string.cancel);
        assertEquals(3, docs.list().length);
        icon(0);
        press(R.string.ok);
        assertEquals("[c.txt]", Arrays.toString(docs.list()));
        assertEquals("[c.txt]", MainActivityBrowseTest.names(activity).toString());
        // The selection bar is removed once the deletion finishes.
        assertNull(activity.fileList.iconBar);

        // a location is deleted only when the setting allows it
        back();
        cell("docs").performLongClick();
        TestDocuments.idle(500);
        // With rootDelete off, both the dialog's delete and the bar's type-0 icon are disabled for
        // a location.
        assertFalse(activity.popupHolder.findViewById(R.id.dialogDelete).isEnabled());
        click(activity.popupHolder.findViewById(R.id.dialogSelectAll));
        assertFalse(iconView(0).isEnabled());
        activity.onBackPressed();
        // The preference is changed in place, and the next options dialog reads it.
        activity.prefs.rootDelete = true;
        option("docs", R.id.dialogDelete);
        press(R.string.ok);
        assertFalse(docs.exists());
    }

    /**
     * Presses a cell for ms (past 750 ms a rubber band starts, before it a drag), moves the finger
     * onto another cell and lifts it there.
     */
    void drag(FileElementView from, FileElementView to, long ms) throws InterruptedException {
        // The events go to from, so the target point is measured from from's left edge. Rows
        // differ, so y uses the parents' y. The point lands in the middle of to.
        float x = to.getX() - from.getX() + to.getWidth() / 2f;
        float y = ((View) to.getParent()).getY() - ((View) from.getParent()).getY() + to.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down lands near from's top-left corner, and Thread.sleep lets real time pass, which
        // decides whether a rubber band or a drag starts.
        from.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        Thread.sleep(ms);
        // Three moves go to the target, then the finger lifts there; all share the same down time
        // and event time.
        for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            from.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        TestDocuments.idle(1000);
    }

    @Test
    public void selectCopyCutPasteAndDrag() throws Exception {
        for (String name : new String[]{"a.txt", "b.txt", "c.txt", "sub/s.txt"})
            TestDocuments.write(new File(docs, name), name);
        File dst = new File(docs, "dst");
        dst.mkdirs();
        openDocs();

        // a rubber band from a.txt over b.txt selects both; they are copied and pasted with the
        // progress dialog shown while the work runs
        drag(cell("a.txt"), cell("b.txt"), 800);
        assertEquals(2, activity.fileList.selectedItems.size());
        // a tapped-in file that is dragged and dropped is still dropped from the selection by a tap
        click(cell("c.txt"));
        drag(cell("c.txt"), cell("a.txt"), 300);
        click(cell("c.txt"));
        assertEquals(2, activity.fileList.selectedItems.size());
        // the bar takes its icons again without a second copy; an icon given a new image draws
        // it at its size and tints it alone
        ArrayList<IconView> icons = new ArrayList<>();
        for (int i = 1; i < activity.fileList.iconBar.getChildCount(); i++)
            icons.add((IconView) activity.fileList.iconBar.getChildAt(i));
        // The bar is handed its own icons again. The count of icons plus the back arrow shows that
        // none were added twice.
        activity.fileList.iconBar.setIcons(icons);
        assertEquals(icons.size() + 1, activity.fileList.iconBar.getChildCount());
        Drawable image = DrawableLoader.loadDrawable(activity, R.drawable.ic_delete).mutate();
        iconView(0).setDrawable(image);
        // A new drawable gets bounds when set, so it draws at the icon's size.
        assertFalse(image.getBounds().isEmpty());
        iconView(2).setDrawable(R.drawable.ic_folder_zip);
        // Tinting one icon's image must not tint the shared drawable that a fresh load returns.
        assertNull(DrawableLoader.loadDrawable(activity, R.drawable.ic_folder_zip).getColorFilter());
        // The type-3 icon; the later paste copies the two selected files while docs keeps them.
        icon(3);
        open("dst");
        // The writes are held, so the progress dialog, its counters and operationRunning can be
        // read while the paste runs.
        TestDocuments.held = new CountDownLatch(1);
        click(activity.pasteFolderButton);
        assertTrue(activity.popupHolder.findViewById(R.id.dialogProgressBar).isShown());
        TestDocuments.idle(300);
        assertEquals("2 files", text(activity.popupHolder.findViewById(R.id.dialogFiles)));
        assertEquals("0 folders", text(activity.popupHolder.findViewById(R.id.dialogFolders)));
        assertTrue(activity.operationRunning);
        TestDocuments.held.countDown();
        TestDocuments.idle(1000);
        assertNull(activity.popupHolder.findViewById(R.id.dialogProgressBar));
        assertFalse(activity.operationRunning);
        // After the release the dialog is gone, the work has ended, and dst holds exactly the two
        // files.
        assertEquals("{a.txt=a.txt, b.txt=b.txt}", tree(dst));
        assertEquals("[a.txt, b.txt]", MainActivityBrowseTest.names(activity).toString());
        back();

        // a cut moves
        option("c.txt", R.id.dialogCut);
        option("sub", R.id.dialogPaste);
        assertEquals("{c.txt=c.txt, s.txt=sub/s.txt}", tree(new File(docs, "sub")));
        // The cut file is gone both from disk and from the shown list.
        assertFalse(new File(docs, "c.txt").exists() || MainActivityBrowseTest.names(activity).contains("c.txt"));

        // a file dragged onto a folder moves there; the clipboard stays and no folder stays lit
        option("a.txt", R.id.dialogCopy);
        // A 300 ms hold is a drag; dropping b.txt on sub asks for confirmation before moving it.
        drag(cell("b.txt"), cell("sub"), 300);
        press(R.string.ok);
        assertEquals("{b.txt=b.txt, c.txt=c.txt, s.txt=sub/s.txt}", tree(new File(docs, "sub")));
        assertNull(activity.fileList.hoverItem);
        // The copy of a.txt taken before the drag is still on the clipboard and pastes into sub.
        option("sub", R.id.dialogPaste);
        assertEquals("{a.txt=a.txt, b.txt=b.txt, c.txt=c.txt, s.txt=sub/s.txt}", tree(new File(docs, "sub")));
    }

    /** The intent handed to the share sheet, and the document ids it streams. */
    Intent shared() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String streams(Intent send) {
        // Document ids are collected into a TreeSet, so the order of the streams does not matter.
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        TreeSet<String> ids = new TreeSet<>();
        for (Uri uri : uris)
            ids.add(DocumentsContract.getDocumentId(uri));
        return ids.toString();
    }

    String shown(int id) {
        return ((TextView) activity.popupHolder.findViewById(id)).getText().toString();
    }

    @Test
    public void shareAndDetails() throws Exception {
        TestDocuments.write(new File(docs, "a.txt"), "alpha");
        TestDocuments.write(new File(docs, "m.html"), "<p>");
        TestDocuments.write(new File(docs, "sub/b.txt"), "beta");
        TestDocuments.write(new File(docs, "sub/deeper/c.txt"), "gamma");
        openDocs();

        option("a.txt", R.id.dialogShare);
        Intent send = shared();
        // A single file is sent with ACTION_SEND, its own MIME type, and one stream.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("primary:docs/a.txt", DocumentsContract.getDocumentId((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
        // a folder shares the files below it, a selection all of its files under a common type
        option("sub", R.id.dialogShare);
        send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE + " text/plain", send.getAction() + " " + send.getType());
        assertEquals("[primary:docs/sub/b.txt, primary:docs/sub/deeper/c.txt]", streams(send));
        option("a.txt", R.id.dialogSelectAll);
        icon(6);
        send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE + " */*", send.getAction() + " " + send.getType());
        assertEquals("[primary:docs/a.txt, primary:docs/m.html, primary:docs/sub/b.txt, primary:docs/sub/deeper/c.txt]", streams(send));

        option("a.txt", R.id.dialogDetails);
        // "alpha" is 5 bytes.
        assertEquals("a.txt text/plain 5B", shown(R.id.name) + " " + shown(R.id.type) + " " + shown(R.id.size));
        backKey();
        option("sub", R.id.dialogDetails);
        assertEquals("sub folder", shown(R.id.name) + " " + shown(R.id.type));
        // sub holds one folder (deeper) and two files, b.txt (4 bytes) and c.txt (5 bytes), so 9B
        // in total.
        assertEquals("1 folders, 2 files 9B", shown(R.id.contains) + " " + shown(R.id.size));
    }

    @Test
    public void newFolderAndRename() throws Exception {
        TestDocuments.write(new File(docs, "a.txt"), "a");
        openDocs();

        newFolder();
        assertTrue(new File(docs, "folder").isDirectory());
        // Renaming a folder to its own name must succeed and keep it.
        type(cell("folder"), "folder");
        // the next name skips the names of all folders shown, also of those listed after a file
        newFolder();
        assertTrue(new File(docs, "folder 2").isDirectory());
        // a folder gone while its name is edited leaves the list
        new File(docs, "folder 2").delete();
        type(cell("folder 2"), "music");
        assertTrue(shows(R.string.unable_rename));
        // The next new folder takes the freed name "folder 2" again, and this time the rename to
        // music succeeds.
        newFolder();
        type(cell("folder 2"), "music");
        assertTrue(new File(docs, "music").isDirectory());

        // a name without its extension gets it back; one with it is kept
        option("a.txt", R.id.dialogRename);
        // "b" gets a.txt's extension back and becomes b.txt, while "c.txt" is kept as typed.
        type(cell("a.txt"), "b");
        assertTrue(new File(docs, "b.txt").exists());
        option("b.txt", R.id.dialogRename);
        type(cell("b.txt"), "c.txt");
        assertTrue(new File(docs, "c.txt").exists());

        // an empty name is refused with a message
        option("c.txt", R.id.dialogRename);
        type(cell("c.txt"), "");
        assertTrue(shows(R.string.invalid_filename));
        assertTrue(new File(docs, "c.txt").exists());
        // Folders are listed before files, each group in name order.
        assertEquals("[folder, music, c.txt]", MainActivityBrowseTest.names(activity).toString());

        // a toast shown while the last one fades out still closes on time
        TestDocuments.idle(600);
        new ToastView(activity, R.string.unable_rename).show();
        TestDocuments.idle(3500);
        assertFalse(shows(R.string.unable_rename));
    }
}
