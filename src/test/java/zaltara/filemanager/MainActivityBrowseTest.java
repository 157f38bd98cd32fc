package zaltara.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import BrareRo.FileElementView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBrowseTest {
    File root;

    @Before
    public void setUp() throws Exception {
        root = TestDocuments.install();
    }

    static ArrayList<String> names(MainActivity activity) {
        ArrayList<String> names = new ArrayList<>();
        for (FileElementView item : activity.fileList.items)
            names.add(item.displayName);
        return names;
    }

    @Test
    public void addedLocationShowsAtTheTopLevel() throws Exception {
        File docs = new File(root, "docs");
        TestDocuments.write(new File(docs, "a.txt"), "a");
        MainActivity activity = TestDocuments.start(MainActivity.class);
        assertEquals("[Files]", names(activity).toString());

        activity.findViewById(R.id.newFolderButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TestDocuments.treeUri(docs)));
        TestDocuments.idle(1000);

        assertTrue(names(activity).toString(), names(activity).contains("docs"));
    }
}
