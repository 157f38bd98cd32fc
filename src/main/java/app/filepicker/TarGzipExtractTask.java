/*
 * Extracts a gzip-compressed tar archive into the destination folder in three passes. The gzip
 * stream is first decompressed into a temporary tar file. That file is read once to count folders
 * and files for the progress dialog, then again to recreate each entry under destination, creating
 * missing folders along every path. A single success flag collects failures from every pass, and
 * stopRequested is checked throughout. The listener gets onCompleted for each folder created and
 * each file written, and onFinished at the end, except for stops that return early.
 */
package app.filepicker;

import android.content.Context;
import android.webkit.MimeTypeMap;

import BrareRo.FileEntry;
import app.dialogs.ProgressDialog;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import zaltara.filemanager.R;

/**
 * <h1>Archive Extract</h1>
 * Extract the contents of a tar archive to a destination folder.
 */
public class TarGzipExtractTask extends ListTask
{
    /**
     * Constructor to set up the new task with which files to be extracted, the destination folder, and the dialog
     * to show progress.
     *
     * @param context       Used when opening streams for input and output of files.
     * @param _source       The archive file that the user wishes to be extracted.
     * @param _destination The folder that all files from the archive should be output to.
     * @param _progress     The dialog that is shown to the user while the files are being re-created.
     */
    public TarGzipExtractTask(Context context, FileEntry _source, FileEntry _destination, ProgressDialog _progress)
    {
        super(context, _source, _destination, _progress);
    } // TarGzipExtractTask()

    /**
     * This does the actual extraction of the files. The archive is first decompressed into a temporary tar file,
     * then the entries of that tar file are written out to the destination folder.
     */
    @Override
    public void run()
    {
        super.run();

        // Used to look up the MIME type of each extracted file.
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // Reassigned for every extracted file, from that file's extension.
        String mimeType;

        // Only checked for null; the extracted names come from the archive entries, not from this
        // name.
        String name = source.getDisplayName();
        // Cleared on any failure, so onFinished reports false if any entry failed, even when the
        // other entries were written.
        boolean success = true;
        // The same buffer serves the decompression pass and every entry's copy.
        byte[] buffer = new byte[bufferSize];

        // Stays null when opening or reading the source fails before the temporary file exists;
        // both clean-up steps check for this.
        File tempFile = null;
        // A missing name or any failure while opening or decompressing skips both tar passes below
        // and goes straight to onFinished(false).
        try (InputStream contentInputStream = context.getContentResolver().openInputStream(source.getUri());
             BufferedInputStream bufferedInputStream = new BufferedInputStream(contentInputStream, bufferSize);
             GzipCompressorInputStream archiveInputStream = new GzipCompressorInputStream(bufferedInputStream))
        {
            // You must have a file name
            if (name == null)
                throw new Exception("no name");
            // Decompress into a temporary tar file, which is read twice below: once to count the entries and
            // once to extract them.
            tempFile = File.createTempFile("temp", ".tar");
            // The tar copy is closed before either tar pass opens it, so all buffered bytes are on
            // disk first.
            try (FileOutputStream output = new FileOutputStream(tempFile);
                 BufferedOutputStream bufferedFileOutputStream = new BufferedOutputStream(output, bufferSize))
            {
                int count;
                // A stop ends this copy early and leaves a partial tar, which the stop check after
                // this block discards.
                while ((count = archiveInputStream.read(buffer)) != -1) {
                    bufferedFileOutputStream.write(buffer, 0, count);
                    // Progress is updated after each buffer of up to 1024 bytes.
                    progress.setCurrent(archiveInputStream.getCompressedCount());
                    // Stops are checked after each buffer, so at most one more buffer is written
                    // after the request.
                    if (stopRequested)
                        break;
                }
            }
        } catch (Exception e) {
            // Stays false from here, so the counting and extraction passes are both skipped.
            success = false;
        }

        // Checked even after a failure, so a stop combined with a failed decompression also
        // returns with no result.
        if (stopRequested) { // The user wishes to stop this operation.
            // If the temporary file cannot be removed now, it is queued for removal when the VM
            // exits.
            if (tempFile != null && !tempFile.delete()) // Space was allocated to do the tar extraction, need to clean it up.
                tempFile.deleteOnExit();
            // Returns without calling onFinished, so the listener gets no result for a stop during
            // decompression.
            return;
        }

        // If the counting pass fails, both counts stay zero and the dialog counts are never set.
        int numberOfFiles = 0;
        int numberOfFolders = 0;
        if (success) { // Happy path - got the original archive extracted.
            // The tempFile contains an unpacked version of the tar, used here to obtain the details of the archive.
            try (FileInputStream tempFileInputStream = new FileInputStream(tempFile);
                 TarArchiveInputStream tarInputStream = new TarArchiveInputStream(tempFileInputStream, 1024))
            {
                TarArchiveEntry entry;
                // Entries whose names end in "/" are counted as folders and everything else as
                // files, matching the split in the extraction loop.
                while ((entry = tarInputStream.getNextEntry()) != null)
                    if (entry.getName().endsWith("/"))
                        ++numberOfFolders;
                    else
                        ++numberOfFiles;

                // For entries "a/", "a/b.txt" and "c.txt" this sets 2 files and 1 folder; the
                // title and destination are set only when counting succeeds.
                progress.setFileCount(numberOfFiles);
                progress.setFolderCount(numberOfFolders);
                progress.setTitle(R.string.Decompressing);
                progress.setDestination(destination.getDisplayName());
            }
            catch (Exception e) {
                // The counts only feed the progress display, the extraction below still goes ahead.
            }

            // Still happy path - tempfile is an unpacked version of the original tar.
            try (FileInputStream tempFileInputStream = new FileInputStream(tempFile);
                 TarArchiveInputStream tarInputStream = new TarArchiveInputStream(tempFileInputStream, 1024))
            {
                // The second phase restarts progress from zero, with the temporary tar file's size
                // as the total.
                progress.setTotal(tempFile.length());
                // Reset before the first entry, because the decompression pass left current at the
                // compressed byte count.
                progress.setCurrent(0);
                // The label lets a file whose folder path cannot be created skip straight to the
                // next archive entry.
                entries:
                while (true) { // Loop through each entry in the archive.
                    // getNextEntry also skips any unread data of the previous entry, so an entry
                    // abandoned part way does not disturb the next one.
                    TarArchiveEntry entry = tarInputStream.getNextEntry(); // Get the next entry in the archive.
                    if (entry == null)
                        break;
                    // This return skips onFinished, unlike the later stop checks, which break out
                    // and still report a result.
                    if (stopRequested) { // The user wishes to stop this operation; no result is reported.
                        // The temporary tar is removed here, because this return bypasses the
                        // clean-up at the end of run.
                        tempFile.delete();
                        return;
                    }

                    // Each entry's path is resolved from the destination root again, not from the
                    // previous entry's folder.
                    FileEntry currentDestinationFolder = destination;
                    // Entry names are used as stored in the archive, with "/" separating the
                    // folders.
                    String entryName = entry.getName();

                    progress.setCurrentFile(entryName);

                    if (entryName.endsWith("/")) {
                        // This is a folder. Create every folder along its path that does not exist yet.
                        for (String folderName : entryName.split("/")) {
                            // split drops trailing empty strings, so "a/b/" walks through "a" and
                            // then "b".
                            FileEntry newDirectory = currentDestinationFolder.findChildByName(folderName);
                            // An existing folder is reused and not reported; only newly created
                            // folders trigger onCompleted.
                            if (newDirectory == null) {
                                newDirectory = currentDestinationFolder.createDirectory(folderName);
                                // The walk stays on the current folder, so any deeper parts of the
                                // path are created under the last folder reached.
                                if (newDirectory == null)
                                    continue;
                                if (listener != null)
                                    listener.onCompleted(newDirectory, currentDestinationFolder);
                            }
                            // This break only leaves the path walk; the stop check at the end of
                            // the entry loop ends the extraction.
                            if (stopRequested) // The user wishes to stop this operation.
                                break;
                            currentDestinationFolder = newDirectory; // Continue navigating (and creating paths) deeper into the file system.
                        }
                    }
                    else {
                        // For a file, we need the full path of where the file will reside.
                        if (entryName.contains("/")) {
                            // Walk (and create where needed) the folders along the path of the file.
                            String[] pathParts = entryName.split("/");
                            // The last part is the file name, so for "a/b/c.txt" only "a" and "b"
                            // are looked up or created.
                            for (int index = 0; index < pathParts.length - 1; index++) {
                                // Each folder name is looked up in the folder reached so far, so
                                // for "a/b/c.txt" the name "b" is searched inside "a".
                                FileEntry folder = currentDestinationFolder.findChildByName(pathParts[index]);
                                if (folder == null) {
                                    folder = currentDestinationFolder.createDirectory(pathParts[index]);
                                    // The file is not extracted when a folder on its path cannot
                                    // be created.
                                    if (folder == null) {
                                        // Marks the failure and moves on to the next archive entry
                                        // without creating the file.
                                        success = false;
                                        continue entries;
                                    }
                                    if (listener != null)
                                        listener.onCompleted(folder, currentDestinationFolder);
                                }
                                currentDestinationFolder = folder;
                                // This break leaves only the folder walk; the stop check before
                                // createFile ends the entry loop.
                                if (stopRequested) // The user wishes to stop this operation.
                                    break;
                            }

                            // The part after the last "/" is the file's own name.
                            String fileName = pathParts[pathParts.length - 1];
                            // lastIndexOf returns -1 when there is no dot, which makes offset 0
                            // and the whole name the extension. For example, "photo.JPG" gives
                            // offset 6, extension "jpg" and the name "photo.jpg".
                            int offset = fileName.lastIndexOf(".") + 1;
                            // Locale.ENGLISH keeps the lowercasing independent of the device
                            // language.
                            String extension = fileName.substring(offset).toLowerCase(Locale.ENGLISH);
                            // Only the extension is lowercased, so the created name can differ in
                            // case from the name in the archive.
                            String newFileName = fileName.substring(0, offset) + extension;
                            // The lookup uses the lowercased extension without its dot, for
                            // example "jpg".
                            String fileMimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

                            if (fileMimeType != null)
                                mimeType = fileMimeType;
                            else // It is ok if there is no MIME part of the file name, so we'll fall back on the default.
                                mimeType = "*/*";

                            // This break leaves the entry loop, and onFinished is still called
                            // afterwards.
                            if (stopRequested) // The user wishes to stop this operation.
                                break;

                            // Specify an empty file at the target destination, then open it up and write the contents to it.
                            FileEntry newFile = currentDestinationFolder.createFile(mimeType, newFileName);
                            if (newFile == null) { // Unable to create a file.
                                // The run is marked as failed, but the remaining entries are still
                                // extracted.
                                success = false;
                                continue;
                            }
                            // The "wt" mode truncates the file, so leftover content from an
                            // existing file of that name is not kept.
                            try (OutputStream fileOutputStream = context.getContentResolver().openOutputStream(newFile.getUri(), "wt");
                                 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, bufferSize))
                            {
                                int count;
                                // read returns only the current entry's data and gives -1 at the
                                // end of that entry, so this loop copies exactly one file.
                                while ((count = tarInputStream.read(buffer)) != -1) {
                                    bufferedOutputStream.write(buffer, 0, count);
                                    // The byte count is not reset between entries, so progress
                                    // advances through the whole archive rather than per file.
                                    progress.setCurrent(tarInputStream.getBytesRead());
                                    if (stopRequested)
                                        break;
                                }
                                // A partially written file is removed rather than reported to the
                                // listener.
                                if (stopRequested) // The user wishes to stop this operation.
                                    newFile.delete();
                                else if (listener != null)
                                    listener.onCompleted(newFile, currentDestinationFolder);
                            } catch (Exception e) {
                                // A write failure marks the run as failed, and the loop still goes
                                // on to the next entry.
                                success = false;
                            }
                        }
                        else { // This file is at the root of the archive, it is not inside of any folders in the archive.
                            // Same naming rule as above, for example "Notes.TXT" becomes
                            // "Notes.txt" and a name without a dot becomes all lowercase.
                            int offset = entryName.lastIndexOf(".") + 1;
                            String extension = entryName.substring(offset).toLowerCase(Locale.ENGLISH);
                            String newFileName = entryName.substring(0, offset) + extension;
                            String fileMimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

                            if (fileMimeType != null)
                                mimeType = fileMimeType;
                            else // It is ok if there is no MIME part of the file name, so we'll fall back on the default.
                                mimeType = "*/*";

                            // Specify an empty file at the target destination, then open it up and write the contents to it.
                            FileEntry newFile = currentDestinationFolder.createFile(mimeType, newFileName);
                            // No stop check comes before creating a file at the archive root; a
                            // stop is seen during the copy or after the entry.
                            if (newFile == null) { // Unable to create a file.
                                success = false;
                                continue;
                            }
                            // Same copy as for nested files: open with truncation, copy until the
                            // entry ends, delete on a stop, otherwise report the file.
                            try (OutputStream fileOutputStream = context.getContentResolver().openOutputStream(newFile.getUri(), "wt");
                                 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, bufferSize))
                            {
                                int count;
                                while ((count = tarInputStream.read(buffer)) != -1) {
                                    bufferedOutputStream.write(buffer, 0, count);
                                    progress.setCurrent(tarInputStream.getBytesRead());
                                    if (stopRequested)
                                        break;
                                }
                                if (stopRequested) // The user wishes to stop this operation.
                                    newFile.delete();
                                else if (listener != null)
                                    listener.onCompleted(newFile, currentDestinationFolder);
                            } catch (Exception e) {
                                success = false;
                            }
                        }
                    }

                    // Ends extraction after any stop that was seen while handling this entry.
                    if (stopRequested) // The user wishes to stop this operation.
                        break;
                }
            } catch (Exception e) {
                // A corrupt tar header or a failure opening the temporary file ends the whole
                // extraction here, and entries already written stay in place.
                success = false;
            }
        }

        // Reached after success, after a failure, or after a stop inside the entry loop; tempFile
        // is null only when decompression never created it.
        if (tempFile != null && !tempFile.delete()) // The temporary tar is no longer needed.
            tempFile.deleteOnExit();
        // Called after a normal finish or a failure, and after stops seen inside the entry loop.
        if (listener != null)
            listener.onFinished(success);
    }
}
