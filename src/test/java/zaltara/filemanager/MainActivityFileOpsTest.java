package zaltara.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import BrareRo.FileElementView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityFileOpsTest {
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
        activity.newFolderButton.performClick();
        pick(docs);
        cell("docs").performClick();
        loaded();
    }

    /** Lets the folder loader finish and its cells settle. */
    void loaded() {
        TestDocuments.idle(500);
        while (activity.folderLoader.isAlive())
            TestDocuments.idle(100);
        TestDocuments.idle(500);
    }

    void pick(File folder) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TestDocuments.treeUri(folder)));
        TestDocuments.idle(1500);
    }

    FileElementView cell(String name) {
        for (FileElementView item : activity.fileList.items)
            if (item.displayName.equals(name))
                return item;
        throw new AssertionError(name + " not in " + MainActivityBrowseTest.names(activity));
    }

    /** Long-presses a cell and taps an entry of its options menu. */
    void option(String name, int id) {
        cell(name).performLongClick();
        TestDocuments.idle(500);
        click(activity.popupHolder.findViewById(id));
    }

    void click(View view) {
        view.performClick();
        TestDocuments.idle(1000);
    }

    /** Taps the text shown in a dialog. */
    void press(int text) {
        click(find(activity.popupHolder, activity.getString(text)));
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown())
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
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
        item.nameEditor.setText(name);
        item.nameEditor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestDocuments.idle(500);
    }

    @Test
    public void newFolderAndRename() throws Exception {
        TestDocuments.write(new File(docs, "a.txt"), "a");
        openDocs();

        newFolder();
        assertTrue(new File(docs, "folder").isDirectory());
        type(cell("folder"), "folder");
        // the next name skips the names of all folders shown, also of those listed after a file
        newFolder();
        assertTrue(new File(docs, "folder 2").isDirectory());
        // a folder gone while its name is edited leaves the list
        new File(docs, "folder 2").delete();
        type(cell("folder 2"), "music");
        assertTrue(shows(R.string.unable_rename));
        newFolder();
        type(cell("folder 2"), "music");
        assertTrue(new File(docs, "music").isDirectory());

        // a name without its extension gets it back; one with it is kept
        option("a.txt", R.id.dialogRename);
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
        assertEquals("[folder, music, c.txt]", MainActivityBrowseTest.names(activity).toString());
    }
}
