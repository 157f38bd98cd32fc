/*
 * Unpacks a zip archive, read through the content resolver from source, into a tree of folders and
 * files under destination. It reads the archive twice. The first pass only counts folder and file
 * entries for the progress dialog. The second pass rebuilds each entry's path with findChildByName
 * or createDirectory, creates each file with a MIME type taken from its extension, and copies the
 * entry's bytes into it. The stopRequested flag is checked between steps to end the work early.
 * listener hears onCompleted for each created item and onFinished once at the end.
 */
package app.filepicker;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

import app.dialogs.ProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import zaltara.filemanager.R;

/**
 * Extracts a zip archive into the destination folder by reading the source twice: once to count
 * entries, then once to write them.
 */
public class UnzipTask extends ListTask {
  /**
   * All arguments go straight to the superclass, which holds them in the context, source,
   * destination and progress fields used by run.
   */
  public UnzipTask(Context context, BrareRo.FileEntry source, BrareRo.FileEntry destination, ProgressDialog progress) {
    super(context, source, destination, progress);
  }

  @Override
  public void run() {
    super.run();

    // If a stop is already requested here, nothing is opened and onFinished is never sent.
    if (stopRequested) {
      return;
    }

    String extension;
    int numberOfFiles = 0;
    int numberOfFolders = 0;

    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

    // The same size is used for the buffered input and output streams and for the copy buffer.
    int bufferSize = 1024;

    byte[] buffer = new byte[bufferSize];

    // Stays false if the second open of the archive throws before the extraction loop starts.
    boolean success = false;

    // Do a pass to get the number of files and folders
    try (InputStream inputStream = context.getContentResolver().openInputStream(source.getUri());
         BufferedInputStream bufferedInput = new BufferedInputStream(inputStream, bufferSize);
         ZipArchiveInputStream zipInput = new ZipArchiveInputStream(bufferedInput)) {
      ZipArchiveEntry entry;

      // Names ending in "/" count as folders and all others as files, so "a/" and "a/b.txt" give
      // one folder and one file.
      while ((entry = zipInput.getNextEntry()) != null) {
        if (entry.getName().endsWith("/")) {
          numberOfFolders++;
        } else {
          numberOfFiles++;
        }
      }

      // Counts are set only if the whole counting pass completes without an exception.
      progress.setFileCount(numberOfFiles);
      progress.setFolderCount(numberOfFolders);

      // Title and destination are set only in the counting pass, so they are skipped if that pass
      // throws.
      progress.setTitle(R.string.Decompressing);
      progress.setDestination(destination.getDisplayName());
    } catch (Exception e) {
      // Ignored; the extraction pass is still attempted
    }

    // Extract the files
    try (InputStream inputStream = context.getContentResolver().openInputStream(source.getUri());
         BufferedInputStream bufferedInput = new BufferedInputStream(inputStream, bufferSize);
         ZipArchiveInputStream zipInput = new ZipArchiveInputStream(bufferedInput)) {
      ZipArchiveEntry entry;

      // Stays true unless a file or a folder on its path cannot be created, a file cannot be
      // written, or the archive cannot be opened or read.
      success = true;

      entries:
      while ((entry = zipInput.getNextEntry()) != null) {
        String fileName = entry.getName();
        progress.setCurrentFile(fileName);

        if (fileName.endsWith("/")) {
          // This is a folder
          String[] pathNames = fileName.split("/");
          BrareRo.FileEntry currentDestination = destination, folder;

          for (String pathName : pathNames) {
            // An existing folder is reused, so repeated or overlapping folder entries create
            // nothing twice.
            if ((folder = currentDestination.findChildByName(pathName)) == null) {
              // Folder does not exist
              if ((folder = currentDestination.createDirectory(pathName)) == null) {
                // Cannot create folder
                continue;
              } else if (listener != null) {
                // The listener hears only about folders created here, not ones that already
                // existed.
                listener.onCompleted(folder, currentDestination);
              }
            }

            if (stopRequested) {
              // Leaves only the path loop; the stop check at the end of the entry then ends the
              // whole extraction.
              break;
            }

            currentDestination = folder;
          }
        } else {
          // This is a file
          BrareRo.FileEntry file, parent = destination;
          String mimeType = "*/*";

          if (fileName.contains("/")) {
            // File is inside another folder/subfolder
            String[] pathNames = fileName.split("/");
            BrareRo.FileEntry currentDestination = destination, subfolder;

            // The last element is the file name, so only the elements before it are folders.
            for (int i = 0; i < pathNames.length - 1; i++) {
              if ((subfolder = currentDestination.findChildByName(pathNames[i])) == null) {
                // Subfolder does not exist
                if ((subfolder = currentDestination.createDirectory(pathNames[i])) == null) {
                  // Cannot create subfolder, so the file is not extracted
                  success = false;
                  // Labelled continue moves on to the next archive entry without writing this
                  // entry's data.
                  continue entries;
                } else if (listener != null) {
                  listener.onCompleted(subfolder, currentDestination);
                }
              }

              if (stopRequested) {
                // Ends the folder walk early; the stop check further down then exits the entry
                // loop before any file is created.
                break;
              }

              currentDestination = subfolder;
            }

            // Only the last path element becomes the created file's name.
            fileName = pathNames[pathNames.length - 1];

            // Without a dot, lastIndexOf gives -1 and startIndex becomes 0. "Photo.JPG" gives 6
            // and becomes "Photo.jpg".
            int startIndex = fileName.lastIndexOf(".") + 1;

            // Always make extension lowercase; names without a dot are kept as they are
            if (startIndex > 0) {
              extension = fileName.substring(startIndex).toLowerCase(Locale.ENGLISH);
              fileName = fileName.substring(0, startIndex) + extension;
            } else {
              extension = "";
            }

            String tempMimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

            if (tempMimeType != null) {
              mimeType = tempMimeType;
            }

            if (stopRequested) {
              // This break is outside the path loop, so it ends the entry loop before the file is
              // created.
              break;
            }

            if ((file = currentDestination.createFile(mimeType, fileName)) == null) {
              success = false;
              // Unlabelled continue here also moves to the next entry, because no inner loop
              // encloses it.
              continue;
            }

            parent = currentDestination;
          } else {
            // A top-level name such as "Notes.TXT" goes straight into destination as "Notes.txt",
            // with no stop check before createFile.
            int startIndex = fileName.lastIndexOf(".") + 1;

            // Always make extension lowercase; names without a dot are kept as they are
            if (startIndex > 0) {
              extension = fileName.substring(startIndex).toLowerCase(Locale.ENGLISH);
              fileName = fileName.substring(0, startIndex) + extension;
            } else {
              extension = "";
            }

            String tempMimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

            if (tempMimeType != null) {
              mimeType = tempMimeType;
            }

            // A null from createFile marks the run as failed but does not stop the remaining
            // entries.
            if ((file = destination.createFile(mimeType, fileName)) == null) {
              success = false;
              continue;
            }
          }

          // "wt" truncates an existing target, so a shorter entry leaves no old trailing bytes.
          try (OutputStream outputStream = context.getContentResolver().openOutputStream(file.getUri(), "wt");
               BufferedOutputStream bufferedOutput = new BufferedOutputStream(outputStream, bufferSize)) {
            int bytesRead;

            // read returns -1 at the end of the current entry's data, so each copy loop covers
            // exactly one entry.
            while ((bytesRead = zipInput.read(buffer)) != -1) {
              bufferedOutput.write(buffer, 0, bytesRead);
              // setCurrent receives the stream's getBytesRead value, not this chunk's count.
              progress.setCurrent(zipInput.getBytesRead());

              if (stopRequested) {
                // Stops copying mid-entry; the partial file is then deleted below.
                break;
              }
            }

            // A cancelled file is removed and is not reported to the listener.
            if (stopRequested) {
              // If the operation was canceled during extraction, delete the partial file
              file.delete();
            } else if (listener != null) {
              listener.onCompleted(file, parent);
            }
          } catch (Exception e) {
            // A failed open or write counts against success, and extraction goes on with the next
            // entry.
            success = false;
          }
        }

        // A stop takes effect only after the current entry is handled.
        if (stopRequested) {
          // Checked after every entry, whether it was a folder or a file.
          break;
        }
      }
    } catch (Exception e) {
      // An open or read failure on the archive ends the loop, so later entries are not extracted.
      success = false;
    }

    // Sent even after a cancel. Cancelling by itself does not make success false.
    if (listener != null) {
      // onFinished is sent only once, after both passes.
      listener.onFinished(success);
    }
  }
}
