/*
 * Abstract thread base that holds the inputs of a file operation: context, file list, target
 * entry, name and progress dialog. Subclasses do the work in run and report through the Callback
 * given to setListener.
 */
package app.filepicker;

import android.content.Context;

import app.dialogs.ProgressDialog;

import java.util.ArrayList;

public abstract class FileTask extends CancellableThread {
    Context context;
    ArrayList files;
    BrareRo.FileEntry target;
    String fileName;
    ProgressDialog progress;

    final int bufferSize = 1024;

    /**
     * Null until setListener is called.
     */
    Callback listener;
    public void setListener(Callback callback) {
        listener = callback;
    }

    /**
     * Stores references only and does no work until the thread is started.
     */
    public FileTask(Context context, ArrayList files, BrareRo.FileEntry target, String fileName, ProgressDialog progress) {
        this.context = context;
        this.files = files;
        this.target = target;
        this.fileName = fileName;
        this.progress = progress;
    }

    /**
     * Represents a class that will be notified of the status of file operations
     */
    public interface Callback {
        void onCompleted(BrareRo.FileEntry source, BrareRo.FileEntry target);
        void onFinished(boolean success);
    }
}
