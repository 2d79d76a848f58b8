// Stand-in for the Dropbox v1 Android SDK (com.dropbox.client2.ProgressListener): transfer progress callback.
package com.dropbox.client2;

/**
 * Unlike the SDK class, this stub has no progressInterval().
 */
public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);

    /** Reports the progress of one part of a transfer as progress of the whole. */
    public static class Adjusted extends ProgressListener {
        private final ProgressListener listener;
        private final long offset;
        private final long total;

        public Adjusted(ProgressListener listener, long offset, long total) {
            this.listener = listener;
            this.offset = offset;
            this.total = total;
        }

        @Override
        public void onProgress(long bytes, long total) {
            listener.onProgress(offset + bytes, this.total);
        }
    }
}
