package com.daldaria.beifen.view.photoview;

/**
 * Listeners of {@link PhotoView}.
 */
public final class PhotoViewListeners {

    private PhotoViewListeners() {
    }

    /** A single tap on the view, reported once it is sure not to be a double tap. */
    public interface OnPhotoTapListener {
        void onViewTap();
    }
}
