/*
 * Binds a list of Photo objects to series_photo_cell grid cells. Each bind loads a picture with
 * Glide, sets the selection mark from the current SelectionManager and installs click handlers for
 * that photo. The SelectionManager can be swapped through updateSelectionManager. Because that
 * method does not notify the adapter, cells show the new selection only once they are rebound.
 */
package com.app.fotogis.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fotogis.R;
import com.app.fotogis.interfaces.OnPhotoClickListener;
import com.app.fotogis.model.Photo;
import com.app.fotogis.tools.SelectionManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;

/**
 * Grid of the photos of the wizard's series: a thumbnail per photo, marked when its image path is
 * in the SelectionManager. Taps and long presses go to the listener.
 */
public class SeriesPhotosAdapter extends RecyclerView.Adapter<SeriesPhotosAdapter.ViewHolder> {

    private final List<Photo> photoList;
    /**
     * Not final so it can be replaced; while it is null, no cell shows as selected.
     */
    private SelectionManager selectionManager;
    private final OnPhotoClickListener onPhotoClickListener;

    public SeriesPhotosAdapter(List<Photo> photoList, SelectionManager selectionManager, OnPhotoClickListener onPhotoClickListener) {
        this.photoList = photoList;
        this.selectionManager = selectionManager;
        this.onPhotoClickListener = onPhotoClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView photoImageView;
        public ImageView selectedImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            photoImageView = itemView.findViewById(R.id.series_photo_cell_image);
            selectedImageView = itemView.findViewById(R.id.series_photo_cell_selected);
        }

        public void bind(final Photo item) {
            // Prefers the thumbnail and falls back to the full image when no thumbnail path is
            // set.
            String path = item.getImageThumbnailPath() != null ? item.getImageThumbnailPath() : item.getImageFilePath();
            if (path != null && new File(path).exists()) {
                // Glide is told not to keep a disk cache for these images, so each bind reads the
                // file again.
                Glide.with(itemView.getContext())
                        .load(new File(path))
                        .apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(photoImageView);
            } else {
                // Cancels any earlier Glide load into this recycled view so it cannot overwrite
                // the placeholder.
                Glide.with(itemView.getContext()).clear(photoImageView);
                photoImageView.setImageResource(R.drawable.baseline_sd_card_white_36);
            }
            // Selection is looked up by the full image path, not the thumbnail path that may have
            // been displayed.
            boolean selected = selectionManager != null && selectionManager.contains(item.getImageFilePath());
            selectedImageView.setVisibility(selected ? View.VISIBLE : View.GONE);
            // Listeners are replaced on every bind so a recycled cell acts on its current photo;
            // onPhotoClickListener must not be null.
            itemView.setOnClickListener(v -> onPhotoClickListener.onPhotoClick(item));
            itemView.setOnLongClickListener(v -> {
                onPhotoClickListener.onLongPhotoClick(item);
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.series_photo_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(photoList.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty grid, so onBindViewHolder is never reached with it.
        return photoList == null ? 0 : photoList.size();
    }

    public void updateSelectionManager(SelectionManager selectionManager) {
        // Does not refresh the cells; the caller must notify the adapter for marks to change.
        this.selectionManager = selectionManager;
    }

    /**
     * Returns the position of the photo (matched by equals), or -1 when it is not listed.
     */
    public int handleSelectedPhoto(Photo photo) {
        return photoList.indexOf(photo);
    }
}
