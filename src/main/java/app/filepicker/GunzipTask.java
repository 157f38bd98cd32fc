/*
 * Decompresses one gzip file, read through the content resolver, into a new file in the
 * destination folder. The output name drops the last extension and lowercases the one left, or
 * adds .bin when none is left, and the MIME type follows that extension. Progress shows the
 * compressed bytes consumed from the source. The listener gets onCompleted for the written file,
 * then onFinished with the result. stopRequested is checked before the work begins and after each
 * buffer is written.
 */
package app.filepicker;

import android.content.Context;
import android.webkit.MimeTypeMap;

import BrareRo.FileEntry;
import app.dialogs.ProgressDialog;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import zaltara.filemanager.R;

/**
 * <h1>Single File Decompression</h1>
 * A single file decompression is performed on a single file to pull the compressed contents out into a real file.
 */
public class GunzipTask extends ListTask
{
    /**
     * Constructor to set up the new task with which file is to be decompressed, the destination folder, and the dialog
     * to show progress.
     *
     * @param context       Used when opening streams for input and output of files.
     * @param _source       The single file that the user wishes to be decompressed.
     * @param _destination The folder that the decompressed file should be output to.
     * @param _progress     The dialog that is shown to the user while the file is being re-created.
     */
    public GunzipTask(Context context, FileEntry _source, FileEntry _destination, ProgressDialog _progress)
    {
        super(context, _source, _destination, _progress);
    }

    /**
     * This does the actual extraction of the single file. Files are unpacked from inside the compression stream.
     */
    @Override
    public void run()
    {
        super.run();

        // A stop requested before the work starts returns without reporting any result.
        if (stopRequested) // The user wishes to stop this operation.
            return;

        // Used to look up the MIME type of the decompressed file.
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType;

        String name = source.getDisplayName();
        // Any exception below, including the explicit throws for a missing name or an uncreatable
        // file, turns this false.
        boolean success = true;
        // A single buffer of bufferSize bytes is reused for every read from the decompressed
        // stream.
        byte[] buffer = new byte[bufferSize];

        // A single-file decompression always reports one file and no folders.
        progress.setFileCount(1);
        progress.setFolderCount(0);
        progress.setTitle(R.string.Decompressing);
        progress.setDestination(destination.getDisplayName());

        // Resources close in reverse order when the block ends. GzipCompressorInputStream reads
        // the gzip header when it is constructed, so a source that is not gzip fails here and
        // success becomes false.
        try (InputStream contentInputStream = context.getContentResolver().openInputStream(source.getUri());
             BufferedInputStream bufferedInputStream = new BufferedInputStream(contentInputStream, bufferSize);
             GzipCompressorInputStream archiveInputStream = new GzipCompressorInputStream(bufferedInputStream))
        {
            // You must have a file name
            if (name == null)
                throw new Exception();

            // We get the file extension's MIME Type, but a decompressed file is typically the same as
            // the compressed file, but without the compressed extension. First, remove the compressed
            // extension, if the name has one.
            String newFileName = name.lastIndexOf(".") < 0 ? name : name.substring(0, name.lastIndexOf("."));
            String extension;
            // The remaining name is checked for a second extension. For example, "notes.TXT.gz"
            // leaves "notes.TXT", which gives offset 6 and the name "notes.txt". "data.gz" leaves
            // "data", which has no dot and becomes "data.bin".
            int offset = newFileName.lastIndexOf(".") + 1;
            if (offset == 0) {  // No extension exists in the name.
                extension = ".bin";
                newFileName += ".bin"; // Fall back on a .bin extension.
            } else {
                // Locale.ENGLISH keeps the lowercasing independent of the device language.
                extension = newFileName.substring(offset).toLowerCase(Locale.ENGLISH);
                newFileName = newFileName.substring(0, offset) + extension;
            }
            // The name is shown before the file is created, so it stays in the dialog even when
            // creation fails.
            progress.setCurrentFile(newFileName);
            String fileMimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

            if (fileMimeType != null)
                mimeType = fileMimeType;
            else // It is ok if there is no MIME part of the file name, so we'll fall back on the default.
                mimeType = "*/*";

            // Specify an empty file at the target destination, then open it up and write the contents to it.
            FileEntry newFile = destination.createFile(mimeType, newFileName);
            // Throwing here routes a failed file creation to onFinished(false).
            if (newFile == null)
                throw new Exception();

            // The "wt" mode truncates the file, so leftover content from an existing file of that
            // name is not kept.
            try (OutputStream fileOutputStream = context.getContentResolver().openOutputStream(newFile.getUri(), "wt");
                 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, bufferSize))
            {
                int count;
                // read returns decompressed bytes, and -1 marks the end of the gzip stream.
                while ((count = archiveInputStream.read(buffer)) != -1) {
                    bufferedOutputStream.write(buffer, 0, count);
                    // getCompressedCount is the number of compressed bytes consumed so far, so
                    // progress tracks the source file's size rather than the output's.
                    progress.setCurrent(archiveInputStream.getCompressedCount());
                    if (stopRequested)
                        break;
                }
                // A stop requested during writing deletes the output file instead of reporting it
                // as completed.
                if (stopRequested) // The user wishes to stop this operation.
                    newFile.delete();
                else if (listener != null)
                    listener.onCompleted(newFile, destination);
            }
        } catch (Exception e) {
            // Exceptions thrown while closing the streams also land here, after onCompleted may
            // already have been called.
            success = false;
        }

        // Also reached after a stop during writing; success is then still true, because the stop
        // path throws nothing.
        if (listener != null)
            listener.onFinished(success);
    }
}
