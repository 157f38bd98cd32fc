package app.filepicker;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.dialogs.ProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Writes the selected files and folders into one new zip file created in target.
 */
public class CompressTask extends FileTask {
  public CompressTask(Context context, ArrayList<BrareRo.FileEntry> files, BrareRo.FileEntry target, String fileName, ProgressDialog progress) {
    super(context, files, target, fileName, progress);
  }

  // level indicates the level of the parent
  // For files that are selected individually, the level is 1
  // For files inside selected folder, the level is 2
  private void writeFile(ZipOutputStream zipOutput, BrareRo.FileEntry file, int level) throws IOException {
    int bufferSize = 1024;

    // Open the file for reading
    try (InputStream inputStream = context.getContentResolver().openInputStream(file.getUri());
         BufferedInputStream bufferedInput = new BufferedInputStream(inputStream, bufferSize)) {
      byte[] buffer = new byte[bufferSize];
      int bytesRead;
      String[] pathNames = file.getUri().getLastPathSegment().replaceFirst("^[^/]*:", "").split("/");
      StringBuilder fileNameBuilder = new StringBuilder();

      // Prefix the entry with the enclosing folders up to the selected one, without the volume
      // prefix of "primary:Docs/a.txt"
      for (int i = pathNames.length - level; i < pathNames.length - 1; i++) {
        fileNameBuilder.append(pathNames[i]).append("/");
      }

      fileNameBuilder.append(pathNames[pathNames.length - 1]);

      // Save the entry in the zip file
      zipOutput.putNextEntry(new ZipEntry(fileNameBuilder.toString()));

      while ((bytesRead = bufferedInput.read(buffer)) != -1) {
        zipOutput.write(buffer, 0, bytesRead);
        // updateProgress takes this chunk's size, not a running total.
        progress.updateProgress(bytesRead);

        if (stopRequested) {
          // If the operation was canceled during compression, stop writing the current entry
          zipOutput.closeEntry();
          return;
        }
      }

      // Close the current entry in the ZIP file
      zipOutput.closeEntry();
    }
  }

  /**
   * Recursion adds one level per folder, so children keep the path from the selected folder down.
   * Only empty folders get their own entry, because non-empty ones appear through their children's
   * paths.
   */
  private void writeDirectory(ZipOutputStream zipOutput, BrareRo.FileEntry file, int level) throws IOException {
    ArrayList<BrareRo.FileEntry> subfiles = file.listChildren();
    String entryName;

    if (subfiles.size() > 0) {
      for (BrareRo.FileEntry child : subfiles) {
        if (stopRequested) {
          return;
        }

        if (child.isDirectory()) {
          writeDirectory(zipOutput, child, level + 1);
        } else {
          writeFile(zipOutput, child, level + 1);
        }
      }
    } else {
      // Get the path of the directory
      String[] pathNames = file.getUri().getLastPathSegment().replaceFirst("^[^/]*:", "").split("/");
      StringBuilder fileNameBuilder = new StringBuilder();

      // Include the enclosing folders up to the selected one and the directory itself
      for (int i = pathNames.length - level; i < pathNames.length; i++) {
        fileNameBuilder.append(pathNames[i]).append("/");
      }

      entryName = fileNameBuilder.toString();

      // If an entry ends with a '/', zip file interprets it as an entry representing a directory
      zipOutput.putNextEntry(new ZipEntry(entryName));
      zipOutput.closeEntry();
    }
  }

  @Override
  public void run() {
    MimeTypeMap singleton = MimeTypeMap.getSingleton();
    String extension = "zip";
    String mimeType = singleton.getMimeTypeFromExtension(extension);

    // With no known MIME type for "zip", the generic type is used.
    if (mimeType == null) {
      mimeType = "*/*";
    }

    boolean success = false;

    BrareRo.FileEntry zipFile = target.createFile(mimeType, fileName);

    if (zipFile != null) {
      int bufferSize = 1024;

      try (OutputStream fileOutput = context.getContentResolver().openOutputStream(zipFile.getUri(), "wt");
           BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutput, bufferSize);
           ZipOutputStream zipOutput = new ZipOutputStream(bufferedOutput)) {
        for (BrareRo.FileEntry file : (ArrayList<BrareRo.FileEntry>) files) {
          if (stopRequested) {
            break;
          }

          progress.setCurrentFile(file.getDisplayName());

          if (file.isDirectory()) {
            writeDirectory(zipOutput, file, 1);
          } else {
            writeFile(zipOutput, file, 1);
          }
        }

        // A cancelled zip is deleted and onCompleted is skipped.
        if (stopRequested) {
          // If the operation was canceled during compression, delete the file
          zipFile.delete();
        } else if (listener != null) {
          listener.onCompleted(zipFile, target);
        }

        // Set even after a cancel. Only an exception makes the result false.
        success = true;
      } catch (Exception e) {
        // A failed zip is deleted as well
        zipFile.delete();
        success = false;
      }
    }

    if (listener != null) {
      listener.onFinished(success);
    }
  }
}
