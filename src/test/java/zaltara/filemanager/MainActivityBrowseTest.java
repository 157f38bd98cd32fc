/*
 * Robolectric tests that drive MainActivity through its own views to check browsing: adding
 * locations and files through the document pickers, entering folders and leaving them by button,
 * Back and crumb, opening files in their viewers, and removing entries. The static helpers are
 * shared with MainActivityFileOpsTest. Each helper acts on a view and then idles the main looper,
 * so the folder loader and any popups settle before the next assertion. Popups are read from
 * popupHolder, where each child wraps one popup's content view. writeWav, writePng and writePdf
 * produce small files that the viewers accept.
 */
package zaltara.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import BrareRo.FileElementView;
import ZendaTix.ImageViewHolder;
import ZendaTix.MyVideoView;
import app.color.AppSettings;
import app.color.IconView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBrowseTest {
    /**
     * Directory returned by TestDocuments.install for each test; every file a test writes goes
     * below it.
     */
    File root;

    @Before
    public void setUp() throws Exception {
        root = TestDocuments.install();
    }

    /**
     * The shown cells' display names in list order; tests compare its toString, such as "[sub,
     * a.txt]", to check both content and order.
     */
    static ArrayList<String> names(MainActivity activity) {
        ArrayList<String> names = new ArrayList<>();
        for (FileElementView item : activity.fileList.items)
            names.add(item.displayName);
        return names;
    }

    static FileElementView cell(MainActivity activity, String name) {
        for (FileElementView item : activity.fileList.items)
            if (item.displayName.equals(name))
                return item;
        // The message lists what was shown, so a failing lookup reports the actual listing.
        throw new AssertionError(name + " not in " + names(activity));
    }

    /** Taps a folder cell and waits for its listing. */
    static void enter(MainActivity activity, String name) {
        cell(activity, name).performClick();
        listed(activity);
    }

    /** Waits until the folder loader has listed the shown folder. */
    static void listed(MainActivity activity) {
        // The first idle lets the click's work start. The loop then polls every 100 ms, at most
        // 100 times (about 10 s), while folderLoader is alive. The last idle lets the posted
        // listing reach the cells.
        TestDocuments.idle(500);
        for (int i = 0; i < 100 && activity.folderLoader.isAlive(); i++)
            TestDocuments.idle(100);
        TestDocuments.idle(300);
    }

    /** The content views of the shown popups, oldest first. */
    static ArrayList<View> popups(MainActivity activity) {
        ArrayList<View> popups = new ArrayList<>();
        for (int i = 0; i < activity.popupHolder.getChildCount(); i++)
            popups.add(((ViewGroup) activity.popupHolder.getChildAt(i)).getChildAt(0));
        return popups;
    }

    /** The view with this id in a shown popup, newest first, or null. */
    static View popupView(MainActivity activity, int id) {
        ArrayList<View> popups = popups(activity);
        // Searching from the newest popup means an id that appears in several stacked popups
        // resolves to the topmost one.
        for (int i = popups.size() - 1; i >= 0; i--)
            if (popups.get(i).findViewById(id) != null)
                return popups.get(i).findViewById(id);
        return null;
    }

    /** Taps a file cell; true when a popup then shows a view with this id or of this class. */
    static boolean opens(MainActivity activity, String name, int id, Class<?> type) {
        cell(activity, name).performClick();
        // The wait is short on purpose, so a viewer that closes itself later is still found.
        TestDocuments.idle(200);
        // The class test runs only when a type is given. Callers that pass View.NO_ID rely on the
        // class alone, because findViewById returns null for NO_ID.
        for (View popup : popups(activity))
            if (type != null && type.isInstance(popup))
                return true;
        return popupView(activity, id) != null;
    }

    /** Presses Back: the popup showing this view closes and the folder stays as listed. */
    static void backCloses(MainActivity activity, String listing, View shown) {
        // Both halves of the key are sent, because the platform's Back handling finishes on the up
        // of a tracked down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestDocuments.idle(1000);
        // A detached view shows that its popup has left the window; comparing the listing then
        // checks that Back did not also leave the folder.
        assertFalse(shown.isAttachedToWindow());
        assertEquals(listing, names(activity).toString());
    }

    /** Clicks the OK button of the newest popup, an ActionDialog. */
    static void confirm(MainActivity activity) {
        ArrayList<View> ok = new ArrayList<>();
        ArrayList<View> popups = popups(activity);
        // Only the newest popup is searched for the localized OK text; if it is missing, get(0)
        // throws and the test fails.
        popups.get(popups.size() - 1).findViewsWithText(ok, activity.getString(R.string.ok), View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        TestDocuments.idle(1000);
    }

    /** Long-presses a cell and picks an option of the options dialog. */
    static void option(MainActivity activity, String name, int optionId) {
        // The long press opens the options dialog; popupView then finds the option by its id
        // within that dialog.
        cell(activity, name).performLongClick();
        TestDocuments.idle(500);
        popupView(activity, optionId).performClick();
        TestDocuments.idle(1000);
    }

    /**
     * The same button starts a different picker depending on where the list is: tests expect
     * ACTION_OPEN_DOCUMENT_TREE at the top level and ACTION_OPEN_DOCUMENT inside Files.
     */
    static void pick(MainActivity activity, String action, android.net.Uri result) {
        activity.findViewById(R.id.newFolderButton).performClick();
        // Taking the next started activity also consumes it, so each pick answers exactly one
        // request.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        // The picker's answer is fed back as an OK result whose data is the chosen URI, as a
        // document provider would return it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(result));
        TestDocuments.idle(1000);
    }

    @Test
    public void addedLocationShowsAtTheTopLevel() throws Exception {
        File docs = new File(root, "docs");
        TestDocuments.write(new File(docs, "a.txt"), "a");
        MainActivity activity = TestDocuments.start(MainActivity.class);
        // A fresh start shows only the Files entry at the top level.
        assertEquals("[Files]", names(activity).toString());

        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, TestDocuments.treeUri(docs));

        assertTrue(names(activity).toString(), names(activity).contains("docs"));
    }

    @Test
    public void addedFileShowsInFiles() throws Exception {
        File file = TestDocuments.write(new File(root, "docs/a.txt"), "a");
        MainActivity activity = TestDocuments.start(MainActivity.class);
        enter(activity, "Files");
        assertEquals("[]", names(activity).toString());

        pick(activity, Intent.ACTION_OPEN_DOCUMENT, TestDocuments.documentUri(file));

        assertEquals("[a.txt]", names(activity).toString());
        // Adding the file is also persisted as exactly one entry in downloadUris.
        assertEquals(1, AppSettings.getInstance().downloadUris.size());
    }

    @Test
    public void removedEntriesLeaveTheListsNotTheDisk() throws Exception {
        File a = TestDocuments.write(new File(root, "docs/a.txt"), "a"), docs = a.getParentFile();
        MainActivity activity = TestDocuments.start(MainActivity.class);
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, TestDocuments.treeUri(docs));
        enter(activity, "Files");
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, TestDocuments.documentUri(a));

        option(activity, "a.txt", R.id.dialogRemove);
        confirm(activity);
        assertEquals("[]", names(activity).toString());
        // onBackPressed goes up from Files to the top level, and listed waits for that listing
        // before the next long press.
        activity.onBackPressed();
        listed(activity);
        option(activity, "docs", R.id.dialogRemove);
        confirm(activity);

        assertEquals("[Files]", names(activity).toString());
        assertTrue(AppSettings.getInstance().downloadUris.isEmpty() && AppSettings.getInstance().folderUris.isEmpty());
        assertTrue(a.exists());
    }

    @Test
    public void removeAllEmptiesTheTopLevelButFilesNotTheDisk() throws Exception {
        File docs = TestDocuments.write(new File(root, "docs/a.txt"), "a").getParentFile();
        File more = TestDocuments.write(new File(root, "more/b.txt"), "b").getParentFile();
        MainActivity activity = TestDocuments.start(MainActivity.class);
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, TestDocuments.treeUri(docs));
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, TestDocuments.treeUri(more));

        option(activity, "docs", R.id.dialogSelectAll);
        // Every IconView of type 1 in the selection bar is clicked; confirming it then removes the
        // selected locations.
        ViewGroup bar = activity.fileList.iconBar;
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof IconView && ((IconView) bar.getChildAt(i)).getType() == 1)
                bar.getChildAt(i).performClick();
        TestDocuments.idle(500);
        confirm(activity);

        // "Files" is never selected, so it stays.
        assertEquals("[Files]", names(activity).toString());
        assertTrue(AppSettings.getInstance().folderUris.isEmpty());
        assertTrue(new File(docs, "a.txt").exists() && new File(more, "b.txt").exists());
        // The bar is gone afterwards, so the selection mode has ended.
        assertNull(activity.fileList.iconBar);
    }

    @Test
    public void foldersOpenAndGoBackByButtonBackAndCrumb() throws Exception {
        File docs = new File(root, "docs");
        TestDocuments.write(new File(docs, "a.txt"), "a");
        TestDocuments.write(new File(docs, "sub/b.txt"), "b");
        MainActivity activity = TestDocuments.start(MainActivity.class);
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, TestDocuments.treeUri(docs));

        enter(activity, "docs");
        assertEquals("[sub, a.txt]", names(activity).toString());
        enter(activity, "sub");
        assertEquals("[b.txt]", names(activity).toString());

        // Each of the three ways back is checked from the same depth: the button, Back, and the
        // crumb.
        activity.folderBackButton.performClick();
        listed(activity);
        assertEquals("[sub, a.txt]", names(activity).toString());

        enter(activity, "sub");
        activity.onBackPressed();
        listed(activity);
        assertEquals("[sub, a.txt]", names(activity).toString());

        enter(activity, "sub");
        // The first crumb leads to the top level, which holds Files and docs, so the size is 2 and
        // the back button is disabled there.
        activity.folderListBox.getChildAt(0).performClick();
        listed(activity);
        assertTrue(names(activity).toString(), names(activity).size() == 2 && names(activity).contains("docs"));
        assertFalse(activity.folderBackButton.isEnabled());
    }

    @Test
    public void filesOpenInTheirViewers() throws Exception {
        File docs = new File(root, "docs");
        TestDocuments.write(new File(docs, "notes.txt"), "a");
        writeWav(new File(docs, "song.wav"));
        writePng(new File(docs, "pic.png"));
        // The text is not a real video, but the name alone is enough to expect MyVideoView to
        // open.
        TestDocuments.write(new File(docs, "clip.mp4"), "not really a video");
        writePdf(new File(docs, "doc.pdf"));
        TestDocuments.write(new File(docs, "z.zip"), "");
        MainActivity activity = TestDocuments.start(MainActivity.class);
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, TestDocuments.treeUri(docs));
        enter(activity, "docs");

        // A viewer that cannot play closes itself after a while: each is looked for at once.
        // Back closes the viewers and the extract menu over the same folder.
        String listing = names(activity).toString();
        assertTrue(opens(activity, "song.wav", R.id.dialogPlayPause, null));
        backCloses(activity, listing, popupView(activity, R.id.dialogPlayPause));
        assertTrue(opens(activity, "pic.png", R.id.scalableImageViewHolder, null));
        backCloses(activity, listing, popupView(activity, R.id.scalableImageViewHolder));
        assertTrue(opens(activity, "doc.pdf", R.id.pdfViewer, null));
        backCloses(activity, listing, popupView(activity, R.id.pdfViewer));
        // A zip has no viewer; tapping it shows a menu with exactly one "extract here" entry.
        cell(activity, "z.zip").performClick();
        TestDocuments.idle(200);
        ArrayList<View> extract = new ArrayList<>();
        for (View popup : popups(activity))
            popup.findViewsWithText(extract, activity.getString(R.string.extract_here), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, extract.size());
        backCloses(activity, listing, extract.get(0));
        assertTrue(opens(activity, "clip.mp4", View.NO_ID, MyVideoView.class));

        // A text file has no in-app viewer, so the activity starts an ACTION_VIEW whose data
        // carries the file's document id.
        cell(activity, "notes.txt").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(TestDocuments.idOf(new File(docs, "notes.txt")), DocumentsContract.getDocumentId(view.getData()));
    }

    /** Sets the animator duration scale, a developer setting that is 1 by default. */
    static void animatorScale(float scale) {
        // setDurationScale is a hidden static method of ValueAnimator, reached by reflection;
        // every animator's duration is multiplied by the scale, so 2 doubles each fade.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, scale));
    }

    /** A finger's tap in the middle of the view. */
    static void tap(View view) {
        // Both events share the same down time, and the up comes 50 ms later at the view's centre,
        // which reads as a short tap, not a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    @Test
    public void viewersAnswerTapsAndButtons() throws Exception {
        File docs = new File(root, "docs");
        docs.mkdirs();
        writePng(new File(docs, "pic.png"));
        TestDocuments.write(new File(docs, "a.mp4"), "a");
        TestDocuments.write(new File(docs, "second.mp4"), "b");
        // Robolectric's player takes every video as one a minute long.
        ArrayList<MediaPlayer> players = new ArrayList<>();
        // MediaInfo(60000, 0) gives every source a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each created player is collected, so the test can reach the one the video view makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity activity = TestDocuments.start(MainActivity.class);
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, TestDocuments.treeUri(docs));
        enter(activity, "docs");
        // With animations twice as long, a second tap comes while the first tap's fade still runs,
        // and the controls show again.
        animatorScale(2);
        assertTrue(opens(activity, "pic.png", R.id.scalableImageViewHolder, null));
        ImageViewHolder holder = (ImageViewHolder) popupView(activity, R.id.scalableImageViewHolder);
        tap(holder.image);
        // 400 ms falls inside the first fade at double scale, so the second tap interrupts it.
        TestDocuments.idle(400);
        tap(holder.image);
        TestDocuments.idle(1500);
        assertTrue(holder.printButton.isShown());
        animatorScale(1); // the close then fits backCloses' wait
        backCloses(activity, names(activity).toString(), holder);
        // Videos are tested at double scale again, for the same mid-fade second tap.
        animatorScale(2);

        assertTrue(opens(activity, "a.mp4", View.NO_ID, MyVideoView.class));
        // Walks up from the play/pause button until the enclosing MyVideoView.
        View playPause = popupView(activity, R.id.dialogPlayPause), video = playPause;
        while (!(video instanceof MyVideoView))
            video = (View) video.getParent();
        // No frame is drawn here, so the texture's surface is handed over as a first frame would.
        TextureView texture = (TextureView) ((ViewGroup) video).getChildAt(0);
        // A SurfaceTexture on texture name 0 is enough here, because no frame is ever drawn.
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 100, 100);
        // The newest player created is the one behind this video view.
        MediaPlayer player = players.get(players.size() - 1);
        tap(video);
        TestDocuments.idle(400);
        tap(video);
        TestDocuments.idle(1500);
        assertTrue(playPause.isShown());
        // Paused, then the next video: it plays, and a seek leaves it playing.
        playPause.performClick();
        popupView(activity, R.id.dialogNext).performClick();
        // A title of another length is measured again.
        assertTrue(popupView(activity, R.id.titleBar).isLayoutRequested());
        // A tap in the slider's middle seeks to about half of the one-minute length.
        tap(popupView(activity, R.id.mediaSlider));
        TestDocuments.idle(200);
        assertTrue(player.isPlaying());
        // The duration scale is global, so it is put back to 1 before later tests run.
        animatorScale(1);
    }

    @Test
    public void audioGoesOnAfterAFirstTrackThatFails() throws Exception {
        File docs = new File(root, "docs");
        docs.mkdirs();
        writeWav(new File(docs, "a.wav"));
        writeWav(new File(docs, "b.wav"));
        MainActivity activity = TestDocuments.start(MainActivity.class);
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, TestDocuments.treeUri(docs));
        enter(activity, "docs");
        // a cannot be played; b plays for a second, and the player closes at its end
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getApplicationContext(),
                cell(activity, "b.wav").entry.getUri()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        assertTrue(opens(activity, "a.wav", R.id.dialogPlayPause, null));
        View player = popupView(activity, R.id.dialogPlayPause);
        // At 2.5 s the player still shows, because b.wav is playing after a.wav failed; by 4 s
        // b.wav has ended and the player has closed.
        TestDocuments.idle(2500);
        assertTrue(player.isAttachedToWindow());
        TestDocuments.idle(1500);
        assertFalse(player.isAttachedToWindow());
    }

    @Test
    public void openWithStartsAChooser() throws Exception {
        File docs = new File(root, "docs");
        File notes = TestDocuments.write(new File(docs, "notes.txt"), "a");
        MainActivity activity = TestDocuments.start(MainActivity.class);
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, TestDocuments.treeUri(docs));
        enter(activity, "docs");

        option(activity, "notes.txt", R.id.dialogOpenWith);

        // Open with wraps the view intent in a chooser; the inner intent must still carry the
        // document id of notes.txt.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(TestDocuments.idOf(notes), DocumentsContract.getDocumentId(view.getData()));
    }

    /**
     * Writes a 44-byte RIFF/WAVE header for mono 16-bit PCM at 8000 Hz (byte rate 16000, block
     * align 2), followed by 800 samples. The RIFF size is 36 + 1600 = 1636, and the data size is
     * 1600. The buffer starts zeroed, so the 0.1 s of audio is silence.
     */
    static void writeWav(File file) throws Exception {
        int samples = 800;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        java.nio.file.Files.write(file.toPath(), b.array());
    }

    static void writePng(File file) throws Exception {
        // A new 4×4 ARGB bitmap is all transparent pixels; PNG is lossless, so the quality 100 has
        // no effect.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A one-page PDF, as small as a reader accepts. */
    static void writePdf(File file) throws Exception {
        // Three objects: the catalog points to the page tree (object 2), which holds one page
        // (object 3) with a 100×100 media box.
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 100 100]>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The cross-reference table covers objects 0 to 3; entry 0 is the standard free head entry
        // with generation 65535.
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each offset is taken before its object is appended, so it points at the object's
            // first byte. The first is 9, the length of "%PDF-1.4\n". Character counts equal byte
            // counts here because the text is ASCII.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj").append(objects[i]).append("endobj\n");
        }
        // startxref must give the byte offset where the xref table begins, which is the length of
        // the body written so far.
        int start = pdf.length();
        pdf.append(xref).append("trailer<</Size 4/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        TestDocuments.write(file, pdf.toString());
    }
}
