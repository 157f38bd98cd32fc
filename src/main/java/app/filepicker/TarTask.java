package app.filepicker;

import android.content.Context;
import android.webkit.MimeTypeMap;

import app.dialogs.ProgressDialog;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

//  Tar only needs the context to open content streams and the target entry to create the tar file
public class TarTask extends FileTask {

    public TarTask(Context context, ArrayList<BrareRo.FileEntry> files, BrareRo.FileEntry target, String filename, ProgressDialog progress) {
        super(context, files, target, filename, progress);
    }

    //  Write a single file to the tar
    private void writeFileEntry(TarArchiveOutputStream tar, BrareRo.FileEntry file, int level) throws IOException {

        byte[] fileBytes = new byte[bufferSize];
        //  Try with resources ensures closing the file at the end
        try (InputStream fileStream = context.getContentResolver().openInputStream(file.getUri());
                BufferedInputStream bis = new BufferedInputStream(fileStream, bufferSize)) {

            //  Tokenize the URI to subdirs plus file, so the archive entry can be made with nested path if the files are nested
            String[] pathFilenameTokens = file.getUri().getLastPathSegment().replaceFirst("^[^/]*:", "").split("/");
            // Example: a last path segment of "primary:Docs/a/b.txt" at level 2 gives "a/b.txt",
            // at level 1 "b.txt" and, without the volume prefix, at level 3 "Docs/a/b.txt". The
            // level must not exceed the token count.
            String filename="";
            //  Depending on level of nesting in items under the archive, push up the correct number of tokens in the last path segment
            for (int k = pathFilenameTokens.length - level; k < pathFilenameTokens.length - 1; k++) {
                filename += pathFilenameTokens[k] + "/";
            }
            filename += pathFilenameTokens[pathFilenameTokens.length - 1];

            TarArchiveEntry entry = new TarArchiveEntry(filename);
            // The tar header carries the size, so it must equal the bytes copied below before the
            // entry is closed.
            entry.setSize(file.getSize());
            tar.putArchiveEntry(entry);

            //  Do the big, copy loop
            int len;
            while ((len = bis.read(fileBytes)) != -1) {
                tar.write(fileBytes, 0, len);
                progress.updateProgress(len);
                //  Exit if the progress dialog is closing
                if (stopRequested) {
                    // Stopping mid-file leaves the entry shorter than its header size, so closing
                    // it can throw and the run ends as a failure.
                    break;
                }
            }
            tar.closeArchiveEntry();
        }
    }

    //  Recursively traverse directories while writing to the tar
    private void writeEntries(TarArchiveOutputStream tar, BrareRo.FileEntry file, int level) throws IOException {
        //  An empty folder has no files to carry its path, so write an entry for the folder itself
        ArrayList<BrareRo.FileEntry> filesInDir = file.listChildren();
        if (filesInDir.size() > 0) {
            for (BrareRo.FileEntry nestedFile : filesInDir) {
                if (stopRequested) {
                    break;
                } else if (nestedFile.isDirectory()) {
                    // Directory
                    writeEntries(tar, nestedFile, level + 1);
                } else {
                    // Regular file
                    writeFileEntry(tar, nestedFile, level + 1);
                }
            }
        } else {
            //  Make an empty folder in the archive
            String[] pathFilenameTokens = file.getUri().getLastPathSegment().replaceFirst("^[^/]*:", "").split("/");
            String filename="";
            //  Depending on level of nesting in items under the archive, push up the correct number of tokens in the last path segment
            for (int k = pathFilenameTokens.length - level; k < pathFilenameTokens.length; k++) {
                // Every token keeps a trailing "/", so the name marks a directory entry, such as
                // "a/e/" at level 2.
                filename += pathFilenameTokens[k] + "/";
            }
            TarArchiveEntry entry = new TarArchiveEntry(filename);
            tar.putArchiveEntry(entry);
            tar.closeArchiveEntry();
        }
    }

    @Override
    public void run() {
        //  Look up the mime type of the archive, falling back to any type
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("tar");
        if(mimeType==null)
            mimeType = "*/*";
        //  Create the empty archive file so that we can return the fileEntry to the caller
        BrareRo.FileEntry tarFile = target.createFile(mimeType,fileName);
        boolean result=false;

        //  Write the tar, unless the archive file couldn't be created
        if(tarFile!=null) {
            // "wt" truncates whatever the created file already holds.
            try (OutputStream out = context.getContentResolver().openOutputStream(tarFile.getUri(),"wt");
                 TarArchiveOutputStream tar = new TarArchiveOutputStream(out, 1024)) {
                // The stop check comes before each item, so a stop writes nothing further.
                for (BrareRo.FileEntry file : (ArrayList<BrareRo.FileEntry>) files) {
                    //  Cancel button or something else requested stop
                    if (stopRequested) {
                        break;
                    }
                    progress.setCurrentFile(file.getDisplayName());
                    if (file.isDirectory()) {
                        // Directory
                        writeEntries(tar, file, 1);
                    } else {
                        // Regular file
                        writeFileEntry(tar, file, 1);
                    }
                }

                //  Clean up if interrupted
                if (stopRequested) {
                    //  Stopped, so delete the partial archive
                    tarFile.delete();
                }
                else if(listener!=null) listener.onCompleted(tarFile,target);
                // result is true after a stop as well, once the partial file has been deleted.
                result=true;
            }
            catch(Exception e){
                //  Failing to close the streams also counts as failure
                tarFile.delete();
                result=false;
            }
        }
        // Reached on success, stop and failure alike, so the listener always hears the outcome.
        if(listener!=null)
            listener.onFinished(result);
    }
}
