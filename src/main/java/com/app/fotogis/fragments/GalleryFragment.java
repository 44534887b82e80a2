/*
 * Shows the current user's photos in a date-sectioned grid and runs actions on a multi-photo
 * selection: sync, re-sync, cancel uploads, delete, share, copy to the public Pictures folder, or
 * attach to a protocol. The factory arguments pick a mode: all photos or only not-synced ones, an
 * offline mode built from loadGPSPhotosFrom24h, a protocol-attach mode keyed by protocolID and
 * protocolType, or a dynamic-protocol field mode keyed by dynamicProtocolId and fieldId.
 * refreshGridState loads the photos field and rebuilds both grid adapters, and the actions loop
 * over that field and check each photo against the shared SelectionManager. Bus events are
 * received only between onResume and onPauseEvent. Picker imports run on a background task that
 * starts a PhotoSaveRunnable thread per image and counts PhotoSavedEvent replies to learn when
 * every image is done.
 */
package com.app.fotogis.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.app.fotogis.R;
import com.app.fotogis.adapters.GalleryAdapter;
import com.app.fotogis.adapters.SectionedGridRecyclerViewAdapter;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.definitions.PhotoCreationState;
import com.app.fotogis.interfaces.OnPhotoClickListener;
import com.app.fotogis.model.BortolazziProtocol;
import com.app.fotogis.model.BortolazziProtocol_Table;
import com.app.fotogis.model.DynamicProtocolData;
import com.app.fotogis.model.DynamicProtocolData_Table;
import com.app.fotogis.model.EnacoProtocol;
import com.app.fotogis.model.EnacoProtocol_Table;
import com.app.fotogis.model.Field;
import com.app.fotogis.model.FieldData;
import com.app.fotogis.model.FieldData_Table;
import com.app.fotogis.model.Field_Table;
import com.app.fotogis.model.NokiaProtocol;
import com.app.fotogis.model.NokiaProtocol_Table;
import com.app.fotogis.model.NoldorProtocol;
import com.app.fotogis.model.NoldorProtocol_Table;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Protocol;
import com.app.fotogis.model.Protocol_Table;
import com.app.fotogis.model.User;
import com.app.fotogis.modules.bus.events.NavigateToEvent;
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
import com.app.fotogis.tools.SelectionManager;
import com.app.fotogis.tools.Tools;
import com.inverce.mod.core.IM;
import com.inverce.mod.core.Log;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the single click listener for its own buttons and for every button in both popups, and
 * as the grid's photo listener, so all user input arrives through onClick or the
 * OnPhotoClickListener callbacks.
 */
public class GalleryFragment extends BaseFragment implements View.OnClickListener, OnPhotoClickListener {

    /**
     * Both confirmation dialogs are built on first use and then reused, so their titles and button
     * actions are fixed when they are first created.
     */
    private AlertDialog deleteAll;
    private AlertDialog deleteChecked;
    /**
     * Chooses loadNotSyncedPhotos in refreshGridState, ahead of the offline and attach modes. It
     * is written back to the saved state so the selected radio button survives recreation.
     */
    private boolean showOnlyNotSynced;
    private RecyclerView galleryRecyclerView;
    private RadioButton syncedButton;
    private RadioButton notSyncedButton;
    private ImageButton synchronizeButton;
    private ImageButton addGalleryPhoto;
    private TextView titleForOfflineMode;
    private TextView attach;
    private Button backButton;

    /**
     * Static, so the values are shared by every instance in the process;
     * onPhotosRestoreActionEvent sets importPhotoClicked to true and takePhotoClicked to false
     * when it opens the picker.
     */
    public static boolean importPhotoClicked;
    public static boolean takePhotoClicked;



    /**
     * Filled by countPhotos every time the sync popup is built and only read while that popup's
     * labels and enabled states are set.
     */
    private int selectedEligibleForSync;
    private PopupWindow popupWindow;
    /**
     * A value of -1 means the mode is not active. Either ID above -1 turns on attach mode: the
     * filter radios and sync button are hidden, and every tap selects a photo.
     */
    private int protocolID = -1;
    private int dynamicProtocolId = -1;
    private Long fieldId = (long) -1;
    private String protocolType = null;
    private String photoNumber = null;
    /**
     * Loaded by handleSelection in dynamic-protocol mode and later passed to FieldData.setValue by
     * attachSelectedPhotosToProtocol.
     */
    private Field field = null;


    private SectionedGridRecyclerViewAdapter mSectionedAdapter;
    private GalleryAdapter galleryAdapter;

    /**
     * Holds the image file paths of the selected photos, not positions, so a selection still
     * matches its photos after the grid is rebuilt. It is serialized into the saved state in
     * onSaveInstanceState.
     */
    SelectionManager selectionManager;

    /**
     * Written by countPhotos and used for the label and enabled state of the delete-selected popup
     * button.
     */
    private int selectedEligibleForDelete = 0;

    private boolean isOfflineMode = false;


    /**
     * Factory for the plain gallery, with the offline flag. The other overloads leave keys out,
     * and onCreate then uses false for a missing flag and -1 for a missing ID.
     */
    public static BaseFragment newInstance(boolean showOnlyNotSynced, boolean isOfflineMode) {
        return new GalleryFragment().addArgumentBoolean("showOnlyNotSynced", showOnlyNotSynced).addArgumentBoolean("offline", isOfflineMode);
    }

    public static BaseFragment newInstance(boolean showOnlyNotSynced) {
        return new GalleryFragment().addArgumentBoolean("showOnlyNotSynced", showOnlyNotSynced);
    }

    /**
     * Opens the grid in attach mode for a fixed protocol type. onClick and
     * attachSelectedPhotosToProtocol compare the type string with a set of literal values.
     */
    public static BaseFragment newInstance(int id, String type) {
        return new GalleryFragment().addArgumentInt("protocolID", id).addArgumentString("protocolType", type);
    }

    /**
     * Same as the two-argument protocol factory, plus photoNumber, which names one photo slot.
     * While it is set, handleSelection clears the old selection before each new pick.
     */
    public static BaseFragment newInstance(int id, String type, String photoNumber) {
        return new GalleryFragment().addArgumentInt("protocolID", id).addArgumentString("protocolType", type).addArgumentString("photoNumber", photoNumber);
    }

    /**
     * Attach mode for one field of a dynamic protocol. fieldId limits how many photos can be
     * picked and says where attachSelectedPhotosToProtocol stores them.
     */
    public static BaseFragment newInstance(int dynamicProtocolId, Long field) {
        return new GalleryFragment().addArgumentLong("fieldId", field).addArgumentInt("dynamicProtocolId", dynamicProtocolId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys fall back to -1 or false. The two strings fall back to the current field
        // value, which is still null at this point.
        if (getArguments() != null) {
            showOnlyNotSynced = getArgumentBoolean("showOnlyNotSynced", false);
            isOfflineMode = getArgumentBoolean("offline", false);
            protocolID = getArgumentInt("protocolID", -1);
            dynamicProtocolId = getArgumentInt("dynamicProtocolId", -1);
            fieldId = getArgumentLong("fieldId", -1L);
            protocolType = getArgumentString("protocolType", protocolType);
            photoNumber = getArgumentString("photoNumber", photoNumber);
        }

        // A restored bundle that lacks the selection key leaves selectionManager null. For that
        // reason several methods check it for null before use.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("selectedPhotos")) {
                selectionManager = (SelectionManager) savedInstanceState.getSerializable("selectedPhotos");
            }
            if (savedInstanceState.containsKey("showOnlyNotSynced")) {
                showOnlyNotSynced = savedInstanceState.getBoolean("showOnlyNotSynced");
            }
        } else {
            selectionManager = new SelectionManager();
        }
    }




    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(R.layout.fragment_gallery, container, false);
        findViewsById(view);
        setOnClickListeners();

        // Set in code, not only in the layout, so the add button shows this image whatever layout
        // variant was inflated.
        addGalleryPhoto.setImageResource(R.drawable.button_add_photo);

        // Only one radio is checked by hand here. onClick then keeps showOnlyNotSynced in step
        // with later taps.
        if (showOnlyNotSynced) {
            notSyncedButton.setChecked(true);
        } else {
            syncedButton.setChecked(true);
        }
        backButton.setVisibility(View.GONE);
        // Attach mode swaps the gallery controls for the attach and back buttons. The offline-mode
        // title is hidden even when isOfflineMode is set, because the two modes are checked in
        // this order.
        if (protocolID > -1 || dynamicProtocolId > -1) {
            addGalleryPhoto.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            syncedButton.setVisibility(View.GONE);
            notSyncedButton.setVisibility(View.GONE);
            synchronizeButton.setVisibility(View.GONE);
            titleForOfflineMode.setVisibility(View.GONE);
            attach.setVisibility(View.VISIBLE);
        } else {
            attach.setVisibility(View.GONE);
            // Offline mode shows only the selection title and removes every control that would
            // add, filter or sync photos.
            if (isOfflineMode) {
                addGalleryPhoto.setVisibility(View.GONE);
                syncedButton.setVisibility(View.GONE);
                notSyncedButton.setVisibility(View.GONE);
                synchronizeButton.setVisibility(View.GONE);
                titleForOfflineMode.setVisibility(View.VISIBLE);
            } else {
                titleForOfflineMode.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must stay paired with the unregister in onPause. The bus does not accept a second
        // registration of the same subscriber.
        EventBus.getDefault().register(this);

        // Tells the host which navigation item to highlight, using the same string names it
        // expects elsewhere.
        if (isOfflineMode) {
            EventBus.getDefault().post(new NavigateToEvent("cameraOffline"));
        } else {
            EventBus.getDefault().post(new NavigateToEvent("gallery"));
        }

        // Reloads on every resume, so photos added, deleted or synced on other screens show up
        // when the user returns.
        refreshGridState();
        if (getActions() != null) {
            getActions().bottomBar().show();
            getActions().showNoSDIcon();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // The popup is anchored to this fragment's views, so it is dismissed rather than left on
        // screen after the fragment pauses.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (getActions() != null) {
            getActions().hideNoSDIcon();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection and filter are the only state kept across recreation. The mode arguments
        // come back through getArguments.
        outState.putSerializable("selectedPhotos", selectionManager);
        outState.putBoolean("showOnlyNotSynced", showOnlyNotSynced);
    }

    private void findViewsById(View view) {
        galleryRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_gallery_recyclerView);
        syncedButton = (RadioButton) view.findViewById(R.id.gallery_fragment_radio_all);
        notSyncedButton = (RadioButton) view.findViewById(R.id.gallery_fragment_radio_not_synced);
        synchronizeButton = (ImageButton) view.findViewById(R.id.gallery_fragment_synchronizeButton);
        addGalleryPhoto = (ImageButton) view.findViewById(R.id.fragment_gallery_add_photo_button);
        titleForOfflineMode = (TextView) view.findViewById(R.id.fragment_gallery_select_photo_for_offline_mode);
        attach = (TextView) view.findViewById(R.id.gallery_fragment_attach);
        backButton = (Button) view.findViewById(R.id.fragment_gallery_back_button);
    }

    private void setOnClickListeners() {
        syncedButton.setOnClickListener(this);
        notSyncedButton.setOnClickListener(this);
        synchronizeButton.setOnClickListener(this);
        addGalleryPhoto.setOnClickListener(this);
        attach.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view ID. The popup buttons get this fragment as their listener in
        // popupDisplay and popupDisplayDocuments, so their IDs are handled here as well.
        switch (view.getId()) {
            case R.id.gallery_fragment_radio_all:
                showOnlyNotSynced = false;
                refreshGridState();
                break;
            case R.id.gallery_fragment_radio_not_synced:
                showOnlyNotSynced = true;
                refreshGridState();
                break;
            case R.id.gallery_fragment_synchronizeButton:
                // The value 2 equals Configuration.ORIENTATION_LANDSCAPE. In landscape the window
                // goes fullscreen before the popup is anchored.
                if (getResources().getConfiguration().orientation == 2) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                showPopup(view);
                break;

            case R.id.fragment_gallery_add_photo_button:
                // A user with document types and the DOCUMENT_CREATE permission first chooses
                // between photos and documents. Everyone else goes straight into the photo flow,
                // which runs only when checkTypesStatus returns true.
                User user = CurrentUserUtils.getUser();
                if(user != null && user.getDocumentTypes() != null && !user.getDocumentTypes().isEmpty()
                        && user.getUserPermissions().contains("DOCUMENT_CREATE")) {
                    showPopupDocuments(view);
                }else {
                    if (getActions().checkTypesStatus()) {
                        Tools.checkIfThereAreNotFinishedPhotos();
                    }
                }
                break;

            case R.id.fragment_gallery_back_button:
                // The dynamic protocol is checked first. If no type string matches, the back
                // button does nothing.
                if (dynamicProtocolId > -1) {
                    getActions().navigateTo(DynamicProtocolFragment.newInstance(dynamicProtocolId), false);
                } else if (this.protocolType.equals("ALB")) {
                    getActions().navigateTo(PDFFragment.newInstance(this.protocolID), false);
                } else if (this.protocolType.equals("NOKIA")) {
                    getActions().navigateTo(NokiaProtocolFragment.newInstance(this.protocolID), false);
                } else if (this.protocolType.equals("ENACO")) {
                    getActions().navigateTo(ENACOProtocol.newInstance(this.protocolID), false);
                } else if (this.protocolType.equals("NOLDOR")) {
                    getActions().navigateTo(NoldorProtocolFragment.newInstance(this.protocolID), false);
                } else if (this.protocolType.equals("BORTOLAZZI")) {
                    getActions().navigateTo(BortolazziProtocolFragment.newInstance(this.protocolID), false);
                }
                break;

            case R.id.gallery_fragment_attach:
                attachSelectedPhotosToProtocol();
                break;

            // Each menu entry runs its action and then dismisses the popup. Share leaves the popup
            // open, and save in gallery dismisses it at the end of saveSelectedInGallery.
            case R.id.menu_delete_all: {
                createDeleteAllDialog();
                popupWindow.dismiss();
                break;
            }
            case R.id.menu_photos: {
                if (getActions().checkTypesStatus()) {
                    Tools.checkIfThereAreNotFinishedPhotos();
                }
                popupWindow.dismiss();
                break;
            }
            case R.id.menu_documents: {
                selectLocalDocuments();
                popupWindow.dismiss();
                break;
            }
            case R.id.menu_sync_all: {
                if (Rest.isDeviceOnline(true)) {
                    synchronizeNotSynced();
                }
                popupWindow.dismiss();
                break;
            }
            case R.id.menu_resync: {
                if (Rest.isDeviceOnline(true)) {
                    reSynchronizeSelectedPhotos();
                }
                popupWindow.dismiss();
                break;
            }
            case R.id.menu_delete_checked: {
                createDeleteCheckedDialog();
                popupWindow.dismiss();
                break;
            }
            case R.id.menu_sync_cancel_all: {
                cancelAll();
                popupWindow.dismiss();
                break;
            }
            case R.id.menu_sync_ckecked: {
                if (Rest.isDeviceOnline(true)) {
                    synchronizeNotSyncedAndChecked();
                }
                popupWindow.dismiss();
                break;
            }
            case R.id.menu_uncheck: {
                unCheck();
                popupWindow.dismiss();
                break;
            }
            case R.id.menu_share: {
                shareSelectedPhotos();
                break;
            }
            case R.id.menu_save_in_gallery: {
                saveSelectedInGallery();
                break;
            }
        }
    }

    /**
     * The OK action deletes every synchronized photo in the current list and then empties the
     * selection, even for selected photos that were not deleted.
     */
    public void createDeleteAllDialog() {
        if (deleteAll == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(IM.context());
            builder.setTitle(R.string.gallery_delete_synced_question);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    deleteAllSynced();
                    selectionManager.clear();
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            deleteAll = builder.create();
            deleteAll.show();
        } else {
            deleteAll.show();
        }
    }

    /**
     * The OK action runs deleteChecked, which removes only the selected photos that are already
     * synchronized.
     */
    public void createDeleteCheckedDialog() {
        if (deleteChecked == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(IM.context());
            builder.setTitle(R.string.gallery_delete_selected_question);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    deleteChecked();
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            deleteChecked = builder.create();
            deleteChecked.show();
        } else {
            deleteChecked.show();
        }
    }

    /**
     * The adapter returns the flat index of the photo it updated. That index is converted to a
     * sectioned position because the section header rows shift the positions the RecyclerView
     * sees.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhotoProgress(PhotoUploadEvent event) {
        if (galleryAdapter != null) {
            int i = galleryAdapter.handlePhotoUploadEvent(event);
            if (mSectionedAdapter != null) {
                int sectionedPosition = mSectionedAdapter.positionToSectionedPosition(i);
                mSectionedAdapter.notifyItemChanged(sectionedPosition);
            }
        }
    }

    /**
     * Acts only on photos that are now synchronized. The lookup uses Photo's equals, and the
     * resulting position is handed on without being used for the redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhotoSynchronization(SynchronizationEvent event) {
        if (event.getPhoto() != null && event.getPhoto().isSynchronized()) {
            int position = galleryAdapter.getPhotoList().indexOf(event.getPhoto());
            removePhotoFromViewNotSynchronized(position);
        }
    }

    /**
     * Only the not-synced filter changes when a photo syncs, so only that view is reloaded. In the
     * all-photos view the adapter keeps showing the photo.
     */
    private void removePhotoFromViewNotSynchronized(int position) {
        if (showOnlyNotSynced) {
            refreshGridState();
        }
    }

    /**
     * Order decides the source: the not-synced filter, then offline mode, then attach mode, then
     * all photos. Without a current user, the photos field and the grid keep their previous state.
     */
    private void refreshGridState() {
        User thisUser = CurrentUserUtils.getUser();
        if (thisUser != null) {
            if (showOnlyNotSynced) {
                photos = thisUser.loadNotSyncedPhotos();
            } else if(isOfflineMode) {
                photos = thisUser.loadGPSPhotosFrom24h();
            } else if(protocolID > -1 || dynamicProtocolId > -1){
                photos = thisUser.getSynchronizedAndNotDeletedPhotos();
            } else {
                photos = thisUser.reloadPhotos();
            }
            setupGrid();
            setupSectionGridView(photos);
        }
    }

    /**
     * Reads the column count from a resource, so it can differ by screen configuration. A new
     * layout manager is set on every refresh.
     */
    private void setupGrid() {
        int columns = getResources().getInteger(R.integer.gallery_columns);
        galleryRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columns));
    }

    /**
     * Builds fresh adapters on every refresh but passes in the same selectionManager, so selected
     * paths stay highlighted after a reload.
     */
    private void setupSectionGridView(List<Photo> photos) {
        User thisUser = CurrentUserUtils.getUser();
        if (thisUser == null) {
            return;
        }
        galleryAdapter = new GalleryAdapter(photos, this, selectionManager);
        List<SectionedGridRecyclerViewAdapter.Section> sections = prepareSections(photos);
        // A correctly sized array for toArray, so sections come back typed as Section rather than
        // Object.
        SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        mSectionedAdapter = new SectionedGridRecyclerViewAdapter(getActivity(), R.layout.grid_section,
                R.id.section_text, R.id.gallery_section_separator_contaimer, galleryRecyclerView, galleryAdapter);
        mSectionedAdapter.setSections(sections.toArray(dummy));
        galleryRecyclerView.setAdapter(mSectionedAdapter);
        ((SimpleItemAnimator) galleryRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * Sorts the date keys newest first by parsing them with the user's date format. Each section
     * starts at the number of photos in all earlier groups. For example, groups of 3 and 2 photos
     * give sections at flat indices 0 and 3. A key that cannot be parsed raises
     * IllegalArgumentException out of the sort.
     */
    private List<SectionedGridRecyclerViewAdapter.Section> prepareSections(List<Photo> photos) {
        List<SectionedGridRecyclerViewAdapter.Section> sectionList = new ArrayList<>();
        HashMap<String, List<Photo>> photosGroupedByDate = Tools.groupPhotosByDate(photos);
        List<String> keys = new ArrayList<>(photosGroupedByDate.keySet());
        Collections.sort(keys, Collections.reverseOrder(new Comparator<String>() {

            DateFormat f = new SimpleDateFormat(CurrentUserUtils.dateFormat(false), Locale.getDefault());

            @Override
            public int compare(String o1, String o2) {
                try {
                    return f.parse(o1).compareTo(f.parse(o2));
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }));
        int index = 0;
        for (String key : keys) {
            List<Photo> photosFromDate = photosGroupedByDate.get(key);
            // Skipping an empty group adds no header and leaves the running index unchanged, so
            // later sections still start at the right item.
            if (photosFromDate == null || photosFromDate.size() <= 0) {
                continue;
            }
            Photo photo = photosFromDate.get(0);
            // The header label comes from the first photo's creation date, not from the grouping
            // key string.
            sectionList.add(new SectionedGridRecyclerViewAdapter.Section(index, photo.getCreationDate()));
            index += photosFromDate.size();
        }
        return sectionList;
    }

    /**
     * Builds a new popup on every call and stores it in popupWindow, which replaces the one that
     * onClick and onPause dismiss. Button states come from the current photos and selection.
     */
    public PopupWindow popupDisplay() {

        popupWindow = new PopupWindow();

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup, null);
        int selectedPhotoCount = 0;
        if (selectionManager != null) {
            selectedPhotoCount = selectionManager.size();
            // Must run before the labels below are set, because it refreshes the two eligibility
            // counters they display.
            countPhotos(selectionManager);
        }

        View line = popupView.findViewById(R.id.menu_sync_all_underline);
        View line2 = popupView.findViewById(R.id.menu_sync_ckecked_underline);
        View line3 = popupView.findViewById(R.id.menu_delete_checked_underline);
        View line4 = popupView.findViewById(R.id.menu_share_underline);
        View line5 = popupView.findViewById(R.id.menu_save_in_gallery_underline);
        View line6 = popupView.findViewById(R.id.menu_resync_underline);

        Button deleteAll = (Button) popupView.findViewById(R.id.menu_delete_all);
        deleteAll.setOnClickListener(this);
        // Delete-all, cancel-all and sync-all are enabled by scans of the whole list and the
        // upload queue, whatever the selection holds.
        deleteAll.setEnabled(deleteAllSyncedBtnStatus());

        Button cancelAll = (Button) popupView.findViewById(R.id.menu_sync_cancel_all);
        cancelAll.setOnClickListener(this);
        cancelAll.setEnabled(cancelAllBtnStatus());

        Button syncAll = (Button) popupView.findViewById(R.id.menu_sync_all);
        syncAll.setOnClickListener(this);
        syncAll.setEnabled(synchronizeNotSyncedBtnStatus());

        Button deleteChecked = popupView.findViewById(R.id.menu_delete_checked);
        deleteChecked.setOnClickListener(this);
        Button syncChecked = popupView.findViewById(R.id.menu_sync_ckecked);
        syncChecked.setOnClickListener(this);
        Button unCheck = popupView.findViewById(R.id.menu_uncheck);
        unCheck.setOnClickListener(this);
        Button sharePhotos = popupView.findViewById(R.id.menu_share);
        sharePhotos.setOnClickListener(this);
        Button reSync = popupView.findViewById(R.id.menu_resync);
        reSync.setOnClickListener(this);
        Button saveInGallery = popupView.findViewById(R.id.menu_save_in_gallery);
        saveInGallery.setOnClickListener(this);


        // With no selection, every selection-only row and its divider is hidden, leaving the three
        // whole-list actions.
        if (selectedPhotoCount <= 0) {
            deleteChecked.setVisibility(View.GONE);
            syncChecked.setVisibility(View.GONE);
            unCheck.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
            sharePhotos.setVisibility(View.GONE);
            line4.setVisibility(View.GONE);
            saveInGallery.setVisibility(View.GONE);
            line5.setVisibility(View.GONE);
            reSync.setVisibility(View.GONE);
            line6.setVisibility(View.GONE);
        } else {
            // Labels show counts in brackets. With two delete-eligible photos, the button reads as
            // its string followed by " (2)" and is enabled, while a count of 0 disables it.
            deleteChecked.setEnabled(selectedEligibleForDelete != 0);
            deleteChecked.setText(getResources().getString(R.string.gallery_menu_delete_selected) + " (" + selectedEligibleForDelete + ")");
            syncChecked.setEnabled(selectedEligibleForSync != 0);
            syncChecked.setText(getResources().getString(R.string.gallery_menu_sync_selected) + " (" + selectedEligibleForSync + ")");

            sharePhotos.setEnabled(true);
            sharePhotos.setText(getResources().getString(R.string.gallery_menu_share) + " (" + selectedPhotoCount + ")");

            saveInGallery.setEnabled(true);
            saveInGallery.setText(getResources().getString(R.string.gallery_menu_save_in_gallery) + " (" + selectedPhotoCount + ")");

            reSync.setEnabled(true);
            reSync.setText(getResources().getString(R.string.gallery_menu_resync) + " (" + selectedPhotoCount + ")");
        }
        // Re-sync stays visible only when the per-user preference file "gallery." plus the user's
        // email holds "resync" set to true. A missing key reads as false and hides it.
        User thisUser = CurrentUserUtils.getUser();
        if (thisUser != null) {
            Boolean reSyncValue = false;
            SharedPreferences sharedPreferences = IM.context().getSharedPreferences("gallery" + "." + thisUser.getEmail(), Context.MODE_PRIVATE);
            reSyncValue = sharedPreferences.getBoolean("resync", false);

            if (!reSyncValue) {
                reSync.setVisibility(View.GONE);
                line6.setVisibility(View.GONE);
            }
        }

        // Focusable, so the popup takes key input. A background drawable is set, which PopupWindow
        // needs in order to handle touches outside its content.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(false);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setContentView(popupView);

        return popupWindow;
    }

    /**
     * Simpler popup that offers only the photo and document entries. Both buttons send their
     * clicks back to onClick.
     */
    public PopupWindow popupDisplayDocuments() {
        popupWindow = new PopupWindow();
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_documents, null);
        Button photos = popupView.findViewById(R.id.menu_photos);
        photos.setOnClickListener(this);
        Button documents = popupView.findViewById(R.id.menu_documents);
        documents.setOnClickListener(this);

        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(false);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(popupView);
        return popupWindow;
    }

    /**
     * Anchors to synchronizeButton rather than the passed view. The -53 is passed as the vertical
     * offset, which shifts the popup up from its usual spot below the anchor.
     */
    public void showPopup(View view) {
        int offset = -53;
        popupDisplay().showAsDropDown(synchronizeButton, 0, offset);
    }

    /**
     * Anchored to the add button, shifted 30 pixels left and up by the same vertical offset as the
     * sync popup.
     */
    public void showPopupDocuments(View view) {
        int offset = -53;
        popupDisplayDocuments().showAsDropDown(addGalleryPhoto, -30, offset);
    }

    /**
     * Cancels the transfers in Rest and then asks the host to stop its processing queue.
     */
    private void cancelAll() {
        Rest.cancelUploads();
        if (getActions() != null) {
            getActions().stopProcessingQueue();
        }
    }

    /**
     * The cancel-all button is enabled only while the host reports that its queue is processing.
     */
    private boolean cancelAllBtnStatus() {
        return getActions() != null && getActions().isQueueProcessing();
    }

    @Override
    public void onPhotoClick(Photo photo) {
        if ((selectionManager != null && selectionManager.size() > 0) || protocolID > -1 || dynamicProtocolId > -1) {
            if (galleryAdapter != null) {
                handleSelection(photo);
            }
        } else {
            if (getActions() != null) {
                getActions().navigateTo(PhotoDetailsFragment.newInstance(photo.getImageFilePath(), showOnlyNotSynced, isOfflineMode), true);
            }
        }
    }

    @Override
    public void onLongPhotoClick(Photo photo) {
        if (galleryAdapter != null) {
            handleSelection(photo);
        }
    }

    @Override
    public void onPhotoDragged(Photo photo) {
        if (galleryAdapter != null) {
            handleSelection(photo);
        }
    }

    /**
     * Set only by refreshGridState and read by every bulk action, so those actions work on the
     * list as it was last loaded.
     */
    List<Photo> photos;

    /**
     * In dynamic-protocol mode, limits are checked before the selection changes. A MULTI_IMAGE
     * field allows its maximum minus the photos already stored, and any other field type allows
     * one. Tapping an already-selected photo is always let through, so it can still be removed.
     */
    private void handleSelection(Photo photo) {
        if (selectionManager != null && galleryAdapter != null) {

            if (dynamicProtocolId > -1) {
                DynamicProtocolData dynamicProtocolData = SQLite.select()
                        .from(DynamicProtocolData.class)
                        .where(DynamicProtocolData_Table.localId.eq(dynamicProtocolId))
                        .querySingle();
                // The field is matched by both fieldId and the protocol's template ID, and stays
                // cached in field for the attach step.
                field = SQLite.select()
                        .from(Field.class)
                        .where(Field_Table.id.eq(fieldId))
                        .and(Field_Table.protocolId.eq(dynamicProtocolData.getProtocolTemplate().getId()))
                        .querySingle();

                FieldData fieldData = SQLite.select()
                        .from(FieldData.class)
                        .where(FieldData_Table.id.eq(fieldId))
                        .and(FieldData_Table.protocolDataId.eq(dynamicProtocolId))
                        .querySingle();
                // Example: a maximum of 5 with 2 stored paths leaves 3 free. With 3 photos already
                // selected, tapping a fourth unselected photo returns before any change is made.
                int maxNumberOfPhotos = field.getMax();
                int availablePhotosNumber;
                if (fieldData != null && fieldData.getPhotosPathArray() != null) {
                    availablePhotosNumber = maxNumberOfPhotos - fieldData.getPhotosPathArray().size();
                } else {
                    availablePhotosNumber = maxNumberOfPhotos;
                }

                if (field.getFieldType().equals("MULTI_IMAGE")) {
                    if (!selectionManager.contains(photo.getImageFilePath()) && selectionManager.size() >= availablePhotosNumber) {
                        return;
                    }
                } else {
                    if (!selectionManager.contains(photo.getImageFilePath()) && selectionManager.size() == 1) {
                        return;
                    }
                }
            }


            // In single-slot mode, the old selection is cleared and every cell redrawn before the
            // new path is handed to the manager.
            if (photoNumber != null) {
                selectionManager.clear();
                galleryAdapter.notifyDataSetChanged();
                galleryAdapter.updateSelectionManager(selectionManager);
                mSectionedAdapter.notifyDataSetChanged();
            }
            selectionManager.handleSelection(photo.getImageFilePath());

            // The adapter gets the updated manager first, so the cell redrawn through its
            // sectioned position shows the new state.
            galleryAdapter.updateSelectionManager(selectionManager);
            int position = galleryAdapter.handleSelectedPhoto(photo);
            int sectionedPosition = mSectionedAdapter.positionToSectionedPosition(position);
            mSectionedAdapter.notifyItemChanged(sectionedPosition);

        }
    }

    /**
     * Deletes from the list loaded by the last refresh, then reloads so the removed photos leave
     * the grid.
     */
    private void deleteAllSynced() {
        for (Photo photo : photos) {
            if (photo.isSynchronized()) {
                photo.delete();
            }
        }
        refreshGridState();
    }

    private void shareSelectedPhotos() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        ArrayList<Uri> uris = new ArrayList<>();
        // URIs are built in list order, not selection order. The authority string must match the
        // FileProvider declared by the app.
        for (Photo photo : photos) {
            if (selectionManager.contains(photo.getImageFilePath())) {
                uris.add(FileProvider.getUriForFile(
                        IM.context(),
                        "com.app.fotogis.provider",
                        new File(photo.getImageFilePath())));
            }
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).setType("image/*");
        startActivity(Intent.createChooser(shareIntent, "Share images to.."));
    }

    /**
     * Copies each selected photo into the public Pictures directory under a file name made from
     * the current time in milliseconds, then asks the media scanner to index it. The work runs on
     * the main thread, between the host's show and hide animation calls.
     */
    private void saveSelectedInGallery(){
        if (getActions() != null) {
            getActions().showAnimation();
        }


        for (Photo photo : photos) {
            if (selectionManager.contains(photo.getImageFilePath())) {

                FileInputStream in = null;
                FileOutputStream fos = null;
                File file = new File(photo.getImageFilePath());
                final File root = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");

                try {
                    in = new FileInputStream(file);
                    // The buffer is sized to the whole file and filled by a single read, so the
                    // copy holds the file entirely in memory.
                    byte[] buf = new byte[(int) file.length()];

                    in.read(buf);
                    fos = new FileOutputStream(root);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    bos.write(buf);
                    bos.flush();
                    bos.close();
                    fos.flush();
                    fos.close();
                    galleryAddPic(root);
                } catch (Exception e) {
                    // A failed copy is logged and the loop moves on. The success toast below is
                    // shown whatever happened to each file.
                    Log.e("SaveInGallery", e.getMessage());
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException ignored) {
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        if (getActions() != null) {
            getActions().hideAnimation();
        }
        Toast toast = Toast.makeText(getContext(), getString(R.string.gallery_photos_saved_in_gallery), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        // Clears the selection once the copies are done, then dismisses the popup this action was
        // started from.
        unCheck();
        popupWindow.dismiss();
    }

    /**
     * Broadcasts a media-scan request for the new file so the device gallery lists it.
     */
    private void galleryAddPic(File sourceFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri galleryImgUri = Uri.fromFile(sourceFile);
        mediaScanIntent.setData(galleryImgUri);
        IM.context().sendBroadcast(mediaScanIntent);
    }

    /**
     * Enables delete-all as soon as one synchronized photo is found in the loaded list.
     */
    private boolean deleteAllSyncedBtnStatus() {
        for (Photo photo : photos) {
            if (photo.isSynchronized()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only selected photos that are already synchronized are deleted. Each deleted one also goes
     * through handleSelection, and unsynced selected photos stay selected.
     */
    private void deleteChecked() {
        for (Photo photo : photos) {
            if (selectionManager.contains(photo.getImageFilePath()) && photo.isSynchronized()) {
                photo.delete();
                handleSelection(photo);
            }
        }
        refreshGridState();
    }

    /**
     * A photo qualifies for upload when it is not synchronized and its upload has either never
     * started or failed. Photos that are uploading or queued are left out.
     */
    private boolean shouldSynchronize(Photo photo) {
        return photo != null && !photo.isSynchronized() && (photo.getUploadState() == PhotoUploadState.NOT_STARTED || photo.getUploadState() == PhotoUploadState.FAILED);
    }

    private boolean synchronizeNotSyncedBtnStatus() {
        for (Photo photo : photos) {
            if (shouldSynchronize(photo)) {
                return true;
            }
        }
        return false;
    }

    private void synchronizeNotSynced() {
        if (getActions() != null) {
            getActions().syncPhotos();
        }
    }

    /**
     * Queues the eligible selected photos one by one and runs every selected photo through
     * handleSelection, then empties the manager so nothing stays selected.
     */
    private void synchronizeNotSyncedAndChecked() {
        for (Photo photo : photos) {
            if (selectionManager.contains(photo.getImageFilePath())) {
                if (shouldSynchronize(photo)) {
                    synchronizeWithAddressFetch(photo);
                }
                handleSelection(photo);
            }
        }
        if (selectionManager != null) {
            selectionManager.clear();
        }
    }

    private void unCheck() {
        for (Photo photo : photos) {
            if (selectionManager.contains(photo.getImageFilePath())) {
                handleSelection(photo);
            }
        }
    }

    /**
     * Wraps the single photo in a list because the host's queue takes a list.
     */
    private void synchronizeWithAddressFetch(Photo photo) {
        if (photo != null && getActions() != null) {
            getActions().addToProcessingQueue(Arrays.asList(photo));
        }
    }

    /**
     * Each selected photo counts once: synchronized photos, and unsynced ones not in the VALIDATED
     * state, count for delete, and unsynced VALIDATED ones count for sync. Example: one synced,
     * one unsynced draft and one unsynced validated photo give delete 2 and sync 1.
     */
    private void countPhotos(SelectionManager selectionManager) {
        selectedEligibleForSync = 0;
        selectedEligibleForDelete = 0;
        for (Photo photo : photos) {
            if (selectionManager.contains(photo.getImageFilePath())) {
                if (photo.isSynchronized() || (!photo.isSynchronized() && photo.getCreationState() != PhotoCreationState.VALIDATED)) {
                    selectedEligibleForDelete += 1;
                } else {
                    selectedEligibleForSync += 1;
                }
            }
        }
    }
    /**
     * Opens the system picker for JPEG images with multiple selection allowed. The busy animation
     * is shown here and hidden by onActivityResult or by the save flow.
     */
    public void showGallery(){
        if (getActions() != null) {
            getActions().showAnimation();
        }
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/jpeg")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), SELECT_PHOTO);
    }

    /**
     * Any MIME type may be picked. The type is checked only after the result arrives, against the
     * user's allowed document types.
     */
    public void selectLocalDocuments() {
        if (getActions() != null) {
            getActions().showAnimation();
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, SELECT_DOCUMENT);
    }

    /**
     * For content URIs the name comes from the DISPLAY_NAME column. Otherwise, or when no name was
     * found, it is the text after the last slash, so "/storage/pics/a.jpg" gives "a.jpg".
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = IM.context().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }


    /**
     * Request codes that onActivityResult uses to tell the photo picker apart from the document
     * picker.
     */
    private final static int SELECT_PHOTO = 1;
    private final static int SELECT_DOCUMENT = 2;
    /**
     * Shared between the background import task and the main-thread save handler. Every increment
     * runs inside synchronized on this fragment.
     */
    private int synchedPhotosCount;
    private int allPhotosCount;
    private int invalidFilesCount = 0;
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        // A single pick comes through getData and skips the extension check that
                        // the multi-pick branch applies.
                        ClipData clipData = data.getClipData();
                        if (clipData == null) {
                            allPhotosCount = 1;
                            synchedPhotosCount = 0;
                            Uri selectedImageUri = data.getData();
                            try {
                                new Thread(new PhotoSaveRunnable(getByte(selectedImageUri), true, getPath(selectedImageUri))).start();
                            }catch(IOException e) {
                                Log.e("GalleryLong", "exception " + e);
                            }
                        } else {
                            // The counters are reset before the loop, so completion is counted
                            // against this pick alone.
                            allPhotosCount = clipData.getItemCount();
                            synchedPhotosCount = 0;
                            invalidFilesCount = 0;
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                String path = getFileName(uri);
                                // The check is case-sensitive on the display name, so a name
                                // ending in "JPG" counts as invalid.
                                if (path == null || (!path.endsWith("jpg") && !path.endsWith("jpeg"))) {
                                    invalidFilesCount++;
                                    // Rejected files still count toward the total, so the sum of
                                    // rejects and save events can reach allPhotosCount in
                                    // onPhotoSavedEvent.
                                    synchronized (GalleryFragment.this) {
                                        synchedPhotosCount++;
                                    }
                                    continue;
                                }
                                try {
                                    new Thread(new PhotoSaveRunnable(getByte(uri), true, getPath(uri))).start();
                                }catch(Exception e) {
                                    Log.e("GalleryLong", "exception " + e);
                                    invalidFilesCount++;
                                    synchronized (GalleryFragment.this) {
                                        synchedPhotosCount++;
                                    }
                                }
                            }
                            // Toasts must run on the UI thread. When every file was rejected, no
                            // save event will come, so the animation is hidden here.
                            if (invalidFilesCount > 0) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Tools.showToast(getContext(), IM.context().getResources().getString(R.string.upload_wrong_file));
                                        if (allPhotosCount == invalidFilesCount) {
                                            if (getActions() != null) {
                                                getActions().hideAnimation();
                                            }
                                        }
                                    }
                                });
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
        } else if (requestCode == SELECT_DOCUMENT) {
            // Only a single document is handled. A multi-item result does nothing except hide the
            // animation below.
            if (data != null) {
                ClipData clipData = data.getClipData();
                if (clipData == null) {
                    Uri selectedDocumentUri = data.getData();
                    try {
                        ContentResolver cr = IM.context().getContentResolver();
                        String documentName = queryName(cr, selectedDocumentUri);
                        // The type is the text after the last dot: "roads.zip" gives "zip", which
                        // is then mapped to SHAPEFILE before the check. A name without a dot has no type.
                        String[] nameParts = documentName.split("\\.");
                        String documentType = nameParts.length > 1 ? nameParts[nameParts.length - 1] : "";
                        if (documentType.toUpperCase(Locale.ROOT).equals("ZIP")){
                            documentType = "SHAPEFILE";
                        }
                        // The allowed types are a comma-separated list compared in upper case. An
                        // empty list accepts anything. With "PDF,SHAPEFILE", "roads.zip" passes as
                        // SHAPEFILE and "notes.txt" is refused.
                        User user = CurrentUserUtils.getUser();
                        if(user!= null && !user.getDocumentTypes().isEmpty() &&
                                !Arrays.asList(user.getDocumentTypes().split(",")).contains(documentType.toUpperCase(Locale.ROOT))){
                            Toast toast = Toast.makeText(IM.context(), R.string.document_not_supported, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        }else {
                            // The document is read fully into memory and copied into a temp file
                            // in the default temp directory. Its path and display name are passed
                            // to the map screen.
                            byte[] dataArray = getByte(selectedDocumentUri);
                            File tempFile = File.createTempFile("tmpFile", "document", null);
                            FileOutputStream fos = new FileOutputStream(tempFile);
                            try {
                                fos.write(dataArray);
                            } finally {
                                fos.close();
                            }
                            getActions().navigateTo(FragmentMapboxMap.newInstance(tempFile.getAbsolutePath(), documentName), false);
                        }
                    } catch (IOException e) {
                        Log.e("GalleryDocuments", "exception " + e);
                    }
                }
            }
            // Runs for every document result, whether accepted, refused or failed.
            if(getActions() != null) {
                getActions().hideAnimation();
            }
        } else {
            if(getActions() != null) {
                getActions().hideAnimation();
            }
        }
    }

    /**
     * Reads DISPLAY_NAME from the first row of the provider's answer.
     */
    private String queryName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor = resolver.query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        return name;
    }

    /**
     * Every save event counts as one finished image, whichever import started it. Example: with 3
     * picked and 1 rejected, the counter is 1, so the second save event brings it to 3 and opens
     * the map.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhotoSavedEvent(PhotoSavedEvent event){
        boolean allSaved;
        synchronized (this) {
            synchedPhotosCount++;
            allSaved = synchedPhotosCount == allPhotosCount;
        }
        if (allSaved) {
            getActions().navigateTo(FragmentMapboxMap.newInstance(true), false);
        }
    }



    /**
     * Reads the whole stream into memory in 1024-byte chunks. Open and read errors are printed and
     * rethrown, and the stream is closed in the finally block once it has been opened.
     */
    public byte[] getByte(Uri selectedImageUri) throws IOException {
        int DEFAULT_BUFFER_SIZE = 1024;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream inputStream=null;
        try {
            inputStream =  IM.context().getContentResolver().openInputStream(selectedImageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        try {
            for (int length = 0; (length = inputStream.read(buffer)) != -1; ) {
                output.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return output.toByteArray();
    }
    /**
     * Chooses a path lookup by platform level. From API 19 on, the document-ID method is tried
     * first.
     */
    @SuppressLint("NewApi")
    private String getPath(final Uri uri) {
        // Check SDK version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return getRealPathFromURI_BelowAPI11(uri);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return getRealPathFromURI_API11to18(uri);
        } else {
            return getRealPathFromURI_API19(uri);
        }
    }
    /**
     * The second part of the document ID is used as the MediaStore _ID. An empty string is
     * returned when no row matches, and any exception falls back to querying the URI itself
     * through managedQuery.
     */
    @SuppressLint("NewApi")
    public String getRealPathFromURI_API19(Uri uri){
        try {
            String filePath = "";
            String wholeID = DocumentsContract.getDocumentId(uri);
            // Split at colon, use second item in the array
            String id = wholeID.split(":")[1];
            String[] column = { MediaStore.Images.Media.DATA };
            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = IM.context().getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[] { id }, null);
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
            return filePath;
        } catch (Exception e) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor;
            if (getActivity() != null) {
                cursor = getActivity().managedQuery(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } else
                return null;
        }

    }
    /**
     * Queries the content URI directly for the DATA column. Null is returned when the query gives
     * no cursor.
     */
    public String getRealPathFromURI_API11to18(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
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
     * Same lookup as the API 11 to 18 variant, but through the content resolver and without a null
     * check on the cursor.
     */
    public String getRealPathFromURI_BelowAPI11(Uri contentUri){
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = IM.context().getContentResolver().query(contentUri, proj, null, null, null);
        int column_index
                = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Writes the selected paths into the target record, saves it and returns to that record's
     * screen. An empty selection only shows a toast.
     */
    private void attachSelectedPhotosToProtocol() {
        if (selectionManager != null && selectionManager.size() > 0) {
            if (dynamicProtocolId > -1) {
                FieldData fieldData = SQLite.select()
                        .from(FieldData.class)
                        .where(FieldData_Table.id.eq(fieldId))
                        .and(FieldData_Table.protocolDataId.eq(dynamicProtocolId))
                        .querySingle();
                // Updates the field's existing data when found, or creates a new FieldData for
                // this field and protocol. Either way each path is passed with the field that
                // handleSelection last loaded.
                if (fieldData != null) {
                    for (Photo photo : photos) {
                        if (selectionManager.contains(photo.getImageFilePath())) {
                            fieldData.setValue(photo.getImageFilePath(), field);
                        }
                    }
                    fieldData.update();
                } else {
                    FieldData newFieldData = new FieldData();
                    newFieldData.setFieldId(fieldId);
                    newFieldData.setProtocolDataId(dynamicProtocolId);
                    for (Photo photo : photos) {
                        if (selectionManager.contains(photo.getImageFilePath())) {
                            newFieldData.setValue(photo.getImageFilePath(), field);
                        }
                    }
                    newFieldData.save();
                }
                getActions().navigateTo(DynamicProtocolFragment.newInstance(dynamicProtocolId), false);

            } else if (this.protocolType.equals("ALB")) {
                Protocol protocol = SQLite.select()
                        .from(Protocol.class)
                        .where(Protocol_Table.id.eq(this.protocolID))
                        .querySingle();
                for (Photo photo : photos) {
                    if (selectionManager.contains(photo.getImageFilePath())) {
                        protocol.addPhoto(photo.getImageFilePath());
                    }
                }
                protocol.update();
                getActions().navigateTo(PDFFragment.newInstance(this.protocolID), false);
            } else if (this.protocolType.equals("NOKIA")) {
                NokiaProtocol protocol = SQLite.select()
                        .from(NokiaProtocol.class)
                        .where(NokiaProtocol_Table.id.eq(this.protocolID))
                        .querySingle();
                for (Photo photo : photos) {
                    if (selectionManager.contains(photo.getImageFilePath())) {
                        protocol.addPhoto(photo.getImageFilePath());
                    }
                }
                protocol.update();
                getActions().navigateTo(NokiaProtocolFragment.newInstance(this.protocolID), false);
            } else if (this.protocolType.equals("ENACO")) {
                EnacoProtocol protocol = SQLite.select()
                        .from(EnacoProtocol.class)
                        .where(EnacoProtocol_Table.id.eq(this.protocolID))
                        .querySingle();
                for (Photo photo : photos) {
                    if (selectionManager.contains(photo.getImageFilePath())) {
                        protocol.addPhoto(photo.getImageFilePath());
                    }
                }
                protocol.update();
                getActions().navigateTo(ENACOProtocol.newInstance(this.protocolID), false);
            } else if (this.protocolType.equals("NOLDOR")) {
                NoldorProtocol protocol = SQLite.select()
                        .from(NoldorProtocol.class)
                        .where(NoldorProtocol_Table.id.eq(this.protocolID))
                        .querySingle();
                for (Photo photo : photos) {
                    if (selectionManager.contains(photo.getImageFilePath())) {
                        protocol.addPhoto(photo.getImageFilePath());
                    }
                }
                protocol.update();
                getActions().navigateTo(NoldorProtocolFragment.newInstance(this.protocolID), false);
            } else if (this.protocolType.equals("BORTOLAZZI")) {
                BortolazziProtocol protocol = SQLite.select()
                        .from(BortolazziProtocol.class)
                        .where(BortolazziProtocol_Table.id.eq(this.protocolID))
                        .querySingle();
                // photoNumber picks which of the six slots receives the path. With no photoNumber,
                // or a value that names no slot, the protocol is updated without changes.
                if (photoNumber != null) {
                    for (Photo photo : photos) {
                        if (selectionManager.contains(photo.getImageFilePath())) {
                            if ("photo1".equals(photoNumber)) {
                                protocol.setPhoto1(photo.getImageFilePath());
                            } else if ("photo2".equals(photoNumber)) {
                                protocol.setPhoto2(photo.getImageFilePath());
                            } else if ("photo3".equals(photoNumber)) {
                                protocol.setPhoto3(photo.getImageFilePath());
                            } else if ("photo4".equals(photoNumber)) {
                                protocol.setPhoto4(photo.getImageFilePath());
                            } else if ("photo5".equals(photoNumber)) {
                                protocol.setPhoto5(photo.getImageFilePath());
                            } else if ("photo6".equals(photoNumber)) {
                                protocol.setPhoto6(photo.getImageFilePath());
                            }
                        }
                    }
                }
                protocol.update();
                getActions().navigateTo(BortolazziProtocolFragment.newInstance(this.protocolID), false);
            }
        } else {
            Toast toast = Toast.makeText(getContext(), getString(R.string.fragment_pdf_select_at_least_one_photo), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    /**
     * Unlike synchronizeNotSyncedAndChecked, every selected photo is queued whatever its sync or
     * upload state. The selection is then cleared.
     */
    private void reSynchronizeSelectedPhotos() {
        for (Photo photo : photos) {
            if (selectionManager.contains(photo.getImageFilePath())) {
                synchronizeWithAddressFetch(photo);
                handleSelection(photo);
            }
        }
        if (selectionManager != null) {
            selectionManager.clear();
        }
    }

    /**
     * Uses the bus's default thread mode, so it runs on the thread that posted the event. A
     * restored path opens the photo wizard with this screen's mode arguments.
     */
    @Subscribe
    public void onPhotosRestoreActionEvent(OnPhotosRestoreActionEvent event) {
        if (event.restored) {
            if (event.path != null) {
                if (protocolID > -1) {
                    getActions().navigateTo(PhotoWizardFragment.newInstance(event.path, protocolID, protocolType, photoNumber), false);
                } else if (dynamicProtocolId > -1) {
                    getActions().navigateTo(PhotoWizardFragment.newInstance(event.path, dynamicProtocolId, fieldId), false);
                } else {
                    getActions().navigateTo(PhotoWizardFragment.newInstance(event.path), false);
                }
            } else {
                Toast toast = Toast.makeText(IM.context(), R.string.default_error_msg , Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        } else {
            // With nothing restored, the import picker opens only when location is on, the device
            // is online and permissions are granted. Otherwise a toast is shown or permissions are
            // requested.
            if (Rest.checkIfLocationIsEnabled()) {
                if (Rest.isDeviceOnline(false)) {
                    if (Permissions.hasPermissions(Permissions.getProperPermissions(), getActivity())) {
                        // The flags record that the import path was chosen, just after the picker
                        // is launched.
                        showGallery();
                        importPhotoClicked = true;
                        takePhotoClicked = false;
                    } else {
                        // Requests the permissions instead of opening the picker, so the user has
                        // to tap again after granting them.
                        Permissions.requestIfShould(Permissions.getProperPermissions(), Cfg.STORAGE_PERMISION_REQUEST_CODE, getActivity());
                    }
                } else {
                    Tools.showToast(getContext(), IM.context().getResources().getString(R.string.fragment_layers_no_internet));
                }
            }
        }
    }

}
