/*
 * Wraps one Storage Access Framework document, or a virtual root that groups saved folders, and
 * pairs it with per-folder view settings kept in a shared XML store under the folder_info element.
 * Factory methods build an entry, fill its name, MIME type, flags, size and modification time from
 * one provider query, then load or create the folder's settings record. Getters that find a field
 * still unset query the provider for that one column and cache it. listChildren and
 * accumulateStats walk child documents through the tree URI, while rename, delete and the setters
 * keep the XML records keyed to the current URI. xmlStore must be assigned before any entry is
 * created or queried.
 */
package BrareRo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import app.color.AppSession;
import app.color.AppSettings;
import app.filepicker.CancellableThread;
import app.filepicker.XmlDocument;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zaltara.filemanager.R;

public class FileEntry
{

	/**
	 * Provider flag bits; flagsLoaded records whether they were read, so getFlags queries only
	 * once even when the stored value is 0.
	 */
	long flags;
	boolean flagsLoaded = false;
	/**
	 * Layout index, kept in 0..1 when read back from the store; cycleLayoutType toggles it.
	 */
	int layoutType = 0;
	/**
	 * Sort mode index; loadViewSettings resets stored values outside 0..4 to 0.
	 */
	int orderType = 0;
	String displayName;
	String mimeType;
	long size;
	/**
	 * Set together with size so a real size of 0 is not mistaken for an unloaded one.
	 */
	boolean sizeLoaded = false;
	long lastModified;
	boolean lastModifiedLoaded = false;
	boolean ascending = true;
	/**
	 * Start from the iconSize integer resources in loadViewSettings, then are replaced by stored
	 * values clamped to 1..20.
	 */
	int columnsLandscape;
	int columnsPortrait;
	String path;
	String label;
	/**
	 * Document URI for real entries; virtual entries leave it null and use virtualKey as their
	 * settings tag instead.
	 */
	Uri uri;
	Context context;
	boolean hidden = false;
	public boolean isVirtual = false;
	public boolean isSystemRoot = false;
	/**
	 * For virtual entries, both the XML tag of the settings record and the switch key that
	 * listChildren uses to pick which saved-folder list to show.
	 */
	String virtualKey;
	String summary;
	ArrayList<FileEntry> children = new ArrayList<>();
	public int scrollOffset = 0;
	/**
	 * Defaults to -1.
	 */
	long mediaStoreId = -1;
	/**
	 * Volatile, so a value written by one thread is seen by others.
	 */
	public volatile long duration = 0;
	FileEntry parent;
	/**
	 * Static and concurrent, so every entry and every thread shares one map.
	 */
	public static ConcurrentHashMap<String,Long> durationCache = new ConcurrentHashMap<>();

	/**
	 * Shared by all entries; every settings read or write goes through it, so it must be set
	 * first.
	 */
	public static XmlDocument xmlStore;

	/**
	 * Real-document constructor; only the factories and listChildren call it, and they decide
	 * whether to load metadata.
	 */
	private FileEntry(FileEntry parent, Context context, Uri uri)
	{
		this.parent = parent;
		this.context = context;
		this.uri = uri;

	}

	private FileEntry(Context context, String displayName, String virtualKey)
	{
		this.context = context;
		this.isVirtual = true;
		this.virtualKey = virtualKey;
		this.displayName = displayName;
	}

	/**
	 * Reads one column from the first row of this entry's URI. A null column, an empty cursor, a
	 * null cursor (its moveToFirst throws) or any provider error all yield the fallback.
	 */
	private long queryLong(String column, long fallback)
	{
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try
		{
			cursor = resolver.query(uri,
					new String[]{column}, null, null, null);
			if (cursor.moveToFirst() && !cursor.isNull(0))
				return cursor.getLong(0);
		}
		catch (Exception e)
		{
			// column not supported or provider error — treat as empty
		}
		finally
		{
			closeQuietly(cursor);
		}
		return fallback;
	}

	/**
	 * String twin of queryLong with the same fallback rules; getMimeType, isDirectory and
	 * getDisplayName use it to fill lazily.
	 */
	private String queryString(String column, String fallback)
	{
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try
		{
			cursor = resolver.query(uri,
					new String[]{column}, null, null, null);
			if (cursor.moveToFirst() && !cursor.isNull(0))
				return cursor.getString(0);
		}
		catch (Exception e)
		{
			// column not supported or provider error — treat as empty
		}
		finally
		{
			closeQuietly(cursor);
		}
		return fallback;
	}

	/**
	 * Fills the cached fields from a single query instead of one query per column. If there is no
	 * row, or document_id is null, nothing is set and the lazy getters query later.
	 */
	private void loadMetadata()
	{
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try
		{
			cursor = resolver.query(uri,
					new String[]{"document_id", "_display_name", "mime_type", "flags", "_size", "last_modified"}, null, null, null);
			if (cursor.moveToFirst())
			{
				// A null document id means the row does not describe a usable document, so its
				// other columns are ignored.
				if (cursor.isNull(0))
					return;
				setDisplayName(cursor.getString(1));
				setMimeType(cursor.getString(2));
				// Going through the setters also marks flags, size and modification time as
				// loaded, so their getters skip further queries.
				setFlags(cursor.getLong(3));
				setSize(cursor.getLong(4));
				setLastModified(cursor.getLong(5));
			}
		}
		catch (Exception e)
		{
			// column not supported or provider error — treat as empty
		}
		finally
		{
			closeQuietly(cursor);
		}
	}
	private void setFlags(long newFlags)
	{
		flags = newFlags;
		flagsLoaded = true;
	}

	private void setMimeType(String string)
	{
		mimeType = string;
	}

	private void setDisplayName(String string)
	{
		displayName = string;
	}

	public long getMediaStoreId() { return mediaStoreId; }


	/**
	 * Rebuilds the list of saved folder URIs from the store, deleting any record that cannot give
	 * one, then hands the list to removeMissingUris. The two virtual roots are skipped because
	 * their records carry no uri child.
	 */
	public static void pruneStaleRoots(Context context)
	{
		ArrayList<Uri> userFolders = new ArrayList<>();
		Element folderInfo_node = xmlStore.findElement("folder_info");
		NodeList nodes = folderInfo_node.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (nodes.item(i) instanceof Element)
			{
				Element child = (Element) nodes.item(i);
				if (child.getTagName().equals("files_root_node_577395") ||
					child.getTagName().equals("principle_root_node_57295"))
					continue;
				Node uri_node = xmlStore.findChild(child, "uri");
				// A child with no uri, or a uri that fails to parse, falls through to the removal
				// below; a good one is kept and skips it through the continue.
				if (uri_node != null)
				{
					try
					{
						Uri uri = Uri.parse(uri_node.getTextContent());
						userFolders.add(uri);
						continue;
					}
					catch (Exception ignored)
					{
					}
				}
				// bad child node — no uri child or URI parse failed; the live list shifts down
				folderInfo_node.removeChild(child);
				i--;
			}
		}

		// Only records that kept a parseable uri are checked against the provider.
		removeMissingUris(folderInfo_node, userFolders, context);
	}

	// If a uri can't be opened, it means the file has been deleted outside
	// the system and the settings association should be removed
	public static void removeMissingUris(Element folderInfo_node, ArrayList<Uri> userFolders, Context context)
	{
		// A folder is judged gone when its query returns no rows or throws; both paths remove
		// every folder_info child tagged with the uriKey of that URI.
		ContentResolver resolver = context.getContentResolver();

		for (Uri folder : userFolders)
		{
			Cursor cursor = null;
			try
			{
				cursor = resolver.query(folder, new String[]{"document_id"}, null, null, null);
				if (cursor.getCount() == 0)
					xmlStore.removeChildrenByTag(folderInfo_node, uriKey(folder));
			}
			catch (Exception e)
			{
				xmlStore.removeChildrenByTag(folderInfo_node, uriKey(folder));
			}
			finally
			{
                closeQuietly(cursor);
			}
		}
	}


	/**
	 * Closes without surfacing checked exceptions, but unchecked ones are rethrown; a null
	 * argument is allowed, which lets the finally blocks run after a query that never returned a
	 * cursor.
	 */
	private static void closeQuietly(AutoCloseable closeable)
	{
		try
		{
			if (closeable != null)
				closeable.close();
		}
		catch (RuntimeException rethrown) { throw rethrown; }
		catch (Exception ignored) { }
	}

    /**
     * Returns null instead of throwing when the provider refuses, so createDirectory and
     * createFile report failure only as null.
     */
    private static Uri createDocument(Context context, Uri parent, String mimeType, String displayName)
    {
        try
        {
            return DocumentsContract.createDocument(context.getContentResolver(), parent, mimeType, displayName);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * For directories only, loads the view settings from this entry's record, repairing bad values
     * in place, or creates the record with defaults. Example: child_per_row_portrait stored as 25
     * becomes 20 and 0 becomes 1, both written back; text that does not parse leaves the resource
     * default in the field and writes that into the node.
     */
    private void loadViewSettings()
    {
        if (!isDirectory()) return;

            columnsPortrait = context.getResources().getInteger(R.integer.iconSizePortrait);
            columnsLandscape = context.getResources().getInteger(R.integer.iconSizeLandscape);

            String key = getSettingsKey();

            Element folderInfo_node = xmlStore.findElement("folder_info");
            Element this_node = xmlStore.findChild(folderInfo_node, key);
            if (this_node != null)
            {
                Element order_type_node = xmlStore.findChild(this_node, "order_type");
                if (order_type_node == null)
					xmlStore.addTextChild(this_node, "order_type", orderType);
                else
                {
                    try
                    {
                        orderType = Integer.parseInt(order_type_node.getTextContent());
                        // Out-of-range sort modes fall back to 0, and the corrected value is saved
                        // so the store stays consistent.
                        if (orderType < 0 || orderType > 4) {orderType = 0; xmlStore.setText(order_type_node, orderType);}
                    }
                    catch (Exception e) { xmlStore.setText(order_type_node, orderType); }
                }
                Element ascending_node = xmlStore.findChild(this_node, "ascending");
                if (ascending_node == null)
					xmlStore.addTextChild(this_node, "ascending", ascending);
                else
                {
                    // Any text other than true, ignoring case, reads as false.
                    try { ascending = Boolean.parseBoolean(ascending_node.getTextContent());}
                    catch (Exception e) { xmlStore.setText(ascending_node, ascending); }
                }
                Element layout_type_node = xmlStore.findChild(this_node, "layout_type");
                if (layout_type_node == null)
					xmlStore.addTextChild(this_node,"layout_type", layoutType);
                else
                {
                    try
                    {
                        layoutType = Integer.parseInt(layout_type_node.getTextContent());
                        if (layoutType < 0 || layoutType > 1) {layoutType = 0; xmlStore.setText(layout_type_node, layoutType);}
                    }
                    catch (Exception e) { xmlStore.setText(layout_type_node, layoutType); }
                }
                Element children_portrait_node = xmlStore.findChild(this_node, "child_per_row_portrait");
                if (children_portrait_node == null)
					xmlStore.addTextChild(this_node,"child_per_row_portrait", columnsPortrait);
                else
                {
                    try
                    {
                        columnsPortrait = Integer.parseInt(children_portrait_node.getTextContent());
                        if (columnsPortrait < 1 || columnsPortrait > 20) {if (columnsPortrait < 1) columnsPortrait = 1; else columnsPortrait = 20; xmlStore.setText(children_portrait_node, columnsPortrait);}
                    } catch (Exception e)
                    {
                        xmlStore.setText(children_portrait_node, columnsPortrait);
                    }
                }
                // Records made for virtual roots have no URI to store; real folders always gain
                // one, which pruneStaleRoots later needs to keep the record.
                if (!isVirtual && xmlStore.findChild(this_node, "uri") == null)
					xmlStore.addTextChild(this_node,"uri", uri.toString());

                Element children_landscape_node = xmlStore.findChild(this_node, "child_per_row_landscape");
                if (children_landscape_node == null)
					xmlStore.addTextChild(this_node,"child_per_row_landscape", columnsLandscape);
                else
                {
                    try
                    {
                        columnsLandscape = Integer.parseInt(children_landscape_node.getTextContent());
                        if (columnsLandscape < 1 || columnsLandscape > 20) {if (columnsLandscape < 1) columnsLandscape = 1; else columnsLandscape = 20; xmlStore.setText(children_landscape_node, columnsLandscape);}
                    } catch (Exception e)
                    {
                        xmlStore.setText(children_landscape_node, columnsLandscape);
                    }
                }
            }
            else		// not in xmlStore, add it now
            {
                // New record gets the current field values, which at this point are the defaults
                // plus the resource column counts read above.
                Element folderInfo_node2 = xmlStore.findElement("folder_info");
                Element new_node = xmlStore.addChild(folderInfo_node2,key);
                xmlStore.addTextChild(new_node,"order_type", orderType);
                xmlStore.addTextChild(new_node,"ascending", ascending);
                xmlStore.addTextChild(new_node,"layout_type", layoutType);
                xmlStore.addTextChild(new_node,"child_per_row_portrait", columnsPortrait);
                xmlStore.addTextChild(new_node,"child_per_row_landscape", columnsLandscape);
                if (!isVirtual)
					xmlStore.addTextChild(new_node,"uri", uri.toString());
            }
        }


    /**
     * Builds a virtual root entry; isDirectory is always true for it, so loadViewSettings creates
     * or reads the record named by key.
     */
    public static FileEntry createVirtual(Context context, String displayName, String key)
    {
        FileEntry fileEntry = new FileEntry(context, displayName, key);
        fileEntry.loadMetadata();
        fileEntry.loadViewSettings();
        return fileEntry;
    }

    /**
     * Returns null when the provider has no row for the URI, so callers never get an entry for a
     * vanished document.
     */
    public static FileEntry createChild(FileEntry parent, Context context, Uri childUri)
    {
        FileEntry fileEntry = new FileEntry(parent, context, childUri);
        if (!fileEntry.exists()) return null;
        fileEntry.loadMetadata();
        fileEntry.loadViewSettings();
        return fileEntry;
    }

	/**
	 * Turns a picked tree URI into the document URI of the tree's root, so later child queries via
	 * getDocumentId work on it; the entry has no parent.
	 */
	public static FileEntry fromTreeUri(Context context, Uri treeUri)
    {
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
		Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
		FileEntry fileEntry = new FileEntry(null, context,uri);
        fileEntry.loadMetadata();
        fileEntry.loadViewSettings();
		return fileEntry;
    }

	/**
	 * Directories report a null MIME type here, so callers can treat a non-null result as a file
	 * type. The value is cached, but a provider that returns null is asked again on each call.
	 */
	public String getMimeType()
	{
		if (mimeType == null)
		{
			mimeType = queryString("mime_type", null);
		}
		if ("vnd.android.document/directory".equals(mimeType))
			return null;
		return mimeType;
	}
	public Uri getUri() { return uri; }

	/**
	 * Finds this entry's settings record, creating it through loadViewSettings when missing, so
	 * the setters below always write into a record under folder_info.
	 */
	private Element getSettingsElement()
	{
		String key = getSettingsKey();
		Element folderInfo_node = xmlStore.findElement("folder_info");
		Element settingsElement = xmlStore.findChild(folderInfo_node, key);
		if (settingsElement == null)
		{
			loadViewSettings();
			settingsElement = xmlStore.findChild(folderInfo_node, key);
		}
		return settingsElement;
	}

	/**
	 * Real entries are keyed by the decimal char codes of the URI string, the same scheme as
	 * uriKey. Example: a URI string c: gives _9958, since c is 99 and the colon is 58; the leading
	 * underscore makes the result usable as an XML tag name.
	 */
	private String getSettingsKey()
	{
		String key;
		if (isVirtual)
		{
			key = virtualKey;
		}
		else
		{
			String raw = uri.toString();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < raw.length(); i++)
				sb.append((int) raw.charAt(i));
			key = "_" + sb;
		}
		return key;
	}

	// XML tag name built from the character codes of the uri string
	private static String uriKey(Uri uri)
	{
		String raw = uri.toString();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < raw.length(); i++)
			sb.append((int) raw.charAt(i));
		return "_" + sb;
	}

	/**
	 * Cycles 0 to 1 and back to 0, updating the field before it is persisted so the stored value
	 * matches.
	 */
	public void cycleLayoutType()
	{
		if (++layoutType > 1) layoutType = 0;
		Element settingsElement = getSettingsElement();
		Element layoutTypeElement = xmlStore.findChild(settingsElement, "layout_type");
		if (layoutTypeElement == null)
			xmlStore.addTextChild(settingsElement, "layout_type", layoutType);
		else
			xmlStore.setText(layoutTypeElement, layoutType);
	}

	public void toggleAscending()
	{
		// Toggle ascending value
		ascending = !ascending;

		// Looked up after the toggle so a missing record is created with the new value already in
		// place.
		Element settingsElement = getSettingsElement();

		Element ascendingElement = xmlStore.findChild(settingsElement, "ascending");
		if (ascendingElement == null)
		{
			xmlStore.addTextChild(settingsElement, "ascending", ascending);
		}
		else
		{
			xmlStore.setText(ascendingElement, ascending);
		}
	}

	/**
	 * Virtual roots always count as directories; real entries decide by the cached or queried MIME
	 * type.
	 */
	public boolean isDirectory()
    {
        if (isVirtual) return true;
        if (mimeType == null)
            mimeType = queryString("mime_type", null);
        return "vnd.android.document/directory".equals(mimeType);
    }

	public boolean isRegularFile()
	{
		if (mimeType == null)
			mimeType = queryString("mime_type", null);
		// A null or empty MIME type counts as neither a file nor a directory.
		return !"vnd.android.document/directory".equals(mimeType) && !TextUtils.isEmpty(mimeType);
	}

	/**
	 * Lazily read; a missing column or failed query caches 0 as the time.
	 */
	public long getLastModified()
	{
		if (!lastModifiedLoaded)
		{
			lastModified = queryLong("last_modified", 0);
			lastModifiedLoaded = true;
		}
		return lastModified;
	}


    /**
     * Virtual roots list saved folders from AppSettings; real folders list their child documents
     * from the provider.
     */
    public ArrayList<FileEntry> listChildren()
    {
        if (isVirtual) {
            AppSession session = AppSession.getInstance();
            ArrayList<FileEntry> children;
            switch (virtualKey) {
                case "principle_root_node_57295": {
                    children = new ArrayList<>();
                    // The files root is always listed first and flagged as a system root; its own
                    // listing comes from downloadUris.
                    FileEntry Files = new FileEntry(context, session.getString(R.string.files), "files_root_node_577395");
                    Files.loadMetadata();
                    Files.loadViewSettings();
                    Files.isSystemRoot = true;
                    children.add(Files);
                    // Iterating a copy lets entries be removed from the live list inside the loop
                    // without a ConcurrentModificationException.
                    ArrayList<FileEntry> dirs = new ArrayList<>(AppSettings.getInstance().folderUris);
                    for (FileEntry d : dirs) {
                        // Each saved folder costs one existence query and, if present, a metadata
                        // query plus a settings load.
                        if (d.exists()) {
                            d.loadMetadata();
                            d.loadViewSettings();
                            children.add(d);
                        } else {
                            // Uri can't be found anymore so remove from folderUris so it doesn't show as empty folder
                            AppSettings.getInstance().folderUris.remove(d);
                        }
                    }
                    break;
                }
                case "files_root_node_577395": {
                    children = new ArrayList<>();
                    ArrayList<FileEntry> dirs = new ArrayList<>(AppSettings.getInstance().downloadUris);
                    for (FileEntry d : dirs) {
                        if (d.exists()) {
                            d.loadMetadata();
                            d.loadViewSettings();
                            children.add(d);
                        } else {
                            // Uri can't be found anymore so remove from downloadUris so it doesn't show as empty folder
                            AppSettings.getInstance().downloadUris.remove(d);
                        }
                    }
                    break;
                }
                // Any other virtual key has no children.
                default:
                    children = new ArrayList<>();
                    break;
            }
            return children;
        }

        else
        {
            ContentResolver resolver = context.getContentResolver();

            // Child listing uses the tree form of the URI with this entry's document id, so it
            // only works for URIs that came from a tree.
            Uri childUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    uri,
                    DocumentsContract.getDocumentId(uri));

            // Rows are copied into parallel lists first so the cursor is closed before settings
            // are loaded for each child. A query failure partway leaves only the rows read so far,
            // and a failure at the start gives an empty list.
            ArrayList<Uri> childUris = new ArrayList<>();
            ArrayList<String> displayNames = new ArrayList<>();
            ArrayList<String> mime_types = new ArrayList<>();
            ArrayList<Long> flags = new ArrayList<>();
            ArrayList<Long> sizes = new ArrayList<>();
            ArrayList<Long> lastModified = new ArrayList<>();

            Cursor cursor = null;
            try
            {
                cursor = resolver.query(childUri, new String[]{"document_id", "_display_name", "mime_type", "flags", "_size", "last_modified"}, null, null, null);
                while (cursor.moveToNext())
                {
                    String documentId = cursor.getString(0);
                    String displayName = cursor.getString(1);
                    String mime_type = cursor.getString(2);
                    Long flag = cursor.getLong(3);
                    Long size = cursor.getLong(4);
                    Long last_modified = cursor.getLong(5);
                    Uri result = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
                    childUris.add(result);
                    displayNames.add(displayName);
                    mime_types.add(mime_type);
                    flags.add(flag);
                    sizes.add(size);
                    lastModified.add(last_modified);
                }
            }
            catch (Exception e)
			{ }
			finally
            {
                closeQuietly(cursor);
            }
            ArrayList<FileEntry> children = new ArrayList<>();
            for (int counter = 0; counter < childUris.size(); counter++)
            {
                // Children get their metadata from the listing row, so none of their getters need
                // another provider call.
                FileEntry fe = new FileEntry(this, context,childUris.get(counter));
                fe.setDisplayName(displayNames.get(counter));
                fe.setMimeType(mime_types.get(counter));
                fe.setFlags(flags.get(counter));
                fe.setSize(sizes.get(counter));
                fe.setLastModified(lastModified.get(counter));
                fe.loadViewSettings();
                children.add(fe);
            }

            return children;
        }
    }

	/**
	 * On success the old settings record is dropped and, for directories, a new one is written
	 * under the new URI's key from the in-memory settings, so view choices follow the rename.
	 * Returns false when the provider returns null or throws.
	 */
	public boolean rename(String newName)
	{
		try
		{
			ContentResolver resolver = context.getContentResolver();
			Uri newUri = DocumentsContract.renameDocument(resolver, uri, newName);
			if (newUri != null)
			{
				// Remove old xmlStore record
				xmlStore.removeByTag(uriKey(uri));

				// Apply new uri & data
				this.uri = newUri;
				// The provider may adjust the requested name, so the final name is read back
				// instead of using newName.
				this.displayName = queryString("_display_name", null);

				if (isDirectory())
				{
					// Write new data record
					Element folderInfo = xmlStore.findElement("folder_info");
					Element new_node = xmlStore.addChild(folderInfo,uriKey(this.uri));
					xmlStore.addTextChild(new_node,"order_type", orderType);
					xmlStore.addTextChild(new_node,"ascending", ascending);
					xmlStore.addTextChild(new_node,"layout_type", layoutType);
					xmlStore.addTextChild(new_node,"child_per_row_portrait", columnsPortrait);
					xmlStore.addTextChild(new_node,"child_per_row_landscape", columnsLandscape);
					xmlStore.addTextChild(new_node,"uri", this.uri.toString());
				}

				return true;
			}
			else
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Writes the value as given without the 1..20 clamp; a value out of range is clamped only on
	 * the next loadViewSettings.
	 */
	public void setChildPerRowLandscape(int value)
	{
		Element settingsElement = getSettingsElement();
		columnsLandscape = value;
		Element element = xmlStore.findChild(settingsElement, "child_per_row_landscape");
		if (element == null)
			xmlStore.addTextChild(settingsElement, "child_per_row_landscape", value);
		else
			xmlStore.setText(element, value);
	}

	/**
	 * Same as the landscape setter: unclamped here and corrected at the next settings load.
	 */
	public void setChildPerRowPortrait(int value)
	{
		Element settingsElement = getSettingsElement();
		columnsPortrait = value;

		Element element = xmlStore.findChild(settingsElement, "child_per_row_portrait");
		if (element == null)
			xmlStore.addTextChild(settingsElement, "child_per_row_portrait", value);
		else
			xmlStore.setText(element, value);
	}

	public void setLastModified(long last_modified)
	{
		this.lastModified = last_modified;
		lastModifiedLoaded = true;
	}

	/**
	 * Changes only the cached name; the document itself is untouched, unlike rename.
	 */
	public void setName(String newName)
	{
		this.displayName = newName;
	}

	/**
	 * Values outside 0..4 are stored as given but reset to 0 the next time settings are loaded.
	 */
	public void setOrderType(int orderType)
	{
		this.orderType = orderType;

		Element settingsElement = getSettingsElement();
		Element orderTypeElement = xmlStore.findChild(settingsElement, "order_type");
		if (orderTypeElement == null)
			xmlStore.addTextChild(settingsElement, "order_type", this.orderType);
		else
			xmlStore.setText(orderTypeElement, this.orderType);
	}

	public void setSize(long size)
    {
        this.size = size;
        sizeLoaded = true;
    }

	/**
	 * Creates a subfolder and its settings record at once; the new entry's metadata is left to the
	 * lazy getters.
	 */
	public FileEntry createDirectory(String folderName)
	{
        Uri newUri = createDocument(context, this.uri, DocumentsContract.Document.MIME_TYPE_DIR, folderName);
        if (newUri == null) return null;
        FileEntry fileEntry = new FileEntry(this, context,newUri);
        fileEntry.loadViewSettings();
        return fileEntry;
	}

	/**
	 * No settings record is made, since loadViewSettings only acts on directories.
	 */
	public FileEntry createFile(String mime_type, String fileName)
	{
        Uri newUri = createDocument(context, this.uri, mime_type, fileName);
        if (newUri == null) return null;
        return new FileEntry(this, context,newUri);
    }

	/**
	 * The settings record is removed whether or not the provider reports success; any exception
	 * returns false.
	 */
	public boolean delete()
	{
		try
		{
			ContentResolver resolver = context.getContentResolver();
			boolean bDeleteSuccessful = DocumentsContract.deleteDocument(resolver, uri);
			xmlStore.removeByTag(uriKey(uri));
			return bDeleteSuccessful;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * True only when the query returns at least one row; a null cursor or provider error gives
	 * false.
	 */
	public boolean exists()
    {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(uri, new String[]{"document_id"}, null, null, null);
            return cursor.getCount() > 0;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            closeQuietly(cursor);
        }
    }

	/**
	 * Each call lists all children again with one provider query, then returns the first exact,
	 * case-sensitive name match, or null.
	 */
	public FileEntry findChildByName(String name)
	{
		ArrayList<FileEntry> children = listChildren();
		for (FileEntry child : children)
		{
			if (name.equals(child.getDisplayName()))
				return child;
		}
		return null;
	}

    public boolean isAscending() { return ascending; }
    public int getChildPerRowLandscape() { return columnsLandscape; }
    public int getChildPerRowPortrait() { return columnsPortrait; }
    /**
     * Lazily read; a failed query caches 0, which reads as no flags set.
     */
    public long getFlags() { if (!flagsLoaded) {flags = queryLong("flags", 0); flagsLoaded = true;} return flags; }
    public int getLayoutType() { return layoutType; }
    public String getDisplayName()
    {
        if (displayName == null)
            displayName = queryString("_display_name", null);
        return displayName;
    }

	public int getOrderType() { return orderType; }
	/**
	 * Lazily read; a missing size column or failed query caches 0.
	 */
	public long getSize()
	{
		if (!sizeLoaded) { size = queryLong("_size", 0); sizeLoaded = true; }
		return size;
	}

	/** Recursively accumulates folder, file, and byte counts.
	 *  stats[0] = folders, stats[1] = files, stats[2] = bytes */
	public void accumulateStats(Long[] stats)
	{
		// Recurses into each subfolder with a fresh entry, adding into the shared array. Example:
		// two files of 10 and 5 bytes plus a subfolder holding one 3-byte file give [1, 3, 18].
		ContentResolver resolver = context.getContentResolver();
		Uri childUri = DocumentsContract.buildChildDocumentsUriUsingTree(
				uri, DocumentsContract.getDocumentId(uri));
		Cursor cursor = null;
		try
		{
			cursor = resolver.query(childUri,
					new String[]{"document_id", "mime_type", "_size"}, null, null, null);
			while (cursor.moveToNext())
			{
				// Checked once per row, so a stop request ends this level at once; callers up the
				// recursion keep going until their own next row check also returns.
				if (Thread.currentThread() instanceof CancellableThread && ((CancellableThread)Thread.currentThread()).stopRequested)
					return;
				String mime = cursor.getString(1);
				if ("vnd.android.document/directory".equals(mime))
				{
					stats[0]++; // folder
					String childDocId = cursor.getString(0);
					Uri childDirUri = DocumentsContract.buildDocumentUriUsingTree(uri, childDocId);
					FileEntry child = new FileEntry(this, context, childDirUri);
					child.accumulateStats(stats);
				}
				else
				{
					// A provider error ends this level quietly, and counts already added stay in
					// stats.
					long sz = cursor.getLong(2);
					stats[1]++; // file
					stats[2] += sz; // bytes
				}
			}
		}
		catch (Exception ignored) {}
		finally
		{
			closeQuietly(cursor);
		}
	}
}
