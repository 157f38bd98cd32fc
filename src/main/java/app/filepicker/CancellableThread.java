/*
 * Thread subclass with a volatile stop flag that other threads can set and the running thread can
 * read.
 */
package app.filepicker;

public class CancellableThread extends Thread {
    public volatile boolean stopRequested = false;

    public CancellableThread() {
        super();
    }

    public CancellableThread(Runnable runnable) {
        super(runnable);
    }
}
