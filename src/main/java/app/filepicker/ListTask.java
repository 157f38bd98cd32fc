/*
 * Abstract thread base for an operation from one source entry to one destination, sharing progress
 * and Callback handling with subclasses.
 */
package app.filepicker;

import android.content.Context;

import app.dialogs.ProgressDialog;

public abstract class ListTask extends CancellableThread {
    Context context;
    BrareRo.FileEntry source;
    BrareRo.FileEntry destination;
    ProgressDialog progress;
    final int bufferSize = 1024;

    /**
     * Represents a class that will be notified of the status of the operation
     */
    public interface Callback {
        void onCompleted(BrareRo.FileEntry source, BrareRo.FileEntry target);
        void onFinished(boolean success);
    }

    Callback listener;
    public void setListener(Callback callback) {
        listener = callback;
    }

    public ListTask(Context context, BrareRo.FileEntry source, BrareRo.FileEntry destination, ProgressDialog progress) {
        this.context = context;
        this.source = source;
        this.destination = destination;
        this.progress = progress;
    }

    @Override
    public void run() {
        // Reads source and progress without null checks, so both must be set before start, and the
        // progress total becomes the source's size. Subclasses that override run lose this unless
        // they call super.run().
        progress.setTotal(source.getSize());
    }
}
