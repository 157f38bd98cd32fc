/*
 * A temporary folder is served to the app as document storage in Robolectric tests, and activities
 * are started with frames that advance with the looper clock. install must run first: it makes the
 * folder, resets the test switches, attaches the inner Folder provider and registers the outer
 * provider, which forwards query, openFile, call and getType to Folder. Folder turns ids back into
 * files below the static root, so every helper depends on install having set root. Tests steer
 * Folder through the static held, noMoves and failWrites fields, which Folder reads on each call.
 */
package zaltara.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import app.color.AppSettings;
import app.color.ToastView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Test helper: documents served over a temporary folder (document ids are paths below it), and the
 * start of the app's activities with frames that follow the clock. Robolectric calls a provider's
 * old query form, which DocumentsProvider refuses, so a plain provider hands every call to one.
 */
public class TestDocuments extends ContentProvider {
    /**
     * A single static Folder, so every TestDocuments instance Robolectric creates forwards to the
     * same provider that install attached.
     */
    static final Folder documents = new Folder();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // DocumentsProvider's four-argument query dispatches on the URI to queryDocument or
        // queryChildDocuments; selection, its arguments and sortOrder are not passed on.
        return documents.query(uri, projection, (Bundle) null, null);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return documents.openFile(uri, mode);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // DocumentsContract sends create, rename, delete and move requests through call, and
        // DocumentsProvider turns them into createDocument, renameDocument, deleteDocument and
        // moveDocument below.
        return documents.call(method, arg, extras);
    }

    @Override
    public String getType(Uri uri) {
        return documents.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Documents change only through call, so insert, delete and update change nothing here.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** While set, opening a document for writing waits until it is counted down. */
    static volatile CountDownLatch held;
    /** Makes the provider one that cannot move documents, as DocumentsProvider by default. */
    static volatile boolean noMoves;
    /** Makes opening a document for writing fail, while creating one still works. */
    static volatile boolean failWrites;

    /**
     * Used both to register the provider and to build URIs, so URIs from treeUri and documentUri
     * resolve to it.
     */
    public static final String AUTHORITY = "zaltara.filemanager.test.documents";
    /**
     * Null until install runs; idOf and fileOf both depend on it.
     */
    static File root;

    /**
     * Registers the provider over a new temporary folder and returns that folder.
     */
    public static File install() throws IOException {
        root = Files.createTempDirectory("documents").toFile();
        // Static fields survive from one test to the next, so a latch or flag left set by an
        // earlier test is cleared here.
        held = null;
        noMoves = failWrites = false;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        // DocumentsProvider.attachInfo throws unless the provider is exported, grants URI
        // permissions and requires MANAGE_DOCUMENTS for both reading and writing.
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Folder is never registered itself; attaching it directly sets up its URI matching for
        // AUTHORITY.
        documents.attachInfo(RuntimeEnvironment.getApplication(), info);
        // Registers the forwarding provider under the same authority, so ContentResolver calls for
        // these URIs reach Folder.
        Robolectric.buildContentProvider(TestDocuments.class).create(info);
        newProcess();
        return root;
    }

    /**
     * The app's settings live as long as the test process: they are read again from storage (which
     * Robolectric empties for each test), as a new process of the app reads them.
     */
    public static void newProcess() {
        ToastView.showing = false;
        // Does nothing while no AppSettings instance exists; otherwise defaults are set before
        // stored values are loaded over them.
        if (AppSettings.getInstance() != null) {
            AppSettings.getInstance().setDefaults(RuntimeEnvironment.getApplication());
            AppSettings.getInstance().load(RuntimeEnvironment.getApplication());
        }
    }

    /** The tree URI of a folder below the root, as the tree picker returns it. */
    public static Uri treeUri(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, idOf(folder));
    }

    /** The document URI of a file, as the document picker returns it. */
    public static Uri documentUri(File file) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, idOf(file));
    }

    /** Ids look like a device's: "primary:" and the path below the root. */
    static String idOf(File file) {
        // With root /tmp/documents1, the file /tmp/documents1/a/b.txt gets "primary:a/b.txt", and
        // root itself gets "primary:" because its relative path is empty.
        return "primary:" + root.toPath().relativize(file.toPath());
    }

    static File fileOf(String id) {
        // Drops the first "primary:".length() characters without checking them, so every id must
        // carry that prefix; "primary:" maps back to root.
        return new File(root, id.substring("primary:".length()));
    }

    public static File write(File file, String text) throws IOException {
        // Creates any missing parent folders; Files.write replaces existing content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    public static <T extends android.app.Activity> T start(Class<T> type) {
        return start(type, null);
    }

    /** Starts the activity with the intent it is launched with (null: a plain launch). */
    public static <T extends android.app.Activity> T start(Class<T> type, android.content.Intent intent) {
        return launch(type, intent).get();
    }

    /** start, returning the controller that pauses, stops and destroys the activity. */
    public static <T extends android.app.Activity> ActivityController<T> launch(Class<T> type, android.content.Intent intent) {
        // Frames run only when the looper clock passes each 16 ms delay, not at once.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // setup runs create, start, resume and visible; one second of clock then runs about 62
        // frames and lets worker results arrive.
        idle(1000);
        return controller;
    }

    /** Lets the main looper run for ms milliseconds of the clock, giving worker threads time. */
    public static void idle(long ms) {
        // Steps in 50 ms slices, so ms is rounded up: 120 gives three steps and 150 ms of clock,
        // and 1000 gives twenty steps with about 100 ms of real sleep.
        for (long t = 0; t < ms; t += 50) {
            try {
                // The real sleep gives worker threads wall-clock time to post their results before
                // the looper runs them.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt stops idling early instead of throwing.
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static class Folder extends DocumentsProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Only the id column and no rows: no roots are listed.
        return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    /**
     * Used when the caller passes no projection.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    private static void addRow(MatrixCursor cursor, File file, String[] projection) {
        // RowBuilder.add ignores columns that the cursor lacks, so a narrower projection simply
        // drops those values.
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, idOf(file));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, mimeOf(file));
        // Every document claims move support even while noMoves is set; moveDocument then throws.
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                | Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_MOVE
                | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    static String mimeOf(File file) {
        if (file.isDirectory())
            return Document.MIME_TYPE_DIR;
        String name = file.getName();
        // The extension is the text after the last dot, lowercased; a name without a dot, such as
        // "README", looks up the whole name "readme". Types that are not found become
        // "application/octet-stream".
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = fileOf(documentId);
        // A missing document fails here instead of producing an empty cursor.
        if (!file.exists())
            throw new FileNotFoundException(documentId);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        addRow(cursor, file, projection);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File[] children = fileOf(parentDocumentId).listFiles();
        // listFiles gives null when the parent is missing or is not a folder; the result is then
        // an empty cursor.
        if (children != null) {
            java.util.Arrays.sort(children); // in name order: folders do not come first
            for (File child : children)
                addRow(cursor, child, projection);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        // Read once into a local, so a test clearing held during the call cannot cause a null
        // dereference.
        CountDownLatch hold = held;
        // Only modes containing "w" wait ("w", "wt", "wa", "rw"); reads are never held.
        if (hold != null && mode.contains("w"))
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new FileNotFoundException(documentId);
            }
        // Checked after the wait, so a held write still fails once it is released.
        if (failWrites && mode.contains("w"))
            throw new FileNotFoundException(documentId);
        File file = fileOf(documentId);
        // Truncation is done by deleting and recreating the file; any mode, even "r", creates a
        // missing file empty.
        if (mode.contains("t") && file.exists())
            file.delete();
        try {
            if (!file.exists())
                file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // The "t" is removed because truncation has already happened: "wt" becomes "w" and "rwt"
        // becomes "rw".
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode.replace("t", "")));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File file = new File(fileOf(parentDocumentId), displayName);
        try {
            // Folders use mkdir and files use createNewFile; both return false for a name that
            // already exists, which then fails instead of being given another name.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile())
                throw new FileNotFoundException(displayName);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return idOf(file);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!delete(fileOf(documentId)))
            throw new FileNotFoundException(documentId);
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        // File.delete refuses a folder that is not empty, so children are deleted first; listFiles
        // gives null for a plain file, which ends the recursion.
        if (children != null)
            for (File child : children)
                delete(child);
        // Only this result is reported, but it is false whenever a child could not be removed.
        return file.delete();
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = fileOf(documentId), renamed = new File(file.getParentFile(), displayName);
        // An existing target is refused up front because File.renameTo may replace it; afterwards
        // the old id no longer resolves.
        if (renamed.exists() || !file.renameTo(renamed))
            throw new FileNotFoundException(displayName);
        return idOf(renamed);
    }

    @Override
    public String moveDocument(String sourceDocumentId, String sourceParentDocumentId, String targetParentDocumentId) throws FileNotFoundException {
        if (noMoves)
            throw new UnsupportedOperationException("Move not supported");
        // The document keeps its name in the target folder, with the same refusal of an existing
        // target as rename.
        File file = fileOf(sourceDocumentId), moved = new File(fileOf(targetParentDocumentId), file.getName());
        if (moved.exists() || !file.renameTo(moved))
            throw new FileNotFoundException(sourceDocumentId);
        return idOf(moved);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // DocumentsProvider uses this to keep tree URIs within their tree. "primary:" contains
        // everything; otherwise the slash matters: under "primary:a", "primary:a/b.txt" is a child
        // but "primary:ab.txt" is not, and "primary:a" is not a child of itself.
        return "primary:".equals(parentDocumentId) || documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public String getDocumentType(String documentId) {
        // Folders give the directory MIME type, and files are typed by extension as in mimeOf.
        return mimeOf(fileOf(documentId));
    }
    }
}
