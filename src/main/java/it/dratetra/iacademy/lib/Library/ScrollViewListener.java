package it.dratetra.iacademy.lib.Library;

/**
 * Listener notified when the scroll position of a {@link ScrollViewExt} changes.
 */
public interface ScrollViewListener {

    /**
     * Receives the new offsets x and y and the previous oldX and oldY.
     */
    void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldX, int oldY);
}
