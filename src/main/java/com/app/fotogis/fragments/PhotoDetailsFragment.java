package com.app.fotogis.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.app.fotogis.R;
import com.app.fotogis.activities.HomeActivity;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.custom.OnSwipeTouchListener;
import com.app.fotogis.fragments.bars.BuildTypeBarFragment;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.PhotoWizardState;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.modules.bus.events.BuildTypeSelectedEvent;
import com.app.fotogis.modules.bus.events.OnPhotosRestoreActionEvent;
import com.app.fotogis.modules.bus.events.PhotoSavedEvent;
import com.app.fotogis.modules.bus.events.PhotoUploadEvent;
import com.app.fotogis.modules.bus.events.PhotoUploadState;
import com.app.fotogis.modules.bus.events.SynchronizationEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.runnables.PhotoSaveRunnable;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.Permissions;
import com.app.fotogis.tools.Tools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.ViewPropertyTransition;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.piasy.biv.loader.ImageLoader;
import com.github.piasy.biv.view.BigImageView;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A single onClick serves every button that setListeners registers, and it branches on the clicked
 * view's id.
 */
public class PhotoDetailsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult in onPhotosRestoreActionEvent and matched
     * again in onActivityResult.
     */
    private static final int SELECT_PHOTO = 1;

    private BigImageView photoImageView;
    private TextView addressTextView, descriptionTextView, tvDuplicatedPhoto;
    private ProgressBar uploadProgressBar;

    /**
     * Navigation list for swipes, filled by preparePhotoList; synchronization events replace its
     * entries in place.
     */
    private List<Photo> photos;
    /**
     * Stays null when there are no arguments, no saved state or no logged-in user, or when the
     * lookup fails, so most UI methods check it before use.
     */
    private Photo photo; //Must be initialized in onCreate() after this.photos

    /**
     * Chooses the source list in preparePhotoList: true uses only photos that are not fully
     * synced, false uses all of the user's photos.
     */
    boolean showOnlyNotSynced;

    /**
     * Created on the first delete request and reused afterwards, so its title comes from that
     * first call.
     */
    private AlertDialog dialog_deletePhoto;

    private ImageButton barButton, barButton2, shareButton, modifyButton;
    private RelativeLayout placeholder, rlChooseCategory;
    private RelativeLayout swipeCatcher;
    private ImageView watermarkImageView, watermarkImageViewHand, watermarkImageViewPaperClip;
    private TextView watermarkTextView;

    private Button btnCamera, btnGallery, btnSaveCategory;
    private LinearLayout linearLayoutButtons, linearLayoutDuplicatedPhoto;
    /**
     * When true, onCreate builds no photo list and setListeners attaches no swipe handling, so
     * photos stays null in this mode.
     */
    private boolean isOfflineMode = false;
    /**
     * Set by onBuildTypeSelected and consumed and cleared by the change-category save button.
     */
    private String newCategoryId;
    /**
     * Creation of fragment
     */
    public static BaseFragment newInstance(String photoPath, boolean showOnlyNotSynced, boolean isOfflineModeArg) {
        // These argument keys must match the ones onCreate reads back with getArgumentString and
        // getArgumentBoolean.
        return new PhotoDetailsFragment()
                .addArgumentString("photoPath", photoPath)
                .addArgumentBoolean("showOnlyNotSynced", showOnlyNotSynced)
                .addArgumentBoolean("isOfflineMode", isOfflineModeArg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is loaded without arguments or saved state and a logged-in user, and photo then
        // stays null for the rest of the lifecycle.
        if ((getArguments() != null || savedInstanceState != null) && CurrentUserUtils.getUser() != null) {
            String photoPath = null;
            // Saved state wins over the arguments because onSaveInstanceState stores the photo
            // shown at that moment, which after swipes can differ from the photo first passed in.
            if (savedInstanceState != null) { //Has been destroyed
                photoPath = savedInstanceState.getString("savedPhotoPath");
                showOnlyNotSynced = savedInstanceState.getBoolean("showOnlyNotSynced");
                isOfflineMode = savedInstanceState.getBoolean("isOfflineMode");
            } else if (getArguments() != null){
                photoPath = getArgumentString("photoPath", null);
                showOnlyNotSynced = getArgumentBoolean("showOnlyNotSynced", false);
                isOfflineMode = getArgumentBoolean("isOfflineMode", false);
            }
            // The database row is used only to find the equal entry in photos, so photo becomes
            // the list's own instance and later indexOf calls during swipes find it.
            Photo photoFromDB = SQLite.select().from(Photo.class)
                    .where(Photo_Table.imageFilePath.eq(photoPath))
                    .querySingle();
            if (!isOfflineMode) {
                preparePhotoList();
                int indexOfClickedPhoto = determineCurrentPhotoIndex(photoFromDB);

                // Three cases follow: the photo is in the chosen list; the photo is missing while
                // only not-synced photos were listed (for example it finished uploading
                // meanwhile), so the list falls back to all photos; or loading failed. Because
                // photos.size() >= 0 holds for any non-null list, the second case runs whenever
                // the list exists and showOnlyNotSynced is set.
                if (photos != null && photos.size() > 0 && indexOfClickedPhoto >= 0) {
                    photo = photos.get(indexOfClickedPhoto);
                } else if(photos!=null && photos.size()>=0 && showOnlyNotSynced){
                    // start from scratch when not synced photo has been synced and the list should be empty
                    photos = CurrentUserUtils.getUser().getPhotos();
                    // The index is searched again in the reloaded full list, because the earlier
                    // -1 came from the not-synced list.
                    indexOfClickedPhoto = determineCurrentPhotoIndex(photoFromDB);
                    if(photos!=null && photos.size()>0 && indexOfClickedPhoto>=0){
                        photo = photos.get(indexOfClickedPhoto);
                    }else{
                        // Neither list holds the photo, so the user is told and sent back instead
                        // of seeing an empty screen.
                        Toast.makeText(IM.context(), "Photo not found", Toast.LENGTH_SHORT).show();
                        if (getActions() != null) {
                            getActions().navigateBack();
                        }
                    }
                } else {
                    Toast.makeText(IM.context(), "Photo load error", Toast.LENGTH_SHORT).show();
                    if (getActions() != null) {
                        getActions().navigateBack();
                    }
                }
            } else {
                // Offline mode reads the photo directly and keeps no list, because swiping is
                // never attached in this mode.
                photo = SQLite.select().from(Photo.class)
                        .where(Photo_Table.imageFilePath.eq(photoPath))
                        .querySingle();
                // A UUID is created and saved when missing, because the camera button and gallery
                // imports pass photo.getUuid() to Camera2Fragment and PhotoSaveRunnable.
                if(photo.getUuid() == null){
                    photo.setUuid(UUID.randomUUID().toString()).update();
                }
            }
        }
    }
    /**
     * Uses showOnlyNotSynced, so it must run after that field has been read in onCreate.
     */
    private void preparePhotoList(){
        if(showOnlyNotSynced){
            photos = CurrentUserUtils.getUser().getNotFullySyncedPhotos();
        } else {
            photos = CurrentUserUtils.getUser().getPhotos();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_details, container, false);
        // findViews has to run first, because every later setup call uses the fields it assigns.
        findViews(view);
        // Offline mode shows the camera and gallery button row; online mode hides that row.
        if(isOfflineMode){
            barButton.setVisibility(View.GONE);
            linearLayoutButtons.setVisibility(View.VISIBLE);
        }else{
            linearLayoutButtons.setVisibility(View.GONE);
        }
        setListeners();
        setupPhotoImageView();
        setupUploadProgressBar();
        // setupPhotoInfo runs only when onCreate resolved a photo; otherwise the screen keeps its
        // layout defaults.
        if(photo!=null) {
            setupPhotoInfo(photo);
        }
        return view;
    }

    /**
     * Fade-in animation built once in setupPhotoImageView: it sets the view's alpha to 0 and
     * animates it to 1 over 200 ms.
     */
    private ViewPropertyTransition.Animator animationObject;
    /**
     * True for every finite float; false for infinities and for NaN, because Math.abs(NaN) <=
     * Float.MAX_VALUE is false.
     */
    public static boolean isFinite(float val) {
        return Math.abs(val) <= Float.MAX_VALUE;
    }

    /**
     * Wraps around at both ends. Example with 5 photos: from index 4 with toLeft true the result
     * is 0, and from index 0 with toLeft false it is 4. Returns -1 and shows a toast when the
     * current photo is not in the list.
     */
    private int determineNextPhotoIndex(boolean toLeft) {
        int indexOfCurrentPhoto = -1;
        if (!photos.isEmpty() && photos.contains(photo)) {
            indexOfCurrentPhoto = photos.indexOf(photo);
            if (toLeft) {
                indexOfCurrentPhoto = indexOfCurrentPhoto + 1 < photos.size() ? indexOfCurrentPhoto + 1 : 0;
            } else {
                indexOfCurrentPhoto = indexOfCurrentPhoto - 1 >= 0 ? indexOfCurrentPhoto - 1 : photos.size() - 1;
            }
        } else {
            Toast.makeText(IM.context(), "Photo not found", Toast.LENGTH_SHORT).show();
        }
        return indexOfCurrentPhoto;
    }

    /**
     * Matches by equals, so a freshly queried database row finds its list counterpart; returns -1
     * when the list is empty or has no match.
     */
    private int determineCurrentPhotoIndex(Photo photoV){
        if (!photos.isEmpty() && photos.contains(photoV)) {
            return photos.indexOf(photoV);
        }
        return -1;
    }

    /**
     * Re-run on each swipe to show the new current photo, and does nothing when photo is null.
     */
    private void setupPhotoImageView() {
        if (photo != null) {
            String filepath = photo.getImageFilePath();
            if(animationObject==null) {
                animationObject = (view) -> {
                    view.setAlpha(0f);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0, 1f);
                    animator.setDuration(200);
                    animator.start();
                };
            }
            // A missing image file shows the placeholder and returns early, so nothing tries to
            // load a file that does not exist.
            if (new File(filepath).exists()) {
                photoImageView.setVisibility(View.VISIBLE);
                placeholder.setVisibility(View.GONE);
            } else {
                photoImageView.setVisibility(View.GONE);
                placeholder.setVisibility(View.VISIBLE);
                return;
            }

            photoImageView.setOptimizeDisplay(true);
            photoImageView.setInitScaleType(2);
            photoImageView.showImage(Uri.fromFile(new File(filepath)));
            // On a cache hit the scale view is told to follow the image's EXIF orientation, so
            // rotated camera images show the right way up; the other callbacks do nothing.
            photoImageView.setImageLoaderCallback(new ImageLoader.Callback(){
                @Override public void onCacheHit(int imageType, File image) {
                        photoImageView.getSSIV().setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
                }
                @Override public void onCacheMiss(int imageType, File image) { }
                @Override public void onStart() { }
                @Override public void onProgress(int progress) { }
                @Override public void onFinish() { }
                @Override public void onSuccess(File image) {  }
                @Override public void onFail(Exception error) { }
            });
        }
    }

    /**
     * The maximum of 1000 matches the progress * 1000 scaling used elsewhere, giving
     * tenth-of-a-percent steps: a fraction of 0.4567 becomes 456.
     */
    private void setupUploadProgressBar() {
        uploadProgressBar.setMax(1000);
        uploadProgressBar.setProgress(0);
        Drawable drawable = ContextCompat.getDrawable(IM.context().getApplicationContext(), R.drawable.progress_bar_photo_upload_drawable);
        uploadProgressBar.setProgressDrawable(drawable);
    }

    private void findViews(View view) {
        photoImageView = (BigImageView) view.findViewById(R.id.fragment_photoDetails_imageview_photo);
        uploadProgressBar = (ProgressBar) view.findViewById(R.id.fragment_photo_details_progress_bar);
        descriptionTextView = (TextView) view.findViewById(R.id.photo_detail_fragment_description_textview);
        addressTextView = (TextView) view.findViewById(R.id.photo_detail_fragment_address_textview);
        barButton = (ImageButton) view.findViewById(R.id.fragment_photo_details_bar_button);
        shareButton = (ImageButton) view.findViewById(R.id.fragment_photo_details_share_button);
        modifyButton = (ImageButton) view.findViewById(R.id.fragment_photo_details_modify_button);
        barButton2 = (ImageButton) view.findViewById(R.id.fragment_photo_details_back_button);
        watermarkImageView = (ImageView) view.findViewById(R.id.watermark_imageview);
        watermarkImageViewHand = (ImageView) view.findViewById(R.id.grid_layout_watermark_imageview_hand);
        watermarkImageViewPaperClip = (ImageView) view.findViewById(R.id.grid_layout_watermark_imageview_paperclip);
        watermarkTextView = (TextView) view.findViewById(R.id.watermark_textview);
        tvDuplicatedPhoto = (TextView) view.findViewById(R.id.tvDuplicatedPhoto);
        swipeCatcher = (RelativeLayout) view.findViewById(R.id.fragment_photoDetails_swipe_catcher);
        placeholder = (RelativeLayout) view.findViewById(R.id.fragment_photoDetails_imageview_placeholder);
        rlChooseCategory = (RelativeLayout) view.findViewById(R.id.fragment_photoDetails_change_category);
        // Lets a long description scroll inside its TextView instead of being cut off.
        descriptionTextView.setMovementMethod(new ScrollingMovementMethod());
        linearLayoutButtons = (LinearLayout) view.findViewById(R.id.linearLayoutButtons);
        linearLayoutDuplicatedPhoto = (LinearLayout) view.findViewById(R.id.linearLayoutDuplicatedPhoto);
        btnCamera = (Button) view.findViewById(R.id.fragment_photo_details_button_camera);
        btnGallery = (Button) view.findViewById(R.id.fragment_photo_details_button_gallery);
        btnSaveCategory = (Button) view.findViewById(R.id.fragment_photoDetails_change_category_btn);
    }

    /**
     * All buttons route to onClick; swipe navigation is added only online, because it needs the
     * photos list.
     */
    private void setListeners() {
        barButton.setOnClickListener(this);
        barButton2.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        modifyButton.setOnClickListener(this);
        btnCamera.setOnClickListener(this);
        btnGallery.setOnClickListener(this);
        btnSaveCategory.setOnClickListener(this);
        if (!isOfflineMode) {
            swipeCatcher.setOnTouchListener(new OnSwipeTouchListener(IM.context()) {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Every touch is passed on to the image view so pinch-zoom and panning still
                    // work while the swipe catcher lies over it, and super then detects swipe
                    // gestures.
                    photoImageView.dispatchTouchEvent(motionEvent);
                    return super.onTouch(view, motionEvent);
                }

                @Override
                public void onSwipeRight() {
                    // The photo changes only at minimum zoom or when the source image is narrower
                    // than the view, so a swipe on a zoomed image pans it instead of changing
                    // photos.
                    if (photoImageView.getSSIV().getMinScale() == photoImageView.getSSIV().getScale()  ||
                            photoImageView.getSSIV().getSWidth() < photoImageView.getWidth()) {
                        // A right swipe moves to the previous index and wraps from the first photo
                        // to the last.
                        int potentialIndex = determineNextPhotoIndex(false);
                        if (potentialIndex != -1) {
                            // Field, image and info are updated together, so later events and
                            // clicks apply to the newly shown photo.
                            photo = photos.get(potentialIndex);
                            setupPhotoImageView();
                            setupPhotoInfo(photo);
                        }
                    }
                }

                @Override
                public void onSwipeLeft() {
                    if (photoImageView.getSSIV().getMinScale() == photoImageView.getSSIV().getScale() ||
                            photoImageView.getSSIV().getSWidth() < photoImageView.getWidth()) {
                        // A left swipe moves to the next index and wraps from the last photo to
                        // the first.
                        int potentialIndex = determineNextPhotoIndex(true);
                        if (potentialIndex != -1) {
                            photo = photos.get(potentialIndex);
                            setupPhotoImageView();
                            setupPhotoInfo(photo);
                        }
                    }
                }

                @Override
                public void onSwipeTop() {
                }

                @Override
                public void onSwipeBottom() {
                }

            });
        }
    }

    /**
     * Events for the shown photo update the progress bar and buttons. Events for other listed
     * photos only copy their upload state into the list entries, so swiping to them later renders
     * the right state through setupPhotoInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhotoProgress(PhotoUploadEvent photoProgressEvent) {
        if (photoProgressEvent != null && uploadProgressBar != null && photo != null && photoProgressEvent != null && photoProgressEvent.getPhoto() != null) {
            if (photo.equals(photoProgressEvent.getPhoto())) {
                // The progress fraction is scaled to the bar's 0..1000 range: 0.25 becomes 250.
                uploadProgressBar.setProgress((int) (photoProgressEvent.progress() * 1000));
                // While an upload is starting or running, the upload button is disabled and greyed
                // so the same photo cannot be queued twice.
                if (photoProgressEvent.getState() == PhotoUploadState.STARTED
                        || photoProgressEvent.getState() == PhotoUploadState.PROGRESS) {
                    barButton.setEnabled(false);
                    barButton.setImageResource(R.drawable.cloud_synchronize_disabled);
                    if (uploadProgressBar.getVisibility() == View.INVISIBLE) {
                        uploadProgressBar.setVisibility(View.VISIBLE);
                    }

                } else if (photoProgressEvent.getState() == PhotoUploadState.FAILED) {
                    uploadProgressBar.setVisibility(View.INVISIBLE);
                } else if (photoProgressEvent.getState() == PhotoUploadState.FINISHED) {
                    uploadProgressBar.setVisibility(View.INVISIBLE);
                    barButton.setImageResource(R.drawable.button_trash_icon);
                    barButton2.setImageResource(R.drawable.button_back);
                } else if (photoProgressEvent.getState() == PhotoUploadState.WAITING) {
                    // The WAITING state is also stored on the photo, so a later setupPhotoInfo
                    // call shows the full waiting bar again.
                    photo.setUploadState(PhotoUploadState.WAITING);
                    setPhotoToWaitingState();
                }
            } else if (photos != null) {
                for (Photo photoItem : photos) {
                    if (!photoItem.equals(photo) && photoItem.equals(photoProgressEvent.getPhoto())) {
                        photoItem.setUploadState(photoProgressEvent.getPhoto().getUploadState());
                    }
                }
            }
        }
    }

    /**
     * Swaps the event's photo into the list at the equal entry so swipes see fresh data; if it is
     * the shown photo, the photo field is replaced and the screen is redrawn from it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhotoSynchronization(SynchronizationEvent synchronizationEvent) {
        if (photos != null && photos.contains(synchronizationEvent.getPhoto())) {
            photos.set(photos.indexOf(synchronizationEvent.getPhoto()), synchronizationEvent.getPhoto());
        }

        if (photo != null && synchronizationEvent != null && synchronizationEvent.getPhoto()!=null && photo.equals(synchronizationEvent.getPhoto())) {
            photo = synchronizationEvent.getPhoto();
            uploadProgressBar.setVisibility(View.INVISIBLE);
            // Synced photos get the delete icon; otherwise the upload button is enabled again so
            // the user can retry.
            if (photo.isSynchronized()) {
                barButton.setImageResource(R.drawable.button_trash_icon);
                barButton2.setImageResource(R.drawable.button_back);
            } else {
                barButton.setEnabled(true);
                barButton.setImageResource(R.drawable.button_cloud_synchronize);
            }
            setupPhotoInfo(photo);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means events reach this fragment only
        // while it is in the foreground.
        EventBus.getDefault().register(this);
        if (getActions() != null) {
            // The bottom bar is hidden while the photo is shown and shown again in onPause.
            getActions().bottomBar().hide();
        }
        // Redraws to pick up changes to the photo that happened while no events were being
        // received.
        if(photo!=null) {
            setupPhotoInfo(photo);
        }
    }

    /**
     * A full bar marks a photo that is queued but has not started uploading yet.
     */
    private void setPhotoToWaitingState() {
        uploadProgressBar.setVisibility(View.VISIBLE);
        uploadProgressBar.setProgress(1000);
    }
    /**
     * Rebuilds the whole screen from the photo's flags and resets buttons on each call, because
     * the same views are reused for every photo reached by swiping.
     */
    private void setupPhotoInfo(Photo photo) {
        if (photo != null) {
            if(photo.isDuplicated()){
                linearLayoutDuplicatedPhoto.setVisibility(View.VISIBLE);
                tvDuplicatedPhoto.setText(getString(R.string.DUPLICATED_PHOTO_MESSAGE));
            }else{
                linearLayoutDuplicatedPhoto.setVisibility(View.INVISIBLE);
            }
            // Checked after the duplicate flag, so when both are set the sync-error message
            // replaces the duplicate message in the shared text view.
            if(photo.isCouldNotSynchronize()){
                linearLayoutDuplicatedPhoto.setVisibility(View.VISIBLE);
                tvDuplicatedPhoto.setText(getString(R.string.PHOTO_SYNC_ERROR));
            }
            if (photo.getEditedAddress() != null) {
                addressTextView.setText(photo.getEditedAddress());
            } else {
                addressTextView.setText("-");
            }
            descriptionTextView.setText(photo.getAdditionalDescription());
            if (photo.isImported()) {
                watermarkImageViewHand.setVisibility(View.VISIBLE);
            } else {
                watermarkImageViewHand.setVisibility(View.INVISIBLE);
            }
            if(photo.getSourcePhotoUUID()!=null){
                watermarkImageViewPaperClip.setVisibility(View.VISIBLE);
            }else{
                watermarkImageViewPaperClip.setVisibility(View.INVISIBLE);
            }
            // An asterisk marks a date that is neither verified nor from an imported photo: the
            // rendered date string then gets "*" appended.
            if(!photo.isDateVerified() && !photo.isImported()){
                watermarkTextView.setText(Tools.convertToStringDate(photo.getCreationDateTimestamp())+"*");
            } else {
                watermarkTextView.setText(Tools.convertToStringDate(photo.getCreationDateTimestamp()));
            }
            // The build-type icon depends on both the type id and the photo status.
            Glide.with(this).load(Tools.getIconForBuild(photo.getTypeId(), photo.getStatus())).into(watermarkImageView);

            // Enabled and visible state are reset first, so a disabled button left by the previous
            // photo does not carry over.
            barButton.setEnabled(true);
            barButton.setVisibility(View.VISIBLE);
            modifyButton.setVisibility(View.VISIBLE);

            // Three display states follow: synced shows trash and hides modify;
            // could-not-synchronize hides the upload button; anything else shows upload, with the
            // WAITING, STARTED and PROGRESS sub-states disabling it.
            if (photo.isSynchronized()) {
                barButton.setImageResource(R.drawable.button_trash_icon);
                barButton2.setImageResource(R.drawable.button_back);
                uploadProgressBar.setVisibility(View.INVISIBLE);
                modifyButton.setVisibility(View.GONE);
            } else if(photo.isCouldNotSynchronize()){
                barButton.setVisibility(View.INVISIBLE);
            } else {
                modifyButton.setVisibility(View.VISIBLE);
                barButton.setImageResource(R.drawable.button_cloud_synchronize);
                if(photo.getUploadState()==PhotoUploadState.WAITING){
                    barButton.setEnabled(false);
                    barButton.setImageResource(R.drawable.cloud_synchronize_disabled);
                    setPhotoToWaitingState();
                }else if (photo.getUploadState()==PhotoUploadState.STARTED || photo.getUploadState() == PhotoUploadState.PROGRESS) {
                    barButton.setEnabled(false);
                    barButton.setImageResource(R.drawable.cloud_synchronize_disabled);
                    uploadProgressBar.setVisibility(View.VISIBLE);
                    // Restores the saved upload fraction on the 0..1000 scale, for example 0.6
                    // becomes 600.
                    uploadProgressBar.setProgress((int)(photo.getProgress()*1000));
                } else {
                    uploadProgressBar.setVisibility(View.INVISIBLE);
                }
                barButton2.setImageResource(R.drawable.button_back);
            }
            // A photo whose type was deleted gets the category chooser: BuildTypeBarFragment is
            // placed into its container, and a choice comes back through onBuildTypeSelected. The
            // cast requires the current activity to be a HomeActivity.
            if(photo.isDeletedType()){
                rlChooseCategory.setVisibility(View.VISIBLE);
                showSelectTypeDialog(photo);
                PhotoWizardState state = new PhotoWizardState(photo);
                ((HomeActivity) IM.activity()).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_photoDetails_change_category_container, BuildTypeBarFragment.newInstance(state))
                        .commit();
            }
        }
    }

    private void showSelectTypeDialog(Photo photo){
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume.
        EventBus.getDefault().unregister(this);
        if (getActions() != null) {
            getActions().bottomBar().show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the keys that onCreate reads from savedInstanceState, using the path of the photo
        // currently shown.
        if(photo!=null) {
            outState.putString("savedPhotoPath", photo.getImageFilePath());
            outState.putBoolean("showOnlyNotSynced", showOnlyNotSynced);
            outState.putBoolean("isOfflineMode", isOfflineMode);
        }
    }

    private void synchronizePhoto() {
        // Does nothing when Rest.isDeviceOnline reports the device offline.
        if (Rest.isDeviceOnline(true)) {
            // Any active or finished upload state refuses with a toast; FAILED or other states go
            // on to queueing.
            if(photo.getUploadState() == PhotoUploadState.STARTED
                    || photo.getUploadState()==PhotoUploadState.FINISHED
                    || photo.getUploadState()==PhotoUploadState.PROGRESS
                    || photo.getUploadState()==PhotoUploadState.WAITING){
                Toast t = Toast.makeText(IM.context(), "Photo is already synchronizing", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                t.show();
                return;
            }
                // Queueing the photo is handed to Tools.checkMobileDataSettings as a callback, as
                // a one-element list for the processing queue.
                Tools.checkMobileDataSettings(() -> {
                    if (getActions() != null) {
                        getActions().addToProcessingQueue(Arrays.asList(photo));
                    }
                }, true
            );
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_photo_details_back_button:
                if (getActions() != null) {
                    // Swaps the shown image for the same resource URI used in onDestroy and after
                    // deletion, then navigates back.
                    photoImageView.showImage(Uri.parse("android.resource://com.app.fotogis/2131231118"));
                    getActions().navigateBack();
                }
                break;
            // The dialog is prefilled with the current description and limited to 255 characters;
            // OK writes the text to the screen and to the database row.
            case R.id.fragment_photo_details_modify_button:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);
                final EditText edittext = new EditText(getActivity());
                edittext.setTextColor(Color.WHITE);
                edittext.setText(photo.getAdditionalDescription());
                edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
                builder.setMessage(getString(R.string.modify_description));
                builder.setView(edittext);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Editable value = edittext.getText();
                        descriptionTextView.setText(value.toString());
                        photo.setAdditionalDescription(value.toString());
                        photo.update();
                        Tools.hideSoftKeyboard(getContext(), edittext);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Tools.hideSoftKeyboard(getContext(), edittext);
                    }
                });
                builder.show();

                break;
            // One button has two roles: upload for an unsynced photo, delete with confirmation for
            // a synced one.
            case R.id.fragment_photo_details_bar_button:
                if (photo != null) {
                    // Synchronize Photo
                    if (!photo.isSynchronized()) {
                        synchronizePhoto();

                        // Delete Single Photo
                    } else {
                        showDialogWithMessage(getString(R.string.gallery_delete_single_question));
                    }
                }
                break;
            // Clearing the synchronized flag and setting FAILED lets synchronizePhoto's state
            // check pass, so the photo is uploaded again under the new type id; clearing the
            // deleted-type flag before setupPhotoInfo keeps the chooser from being added again.
            case R.id.fragment_photoDetails_change_category_btn:
                photo.setSynchronized(false);
                photo.setUploadState(PhotoUploadState.FAILED);
                photo.setTypeId(newCategoryId);
                photo.setDeletedType(false);
                photo.update();
                setupPhotoInfo(photo);

                newCategoryId = null;
                rlChooseCategory.setVisibility(View.INVISIBLE);
                // Synchronized was just set to false above, so this branch always runs and queues
                // the upload.
                if(!photo.isSynchronized()) {
                    synchronizePhoto();
                }

                break;
            case R.id.fragment_photo_details_share_button:
                sharePhoto();
                break;
            case R.id.fragment_photo_details_button_camera:
                // With camera permissions granted, the GalleryFragment static flags are set and
                // the camera opens with this photo's UUID; otherwise permissions are requested and
                // nothing opens.
                if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, getActivity())) {
                    GalleryFragment.importPhotoClicked = false;
                    GalleryFragment.takePhotoClicked = true;
                    getActions().navigateTo(Camera2Fragment.newInstance(photo.getUuid()), true);

                } else {
                    Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT,
                            Cfg.CAMERA_PERMISION_REQUEST_CODE, getActivity());
                }
                break;
            case R.id.fragment_photo_details_button_gallery:
                // The picker itself is launched from onPhotosRestoreActionEvent when its restored
                // flag is false.
                Tools.checkIfThereAreNotFinishedPhotos();
                break;
        }
    }

    /**
     * Set when an import starts and counted up by onPhotoSavedEvent; the wizard opens when the two
     * are equal, for example after the third save event when three images were picked.
     */
    private int allPhotosCount;
    private int synchedPhotosCount;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        final Intent data = imageReturnedIntent;
        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // The image bytes are read on the thread pool, not on the main thread.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] objects) {
                            ClipData clipData = data.getClipData();

                            // A single selection comes back through getData with no ClipData;
                            // several selections come back as ClipData items.
                            if (clipData == null) {
                                allPhotosCount = 1;
                                synchedPhotosCount = 0;
                                // only 1 photo was clicked
                                Uri imageUri = data.getData();

                                byte[] photoBytes = null;
                                try {
                                    photoBytes = getByte(imageUri);
                                    // Each image is saved on its own thread with its bytes, this
                                    // photo's UUID and its resolved file path; an image that fails
                                    // to read starts no save.
                                    Thread savingThread = new Thread(new PhotoSaveRunnable(photoBytes,
                                            photo.getUuid(), true, getPath(imageUri), false));
                                    savingThread.start();
                                } catch (IOException e) {
                                }


                            } else {
                                // The expected total is the number of picked items, so the wizard
                                // waits for that many save events.
                                allPhotosCount = clipData.getItemCount();
                                synchedPhotosCount = 0;
                                // multiple photos were clicked
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    ClipData.Item item = clipData.getItemAt(i);
                                    Uri uri = item.getUri();
                                    byte[] photoBytes = null;
                                    try {
                                        photoBytes = getByte(uri);
                                        Thread savingThread = new Thread(new PhotoSaveRunnable(photoBytes,
                                                photo.getUuid(), true, getPath(uri), false));
                                        savingThread.start();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    if (getActions() != null) {
                        getActions().hideAnimation();
                    }
                }
                break;
            default:
                if (getActions() != null) {
                    getActions().hideAnimation();
                }
        }
    }

    /**
     * Chooses how to resolve the file path by SDK level: below 11, from 11 to 18, and 19 or above.
     */
    private String getPath(Uri uri) {
        if (Build.VERSION.SDK_INT < 11)
            return getRealPathFromURI_BelowAPI11(uri);

            // SDK >= 11 && SDK < 19
        else if (Build.VERSION.SDK_INT < 19)
            return getRealPathFromURI_API11to18(uri);

            // SDK >= 19 (Android 4.4)
        else
            return getRealPathFromURI_API19(uri);

    }

    /**
     * Document ids have the form type:id, for example "image:42", and the part after the colon is
     * looked up as the MediaStore _ID to read the DATA column. The result is an empty string when
     * no row matches; on any exception it falls back to querying the URI directly.
     */
    public String getRealPathFromURI_API19(Uri uri) {
        String filePath = "";
        try {
            String wholeID = DocumentsContract.getDocumentId(uri);
            String id = wholeID.split(":")[1];
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";
            Cursor cursor = IM.context().getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
            return filePath;
        }catch (Exception e){
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().managedQuery(uri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
    }

    /**
     * Returns null when the query gives no cursor.
     */
    public String getRealPathFromURI_API11to18(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String result = null;

        Cursor cursor = getActivity().managedQuery(contentUri, proj, null, null, null);
        if(cursor != null){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }
        return result;
    }

    /**
     * Queries the content URI directly for the DATA column and reads the first row.
     */
    public String getRealPathFromURI_BelowAPI11(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = IM.context().getContentResolver().query(contentUri, proj, null, null, null);
        int column_index
                = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Runs on the main thread, so the counter is only changed there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhotoSavedEvent(PhotoSavedEvent photoSavedEvent){
        synchedPhotosCount++;
        if(synchedPhotosCount==allPhotosCount) {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            getActions().navigateTo(PhotoWizardFragment.newInstance(true), true);
        }
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks; errors are logged and rethrown, and
     * the stream is closed in finally.
     */
    public byte[] getByte(Uri uri) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            is = IM.context().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
        byte[] b = new byte[1024];
        try {
            for (int readNum; (readNum = is.read(b)) != -1;) {
                bos.write(b, 0, readNum);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return bos.toByteArray();
    }

    /**
     * OK swaps the displayed image, deletes the photo's database row and navigates back; cancel
     * only closes the dialog.
     */
    private void showDialogWithMessage(final String text) {
        if(dialog_deletePhoto==null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(text);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (photo != null) {
                        photoImageView.showImage(Uri.parse("android.resource://com.app.fotogis/2131231118"));
                        photo.delete();
                    }
                    if (getActions() != null) {
                        getActions().navigateBack();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog_deletePhoto = builder.create();
            dialog_deletePhoto.show();
        } else {
            dialog_deletePhoto.show();
        }
    }

    @Override
    public void onDestroy() {
        // The image view gets the shared resource URI before destruction, and only when an image
        // was shown.
        if(photoImageView!=null && photo!=null) {
            photoImageView.showImage(Uri.parse("android.resource://com.app.fotogis/2131231118"));
        }
        super.onDestroy();
    }

    /**
     * Shares the image through a FileProvider content URI; the authority string must match the
     * provider that the app declares.
     */
    private void sharePhoto() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        Uri imageUri = FileProvider.getUriForFile(IM.context(), "com.app.fotogis.provider", new File(photo.getImageFilePath()));
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/*");
        startActivity(Intent.createChooser(shareIntent, "Share image to.."));
    }

    /**
     * This subscriber has no thread mode, so EventBus delivers it on the posting thread; the
     * chosen type is kept until the save button is pressed.
     */
    @Subscribe
    public void onBuildTypeSelected(BuildTypeSelectedEvent buildTypeSelectedEvent){
        newCategoryId = buildTypeSelectedEvent.getBuildType();
        btnSaveCategory.setEnabled(true);
    }
    /**
     * A restored event with a path opens the photo wizard for that path, and a restored event
     * without one shows an error toast. Otherwise, with storage permissions, the loading animation
     * starts and a JPEG/PNG picker that allows multiple selection opens; without permissions they
     * are requested.
     */
    @Subscribe
    public void onPhotosRestoreActionEvent(OnPhotosRestoreActionEvent onPhotosRestoreActionEvent){
        if (onPhotosRestoreActionEvent.restored) {
            if(onPhotosRestoreActionEvent.path != null) {
                getActions().navigateTo(PhotoWizardFragment.newInstance(onPhotosRestoreActionEvent.path), false);
            } else {
                final Toast toast = Toast.makeText(IM.context(), R.string.default_error_msg,
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        } else {
            if(Permissions.hasPermissions(Permissions.getProperPermissions(), getActivity())) {
                if (getActions() != null) {
                    getActions().showAnimation();
                }
                String[] mimetypes = {"image/jpeg", "image/png"};
                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT).
                        setType("image/*").
                        putExtra(Intent.EXTRA_MIME_TYPES, mimetypes).
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            } else {
                Permissions.requestIfShould(Permissions.getProperPermissions(),
                        Cfg.STORAGE_PERMISION_REQUEST_CODE, getActivity());
            }
        }
    }
}
