/*
 * Extracts a tar archive, read through the content resolver, into the destination folder in two
 * passes over the source. The first pass only counts entries: names ending in "/" count as folders
 * and the rest as files, and the totals go to the progress dialog. The second pass recreates each
 * folder path, writes each file entry's bytes, and reports every created folder or file to the
 * listener with its parent. At the end it sends onFinished with whether every entry succeeded. The
 * fields it uses (context, source, destination, progress, listener, bufferSize, stopRequested)
 * come from ListTask, and stopRequested is checked between entries and between copied chunks.
 */
package app.filepicker;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import BrareRo.FileEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import app.dialogs.ProgressDialog;
import zaltara.filemanager.R;

/**
 * A task to untar an entry in the background.
 */
public class UntarTask extends ListTask
{

    /**
     * Create an untar task.
     *
     * @param context The context.
     * @param source The file to untar.
     * @param destination The destination.
     * @param progress The progress dialog.
     */
    public UntarTask(final Context context, final FileEntry source,
                   final FileEntry destination,
                   final ProgressDialog progress) {
        super(context, source, destination, progress);
    }

    @Override
    public void run() {
        // The base run goes first; if a stop was requested by then, the archive is never opened
        // and no onFinished is sent.
        super.run();
        if(stopRequested) {
            return;
        }

        final MimeTypeMap singleton = MimeTypeMap.getSingleton();
        // One buffer is shared by every file entry in the second pass.
        final byte[] buffer = new byte[bufferSize];
        int count = 0;
        int folders = 0;
        // A tar stream only reads forward, so counting opens a stream of its own and the
        // extraction below opens another from the start.
        try(final InputStream in = context.getContentResolver().openInputStream(source.getUri())) {
            try(final TarArchiveInputStream tais =
                        new TarArchiveInputStream(in, 1024)) {
                TarArchiveEntry entry;
                while ((entry = tais.getNextEntry()) != null) {
                    if (entry.getName().endsWith("/")) {
                        folders ++;
                    } else {
                        count ++;
                    }
                }
                // The progress totals are set only if the whole counting pass succeeds; any
                // exception falls into the empty catch and leaves the dialog's totals unset.
                progress.setFileCount(count);
                progress.setFolderCount(folders);
                progress.setTitle(R.string.Decompressing);
                progress.setDestination(destination.getDisplayName());
            }
        } catch(final Exception e) {
            // Counting is only for progress display; failures are ignored here.
        }

        boolean success = true;

        try(final InputStream in = context.getContentResolver().openInputStream(source.getUri())) {
            try(final TarArchiveInputStream tais =
                        new TarArchiveInputStream(in, 1024)) {
                TarArchiveEntry entry;
                entries:
                while ((entry = tais.getNextEntry()) != null) {
                    // Every entry's path is resolved from the destination again, never from the
                    // previous entry's folder.
                    FileEntry current = destination;
                    final String name = entry.getName();
                    progress.setCurrentFile(name);
                    // Any segment that is exactly "..", as in "a/../b", skips the whole entry and
                    // clears success, while later entries are still extracted.
                    if(hasParentSegment(name)) {
                        success = false;
                        continue;
                    }
                    if(name.endsWith("/")) {
                        // String.split drops trailing empty strings, so "a/b/" gives ["a", "b"],
                        // and each segment is found or created in turn under the previous one.
                        final String[] parts = name.split("/");
                        for (final String part : parts) {
                            final FileEntry next = current.findChildByName(part);
                            if(next == null) {
                                final FileEntry createdEntry = current.createDirectory(part);
                                // A folder that cannot be created is skipped without clearing
                                // success, and the next segment is looked up under the same
                                // parent.
                                if(createdEntry == null) {
                                    continue;
                                }
                                if(listener != null) {
                                    listener.onCompleted(createdEntry, current);
                                }
                                current = createdEntry;
                            } else {
                                current = next;
                            }
                            // This break leaves only the segment loop; the check at the end of the
                            // entry loop stops the extraction.
                            if(stopRequested) {
                                break;
                            }
                        }
                    } else if(name.contains("/")) {
                        // All segments but the last are folders: "a/b/c.txt" walks or creates a,
                        // then b, and writes c.txt into b.
                        final String[] parts = name.split("/");
                        for(int i = 0; i < parts.length - 1; i ++){
                            final FileEntry next = current.findChildByName(parts[i]);
                            if(next == null) {
                                final FileEntry createdEntry = current.createDirectory(parts[i]);
                                if(createdEntry == null) {
                                    // Here a folder that cannot be created abandons this file
                                    // entry and clears success; the labelled continue goes on to
                                    // the next archive entry.
                                    success = false;
                                    continue entries;
                                }
                                  if(listener != null) {
                                    listener.onCompleted(createdEntry, current);
                                }
                                current = createdEntry;
                            } else {
                                current = next;
                            }
                            if(stopRequested) {
                                break;
                            }
                        }
                        final String fileName =
                                parts[parts.length -  1];
                        // Only the extension is lowercased: "Photo.JPG" gives index 6, extension
                        // "jpg" and proper "Photo.jpg". With no dot, lastIndexOf is -1, so index
                        // is 0 and the whole name is lowercased: "README" becomes "readme".
                        final int index = fileName.lastIndexOf(".") + 1;
                        final String extension =
                                fileName.substring(index)
                                        .toLowerCase(Locale.ENGLISH);
                        final String proper = fileName.substring(0, index) + extension;
                        String mimetype = singleton.getMimeTypeFromExtension(extension);
                        if (mimetype == null) {
                            mimetype = "*/*";
                        }
                        // A stop seen while walking folders ends the extraction here, before any
                        // file is created.
                        if(stopRequested){
                            break;
                        }
                        final FileEntry written =
                                current.createFile(mimetype, proper);
                        if(written == null) {
                            success = false;
                            continue;
                        }
                        // Mode "wt" opens the new file for writing and truncates it.
                        try(final OutputStream out = context.getContentResolver()
                                .openOutputStream(written.getUri(), "wt")) {
                            try(final BufferedOutputStream bufferedOutputStream =
                                        new BufferedOutputStream(out, bufferSize)) {
                                int length;
                                // read returns -1 at the end of the current entry's data, so this
                                // loop copies one file, not the rest of the archive.
                                while ((length = tais.read(buffer)) != -1) {
                                    bufferedOutputStream.write(buffer, 0, length);
                                    // getBytesRead counts bytes for the whole archive, so progress
                                    // shows the total read so far, not the position within this
                                    // file.
                                    progress.setCurrent(tais.getBytesRead());
                                    if(stopRequested){
                                        break;

                                    }
                                }
                                // A copy stopped partway deletes the partial file; only a finished
                                // copy is reported to the listener.
                                if(stopRequested){
                                    written.delete();
                                } else if(listener != null) {
                                    listener.onCompleted(written, current);
                                }
                            }
                        } catch(final Exception e) {
                            // A failed write clears success, but extraction goes on with the next
                            // entry.
                            success = false;
                        }
                    } else {
                        // A name without "/" is written straight into the destination, with the
                        // same lowercased extension and MIME fallback as above.
                        final int index = name.lastIndexOf(".") + 1;
                        final String extension =
                                name.substring(index)
                                        .toLowerCase(Locale.ENGLISH);
                        final String proper = name.substring(0, index) + extension;
                        String mimetype = singleton.getMimeTypeFromExtension(extension);
                        if (mimetype == null) {
                            mimetype = "*/*";
                        }
                        final FileEntry written =
                                destination.createFile(mimetype, proper);
                        if(written == null) {
                            success = false;
                            continue;
                        }
                        try(final OutputStream out = context.getContentResolver()
                                .openOutputStream(written.getUri(), "wt")) {
                            try (final BufferedOutputStream bufferedOutputStream =
                                         new BufferedOutputStream(out, bufferSize)) {
                                int length;
                                while ((length = tais.read(buffer)) != -1) {
                                    bufferedOutputStream.write(buffer, 0, length);
                                    progress.setCurrent(tais.getBytesRead());
                                    if (stopRequested) {
                                        break;

                                    }
                                }
                                if (stopRequested) {
                                    written.delete();
                                } else if (listener != null) {
                                    listener.onCompleted(written, destination);
                                }
                            }
                        } catch(final Exception e) {
                            success = false;
                        }
                    }
                    // A stop is checked again after each entry; breaking here still leads to
                    // onFinished with success as it stands.
                    if(stopRequested){
                        break;
                    }
                }
            }
        } catch(final Exception e) {
            // Failing to open or read the archive ends extraction at that point with success
            // false.
            success = false;
        }
        // After the second pass, onFinished is sent exactly once, whatever happened to individual
        // entries.
        if(listener != null) {
            listener.onFinished(success);
        }
    }

    /**
     * Only a segment equal to ".." counts, so names such as "..a" or "b.." pass.
     */
    private static boolean hasParentSegment(final String name) {
        for (final String part : name.split("/")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }
}
