/*
 * Compresses the first entry of files into a new gzip file named fileName in target. The file is
 * created with the gz MIME type. Source bytes are then read through a buffer and written through
 * GZIPOutputStream, and progress advances by each chunk's length. The listener gets onCompleted
 * for the written file unless the task was stopped, then onFinished.
 */
package app.filepicker;

import android.content.Context;
import android.webkit.MimeTypeMap;

import app.dialogs.ProgressDialog;
import java.util.zip.GZIPOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class GzipTask extends FileTask {
    /**
     * files is a raw list whose first element must be a FileEntry; fileName is used as given, with
     * no extension added.
     */
    public GzipTask(Context context, ArrayList files, BrareRo.FileEntry target, String fileName, ProgressDialog progress) {
        super(context, files, target, fileName, progress);
    }

    @Override
    public void run() {
        // Only the first entry is used. An empty list throws here, before any callback runs.
        BrareRo.FileEntry source = (BrareRo.FileEntry) files.get(0);
        // Only the source name is shown; no file or folder counts are set here.
        progress.setCurrentFile(source.getDisplayName());

        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("gz");
        // Falls back to a generic type when the platform has no mapping for "gz".
        if (mime == null) mime = "*/*";

        // A null result skips writing, and onFinished then reports false.
        BrareRo.FileEntry file = target.createFile(mime, fileName);

        // Set to true only once all streams have closed without an exception, so a stop also
        // finishes with true after deleting the file.
        boolean success = false;

        if (file != null) {
            byte[] buffer = new byte[bufferSize];

            try {
                // "wt" truncates existing content. Streams close in reverse order, so the
                // compressor flushes before the buffers and file close.
                try (OutputStream outputStream = context.getContentResolver().openOutputStream(file.getUri(), "wt");
                     BufferedOutputStream outputBuffer = new BufferedOutputStream(outputStream, bufferSize);
                     GZIPOutputStream gzipOutput = new GZIPOutputStream(outputBuffer)) {
                    int length;
                    try (InputStream inputStream = context.getContentResolver().openInputStream(source.getUri());
                         BufferedInputStream inputBuffer = new BufferedInputStream(inputStream, bufferSize)) {
                        while ((length = inputBuffer.read(buffer)) != -1) {
                            // The compressor can hold data until it is closed, so the output file
                            // is complete only after the enclosing try block ends.
                            gzipOutput.write(buffer, 0, length);
                            // Progress counts input bytes, including the chunk written just before
                            // a stop.
                            progress.updateProgress(length);

                            // Stop early when cancelled
                            if (stopRequested)
                                break;
                        }

                        // If stopped, delete the partially written file
                        if (stopRequested)
                            file.delete();
                        else if (listener != null)
                            listener.onCompleted(file, target);
                    }
                }

                success = true;
            } catch (Exception e1) {
                // success stays false, and the partially written file is deleted
                file.delete();
            }
        }

        // Reports false when the file could not be created or when any exception was thrown.
        if (listener != null)
            listener.onFinished(success);
    }
}
