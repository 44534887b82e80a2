/*
 * Binds a list of Photo objects to grid cells. Each cell shows a thumbnail or a missing-file icon,
 * date and type watermarks, a selection mark, and upload badges or a progress bar chosen from the
 * photo's flags and upload state. Upload progress arrives through handlePhotoUploadEvent, which
 * updates and persists the matching photo and returns its position so the caller can refresh that
 * cell. Clicks, long clicks and drags go to the OnPhotoClickListener. The sync button queues a
 * single photo on HomeActivity.
 */
package com.app.fotogis.adapters;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fotogis.R;
import com.app.fotogis.activities.HomeActivity;
import com.app.fotogis.custom.PositionedCrop;
import com.app.fotogis.interfaces.OnPhotoClickListener;
import com.app.fotogis.model.Photo;
import com.app.fotogis.modules.bus.events.PhotoUploadEvent;
import com.app.fotogis.modules.bus.events.PhotoUploadState;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.tools.SelectionManager;
import com.app.fotogis.tools.Tools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.inverce.mod.core.IM;
import com.inverce.mod.core.Ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private List<Photo> photoList;
    private OnPhotoClickListener onPhotoClickListener;
    /**
     * Queried by image file path when a cell is bound; it can be swapped through
     * updateSelectionManager.
     */
    SelectionManager selectionManager;

    public GalleryAdapter(List<Photo> photoList, OnPhotoClickListener onPhotoClickListener, SelectionManager sm) {
        // A null list is replaced by an empty one, so getItemCount can always call size().
        photoList  = (null == photoList) ? new ArrayList<Photo>() : photoList;
        this.photoList = photoList;
        this.onPhotoClickListener = onPhotoClickListener;
        this.selectionManager = sm;
    }

    public List<Photo> getPhotoList() {
        return photoList;
    }

    /**
     * Replaces the list as given and does not notify the RecyclerView; the caller has to refresh
     * it.
     */
    public void setPhotoList(List<Photo> photoList) {
        this.photoList = photoList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public ImageView photoImageView;
        public ImageView selectedImageView;
        public ImageView syncButton;
        public ImageView noCategoryBtn;
        public ImageView duplicatedPhoto;
        public ImageView couldNotSynchronize;
        public ProgressBar uploadProgressBar;
        public TextView watermarkTextView;
        public ImageView watermarkImageView;
        public ImageView watermarkImageViewHand;
        public ImageView watermarkImageViewPaperClip;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            photoImageView = itemView.findViewById(R.id.grid_layout_imageView_photo);
            selectedImageView = itemView.findViewById(R.id.grid_layout_imageView_selected);
            syncButton = itemView.findViewById(R.id.syncButton);
            noCategoryBtn = itemView.findViewById(R.id.noCategoryBtn);
            duplicatedPhoto = itemView.findViewById(R.id.duplicatedPhoto);
            couldNotSynchronize = itemView.findViewById(R.id.couldNotSynchronize);
            uploadProgressBar = itemView.findViewById(R.id.grid_cell_progress_bar);
            watermarkTextView = itemView.findViewById(R.id.grid_layout_watermark_textview);
            watermarkImageView = itemView.findViewById(R.id.grid_layout_watermark_imageview);
            watermarkImageViewHand = itemView.findViewById(R.id.grid_layout_watermark_imageview_hand);
            watermarkImageViewPaperClip = itemView.findViewById(R.id.grid_layout_watermark_imageview_paperclip);

            // Each holder gets its own drawable instance, loaded through the application context.
            Drawable progressDrawable = ContextCompat.getDrawable(IM.context().getApplicationContext(), R.drawable.progress_bar_photo_upload_drawable);
            uploadProgressBar.setProgressDrawable(progressDrawable);
        }

        /**
         * Holders are recycled, so the three badges are hidden first and exactly one state is then
         * applied in priority order: deleted, could not synchronize, duplicated, waiting, then an
         * active upload.
         */
        public void bind(final Photo item, final OnPhotoClickListener listener) {
            noCategoryBtn.setVisibility(View.INVISIBLE);
            duplicatedPhoto.setVisibility(View.INVISIBLE);
            couldNotSynchronize.setVisibility(View.INVISIBLE);
            if (item.isDeletedType()) {
                syncButton.setVisibility(View.INVISIBLE);
                noCategoryBtn.setVisibility(View.VISIBLE);
                uploadProgressBar.setVisibility(View.INVISIBLE); // recycler view keeps elements so progress is not removed by default
            } else if (item.isCouldNotSynchronize()) {
                syncButton.setVisibility(View.INVISIBLE);
                couldNotSynchronize.setVisibility(View.VISIBLE);
                uploadProgressBar.setVisibility(View.INVISIBLE); // recycler view keeps elements so progress is not removed by default
            } else if (item.isDuplicated()) {
                syncButton.setVisibility(View.INVISIBLE);
                duplicatedPhoto.setVisibility(View.VISIBLE);
                uploadProgressBar.setVisibility(View.INVISIBLE); // recycler view keeps elements so progress is not removed by default
            } else if (item.getUploadState() == PhotoUploadState.WAITING) {
                uploadProgressBar.setVisibility(View.VISIBLE);
                syncButton.setVisibility(View.INVISIBLE);
                // A waiting photo shows the bar filled to 1000 on the same scale that upload
                // progress uses.
                uploadProgressBar.setProgress(1000);
            } else if(item.getUploadState() != PhotoUploadState.NOT_STARTED && item.getUploadState() != PhotoUploadState.FINISHED && item.getUploadState() != PhotoUploadState.FAILED) {
                // The bar shows for PROGRESS, or for STARTED on a photo not yet synchronized; a
                // synchronized photo in STARTED has its bar hidden.
                if((!item.isSynchronized() && item.getUploadState() == PhotoUploadState.STARTED) || item.getUploadState() == PhotoUploadState.PROGRESS) {
                    uploadProgressBar.setVisibility(View.VISIBLE);
                    syncButton.setVisibility(View.INVISIBLE);
                    // Progress is scaled by 1000 and raised to at least 10 so that a just-started
                    // bar stays visible. For example, 0.004 gives 4 and is shown as 10, while 0.5
                    // gives 500.
                    if((item.getProgress() * 1000) < 10) {
                        uploadProgressBar.setProgress(10);
                    } else {
                        uploadProgressBar.setProgress((int)(item.getProgress() * 1000));
                    }
                } else {
                    uploadProgressBar.setVisibility(View.INVISIBLE);
                }
            } else {
                uploadProgressBar.setVisibility(View.INVISIBLE);
            }
            if (selectionManager.contains(item.getImageFilePath())) {
                selectedImageView.setVisibility(View.VISIBLE);
            } else {
                selectedImageView.setVisibility(View.GONE);
            }


                // Listeners are set again on each bind so that they capture the photo now in this
                // cell.
                root.setOnClickListener(v -> listener.onPhotoClick(item));

                root.setOnLongClickListener(v -> {
                    listener.onLongPhotoClick(item);
                    return true;
                });

                // Every drag event reaching the cell, not only a drop, calls onPhotoDragged and is
                // consumed by returning true.
                root.setOnDragListener((v, event) -> {
                    listener.onPhotoDragged(item);
                    return true;
                });

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_cell_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Binds the state badges first, then loads the image and sets the watermarks and the sync
        // button.
        final Photo currentPhoto = photoList.get(position);

        holder.bind(currentPhoto, onPhotoClickListener);
        String photoPath = null;
        // Date-imprinted photos show the full image file; all others show their thumbnail file.
        if (currentPhoto.isDateInprinted()) {
            photoPath = currentPhoto.getImageFilePath();
        } else {
            photoPath = currentPhoto.getImageThumbnailPath();
        }
        if (new File(photoPath).exists()) {
            // Padding is reset because a recycled cell may still carry the 15px padding of the
            // missing-file icon.
            holder.photoImageView.setPadding(0, 0, 0, 0);
            // The bitmap is cropped by PositionedCrop and decoded from the file on each bind
            // rather than from Glide's disk cache.
            Glide.with(holder.root.getContext())
                    .asBitmap()
                    .apply(new RequestOptions().transforms(new PositionedCrop(IM.context(), 0.0f, 1.0f)))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .load(new File(photoPath))
                    .into(holder.photoImageView);
        } else {
            // Clearing cancels any pending load for this view so that a recycled cell's earlier
            // request cannot overwrite the icon.
            Glide.with(holder.root.getContext()).clear(holder.photoImageView);
            holder.photoImageView.setPadding(15, 15, 15, 15);
            holder.photoImageView.setImageResource(R.drawable.baseline_sd_card_white_36);
        }

        if(currentPhoto.isImported()) {
            holder.watermarkImageViewHand.setVisibility(View.VISIBLE);
        } else {
            holder.watermarkImageViewHand.setVisibility(View.INVISIBLE);
        }
        // A paperclip marks photos that have a source photo UUID.
        if(currentPhoto.getSourcePhotoUUID() != null) {
            holder.watermarkImageViewPaperClip.setVisibility(View.VISIBLE);
        } else {
            holder.watermarkImageViewPaperClip.setVisibility(View.INVISIBLE);
        }

        // An asterisk follows the date unless the date is verified or the photo is imported.
        if(currentPhoto.isDateVerified() || currentPhoto.isImported()) {
            holder.watermarkTextView.setText(Tools.convertToStringDate(currentPhoto.getCreationDateTimestamp()));
        } else {
            holder.watermarkTextView.setText(Tools.convertToStringDate(currentPhoto.getCreationDateTimestamp())+"*");
        }
        // The type icon comes from the photo's type id and status.
        Glide.with(holder.root.getContext())
                .load(Tools.getIconForBuild(currentPhoto.getTypeId(), currentPhoto.getStatus()))
                .into(holder.watermarkImageView);

        // The button is requested only for a photo that is not synchronized, not STARTED, WAITING
        // or PROGRESS, not a deleted type and not marked could-not-synchronize. The click listener
        // is attached only when this call returns true.
        if (Ui.visible(holder.syncButton, !(currentPhoto.isSynchronized() || currentPhoto.getUploadState() == PhotoUploadState.STARTED || currentPhoto.getUploadState() == PhotoUploadState.WAITING
                || currentPhoto.getUploadState() == PhotoUploadState.PROGRESS || currentPhoto.isDeletedType() || currentPhoto.isCouldNotSynchronize()))) {
            holder.syncButton.setOnClickListener(v -> {
                // Nothing happens when offline or when the current activity is not HomeActivity;
                // queueing errors are only printed.
                if(Rest.isDeviceOnline(true)) {
                    Log.i("PhotoSync", "Starting sync from gallery");
                    if (IM.activity() instanceof HomeActivity) {
                        try {
                            ((HomeActivity) IM.activity()).addToProcessingQueue(Arrays.asList(currentPhoto));
                            Ui.visible(holder.syncButton, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            });
        }
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    /**
     * Looks the photo up with indexOf, so it relies on Photo equality, and returns the position,
     * or -1 when the photo is absent.
     */
    public int handlePhotoUploadEvent(PhotoUploadEvent pue) {
        int pos = photoList.indexOf(pue.getPhoto());
        if(pos != -1) {
            Photo newPhoto = getPhotoList().get(pos);
            newPhoto.setProgress(pue.progress());
            // update() runs when the state changes, but before the new state is set on this
            // object.
            if(newPhoto.getUploadState() != pue.getState()) {
                newPhoto.update();
            }
            newPhoto.setUploadState(pue.getState());
            Log.i("test", pue.getState() + "handlePhotoUp " + newPhoto.getImageFilePath());
            // On FINISHED the stored photo is marked synchronized and takes its duplicated and
            // could-not-synchronize flags from the event's photo before being persisted. FAILED
            // and WAITING are persisted again after the state is set.
            if(pue.getState() == PhotoUploadState.FINISHED) {
                newPhoto.setSynchronized(true);
                newPhoto.setDuplicated(pue.getPhoto().isDuplicated());
                newPhoto.setCouldNotSynchronize(pue.getPhoto().isCouldNotSynchronize());
                newPhoto.update();
            } else if(pue.getState() == PhotoUploadState.FAILED || pue.getState() == PhotoUploadState.WAITING) {
                newPhoto.update();
            }
        } else {
            Log.i("Gallery adapter", "No photo found to update info");
        }
        return pos;
    }

    public int handleSelectedPhoto(Photo photo) {
        // Returns the photo's position for a targeted refresh, or -1 when it is not in the list.
        return photoList.indexOf(photo);
    }

    public void updateSelectionManager(SelectionManager selectionManager) {
        this.selectionManager = selectionManager;
    }
}
