/*
 * Drives MainActivity under Robolectric through the settings drawer, the about pane, the colour
 * pickers and the folder sort and layout controls. Each test checks both the screen and the shared
 * preferences that must outlive a restart. Tests act only through taps, clicks and answered picker
 * results, and the helpers idle the main looper after each step so posted work runs before the
 * next check. Checks on stored() follow a pause or a restart, since those are what write the
 * settings. Picker flows pair nextPicker, which takes the latest intent started for a result, with
 * answer, which sends the result back through the same pause, stop and restart cycle.
 */
package zaltara.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltara.filemanager.MainActivityBrowseTest.cell;
import static zaltara.filemanager.MainActivityBrowseTest.enter;
import static zaltara.filemanager.MainActivityBrowseTest.listed;
import static zaltara.filemanager.MainActivityBrowseTest.names;
import static zaltara.filemanager.MainActivityBrowseTest.pick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPopupMenu;

import SettingsPackage.CopyPasteColors;
import SettingsPackage.SettingsItemView;
import SettingsPackage.SingleColorSelector;
import app.color.AppSettings;
import app.color.HintBox;
import app.color.ThemeColors;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySettingsTest {
    /**
     * Top folder of the test document tree, made fresh by setUp for each test; tests create their
     * folders beneath it.
     */
    File root;
    /**
     * Controller of the activity last launched by start; restart and answer drive its lifecycle,
     * so start must run before either.
     */
    ActivityController<MainActivity> controller;

    /**
     * Launches with no intent and replaces any earlier controller, so later lifecycle calls act on
     * this newest activity.
     */
    MainActivity start() {
        controller = TestDocuments.launch(MainActivity.class, null);
        return controller.get();
    }

    /** The app closed (settings saved on pause) and started again in a new process. */
    MainActivity restart() {
        // Pause must come first because it is when settings are written; the next start must then
        // read back only what was stored.
        controller.pause().stop().destroy();
        TestDocuments.newProcess();
        return start();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the app's preference file, named by the save_data_string resource, in private mode
     * (0); tests seed it and read it directly.
     */
    static SharedPreferences stored() {
        return app().getSharedPreferences(app().getString(R.string.save_data_string), 0);
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts from a newly installed document tree, kept in root.
        root = TestDocuments.install();
        // a user who has seen the first hint (the hint test starts from a first run)
        stored().edit().putBoolean("showFileSettingsHint", false).commit();
        // The seeded flag is committed before the process reset, so the first start reads it.
        TestDocuments.newProcess();
    }

    /**
     * Finds a settings row by its view id through the drawer's settings menu; tap and step then
     * act on that row.
     */
    static SettingsItemView row(MainActivity activity, int id) {
        return activity.settingsMenu.findElement(id);
    }

    /** A finger down and up at a fraction of the view's width and height. */
    static void tap(View view, float x, float y) {
        // Both events share one down time, as one gesture needs, and the up follows 50 ms later,
        // so the pair reads as a short tap and not a long press.
        long now = SystemClock.uptimeMillis();
        // Fractions become pixels: 0.5 on a 300 px wide view taps at x = 150.
        x *= view.getWidth();
        y *= view.getHeight();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Half a second of looper time lets the handlers, popups and animations that the tap
        // posted run before the test checks anything.
        TestDocuments.idle(500);
    }

    /**
     * Taps the centre of the view.
     */
    static void tap(View view) {
        tap(view, 0.5f, 0.5f);
    }

    /** Height fraction of the colour picker's hue strip (the first of its three strips). */
    static final float HUE = 0.28f / 0.73f;

    /** The plus (+1) or minus (-1) button of a number row. */
    static void step(MainActivity activity, int id, int direction) {
        // The plus button sits near the right edge with the minus just left of it, so +1 taps at
        // 90% of the width and any other direction at 70%, both at mid height.
        tap(row(activity, id), direction > 0 ? 0.9f : 0.7f, 0.5f);
    }

    static void click(View view) {
        // performClick calls the listener without any touch handling; the idle afterwards lets the
        // dialog or popup it opens settle.
        view.performClick();
        TestDocuments.idle(1000);
    }

    /** Lets the screen draw for ms of the clock: the drawer slides only while it is drawn. */
    static void frames(MainActivity activity, long ms) {
        // A 1x1 bitmap is enough because the draw is needed only for its side effects, not its
        // pixels; the canvas clips the rest.
        Canvas screen = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // One draw per 50 ms of clock, so 1000 ms gives 20 frames.
        for (long t = 0; t < ms; t += 50) {
            activity.getWindow().getDecorView().draw(screen);
            TestDocuments.idle(50);
        }
    }

    /** Views of a type shown in the popup holder (dialogs, hints), newest last. */
    static <T extends View> ArrayList<T> shown(MainActivity activity, Class<T> type) {
        // Walks the popup holder depth first, so parents come before their children and views
        // added later come later.
        ArrayList<T> found = new ArrayList<>();
        collect(activity.popupHolder, type, found);
        return found;
    }

    static <T extends View> void collect(View view, Class<T> type, ArrayList<T> found) {
        // Only views currently shown are counted, so dismissed or hidden popups drop out.
        if (type.isInstance(view) && view.isShown())
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** Taps the newest text shown in a popup with the given string. */
    static void clickText(MainActivity activity, int text) {
        // The last match wins, so when two popups show the same text the newer one is clicked;
        // with no match last stays null and click fails.
        TextView last = null;
        for (TextView view : shown(activity, TextView.class))
            if (view.getText().toString().equals(app().getString(text)))
                last = view;
        click(last);
    }

    static int toolbarColor(MainActivity activity) {
        // The cast needs the toolbar background to be a ColorDrawable; tests compare this colour
        // to detect theme changes.
        return ((ColorDrawable) activity.toolbar.getBackground()).getColor();
    }

    static ShadowActivity.IntentForResult nextPicker(MainActivity activity) {
        // Takes the most recent activity started for a result, so each call yields a new intent,
        // or null when none is left.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The picker covers the activity (paused and stopped, as Android does) and hands back data. */
    void answer(ShadowActivity.IntentForResult picker, Intent data) {
        // The activity is paused and stopped first, as it is when another activity covers it, so
        // the result arrives while it is stopped.
        controller.pause().stop();
        // The result is always RESULT_OK; data carries the picked uri and, for the file chooser,
        // its extras.
        shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_OK, data);
        // Restart and resume bring the activity back, and the idle lets any file work started by
        // the result finish.
        controller.restart().resume();
        TestDocuments.idle(1000);
    }

    /** The tree picker opened after the save-folder hint ("OK"), answered with the folder. */
    void answerSaveFolderHint(File folder) {
        // The hint's OK button starts the tree picker; the action is checked before the folder is
        // handed back.
        clickText(controller.get(), R.string.ok);
        ShadowActivity.IntentForResult picker = nextPicker(controller.get());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        answer(picker, new Intent().setData(TestDocuments.treeUri(folder)));
    }

    static String message(HintBox hint) {
        // The hint's first child is a ScrollView wrapping the message TextView, and dismissHints
        // clicks its second child.
        return ((TextView) ((ScrollView) hint.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    static String text(File file) throws Exception {
        // Reads the whole file as UTF-8 so that exported XML can be searched for its attributes
        // and values.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void navigationButtonOpensTheDrawerAndTheLanguageIsStoredAsItsCode() {
        MainActivity activity = start();
        // The drawer slides only while the screen draws, hence the frames call before the open
        // check.
        activity.menuButton.performClick();
        frames(activity, 1000);
        assertTrue(activity.drawerLayout.isDrawerOpen(activity.settingsDrawer));

        ((TextView) activity.folderListBox.getChildAt(0)).setText("");
        tap(row(activity, R.id.language));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 is English; performIdentifierAction picks it by id, and the first folder label
        // becomes Root at once.
        assertEquals("English", menu.getMenu().getItem(0).getTitle().toString());
        menu.getMenu().performIdentifierAction(0, 0);
        assertEquals("Root", ((TextView) activity.folderListBox.getChildAt(0)).getText().toString());
        tap(row(activity, R.id.language));
        assertEquals("Deutsch", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1).getTitle().toString());
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        assertEquals("Start", ((TextView) activity.folderListBox.getChildAt(0)).getText().toString());

        // Back with the language popup still open closes both the drawer and the popup in one
        // press.
        tap(row(activity, R.id.language));
        activity.onBackPressed();
        frames(activity, 1000);
        assertFalse(activity.drawerLayout.isDrawerOpen(activity.settingsDrawer));
        assertFalse(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
        activity = restart();
        // After the restart the stored languageCode is 1, the Deutsch entry, and the German label
        // shows without any tap.
        assertEquals(1, stored().getInt("languageCode", -1));
        assertEquals("Start", ((TextView) activity.folderListBox.getChildAt(0)).getText().toString());
        tap(row(activity, R.id.language));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        assertEquals("Root", ((TextView) activity.folderListBox.getChildAt(0)).getText().toString());
        // Pause alone writes the new choice, so languageCode already reads 0 without a restart.
        controller.pause();
        assertEquals(0, stored().getInt("languageCode", -1));
    }

    @Test
    public void colourSchemeRecoloursTheScreenAndIsKept() {
        MainActivity activity = start();
        int red = toolbarColor(activity);
        tap(row(activity, R.id.colorScheme));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Every colour scheme is a menu entry, 17 in all.
        assertEquals(17, menu.getMenu().size());
        // Choosing item 1 updates the ThemeColors singleton and the toolbar at once, with no
        // restart needed.
        menu.getMenu().performIdentifierAction(1, 0);
        int blue = ThemeColors.getInstance().primaryColor;
        assertNotEquals(red, blue);
        assertEquals(blue, toolbarColor(activity));

        activity = restart();
        assertEquals(blue, toolbarColor(activity));

        // the blue dark scheme has the dark schemes' toolbar text, as the file chooser has
        tap(row(activity, R.id.colorScheme));
        // Item 12 also switches the shared text colour to the darkThemeText resource.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(12, 0);
        assertEquals(app().getColor(R.color.darkThemeText), ThemeColors.getInstance().textColor);
    }

    /**
     * These rows apply only with custom colours: the tests expect them all enabled when
     * customColors is on and all disabled when it is off.
     */
    static final int[] COLOUR_ROWS = {R.id.resetColors, R.id.themeColor, R.id.themeTextColor, R.id.backgroundColor,
            R.id.folderColor, R.id.folderOverlayColor, R.id.folderTextColor, R.id.currentTextColor, R.id.saveLoadAllColors};

    @Test
    public void customColoursEnableTheColourRowsWhosePickerRecoloursTheScreen() {
        MainActivity activity = start();
        // One tap turns customColors on, which enables every row in COLOUR_ROWS.
        tap(row(activity, R.id.customColors));
        for (int id : COLOUR_ROWS)
            assertTrue(row(activity, id).isEnabled());

        tap(row(activity, R.id.themeColor));
        // the middle of the hue strip: cyan
        tap(shown(activity, SingleColorSelector.class).get(0), 0.5f, HUE);
        float[] hsv = new float[3];
        Color.colorToHSV(toolbarColor(activity), hsv);
        // The hue, not the exact colour, is compared, within 10 degrees of 180.
        assertEquals(180, hsv[0], 10);
        int picked = toolbarColor(activity);

        activity = restart();
        assertEquals(picked, toolbarColor(activity));
        // After the restart the picked colour is still shown; tapping customColors again turns it
        // off, disables the rows and puts the scheme colour back on the toolbar.
        tap(row(activity, R.id.customColors));
        for (int id : COLOUR_ROWS)
            assertFalse(row(activity, id).isEnabled());
        assertNotEquals(picked, toolbarColor(activity));
    }

    @Test
    public void resetColoursOnceConfirmedBringsBackTheSchemeColours() {
        // Seeds custom colours with a green theme before the process starts, so the first launch
        // shows green without any tap.
        stored().edit().putBoolean("customColors", true).putInt("themeColor", Color.GREEN).commit();
        TestDocuments.newProcess();
        MainActivity activity = start();
        assertEquals(Color.GREEN, toolbarColor(activity));
        tap(row(activity, R.id.resetColors));
        // Reset acts only after the confirm dialog's OK; afterwards the scheme colour is both
        // shown and written back to themeColor.
        clickText(activity, R.string.ok);
        assertNotEquals(Color.GREEN, toolbarColor(activity));
        assertEquals(toolbarColor(activity), stored().getInt("themeColor", 0));
    }

    @Test
    public void saveFolderComesFromTheTreePickerAfterAHintShownOnce() {
        // Creates the folder that the tree picker will hand back.
        File saved = new File(root, "saved");
        saved.mkdirs();
        MainActivity activity = start();
        tap(row(activity, R.id.selectSaveFile));
        // The first tap shows the save-folder hint rather than the picker.
        assertEquals(app().getString(R.string.save_folder_message), message(shown(activity, HintBox.class).get(0)));
        answerSaveFolderHint(saved);
        // The choice is stored as a tree uri whose document id names the saved folder, and
        // savedFolder opens that same uri.
        assertEquals("primary:saved", DocumentsContract.getDocumentId(activity.prefs.saveFolderUri));
        assertEquals(activity.prefs.saveFolderUri, activity.savedFolder.getUri());

        tap(row(activity, R.id.selectSaveFile));
        // A second tap skips the hint and starts the tree picker at once.
        assertTrue(shown(activity, HintBox.class).isEmpty());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, nextPicker(activity).intent.getAction());
        // The chosen folder outlives a restart.
        assertEquals("primary:saved", DocumentsContract.getDocumentId(restart().savedFolder.getUri()));
    }

    @Test
    public void settingRowsSetWhatTheAppReadsAndItOutlivesARestart() {
        MainActivity activity = start();
        tap(row(activity, R.id.deleteInRoot));
        // One step up; the check after the restart expects 6.
        step(activity, R.id.closeControlsAfter, +1);
        tap(row(activity, R.id.autoCloseVideoControls));
        // Turning auto close off disables the time row that depends on it.
        assertFalse(row(activity, R.id.closeControlsAfter).isEnabled());
        tap(row(activity, R.id.displayInCutout));
        step(activity, R.id.volume, +1);
        step(activity, R.id.hapticFeedback, +1);
        // One step up on volume gives 8, read from the static AppSettings.volume.
        assertEquals(8, AppSettings.volume);
        // a number row keeps to its range: haptics 0..40
        for (int i = 0; i < 3; i++)
            step(activity, R.id.hapticFeedback, -1);
        assertEquals(0, AppSettings.vibrationLength);
        step(activity, R.id.hapticFeedback, +1);

        // Everything checked after the restart comes from storage, including the static volume and
        // vibrationLength and the disabled state of the dependent row.
        activity = restart();
        AppSettings settings = activity.prefs;
        assertTrue(settings.rootDelete);
        assertFalse(settings.autoHideVideoControls);
        assertEquals(6, settings.videoControlsTime);
        assertEquals(1, settings.cutoutDisplay);
        assertEquals(8, AppSettings.volume);
        assertEquals(1, AppSettings.vibrationLength);
        assertFalse(row(activity, R.id.closeControlsAfter).isEnabled());
    }

    @Test
    public void adFreeRowOpensItsStorePage() {
        MainActivity activity = start();
        // The tap starts a view intent for the ad_free_link string, limited by setPackage to
        // com.android.vending so only the store can handle it.
        tap(row(activity, R.id.adFreeLink));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app().getString(R.string.ad_free_link), store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    /**
     * Native graphics measure real text, which the link taps and the height and line checks rely
     * on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutOpensAndItsPartsExpand() throws Exception {
        MainActivity activity = start();
        click(activity.aboutText);
        // Each pair is a header and the section it expands; the open-source section is also the
        // header of the compression notice, so the clicks must go in this order.
        int[][] parts = {{R.id.application_version, R.id.application_update},
                {R.id.application_developer, R.id.application_developer_message},
                {R.id.application_legal, R.id.application_open_source},
                {R.id.application_open_source, R.id.application_compression},
                {R.id.application_compression, R.id.application_compression_license},
                {R.id.application_disclaimer, R.id.application_disclaimer_text},
                {R.id.application_privacy_policy, R.id.application_privacy_policy_text}};
        for (int[] part : parts) {
            View hidden = activity.popupHolder.findViewById(part[1]);
            assertFalse(hidden.isShown());
            click(activity.popupHolder.findViewById(part[0]));
            assertTrue(hidden.isShown());
        }
        // A few frames let the expanded text lay out before the legal label is read.
        frames(activity, 200);
        assertEquals(app().getString(R.string.about_legal), ((TextView) activity.popupHolder.findViewById(R.id.application_legal)).getText().toString());

        // The privacy policy link, the text's second paragraph, drawn below the first and the
        // padding, answers where it shows.
        View policy = activity.popupHolder.findViewById(R.id.application_privacy_policy_text);
        // Scrolls the policy text into view so that it is laid out where a tap can reach it.
        policy.requestRectangleOnScreen(new android.graphics.Rect(0, 0, policy.getWidth(), policy.getHeight()), true);
        View screen = activity.getWindow().getDecorView();
        // A full draw of the window places the link text before tapLink reads its layout.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // A tap on the link starts a view intent for privacy_policy_link, while a tap 10 px past
        // the end of the line starts nothing.
        tapLink(policy, false);
        assertEquals(app().getString(R.string.privacy_policy_link), shadowOf(activity).getNextStartedActivity().getDataString());
        tapLink(policy, true);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // with no mail app, contact says so and the app goes on
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity.popupHolder.findViewById(R.id.application_contact));
        // Exactly one toast view appears in the popup holder, and the test goes on without a
        // crash.
        assertEquals(1, shown(activity, app.color.ToastView.class).size());

        // A new text size or typeface lays the text out again.
        int height = policy.getHeight();
        ((ZendaTix.ParagraphTextView) policy).setTextSize(40);
        TestDocuments.idle(100);
        assertTrue(policy.getHeight() > height);
        height = policy.getHeight();
        ((ZendaTix.ParagraphTextView) policy).setTypeface(android.graphics.Typeface.MONOSPACE);
        TestDocuments.idle(100);
        assertNotEquals(height, policy.getHeight());

        // A title too wide for its bar is scaled to one line, also when measured again as the
        // screen turns.
        View title = activity.popupHolder.findViewById(R.id.titleBar);
        ((ZendaTix.TitleView) title).setTitle("Apache Commons Compress, its licence and the privacy policy");
        TestDocuments.idle(100);
        // Landscape qualifiers followed by onConfigurationChanged make the title measure again at
        // a new width.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        TestDocuments.idle(500);
        // The title's private layout is read by reflection; a single line means the text was
        // scaled to fit rather than wrapped.
        java.lang.reflect.Field field = ZendaTix.TitleView.class.getDeclaredField("layout");
        field.setAccessible(true);
        assertEquals(1, ((android.text.Layout) field.get(title)).getLineCount());
    }

    /** Taps the drawn centre of the link on a text's last line, or just right of the link. */
    static void tapLink(View text, boolean beside) throws Exception {
        // The link's drawn position is known only to the first paragraph's private layout, so
        // reflection reads both fields.
        java.lang.reflect.Field field = ZendaTix.ParagraphTextView.class.getDeclaredField("paragraphs");
        field.setAccessible(true);
        Object paragraph = ((ArrayList<?>) field.get(text)).get(0);
        field = paragraph.getClass().getDeclaredField("layout");
        field.setAccessible(true);
        android.text.Layout layout = (android.text.Layout) field.get(paragraph);
        // The link sits on the last line of that paragraph.
        int line = layout.getLineCount() - 1;
        // Takes the centre of the line's drawn span, or 10 px past its right end for the miss
        // case; a line from 20 to 180 gives x = 100, or 190 beside it.
        float x = beside ? layout.getLineRight(line) + 10 : (layout.getLineLeft(line) + layout.getLineRight(line)) / 2;
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        // Layout coordinates start inside the padding, so the padding is added before dividing by
        // the view size to get tap's fractions.
        tap(text, (text.getPaddingLeft() + x) / text.getWidth(), (text.getPaddingTop() + y) / text.getHeight());
    }

    /** Each hint in turn is the one shown; its OK button dismisses it. */
    static void dismissHints(MainActivity activity, int... texts) {
        // Exactly one hint must show at a time, in the given order; with no texts given, the call
        // only checks that no hint is shown.
        for (int text : texts) {
            ArrayList<HintBox> hints = shown(activity, HintBox.class);
            assertEquals(1, hints.size());
            assertEquals(app().getString(text), message(hints.get(0)));
            // Child 1 is the OK button; the extra idle lets the next hint appear before the loop
            // checks for it.
            click(hints.get(0).getChildAt(1));
            TestDocuments.idle(1000);
        }
        assertTrue(shown(activity, HintBox.class).isEmpty());
    }

    @Test
    public void firstRunHintsFollowInTurnAndStayOffOnceDismissed() {
        // Clearing every preference makes this a first run, which also removes the hint flag
        // seeded in setUp.
        stored().edit().clear().commit();
        TestDocuments.newProcess();
        MainActivity activity = start();
        // Three hints show in turn on the first screen, and two more show on entering Files.
        dismissHints(activity, R.string.file_settings_hint, R.string.add_folder_hint, R.string.file_folder_hint_sdk30);
        enter(activity, "Files");
        dismissHints(activity, R.string.add_file_hint, R.string.folder_back_hint);
        // After the restart no hint comes back on either screen.
        activity = restart();
        dismissHints(activity);
        enter(activity, "Files");
        dismissHints(activity);
    }

    @Test
    public void allColoursExportToAFileThatImportsThemBack() throws Exception {
        File saved = new File(root, "saved");
        // An empty file that the chooser answer will point at; the export writes the colours into
        // it.
        File colours = TestDocuments.write(new File(saved, "colours.xml"), "");
        MainActivity activity = start();
        int red = toolbarColor(activity);
        tap(row(activity, R.id.customColors));
        tap(row(activity, R.id.saveLoadAllColors));
        // With no save folder set yet, Save first shows the save-folder hint and its tree picker.
        clickText(activity, R.string.save);
        answerSaveFolderHint(saved);

        tap(row(activity, R.id.saveLoadAllColors));
        clickText(activity, R.string.save);
        // The second Save starts the app's own FileSelectActivity at the save folder, with type 0
        // for saving and no start folders.
        ShadowActivity.IntentForResult save = nextPicker(activity);
        assertEquals(FileSelectActivity.class.getName(), save.intent.getComponent().getClassName());
        assertEquals(activity.prefs.saveFolderUri, save.intent.getData());
        assertEquals(0, save.intent.getIntExtra("type", -1));
        assertNull(save.intent.getStringArrayExtra("startFolders"));
        // The answer gives the file by uri and lists its name in the folders extra.
        answer(save, new Intent().setData(TestDocuments.documentUri(colours)).putExtra("folders", new String[]{"colours.xml"}));
        // The export holds a file_manager_colors element whose theme attribute is the starting
        // colour; the file text serves as the failure message.
        assertTrue(text(colours), text(colours).contains("<file_manager_colors"));
        assertTrue(text(colours), text(colours).contains("theme=\"" + red + "\""));

        tap(row(activity, R.id.themeColor));
        // The theme colour is changed so that the load has something to undo.
        tap(shown(activity, SingleColorSelector.class).get(0), 0.5f, HUE);
        assertNotEquals(red, toolbarColor(activity));
        tap(row(activity, R.id.saveLoadAllColors));
        clickText(activity, R.string.load);
        ShadowActivity.IntentForResult load = nextPicker(activity);
        // Load uses type 1 and starts in the path that the save answer returned in folders.
        assertEquals(1, load.intent.getIntExtra("type", -1));
        assertEquals("[colours.xml]", Arrays.toString(load.intent.getStringArrayExtra("startFolders")));
        answer(load, new Intent().setData(TestDocuments.documentUri(colours)));
        // Loading brings back the starting theme colour.
        assertEquals(red, toolbarColor(activity));
    }

    @Test
    public void oneColourSavesFromThePickerAndLoadsBack() throws Exception {
        File saved = new File(root, "saved");
        File colour = TestDocuments.write(new File(saved, "colour.xml"), "");
        MainActivity activity = start();
        tap(row(activity, R.id.selectSaveFile));
        // The save folder is set first, so the later Save goes straight to the chooser.
        answerSaveFolderHint(saved);
        tap(row(activity, R.id.customColors));
        tap(row(activity, R.id.themeColor));
        SingleColorSelector selector = shown(activity, SingleColorSelector.class).get(0);
        tap(selector, 0.5f, HUE);
        int cyan = toolbarColor(activity);

        // Index 2 takes the third CopyPasteColors shown, the control whose menu offers Save and
        // Load for this one colour.
        click(shown(activity, CopyPasteColors.class).get(2));
        clickText(activity, R.string.save);
        ShadowActivity.IntentForResult save = nextPicker(activity);
        assertEquals(0, save.intent.getIntExtra("type", -1));
        answer(save, new Intent().setData(TestDocuments.documentUri(colour)));
        // The one-colour file holds the colour as an element's text, written as a decimal int.
        assertTrue(text(colour), text(colour).contains(">" + cyan + "<"));

        // A tap at a fifth of the width on the same strip picks a different colour for the load to
        // replace.
        tap(selector, 0.2f, HUE);
        assertNotEquals(cyan, toolbarColor(activity));
        click(shown(activity, CopyPasteColors.class).get(2));
        clickText(activity, R.string.load);
        ShadowActivity.IntentForResult load = nextPicker(activity);
        assertEquals(1, load.intent.getIntExtra("type", -1));
        answer(load, new Intent().setData(TestDocuments.documentUri(colour)));
        assertEquals(cyan, toolbarColor(activity));
    }

    /** Only the row of the chosen order shows a filled box: the others draw a hollow frame. */
    static void checked(MainActivity activity, int chosen) {
        // Draws each sort row into its own bitmap and samples the centre of its check box.
        for (int id : new int[] {R.id.dialogName, R.id.dialogType, R.id.dialogSize, R.id.dialogLastModified, R.id.dialogDuration}) {
            View row = activity.popupHolder.findViewById(id);
            Bitmap drawn = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(drawn));
            // The box is a square about as tall as the text, at the left padding, centred on the row.
            int half = (row.getHeight() - row.getPaddingTop() - row.getPaddingBottom()) / 2;
            int centre = drawn.getPixel(row.getPaddingLeft() + half, row.getHeight() / 2);
            // A fully opaque centre pixel means a filled box; the row's resource entry name labels
            // any failure.
            assertEquals(activity.getResources().getResourceEntryName(id), id == chosen, Color.alpha(centre) == 255);
        }
    }

    /**
     * Native graphics let checked read the real pixels of each drawn row.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFolderSortsByEachOrderEitherWayAndKeepsItsOwnOrder() throws Exception {
        File music = new File(root, "music");
        // Folder z comes first in every order, so folders stay ahead of files however the files
        // are sorted.
        new File(music, "z").mkdirs();
        String[] names = {"a.wav", "b.mp3", "c.ogg"};
        // The values give each order its own sequence: by size a, c, b; by time c, b, a; by
        // duration b, a, c.
        int[] sizes = {1, 3, 2}, times = {3, 2, 1}, durations = {2, 1, 3};
        for (int i = 0; i < 3; i++) {
            // The file's length is the first sizes[i] characters of "abc", so 1, 3 and 2 bytes.
            File file = TestDocuments.write(new File(music, names[i]), "abc".substring(0, sizes[i]));
            // setLastModified takes milliseconds, so the times are 3000, 2000 and 1000 seconds
            // after the epoch.
            file.setLastModified(times[i] * 1000000L);
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(TestDocuments.treeUri(music), TestDocuments.idOf(file));
            // The duration is registered in milliseconds for the exact document uri that the app
            // reads through the tree.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), uri),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durations[i] * 1000));
        }
        MainActivity activity = start();
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, TestDocuments.treeUri(music));
        enter(activity, "music");
        assertEquals("[z, a.wav, b.mp3, c.ogg]", names(activity).toString());

        int[] orders = {R.id.dialogType, R.id.dialogSize, R.id.dialogLastModified, R.id.dialogDuration};
        String[] sorted = {"[z, b.mp3, c.ogg, a.wav]", "[z, a.wav, c.ogg, b.mp3]", "[z, c.ogg, b.mp3, a.wav]", "[z, b.mp3, a.wav, c.ogg]"};
        for (int i = 0; i < orders.length; i++) {
            // Before each new order the dialog must show the previous order checked, with Name
            // checked the first time.
            click(activity.orderTypeText);
            checked(activity, i == 0 ? R.id.dialogName : orders[i - 1]);
            click(activity.popupHolder.findViewById(orders[i]));
            assertEquals(sorted[i], names(activity).toString());
        }
        // Flipping the direction reverses the files but keeps z first.
        click(activity.orderDirectionImage);
        assertEquals("[z, c.ogg, a.wav, b.mp3]", names(activity).toString());

        activity.onBackPressed();
        listed(activity);
        // The parent still sorts by Name, while music comes back in reversed Duration order, so
        // each folder keeps its own order and direction.
        assertEquals("Name", activity.orderTypeText.getText().toString());
        enter(activity, "music");
        assertEquals("Duration", activity.orderTypeText.getText().toString());
        assertEquals("[z, c.ogg, a.wav, b.mp3]", names(activity).toString());
    }

    @Test
    public void typeOrderTakesExtensionsThatDifferInCaseAsOneType() throws Exception {
        File pics = new File(root, "pics");
        for (String name : new String[] {"a.JPG", "b.jpg", "c.png"})
            TestDocuments.write(new File(pics, name), name);
        MainActivity activity = start();
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, TestDocuments.treeUri(pics));
        enter(activity, "pics");
        click(activity.orderTypeText);
        click(activity.popupHolder.findViewById(R.id.dialogType));
        click(activity.orderDirectionImage);
        // Reversed type order puts the png first, then the two jpg files, with their names
        // reversed as well.
        assertEquals("[c.png, b.jpg, a.JPG]", names(activity).toString());
    }

    @Test
    public void gridOrListIsKeptPerFolder() throws Exception {
        File docs = new File(root, "docs");
        TestDocuments.write(new File(docs, "a.txt"), "a");
        MainActivity activity = start();
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, TestDocuments.treeUri(docs));
        int width = activity.fileList.getWidth();
        // In grid mode a cell is narrower than half the list; the layout button makes it a
        // full-width list row.
        assertTrue(cell(activity, "docs").getWidth() < width / 2);
        click(activity.layoutTypeImage);
        assertEquals(width, cell(activity, "docs").getWidth());

        enter(activity, "docs");
        // The folder just entered starts in grid, so the list choice does not carry over to it.
        assertTrue(cell(activity, "a.txt").getWidth() < width / 2);
        activity.onBackPressed();
        listed(activity);
        // Back in the parent the list layout is still in place.
        assertEquals(width, cell(activity, "docs").getWidth());
    }

    @Test
    public void iconsPerRowAreKeptPerFolderAndOrientation() {
        MainActivity activity = start();
        // Four icons per row in portrait by default; one step up gives five and shows a hint.
        assertEquals(4, activity.fileList.childPerRow);
        step(activity, R.id.iconSize, +1);
        assertEquals(5, activity.fileList.childPerRow);
        assertEquals(1, shown(activity, HintBox.class).size());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Landscape keeps its own count, starting at six, and a step there changes only that
        // count.
        assertEquals(6, activity.fileList.childPerRow);
        step(activity, R.id.iconSize, +1);
        assertEquals(7, activity.fileList.childPerRow);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        // Back in portrait the count is five again, so each orientation keeps its own value.
        assertEquals(5, activity.fileList.childPerRow);

        enter(activity, "Files");
        // Another folder still uses the default of four, so the count is kept per folder.
        assertEquals(4, activity.fileList.childPerRow);
    }
}
