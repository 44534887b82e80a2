/*
 * Callback for long presses, taps and drags on a photo.
 */
package com.app.fotogis.interfaces;

import com.app.fotogis.model.Photo;

public interface OnPhotoClickListener {
    void onLongPhotoClick(Photo photo);
    void onPhotoClick(Photo photo);
    void onPhotoDragged(Photo photo);
}
