package app.filepicker;

import android.content.Context;
import android.webkit.MimeTypeMap;

import app.dialogs.ProgressDialog;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import zaltara.filemanager.R;

//  Tars the files to a temp file, then gzips that into the file created under the target entry
public class TarGzipTask extends FileTask {

    public TarGzipTask(Context context, ArrayList<BrareRo.FileEntry> files, BrareRo.FileEntry target, String filename, ProgressDialog progress) {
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
            // Example: a last path segment of "primary:Docs/a/b.txt" splits into 3 tokens without
            // its volume prefix, and level 2 gives "a/b.txt" while level 1 gives "b.txt". The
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
                // Every token keeps a trailing "/", so the name marks a directory entry. For
                // example, tokens "Docs", "a", "e" at level 2 give "a/e/".
                filename += pathFilenameTokens[k] + "/";
            }
            TarArchiveEntry entry = new TarArchiveEntry(filename);
            tar.putArchiveEntry(entry);
            tar.closeArchiveEntry();
        }
    }

    @Override
    public void run() {
        boolean result=false;
        File tmpFile=null;

        // tmpFile is assigned inside the resource so the cleanup below can reach it, and it stays
        // null if the temp file can't be created.
        try(FileOutputStream out = new FileOutputStream((tmpFile= File.createTempFile("temp", ".tar")));
            TarArchiveOutputStream tar = new TarArchiveOutputStream(out, 1024)) {

            //  Tar the files to a temp file, since we will need to compress it later
            for (BrareRo.FileEntry file : (ArrayList<BrareRo.FileEntry>) files) {
                progress.setCurrentFile(file.getDisplayName());
                if (stopRequested) {
                    break;
                }
                if (file.isDirectory()) {
                    // Directory
                    writeEntries(tar, file, 1);
                }
                else{
                    // Regular file
                    writeFileEntry(tar, file, 1);
                }
            }
            // This is reached only when every entry has been written. Closing the tar and the file
            // afterwards can still throw and reset result.
            result=true;
        }
        catch(Exception e){
            //  Failing to close the streams also counts as failure
            result=false;
        }

        //  Clean up if interrupted by cancel or something
        if(stopRequested){
            // A stop returns here without calling onFinished.
            if(tmpFile!=null && !tmpFile.delete()) {
                tmpFile.deleteOnExit();
            }
            return;
        }

        //  Look up the mime type of the archive, falling back to any type
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("tgz");
        if(mimeType==null)
            mimeType = "*/*";
        //  Create the empty archive file so that we can return the fileEntry to the caller; a failed
        //  tar phase creates none
        BrareRo.FileEntry tgzFile = result ? target.createFile(mimeType,fileName) : null;
        if(tgzFile==null)
            result=false;

        if(result) {
            progress.setTitle(R.string.Compressing);
            // Progress restarts, now counting bytes of the temp tar.
            progress.setTotal(tmpFile.length());
            progress.setCurrent(0);
            progress.setCurrentFile("temp.tar");

            //  Zip the tar to the archive file
            try (OutputStream out = context.getContentResolver().openOutputStream(tgzFile.getUri(), "wt");
                    GZIPOutputStream gout = new GZIPOutputStream(out, bufferSize);
                    FileInputStream fileStream = new FileInputStream(tmpFile);
                    BufferedInputStream bis = new BufferedInputStream(fileStream, bufferSize)) {

                // Resources close in reverse order, so gout writes the gzip trailer before out is
                // closed.
                byte[] fileBytes = new byte[bufferSize];
                int len;
                while ((len = bis.read(fileBytes)) != -1) {
                    gout.write(fileBytes, 0, len);
                    progress.updateProgress(len);
                    //  Exit if the progress dialog is closing
                    if (stopRequested) {
                        break;
                    }
                }

                // The temp tar is no longer needed once read. The finally block repeats this for
                // the exception path, and a second delete simply fails.
                if(!tmpFile.delete())
                    tmpFile.deleteOnExit();
                if(stopRequested){
                    //  Stopped, so delete the partial archive
                    tgzFile.delete();
                }
                else if(listener!=null){
                    listener.onCompleted(tgzFile,target);
                }
            } catch (Exception e) {
                //  Failing to write or close the archive counts as failure, so delete the partial archive
                e.printStackTrace();
                tgzFile.delete();
                result=false;
            } finally {
                if(!tmpFile.delete())
                    tmpFile.deleteOnExit();
            }
        }
        else if(tmpFile!=null && !tmpFile.delete())
            tmpFile.deleteOnExit();

        if(listener!=null)
            listener.onFinished(result);
    }
}
