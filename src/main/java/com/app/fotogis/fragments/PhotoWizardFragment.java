/*
 * Runs the wizard a photo, or a series of photos, goes through after capture. In the first step
 * the user accepts, edits or retakes the image. In the second step the user sets build type, build
 * phase, address, description, billing project, map object and tags, and the photos are then
 * marked validated and queued for upload. A shared PhotoWizardState holds the step, the selections
 * and the photo list, and the child type and phase bars share it through EventBus events. onCreate
 * loads the state and starts the region lookup, onCreateView wires widgets and tag folders,
 * onResume fills fields from the first photo, and the OK button leads to onTokenCreatedEvent,
 * which routes to the next screen.
 */
package com.app.fotogis.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fotogis.R;
import com.app.fotogis.activities.HomeActivity;
import com.app.fotogis.adapters.KeywordAdapter;
import com.app.fotogis.adapters.SeriesPhotosAdapter;
import com.app.fotogis.adapters.TagFoldersExpandableListAdapter;
import com.app.fotogis.adapters.TextWatcherAdapter;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.custom.ListenerEditText;
import com.app.fotogis.definitions.PhotoCreationState;
import com.app.fotogis.fragments.bars.BuildPhaseBarFragment;
import com.app.fotogis.fragments.bars.BuildTypeBarFragment;
import com.app.fotogis.interfaces.OnKeywordClickListener;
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
import com.app.fotogis.model.FolderTag;
import com.app.fotogis.model.Keyword;
import com.app.fotogis.model.Keyword_Table;
import com.app.fotogis.model.NokiaProtocol;
import com.app.fotogis.model.NokiaProtocol_Table;
import com.app.fotogis.model.NoldorProtocol;
import com.app.fotogis.model.NoldorProtocol_Table;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.PhotoWizardState;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.Protocol;
import com.app.fotogis.model.Protocol_Table;
import com.app.fotogis.model.Tag;
import com.app.fotogis.model.Tag_Table;
import com.app.fotogis.model.User;
import com.app.fotogis.model.request.RegionCheckRequest;
import com.app.fotogis.model.response.CheckRegionResponse;
import com.app.fotogis.model.response.ObjectResponse;
import com.app.fotogis.modules.bus.events.AddressFetchedEvent;
import com.app.fotogis.modules.bus.events.BuildPhaseSelectedEvent;
import com.app.fotogis.modules.bus.events.BuildTypeSelectedEvent;
import com.app.fotogis.modules.bus.events.ConnectionChangeEvent;
import com.app.fotogis.modules.bus.events.KeyboardResizedEvent;
import com.app.fotogis.modules.bus.events.KeyboardShownEvent;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.bus.events.TagClickedEvent;
import com.app.fotogis.modules.bus.events.TokenCreatedEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.Permissions;
import com.app.fotogis.tools.SelectionManager;
import com.app.fotogis.tools.Tools;
import com.app.fotogis.tools.ValidationTextWatcher;
import com.github.piasy.biv.loader.ImageLoader;
import com.github.piasy.biv.view.BigImageView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.inverce.mod.core.IM;
import com.inverce.mod.core.Ui;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.app.fotogis.modules.rest.Rest.isDeviceOnline;
import static com.app.fotogis.modules.session.CurrentUserUtils.isLogged;
import static com.inverce.mod.core.verification.Conditions.notNullOrEmpty;

public class PhotoWizardFragment extends BaseFragment
        implements View.OnClickListener, OnKeywordClickListener, OnPhotoClickListener, CompoundButton.OnCheckedChangeListener {
    private BigImageView photoImageView;
    private String photoPath;
    private Button backButton;
    private ImageButton okButton;
    private ImageButton editPhotoButton;
    private ImageButton toggleButton;
    private ImageButton showContainer;
    private ImageView externalIV;
    private RelativeLayout toggleContainer;
    private RelativeLayout topBarContainer;
    RecyclerView keywordRecycler;
    private RelativeLayout keywordRecyclerviewContainer;
    private RelativeLayout buildPhaseContainer;
    private RelativeLayout buildTypeContainer;
    private ViewGroup wizardContainer;
    private Button seriesPhotoButton;
    private RelativeLayout seriesPhotoButtonLayout;
    private Button deleteButton;
    private RecyclerView seriesPhotosGallery;
    private RelativeLayout savedMode;
    private SwitchCompat savedModeSwitch;
    private RelativeLayout foldersRL;
    private ExpandableListView foldersListView;

    int[] stepTexts = {
            R.string.type_selection_view_title,
            R.string.construction_phase_view_title,
            R.string.address_and_description_view_title
    };

    ListenerEditText tagsET;
    TextInputLayout tilTags;
    TextInputLayout tilObjects;
    ListenerEditText objectEt;
    ListenerEditText addressEditText;
    ListenerEditText descriptionEditText;
    ListenerEditText billingEditText;
    TextInputLayout tilAddress;
    private ScrollView mainScrollview;
    private Animation animationHideContainer;
    private Animation animationShowContainer;
    /**
     * Size of the wizard panel, measured the first time the panel is toggled. Zero means not yet
     * measured. The hide and show animations slide the panel by this distance.
     */
    private int wizardContainerSizeHeight = 0;
    private int wizardContainerSizeWidth = 0;
    private boolean containerHidden = false;
    private boolean cameraUpload;
    private boolean isKeyEnabled = false;
    /**
     * True while the hide animation runs, so a second toggle tap does not restart it.
     */
    private boolean hidingContainer;
    private boolean manualPhoto;
    /**
     * Mirrors the saved-mode switch. When true, saveDataForSavedMode stores the first photo's
     * values in per-user preferences during upload.
     */
    private boolean savedModeStatus = true;
    private TagFoldersExpandableListAdapter foldersAdapter;
    private List<FolderTag> foldersList = new ArrayList<>();
    /**
     * Unfiltered copy of every tag of the project. prepareTags rebuilds tagList from it on each
     * type, phase or project change, so tags filtered out earlier can come back.
     */
    private List<Tag> tagListFull;
    private KeywordAdapter keywordAdapter;
    PhotoWizardState state;
    List<Keyword> keywordListAll;
    /**
     * Set by onKeywordClick so that the next description change resets the keyword filter instead
     * of filtering on the text the keyword insertion just produced.
     */
    boolean pendingTextChange;
    /**
     * -1 means not in that mode. protocolID selects the protocol flow and dynamicProtocolId with
     * fieldId selects the dynamic-form flow, and navigation branches test these sentinels in that
     * order.
     */
    private int protocolID = -1;
    private int dynamicProtocolId = -1;
    private Long fieldId = -1L;
    private String protocolType = null;
    private String protocolDefaultType;
    private String protocolDefaultState;
    private String photoNumber = null;
    /**
     * Filled asynchronously by the region and map-object requests. The chooser dialogs index into
     * these lists, so the dialogs need the responses to have arrived.
     */
    List<CheckRegionResponse> regions;
    List<ObjectResponse> objects;
    /**
     * True for 500 ms after the back key is pressed inside the keyboard, so the activity-level
     * back event arriving in that window does not also leave the wizard.
     */
    private boolean closeKeyboardClicked = false;
    private boolean manualWithOfflineMode;
    private String originalFilePath;
    private SeriesPhotosAdapter seriesPhotosAdapter;
    /**
     * Holds the image file paths of series photos picked for deletion. It is saved in the instance
     * state and recreated empty when absent.
     */
    private SelectionManager selectionManager;
    /**
     * Tags currently offered to the user, after the project, type and phase filtering in
     * prepareTags. An empty list shows the no-labels text and makes tags optional for upload.
     */
    private List<Tag> tagList;


    /**
     * Each factory stores a different mix of arguments, and onCreate reads them back to pick the
     * mode. This one opens a protocol flow with no photo path, with manualWithOfflineMode set, so
     * the wizard starts at the description step.
     */
    public static BaseFragment newInstance(int protocolID, String protocolType) {
        return new PhotoWizardFragment()
                .addArgumentBoolean("manualWithOfflineMode", true)
                .addArgumentString("protocolType", protocolType)
                .addArgumentInt("protocolID", protocolID);
    }

    /**
     * Same as the previous factory plus photoNumber, which names a single photo slot. A non-null
     * photoNumber disables the series button in refreshViewState.
     */
    public static BaseFragment newInstance(int protocolID, String protocolType, String photoNumber) {
        return new PhotoWizardFragment()
                .addArgumentBoolean("manualWithOfflineMode", true)
                .addArgumentString("protocolType", protocolType)
                .addArgumentString("photoNumber", photoNumber)
                .addArgumentInt("protocolID", protocolID);
    }

    /**
     * Manual photo with no path. backAction's manual check needs a path, so this mode falls
     * through to the step-based back handling.
     */
    public static BaseFragment newInstance() {
        return new PhotoWizardFragment().addArgumentBoolean("manualPhoto", true);
    }

    /**
     * The flag decides whether the wizard skips to the description step and leaves through
     * goBackToOfflineMode after upload.
     */
    public static BaseFragment newInstance(boolean isManualPhoto) {
        return new PhotoWizardFragment().addArgumentBoolean("manualWithOfflineMode", isManualPhoto);
    }

    /**
     * Fresh camera capture. cameraUpload is what lets onResume show the map-object field and fetch
     * objects for users with map features.
     */
    public static BaseFragment newInstance(String photoPath) {
        return new PhotoWizardFragment().addArgumentString("photoPath", photoPath).addArgumentBoolean("cameraUpload", true);
    }

    public static BaseFragment newInstance(String photoPath, int protocolID, String protocolType) {
        return new PhotoWizardFragment()
                .addArgumentString("photoPath", photoPath)
                .addArgumentString("protocolType", protocolType)
                .addArgumentInt("protocolID", protocolID);
    }

    public static BaseFragment newInstance(String photoPath, int protocolID, String protocolType, String photoNumber) {
        return new PhotoWizardFragment()
                .addArgumentString("photoPath", photoPath)
                .addArgumentString("protocolType", protocolType)
                .addArgumentString("photoNumber", photoNumber)
                .addArgumentInt("protocolID", protocolID);
    }

    /**
     * Manual photo with a path. The wizard skips the accept step, and back deletes the photo and
     * returns to the gallery.
     */
    public static BaseFragment newInstance(String photoPath, Boolean manualPhoto, String originalFilePath) {
        return new PhotoWizardFragment()
                .addArgumentString("photoPath", photoPath)
                .addArgumentString("originalFilePath", originalFilePath)
                .addArgumentBoolean("manualPhoto", manualPhoto);
    }

    /**
     * Dynamic-form field entry without a photo path. fieldId together with dynamicProtocolId
     * locates the Field template and the FieldData row in onCreateView and onTokenCreatedEvent.
     */
    public static BaseFragment newInstance(int dynamicProtocolId, Long fieldId) {
        return new PhotoWizardFragment()
                .addArgumentBoolean("manualWithOfflineMode", true)
                .addArgumentInt("dynamicProtocolId", dynamicProtocolId)
                .addArgumentLong("fieldId", fieldId);
    }

    public static BaseFragment newInstance(String photoPath, int dynamicProtocolId, Long fieldId) {
        return new PhotoWizardFragment()
                .addArgumentBoolean("manualWithOfflineMode", true)
                .addArgumentString("photoPath", photoPath)
                .addArgumentInt("dynamicProtocolId", dynamicProtocolId)
                .addArgumentLong("fieldId", fieldId);
    }

    /**
     * Builds the view and wires every listener. It also groups the project tags into folders,
     * restores tag checks and reads the dynamic field's photo limit and defaults. It relies on
     * onCreate having already set state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_wizard, container, false);
        // Full screen is toggled by orientation only on API 21 and newer: landscape hides the
        // status bar and portrait restores it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                IM.activity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                IM.activity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        findViews(view);
        // An external ID from the host activity marks this capture as requested by another caller,
        // and an indicator icon is shown.
        if (getActions() != null && getActions().getExternalID() != null) {
            externalIV.setVisibility(View.VISIBLE);
        }
        // The saved-mode row stays hidden in the accept step. refreshViewState and the OK handler
        // make it visible at the description step.
        savedMode.setVisibility(View.INVISIBLE);
        setOnClickListeners();
        // The type and phase bar fragments receive the same state object, so their selections land
        // directly in this fragment's state.
        loadFragments();
        // After recreation, refreshViewState(true) re-posts the stored type and phase as selection
        // events so the bars show them again.
        if (savedInstanceState != null) {
            refreshViewState(true);
        }
        // The keyword suggestion strip stays hidden and disabled until the description field is
        // focused or clicked.
        keywordRecycler.setEnabled(false);
        keywordRecycler.setVisibility(View.GONE);

        keywordRecyclerviewContainer.setEnabled(false);
        keywordRecycler.setLayoutManager(new LinearLayoutManager(IM.context(), LinearLayoutManager.HORIZONTAL, false));
        keywordRecycler.setAdapter(keywordAdapter = new KeywordAdapter(this));
        keywordRecycler.setEnabled(false);

        // Groups the project's tags, ordered by name, into folders by folder name. A tag without a
        // folder gets the "not assigned tags" folder, and that name is persisted. Example: tags A
        // in X, B with none, C in X give folders X [A, C] and "not assigned tags" [B].
        if (CurrentUserUtils.getUser() != null) {
            tagList = SQLite.select().distinct().from(Tag.class).
                    where(Tag_Table.project_id.eq(CurrentUserUtils.getUser().getProjectCode())).orderBy(Tag_Table.name, true).queryList();

            for (Tag tag : tagList) {
                if (tag.getFolderName() == null) {
                    tag.setFolderName("not assigned tags");
                    tag.update();
                }
                FolderTag foundFolder = null;
                // Folders are created only when no name matches, so names stay unique and at most
                // one folder takes the tag.
                for (FolderTag folder : foldersList) {
                    if (folder.getName().equals(tag.getFolderName())) {
                        folder.addTag(tag);
                        foundFolder = folder;
                    }
                }
                if (foundFolder == null) {
                    FolderTag folder = new FolderTag();
                    folder.setName(tag.getFolderName());
                    folder.setPhotoTags(new ArrayList<>());
                    folder.addTag(tag);
                    foldersList.add(folder);
                }
            }
            // Restores check marks. Selections kept in a restored state win. Otherwise the tag ids
            // of the last photo are used, but only when that photo has a source photo UUID,
            // meaning it was derived from an existing photo.
            if (!state.selected.isEmpty()) {
                for (FolderTag photoTagFolderModel : foldersList) {
                    for (Tag photoTag : photoTagFolderModel.getPhotoTags()) {
                        for (Tag writtenTag : state.selected) {
                            if (photoTag.getApiId().equals(writtenTag.getApiId())) {
                                photoTag.setChecked(true);
                            }
                        }
                    }
                }
            } else {
                if (!state.photos.isEmpty() && state.photos.get(state.photos.size() - 1).getSourcePhotoUUID() != null && state.photos.get(state.photos.size() - 1).getTagsIds() != null) {
                    Long[] tags = state.photos.get(state.photos.size() - 1).getTagsIds();
                    for (FolderTag photoTagFolderModel : foldersList) {
                        for (Tag checkedTag : photoTagFolderModel.getPhotoTags()) {
                            for (Long tag : tags) {
                                if (tag.equals(checkedTag.getApiId())) {
                                    checkedTag.setChecked(true);
                                }
                            }

                        }

                    }
                    updateTagsText();
                }
            }
            // The adapter is built here once. Later calls to prepareTags replace it only because
            // it already exists.
            foldersAdapter = new TagFoldersExpandableListAdapter(IM.context(), foldersList);
            foldersListView.setAdapter(foldersAdapter);
            // A single folder is expanded right away, since there is nothing to choose between.
            if (foldersList.size() == 1) {
                foldersListView.expandGroup(0);
            }

            // The full copy is taken after grouping, so the folder defaults written above are
            // included in what prepareTags filters later.
            tagListFull = new ArrayList<>(tagList);
        }
        // Applies the type, phase and project filters to tags and keywords for the state loaded so
        // far.
        reloadData();
        User mUser = CurrentUserUtils.getUser();
        if (mUser != null) {
            if (mUser.isMandatoryDescriptions()) {
                descriptionEditText.addTextChangedListener(new ValidationTextWatcher(descriptionEditText, s -> s.length() > 0));
            }
            // With mandatory tags, the tags field starts with the error background when tags exist
            // and the field is shown. updateSelection switches it once tags are picked.
            if (mUser.isMandatoryTags() && tagList.size() > 0 && tilTags.getVisibility() != View.GONE) {
                tagsET.setBackgroundResource(R.drawable.build_type_rounded_edittext_error);
            }
        }
        // The adapter works on state.photos itself, so deleteChecked's removals show after
        // notifyDataSetChanged.
        seriesPhotosAdapter = new SeriesPhotosAdapter(state.photos, selectionManager, this);
        if (state != null && !state.photos.isEmpty()) {
            seriesPhotoButton.setEnabled(true);

            // Address edits are copied into state on every change. These watchers are attached
            // only when photos exist.
            addressEditText.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(Editable s) {
                    state.editedAddress.set(s.toString());
                }
            });
            descriptionEditText.addTextChangedListener(new TextWatcherAdapter() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Keyword suggestions follow the cursor. After a keyword insertion the filter
                    // resets. If the character before the cursor is a space the filter resets.
                    // Otherwise the filter gets all text up to the cursor. Example: "old wa" with
                    // the cursor at the end filters on "old wa", while "old " with the cursor at
                    // the end resets the filter.
                    if (keywordAdapter != null && s.toString() != null) {
                        if (pendingTextChange) {
                            pendingTextChange = false;
                            keywordAdapter.filter("");
                        } else {

                            if (descriptionEditText.getSelectionStart() != 0 && s.
                                    toString().substring(descriptionEditText.getSelectionStart() - 1, descriptionEditText.getSelectionStart()).equals(" ")) {
                                keywordAdapter.filter("");
                            } else {
                                keywordAdapter.filter(s.toString().substring(0, descriptionEditText.getSelectionStart()));

                            }
                        }
                    }
                    state.description.set(s.toString());
                }
            });

            // Billing text is restored from the first photo. The address is copied from it only
            // for a single photo, and only inside this billing check.
            if (notNullOrEmpty(state.photos.get(0).getBillingId())) {
                billingEditText.setText(state.photos.get(0).getBillingId());
                if (state.photos.size() == 1) {
                    addressEditText.setText(state.photos.get(0).getAddress());
                }
            }
            // The object field is filled only when both the object id and the object name are
            // present.
            if (notNullOrEmpty(state.photos.get(0).getObjectId()) && notNullOrEmpty(state.photos.get(0).getObjectName())) {
                objectEt.setText(state.photos.get(0).getObjectName());
            }
        }
        descriptionEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // Only this second call takes effect, because setRawInputType replaces the earlier value.
        // It keeps plain text and turns off suggestions.
        descriptionEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The Done key hides the keyboard and drops focus, which through the focus listener below
        // also hides the keyword strip.
        descriptionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) IM.context().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    descriptionEditText.clearFocus();
                    handled = true;
                }
                return handled;
            }
        });
        // A tap on the description shows the keyword strip even if the field already had focus,
        // where no focus change would fire.
        descriptionEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (!isKeyEnabled) {
                    isKeyEnabled = true;
                }
                keywordRecyclerviewContainer.setEnabled(true);
                keywordRecyclerviewContainer.setVisibility(View.VISIBLE);
                keywordRecycler.setEnabled(true);
                keywordRecycler.setVisibility(View.VISIBLE);

            }
        });

        // The Next key on the address shows the keyword strip and moves focus to the description.
        // Returning true stops the default focus search.
        addressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    keywordRecyclerviewContainer.setEnabled(true);
                    keywordRecyclerviewContainer.setVisibility(View.VISIBLE);
                    keywordRecycler.setEnabled(true);
                    keywordRecycler.setVisibility(View.VISIBLE);
                    descriptionEditText.requestFocus();
                    return true;
                }
                return false;
            }
        });


        // A back key while the address keyboard is open sets closeKeyboardClicked for 500 ms,
        // which onBackPressedEvent checks. It posts KeyboardShownEvent(false), which hides the
        // keyboard and the strip.
        addressEditText.setKeyImeChangeListener(new ListenerEditText.KeyImeChange() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    closeKeyboardClicked = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeKeyboardClicked = false;
                        }
                    }, 500);
                    EventBus.getDefault().post(new KeyboardShownEvent(false));
                    addressEditText.clearFocus();
                    Tools.hideStatusBar();
                }
            }

            @Override
            public void onKeyEnter() {
                Tools.hideStatusBar();
            }
        });
        // Same back-key handling for the description, except the field keeps its focus here. The
        // Enter key also closes the keyboard.
        descriptionEditText.setKeyImeChangeListener(new ListenerEditText.KeyImeChange() {
            @Override
            public void onKeyIme(int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    closeKeyboardClicked = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeKeyboardClicked = false;
                        }
                    }, 500);
                    EventBus.getDefault().post(new KeyboardShownEvent(false));
                }
                Tools.hideStatusBar();
            }

            @Override
            public void onKeyEnter() {
                EventBus.getDefault().post(new KeyboardShownEvent(false));
                Tools.hideStatusBar();
            }
        });
        // The keyword strip follows the description's focus: shown on gain and removed on loss.
        descriptionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    keywordRecyclerviewContainer.setEnabled(true);
                    keywordRecyclerviewContainer.setVisibility(View.VISIBLE);
                    keywordRecycler.setEnabled(true);
                    keywordRecycler.setVisibility(View.VISIBLE);
                } else {
                    if (keywordRecyclerviewContainer != null) {
                        keywordRecyclerviewContainer.setEnabled(false);
                        keywordRecyclerviewContainer.setVisibility(View.GONE);
                    }
                }
            }
        });
        keywordRecycler.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        keywordRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v == getView()) {
                    return true;
                }
                return false;
            }
        });

        // Photos still allowed for this capture. The default is 1. For a MULTI_IMAGE field it is
        // the field maximum minus the paths already stored. Example: max 5 with 2 stored gives 3,
        // so with 3 photos in the state the series button is removed below.
        int maxPhotos = 1;
        if (dynamicProtocolId > -1) {
            DynamicProtocolData localData =
                    SQLite.select().from(DynamicProtocolData.class).where(DynamicProtocolData_Table.localId.eq(dynamicProtocolId)).querySingle();
            // localData and field are dereferenced without checks, so this block expects the
            // dynamic protocol and its field rows to exist.
            Field field = SQLite.select().from(Field.class).where(Field_Table.id.eq(fieldId)).and(Field_Table.protocolId.eq(localData.getProtocolTemplate().getId())).querySingle();
            FieldData fieldData = SQLite.select().from(FieldData.class).where(FieldData_Table.id.eq(fieldId)).and(FieldData_Table.protocolDataId.eq(dynamicProtocolId)).querySingle();
            if (field.getFieldType().equals("MULTI_IMAGE")) {
                maxPhotos = field.getMax();
                if (fieldData != null && fieldData.getPhotosPathArray() != null)
                    maxPhotos -= fieldData.getPhotosPathArray().size();
            }
            // The extension string is parsed as ';'-separated entries of the form KEY,value, and
            // the part after the first comma is taken. Example:
            // "DEFAULT_PHOTO_TYPE,a;DEFAULT_PHOTO_STATUS,b" gives type "a" and status "b". If a
            // key repeats, the last entry wins.
            if (field.getExtension().contains("DEFAULT_PHOTO_TYPE")) {
                String[] extensions = field.getExtension().split(";");
                for (int i = 0; i < extensions.length; ++i) {
                    if (extensions[i].contains("DEFAULT_PHOTO_TYPE")) {
                        protocolDefaultType = extensions[i].split(",")[1];
                    }

                }
            }
            if (field.getExtension().contains("DEFAULT_PHOTO_STATUS")) {
                String[] extensions = field.getExtension().split(";");
                for (int i = 0; i < extensions.length; ++i) {
                    if (extensions[i].contains("DEFAULT_PHOTO_STATUS")) {
                        protocolDefaultState = extensions[i].split(",")[1];
                    }

                }
            }
        }

        // No series for manual photos, or when the dynamic field has no room left for another
        // photo.
        if (manualPhoto || (dynamicProtocolId > -1 && maxPhotos <= state.photos.size())) {
            seriesPhotoButton.setEnabled(false);
            seriesPhotoButtonLayout.setVisibility(View.GONE);
        }

        descriptionEditText.enableVoiceRecognition(true);
        addressEditText.enableVoiceRecognition(true);
        // A tap released over the trailing compound drawable (index 2) toggles speech input. It
        // first drops focus and the keyboard, and it acts only when online. Without permission it
        // requests RECORD-style permission instead. A missing speech activity shows a toast.
        descriptionEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX() >= (descriptionEditText.getRight() - descriptionEditText.getCompoundDrawables()[2].getBounds().width())) {
                        descriptionEditText.clearFocus();
                        Tools.hideSoftKeyboard(getContext(), getView());
                        if (addressEditText.hasFocus()) {
                            addressEditText.clearFocus();
                        }
                        if (keywordRecyclerviewContainer != null) {
                            keywordRecyclerviewContainer.setVisibility(View.GONE);
                        }
                        if (isDeviceOnline(false)) {
                            try {
                                if (Permissions.hasPermissions(Permissions.PERMISSION_VOICE_RECOGNITION, getActivity())) {
                                    if (!descriptionEditText.isSpeaking) {
                                        event.setAction(MotionEvent.ACTION_CANCEL);
                                        descriptionEditText.speak();
                                    } else {
                                        event.setAction(MotionEvent.ACTION_CANCEL);
                                        descriptionEditText.setDefault();
                                    }
                                } else {
                                    Permissions.requestIfShould(Permissions.PERMISSION_VOICE_RECOGNITION, Cfg.AUDIO_RECORD_PERMISSION_REQUEST_CODE, getActivity());
                                }
                            } catch (ActivityNotFoundException a) {
                                Toast t = Toast.makeText(getContext(),
                                        getString(R.string.speech_not_supported),
                                        Toast.LENGTH_SHORT);
                                t.show();
                            }
                        }
                    }
                }
                return false;
            }
        });
        // Same microphone handling for the address. A tap elsewhere in the field hides the keyword
        // strip, because the strip belongs to the description.
        addressEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX() >= (addressEditText.getRight() - addressEditText.getCompoundDrawables()[2].getBounds().width())) {
                        addressEditText.clearFocus();
                        Tools.hideSoftKeyboard(getContext(), getView());
                        if (descriptionEditText.hasFocus()) {
                            descriptionEditText.clearFocus();
                        }
                        if (keywordRecyclerviewContainer != null) {
                            keywordRecyclerviewContainer.setVisibility(View.GONE);
                        }
                        if (isDeviceOnline(false)) {
                            try {
                                if (Permissions.hasPermissions(Permissions.PERMISSION_VOICE_RECOGNITION, getActivity())) {
                                    if (!addressEditText.isSpeaking) {
                                        addressEditText.speak();
                                        event.setAction(MotionEvent.ACTION_CANCEL);
                                    } else {
                                        event.setAction(MotionEvent.ACTION_CANCEL);
                                        addressEditText.setDefault();
                                    }
                                } else {
                                    Permissions.requestIfShould(Permissions.PERMISSION_VOICE_RECOGNITION, Cfg.AUDIO_RECORD_PERMISSION_REQUEST_CODE, getActivity());
                                }
                            } catch (ActivityNotFoundException a) {
                                Toast t = Toast.makeText(getContext(),
                                        getString(R.string.speech_not_supported),
                                        Toast.LENGTH_SHORT);
                                t.show();
                            }
                        }
                    } else {
                        keywordRecycler.setVisibility(View.GONE);
                        keywordRecyclerviewContainer.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        // The billing field opens the project chooser, which reads regions filled by
        // fetchRegionData.
        billingEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProjectsDialog();
            }
        });
        // The object field opens the map-object chooser, which reads objects filled by
        // fetchObjects.
        objectEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showObjectsDialog();
            }
        });

        // With no tags this only shows a toast. Otherwise the folder panel slides in over 300 ms
        // and OK is hidden until backAction closes the panel.
        tagsET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tagList.size() == 0) {
                    Tools.showToast(getContext(), IM.context().getResources().getString(R.string.no_labels_dialog));
                } else {
                    foldersRL.setVisibility(View.VISIBLE);
                    foldersRL.setVisibility(View.VISIBLE);
                    foldersRL.animate().translationX(0).alpha(1.0f).setDuration(300L).start();
                    okButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Manual offline mode outside dynamic forms, and manual photos with a path, skip the
        // accept step and start at the description step.
        if ((manualWithOfflineMode && dynamicProtocolId == -1) || (manualPhoto && photoPath != null)) {
            state.step.set(PhotoWizardState.STEP_SET_DESC);
        }
        return view;
    }

    /**
     * Lists the region names in server order after sorting. Picking one writes its name as billing
     * id and its id as project id to every photo and persists them. It then re-runs prepareTags,
     * because tag visibility depends on the project.
     */
    private void showProjectsDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(IM.context());
        builder.setTitle(R.string.choose_project);
        String[] names = new String[regions.size()];
        int i;
        for (i = 0; i < regions.size(); ++i) {
            names[i] = regions.get(i).getName();
        }
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                for (Photo photo : state.photos) {
                    photo.setBillingId(regions.get(which).getName());
                    photo.setProjectId(regions.get(which).getId());
                    photo.update();
                }
                if (billingEditText != null) {
                    billingEditText.setText(state.photos.get(0).getBillingId());
                }
                prepareTags();

            }
        });


        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Uses the activity's fragment manager, not a child manager, to place the type and phase bars.
     * The commits are asynchronous, so the bars exist only after the transactions run.
     */
    private void loadFragments() {
        ((HomeActivity) IM.activity()).getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_build_phase_container,
                        BuildPhaseBarFragment.newInstance(state))
                .commit();
        ((HomeActivity) IM.activity()).getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_build_type_container,
                        BuildTypeBarFragment.newInstance(state))
                .commit();
    }

    private void findViews(View view) {
        photoImageView = view.findViewById(R.id.fragment_photo_wizard_imageview_mainphoto);
        backButton = view.findViewById(R.id.fragment_photo_wizard_back_button);
        okButton = view.findViewById(R.id.fragment_photo_wizard_ok_button);
        editPhotoButton = view.findViewById(R.id.fragment_photo_wizard_button_edit_photo);
        toggleButton = view.findViewById(R.id.fragment_photo_wizard_toggle_button);
        showContainer = view.findViewById(R.id.fragment_photo_wizard_show_container_button);
        externalIV = view.findViewById(R.id.fragment_photo_wizard_iv_external);
        wizardContainer = view.findViewById(R.id.fragment_tablet_photo_wizard_container);
        toggleContainer = view.findViewById(R.id.fragment_photo_wizard_toggle_container);
        topBarContainer = view.findViewById(R.id.fragment_photo_wizard_confirmation_container);
        keywordRecycler = view.findViewById(R.id.fragment_build_type_keyword_recyclerview);
        keywordRecyclerviewContainer = view.findViewById(R.id.keyword_recyclerview_container);
        buildTypeContainer = view.findViewById(R.id.fragment_build_type_container);
        buildPhaseContainer = view.findViewById(R.id.fragment_build_phase_container);
        seriesPhotoButton = view.findViewById(R.id.fragment_photo_wizard_button_series_photo);
        seriesPhotosGallery = view.findViewById(R.id.fragment_photo_wizard_series_photos_gallery);
        deleteButton = view.findViewById(R.id.fragment_photo_wizard_button_delete_photos);
        seriesPhotoButtonLayout = view.findViewById(R.id.fragment_photo_wizard_button_series_photo_layout);
        billingEditText = view.findViewById(R.id.fragment_build_type_biling_id);
        objectEt = view.findViewById(R.id.fragment_photo_wizard_object_et);
        addressEditText = view.findViewById(R.id.fragment_build_type_address);
        descriptionEditText = view.findViewById(R.id.fragment_build_type_description);
        tilAddress = view.findViewById(R.id.fragment_build_type_address_layout);
        tilTags = view.findViewById(R.id.fragment_photo_wizard_tags_layout);
        tilObjects = view.findViewById(R.id.fragment_photo_wizard_object_layout);
        savedMode = view.findViewById(R.id.fragment_photo_wizard_saved_mode);
        savedModeSwitch = view.findViewById(R.id.fragment_photo_wizard_switch_saved_mode);
        foldersRL = view.findViewById(R.id.fragment_photo_wizard_folders_rl);
        foldersListView = view.findViewById(R.id.fragment_photo_wizard_folders_lv);
        tagsET = view.findViewById(R.id.fragment_photo_wizard_tags_input);
    }

    private void setOnClickListeners() {
        backButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        editPhotoButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        showContainer.setOnClickListener(this);
        seriesPhotoButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        savedModeSwitch.setOnCheckedChangeListener(this);
    }


    /**
     * A plain tap toggles a photo only when a selection already exists and the panel is hidden so
     * the gallery is usable. A long press starts the selection.
     */
    @Override
    public void onPhotoClick(Photo photo) {
        if (selectionManager != null && selectionManager.size() > 0
                && seriesPhotosAdapter != null && containerHidden) {
            handleSelection(photo);
        }
    }

    @Override
    public void onLongPhotoClick(Photo photo) {
        if (seriesPhotosAdapter != null && containerHidden) {
            handleSelection(photo);
        }
    }

    /**
     * Toggles the photo's path in the selection manager, gives the adapter the updated manager,
     * redraws the affected tile and enables delete only while something is selected.
     */
    private void handleSelection(Photo photo) {
        if (selectionManager != null && seriesPhotosAdapter != null) {
            selectionManager.handleSelection(photo.getImageFilePath());
            seriesPhotosAdapter.updateSelectionManager(selectionManager);
            final int idx = seriesPhotosAdapter.handleSelectedPhoto(photo);
            seriesPhotosAdapter.notifyItemChanged(idx);
            deleteButton.setEnabled(!selectionManager.isEmpty());
        }
    }

    /**
     * A restored state and selection are read before the arguments. reloadPhotoData builds a new
     * state only when none was restored, so edits survive recreation. The arguments are read again
     * on every creation and overwrite cameraUpload.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            state = (PhotoWizardState)
                    savedInstanceState.getSerializable("state");
            cameraUpload = savedInstanceState.getBoolean("cameraUpload");
            if (savedInstanceState.containsKey("selectedPhotos")) {
                selectionManager = (SelectionManager)
                        savedInstanceState.getSerializable("selectedPhotos");
            }
        }
        if (getArguments() != null) {
            photoPath = getArgumentString("photoPath", null);
            cameraUpload = getArgumentBoolean("cameraUpload", false);
            protocolID = getArgumentInt("protocolID", -1);
            protocolType = getArgumentString("protocolType", protocolType);
            photoNumber = getArgumentString("photoNumber", photoNumber);
            originalFilePath = getArgumentString("originalFilePath", null);
            manualPhoto = getArgumentBoolean("manualPhoto", false);
            manualWithOfflineMode = getArgumentBoolean("manualWithOfflineMode", false);
            dynamicProtocolId = getArgumentInt("dynamicProtocolId", -1);
            fieldId = getArgumentLong("fieldId", -1L);
            reloadPhotoData();
            // The region request runs on every creation with arguments and needs state.photos to
            // have a first photo with coordinates.
            fetchRegionData();
        }

        if (selectionManager == null) {
            selectionManager = new SelectionManager();
        }
    }

    /**
     * Registers for events, binds the series grid and refreshes the view. It then reapplies the
     * first photo's stored values to the fields and to state, so returning from the editor or
     * camera shows the persisted data.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // On landscape tablets the window pans instead of resizing for the keyboard. onPause
        // restores resize mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getResources().getBoolean(R.bool.is_landscape) && getResources().getBoolean(R.bool.isTablet)) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
        // The grid column count comes from resources, so it changes with screen configuration.
        final int columns = getResources().getInteger(R.integer.series_photo_columns);

        seriesPhotosGallery.setLayoutManager(new GridLayoutManager(getActivity(), columns));
        seriesPhotosGallery.setAdapter(seriesPhotosAdapter);


        // Requests an address lookup for the most recent photo. onAddressFetched fills the field
        // only if it is still empty.
        if (!state.photos.isEmpty()) {
            Tools.fetchLocationAddress(state.photos.get(state.photos.size() - 1));
        }

        getActions().bottomBar().hide();
        keywordRecyclerviewContainer.setVisibility(View.GONE);
        loadPhotoToImageView();
        refreshViewState(false);
        if (state != null && state.photos.size() > 0) {
            if (state.photos.size() == 1 && notNullOrEmpty(state.photos.get(0).getAddress())) {
                addressEditText.setText(state.photos.get(0).getAddress());
            }
            if (notNullOrEmpty(state.photos.get(0).getBillingId())) {
                billingEditText.setText(state.photos.get(0).getBillingId());
            }
            if (notNullOrEmpty(state.photos.get(0).getObjectName())) {
                objectEt.setText(state.photos.get(0).getObjectName());
            }
            if (notNullOrEmpty(state.photos.get(0).getAdditionalDescription())) {
                descriptionEditText.setText(state.photos.get(0).getAdditionalDescription());
            }
            // Build type comes from the photo if set, otherwise from the dynamic field's default
            // type.
            if (notNullOrEmpty(state.photos.get(0).getTypeId())) {
                state.setBuildIdType(state.photos.get(0).getTypeId());
            } else {
                if (protocolDefaultType != null) {
                    state.setBuildIdType(protocolDefaultType);
                }
            }
            // Phase "UNKNOWN" counts as unset: a field default replaces it when present, otherwise
            // "UNKNOWN" stays. A blank status uses the default only when there is one.
            if (notNullOrEmpty(state.photos.get(0).getStatus())) {
                if (state.photos.get(0).getStatus().equals("UNKNOWN")) {
                    if (protocolDefaultState != null) {
                        state.setBuildPhase(protocolDefaultState);
                    } else {
                        state.setBuildPhase(state.photos.get(0).getStatus());
                    }
                } else {
                    state.setBuildPhase(state.photos.get(0).getStatus());
                }
            } else {
                if (protocolDefaultState != null) {
                    state.setBuildPhase(protocolDefaultState);
                }
            }
            // Tag checks are restored from the first photo's tag ids. updateSelection then
            // rewrites state.selected and the tags JSON of all photos from those checks.
            Long[] tags = state.photos.get(0).getTagsIds();
            if (tags != null && tags.length > 0) {

                for (FolderTag photoTagFolderModel : foldersList) {
                    for (Tag checkedTag : photoTagFolderModel.getPhotoTags()) {
                        for (Long tag : tags) {
                            if (tag.equals(checkedTag.getApiId())) {
                                checkedTag.setChecked(true);
                            }
                        }
                    }
                }
                updateTagsText();
                updateSelection();
            }
        }
        // Saved mode starts off for manual and offline captures and for photos derived from an
        // existing photo, and on for fresh camera shots. The switch callback keeps savedModeStatus
        // in step.
        if (manualPhoto || manualWithOfflineMode ||
                (state.photos.size() > 0 && state.photos.get(state.photos.size() - 1).getSourcePhotoUUID() != null)) {
            savedModeStatus = false;
            savedModeSwitch.setChecked(false);
        } else {
            savedModeStatus = true;
            savedModeSwitch.setChecked(true);
        }
        User mUser = CurrentUserUtils.getUser();
        // Map objects are offered only for camera uploads of users with map features enabled.
        if (cameraUpload && mUser != null && mUser.isEnableMapFeatures()) {
            tilObjects.setVisibility(View.VISIBLE);
            fetchObjects();
        }
    }

    /**
     * Saves state, cameraUpload and the selection so onCreate can rebuild the wizard after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("state", state);
        outState.putBoolean("cameraUpload", cameraUpload);
        outState.putSerializable("selectedPhotos", selectionManager);
    }

    /**
     * Undoes what onResume set: stops events, restores keyboard resize mode and the bottom bar,
     * and frees the image view's bitmap.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        getActions().bottomBar().show();

        if (photoImageView != null && photoImageView.getSSIV() != null) {
            photoImageView.getSSIV().recycle();
        }
    }

    /**
     * Clears the path and mode flags before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        photoImageView = null;
        photoPath = null;
        cameraUpload = false;
        manualPhoto = false;
        manualWithOfflineMode = false;
        super.onDestroy();
    }

    /**
     * A build type chosen in the bar changes which tags and keywords qualify, so both lists are
     * recomputed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBuildTypeSelected(BuildTypeSelectedEvent event) {
        reloadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBuildPhaseSelected(BuildPhaseSelectedEvent event) {
        reloadData();
    }

    /**
     * Runs only without a restored state. It looks up the Photo row by file path and wraps it in a
     * new state. When the last photo came from an existing photo, its status and type seed the
     * wizard. photoPath then switches to the last photo's path, which loadPhotoToImageView shows.
     */
    private void reloadPhotoData() {
        if (state == null) {
            Photo photo = SQLite.select().from(Photo.class)
                    .where(Photo_Table.imageFilePath.eq(photoPath)).querySingle();
            state = new PhotoWizardState(photo);
            if (!state.photos.isEmpty()) {
                Photo recentPhoto = state.photos.get(state.photos.size() - 1);
                if (recentPhoto.getSourcePhotoUUID() != null) {
                    state.setBuildPhase(recentPhoto.getStatus());
                    if (recentPhoto.getTypeId() != null) {
                        state.setBuildIdType(recentPhoto.getTypeId());
                    }
                }
                photoPath = state.photos.get(state.photos.size() - 1).getImageFilePath();
            }
        }
    }

    /**
     * Shows photoPath in the zoomable image view. A null path or a failure building the Uri leaves
     * the view unchanged.
     */
    private void loadPhotoToImageView() {
        if (photoPath == null) {
            return;
        }

        Uri photoUri;
        try {
            photoUri = Uri.fromFile(new File(photoPath));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (photoUri == null) {
            return;
        }

        photoImageView.setOptimizeDisplay(true);
        photoImageView.setInitScaleType(2);
        photoImageView.showImage(photoUri);
        photoImageView.setImageLoaderCallback(new ImageLoader.Callback() {
            @Override
            public void onCacheHit(int imageType, File image) {
                photoImageView.getSSIV().setOrientation(-1);
            }

            @Override
            public void onCacheMiss(int imageType, File image) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(File image) {
            }

            @Override
            public void onFail(Exception error) {
            }
        });
    }

    /**
     * Routes every button of the wizard. OK behaves by step: it accepts in the first step and
     * validates and uploads in the second.
     */
    @Override
    public void onClick(View sender) {
        switch (sender.getId()) {
            case R.id.fragment_photo_wizard_back_button:
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isAcceptingText()) {
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                backAction();
                break;
            case R.id.fragment_photo_wizard_ok_button:
                // Accept step: move to the description step, show the panel and saved-mode row,
                // and mark every photo ACCEPTED in the database.
                if (state.step.get() == PhotoWizardState.STEP_ACCEPT_PHOTO) {
                    state.step.set(PhotoWizardState.STEP_SET_DESC);
                    toggleContainer.setVisibility(View.VISIBLE);
                    refreshViewState(false);
                    for (Photo photo : state.photos) {
                        photo.setCreationState(PhotoCreationState.ACCEPTED);
                        photo.update();
                    }
                    savedMode.setVisibility(View.VISIBLE);
                } else if (state.isReadyToUpload(tagList.size() == 0 || tilTags.getVisibility() == View.GONE)) {
                    if (getActions() != null) {
                        getActions().showAnimation();
                    }
                    new AsyncTask() {

                        @Override
                        protected Object doInBackground(Object[] objects) {
                            saveDataForSavedMode();
                            for (Photo photo : state.photos) {
                                if (photo.getToken() == null && !photo.isImported()) {
                                    try {
                                        photo.setToken(Tools.getToken(photo));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (getActions() != null && getActions().getMeasurementId() != null) {
                                    photo.setMeasurementId(getActions().getMeasurementId());
                                    photo.setLineId(getActions().getLineID());
                                }
                                if (getActions() != null && getActions().getExternalID() != null) {
                                    photo.setExternalID(getActions().getExternalID());
                                }
                                photo.setSeries(false);
                                photo.setFinished(true);
                                photo.setCreationState(PhotoCreationState.VALIDATED);
                                photo.update();
                            }
                            EventBus.getDefault().post(new TokenCreatedEvent());
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Validation failed: each missing piece shakes. That covers an empty
                    // description or one starting with a space when descriptions are mandatory, no
                    // tag picked when tags are mandatory, phase "UNKNOWN" and an empty type. A
                    // toast is shown only for a missing type or phase.
                    final Animation animation = AnimationUtils.loadAnimation(IM.context(), R.anim.shake);
                    User mUser = CurrentUserUtils.getUser();
                    if (mUser != null) {
                        if (mUser.isMandatoryDescriptions()) {
                            if (TextUtils.isEmpty(descriptionEditText.getText().toString())) {
                                descriptionEditText.startAnimation(animation);
                            } else if (TextUtils.indexOf(descriptionEditText.getText().toString(), " ") == 0) {
                                Tools.showToast(getContext(), IM.context().getResources().getString(R.string.description_textfield_space_first_sign));
                                descriptionEditText.startAnimation(animation);
                            }
                        }

                        if (mUser.isMandatoryTags() && tagList.size() > 0 && tilTags.getVisibility() != View.GONE && state.selected.isEmpty()) {
                            tagsET.startAnimation(animation);
                        }
                    }
                    if ("UNKNOWN".equals(state.buildPhase.get())) {
                        buildPhaseContainer.startAnimation(animation);
                    }
                    if (state.buildTypeId.get().equals("")) {
                        buildTypeContainer.startAnimation(animation);
                    }
                    if ("UNKNOWN".equals(state.buildPhase.get()) || state.buildTypeId.get().equals("")) {
                        Tools.showToast(getContext(), IM.context().getResources().getString(R.string.
                                photo_wizard_validation_message));
                    }
                }
                break;
            case R.id.fragment_photo_wizard_button_edit_photo:
                // The edit button is disabled before navigating, so a second tap cannot open the
                // editor twice. The editor gets the same mode arguments, so it can come back into
                // the same flow.
                editPhotoButton.setEnabled(false);
                if (protocolID > -1) {
                    getActions().navigateTo(EditPhotoFragmentDoodle.newInstance(photoPath, protocolID, this.protocolType, this.photoNumber), false);
                } else if (dynamicProtocolId > -1) {
                    getActions().navigateTo(EditPhotoFragmentDoodle.newInstance(photoPath, dynamicProtocolId, fieldId), false);
                } else {
                    getActions().navigateTo(EditPhotoFragmentDoodle.newInstance(photoPath), false);
                }
                break;
            // Hides the panel to reveal the photo. containerHidden is what lets the series gallery
            // handle selection taps. The animation is created once, from the first measured size:
            // in landscape it slides right by the panel width, in portrait down by its height.
            case R.id.fragment_photo_wizard_toggle_button:
                containerHidden = true;
                savedMode.setBackgroundResource(R.color.saved_mode_switch_background);
                if (wizardContainerSizeHeight == 0) {
                    wizardContainerSizeHeight = wizardContainer.getHeight();
                    wizardContainerSizeWidth = wizardContainer.getWidth();
                }
                if (animationHideContainer == null) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        animationHideContainer = new TranslateAnimation(0, wizardContainerSizeWidth, 0, 0);
                    } else {
                        animationHideContainer = new TranslateAnimation(0, 0, 0, wizardContainerSizeHeight);
                    }
                    animationHideContainer.setDuration(500);
                    animationHideContainer.setFillAfter(false);
                    animationHideContainer.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            hidingContainer = true;
                            // The keyboard-hidden event is posted 1 ms later on the UI scheduler,
                            // not from inside the animation callback.
                            IM.onUi().schedule(() -> {
                                EventBus.getDefault().post(new KeyboardShownEvent(false));
                            }, 1, TimeUnit.MILLISECONDS);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            toggleButton.setVisibility(View.INVISIBLE);
                            // The show button appears only outside the accept step, where there is
                            // no panel to bring back.
                            if (state.step.get() != PhotoWizardState.STEP_ACCEPT_PHOTO) {
                                showContainer.setVisibility(View.VISIBLE);
                            }
                            hidingContainer = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                if (!hidingContainer) {
                    toggleContainer.startAnimation(animationHideContainer);
                    toggleContainer.setVisibility(View.INVISIBLE);
                }
                break;
            // Reverses the toggle: clears containerHidden, which turns photo selection off, and
            // slides the panel back from the same measured offset.
            case R.id.fragment_photo_wizard_show_container_button:
                containerHidden = false;
                savedMode.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));

                if (wizardContainerSizeHeight == 0) {
                    wizardContainerSizeHeight = wizardContainer.getHeight();
                    wizardContainerSizeWidth = wizardContainer.getWidth();
                }
                if (animationShowContainer == null) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        animationShowContainer = new TranslateAnimation(wizardContainerSizeWidth, 0, 0, 0);
                    } else {
                        animationShowContainer = new TranslateAnimation(0, 0, wizardContainerSizeHeight, 0);
                    }
                    animationShowContainer.setDuration(500);
                    animationShowContainer.setFillAfter(false);
                    animationShowContainer.setAnimationListener(new Animation.AnimationListener() {


                        @Override
                        public void onAnimationStart(Animation animation) {
                            toggleButton.setVisibility(View.VISIBLE);
                            showContainer.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                toggleContainer.startAnimation(animationShowContainer);

                toggleContainer.setVisibility(View.VISIBLE);
                break;
            // Flags every current photo as part of a series, then opens the camera for the next
            // shot. The button is disabled first against double taps.
            case R.id.fragment_photo_wizard_button_series_photo:
                seriesPhotoButton.setEnabled(false);

                for (Photo photo : state.photos) {
                    photo.setSeries(true);
                    photo.update();
                }
                goBackToCamera();
                break;
            case R.id.fragment_photo_wizard_button_delete_photos:
                deleteChecked();
                break;
        }
    }

    /**
     * The boolean tells the camera whether photos already exist in this capture. Outside protocol
     * flows, a first photo derived from an existing photo passes its source UUID to the camera.
     */
    private void goBackToCamera() {
        if (getActions() != null) {
            if (protocolID > -1) {
                getActions().navigateTo(Camera2Fragment.newInstance(protocolID, protocolType, photoNumber, state.photos.size() >= 1 ? true : false), false);
            } else if (dynamicProtocolId > -1) {
                getActions().navigateTo(Camera2Fragment.newInstance(dynamicProtocolId, fieldId, state.photos.size() >= 1 ? true : false), false);
            } else if (state.photos.size() < 1 || state.photos.size() >= 1 && state.photos.get(0).getSourcePhotoUUID() == null) {
                getActions().navigateTo(Camera2Fragment.newInstance(state.photos.size() >= 1 ? true : false), false);
            } else {
                getActions().navigateTo(Camera2Fragment.newInstance(state.photos.get(0).getSourcePhotoUUID(), state.photos.size() >= 1 ? true : false), false);
            }

        }
    }


    /**
     * Clears the series flag on every photo row in the table, not only this wizard's photos, and
     * empties the whole back stack before navigating.
     */
    private void clearSeriesPhotosAndStack() {
        SQLite.update(Photo.class)
                .set(Photo_Table.isSeries.eq(false))
                .where(Photo_Table.isSeries.eq(true))
                .execute();


        getActivity().getSupportFragmentManager().popBackStack(
                null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    }

    /**
     * Returns to the screen that started an offline capture. The protocol type string picks the
     * protocol fragment, a dynamic form returns to its form, and otherwise the gallery opens.
     * Unknown protocol types navigate nowhere.
     */
    private void goBackToOfflineMode() {
        clearSeriesPhotosAndStack();
        if (protocolID > -1) {
            if (protocolType.equals("ALB")) {
                getActions().navigateTo(PDFFragment.newInstance(protocolID), false);
            } else if (protocolType.equals("NOKIA")) {
                getActions().navigateTo(NokiaProtocolFragment.newInstance(protocolID), false);
            } else if (protocolType.equals("ENACO")) {
                getActions().navigateTo(ENACOProtocol.newInstance(protocolID), false);
            } else if (protocolType.equals("NOLDOR")) {
                getActions().navigateTo(NoldorProtocolFragment.newInstance(protocolID), false);
            } else if (protocolType.equals("BORTOLAZZI")) {
                getActions().navigateTo(BortolazziProtocolFragment.newInstance(protocolID), false);
            }
        } else if (dynamicProtocolId > -1) {
            getActions().navigateTo(DynamicProtocolFragment.newInstance(dynamicProtocolId), false);
        } else {
            getActions().navigateTo(GalleryFragment.newInstance(false, true), false);
        }
    }

    /**
     * The button labelled cancel is the positive one and only dismisses. The negative one,
     * labelled OK, deletes the last photo and leaves.
     */
    private void showBackToCameraDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(IM.context());
        builder.setTitle(IM.context().getResources().getString(R.string.PHOTO_WIZARD_BACK_ACTION_DIALOG_TITLE));
        builder.setMessage(IM.context().getResources().getString(R.string.PHOTO_WIZARD_BACK_ACTION_DIALOG_TEXT));

        builder.setPositiveButton(IM.context().getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setNegativeButton(IM.context().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deletePhotoAndGoBack();
                    }
                });
        builder.show();
    }


    /**
     * Drops the last photo through the state, then leaves: manual photos go to the gallery,
     * offline captures outside dynamic forms go back to their origin, and everything else goes to
     * the camera.
     */
    private void deletePhotoAndGoBack() {
        state.deleteLastPhoto();
        if (manualPhoto) {
            clearSeriesPhotosAndStack();
            getActions().navigateTo(GalleryFragment.newInstance(false), false);
        } else if (manualWithOfflineMode && dynamicProtocolId == -1) {
            goBackToOfflineMode();
        } else {
            goBackToCamera();
        }
    }

    /**
     * Deletes the selected photos from the database and the list through the iterator, so removal
     * is safe during iteration. handleSelection deselects each deleted photo so the selection
     * never keeps paths that no longer exist.
     */
    private void deleteChecked() {
        final Iterator<Photo> photoIterator = state.photos.iterator();
        while (photoIterator.hasNext()) {
            final Photo photo = photoIterator.next();
            if (selectionManager.contains(photo.getImageFilePath())) {
                photo.delete();
                handleSelection(photo);
                photoIterator.remove();
            }
        }
        // The last remaining photo becomes the displayed one. With exactly one left, its address
        // and the large image view come back.
        if (!state.photos.isEmpty()) {
            photoPath = state.photos.get(state.photos.size() - 1).getImageFilePath();
        }
        if (state.photos.size() == 1) {
            addressEditText.setText(state.photos.get(0).getAddress());
            loadPhotoToImageView();
        }
        seriesPhotosAdapter.notifyDataSetChanged();
        // With no photos left the state is cleared and the camera opens in the matching mode.
        // Otherwise the layout switches between gallery and single view.
        if (state.photos.isEmpty()) {
            state.clearPhotoData();
            if (getActions() != null) {
                if (protocolID > -1) {
                    getActions().navigateTo(Camera2Fragment.newInstance(protocolID, protocolType, photoNumber), false);
                } else if (dynamicProtocolId > -1) {
                    getActions().navigateTo(Camera2Fragment.newInstance(dynamicProtocolId, fieldId), false);
                } else {
                    getActions().navigateTo(Camera2Fragment.newInstance(), true);
                }
            }
        } else {
            seriesOrSingle();
        }
    }

    /**
     * The gallery and delete button show whenever the count is not exactly one, including zero or
     * a missing state. Exactly one photo shows the large image.
     */
    private void seriesOrSingle() {
        if (state == null || state.photos == null || state.photos.size() != 1) {
            deleteButton.setVisibility(View.VISIBLE);
            seriesPhotosGallery.setVisibility(View.VISIBLE);
            photoImageView.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.GONE);
            seriesPhotosGallery.setVisibility(View.GONE);
            photoImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets button icons and visibility for the current step. withBuildTypeAndPhase re-posts the
     * stored type and phase as selection events so the bars can mark them.
     */
    private void refreshViewState(boolean withBuildTypeAndPhase) {
        state.page.get();
        if (state.step.get() == PhotoWizardState.STEP_ACCEPT_PHOTO) {
            okButton.setImageResource(R.drawable.button_tick);
            editPhotoButton.setVisibility(View.VISIBLE);
            toggleButton.setVisibility(View.INVISIBLE);
        } else {
            editPhotoButton.setVisibility(View.INVISIBLE);
            toggleButton.setVisibility(View.VISIBLE);
            // Before API 21 the cloud icon is set 100 ms later through a Handler instead of
            // immediately.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                new Handler().postDelayed(() -> okButton.setImageResource(R.drawable.button_cloud_synchronize), 100);
            } else {
                okButton.setImageResource(R.drawable.button_cloud_synchronize);
            }

        }
        // A null selection manager enables delete. Only an existing, empty one disables it.
        if (selectionManager != null && selectionManager.isEmpty()) {
            deleteButton.setEnabled(false);
        } else {
            deleteButton.setEnabled(true);
        }
        if (state.step.get() != PhotoWizardState.STEP_ACCEPT_PHOTO) {
            toggleContainer.setVisibility(View.VISIBLE);
            savedMode.setVisibility(View.VISIBLE);
            seriesPhotoButton.setVisibility(View.GONE);
            seriesOrSingle();
        } else {
            savedMode.setVisibility(View.INVISIBLE);
            toggleContainer.setVisibility(View.INVISIBLE);
            seriesPhotoButton.setVisibility(View.VISIBLE);
            seriesPhotoButton.setEnabled(true);
            // In the accept step with several photos, the newest is tagged with the SERIES shoot
            // type.
            if (state.photos.size() > 1) {
                state.photos.get(state.photos.size() - 1).setShootType("SERIES");
            }
            seriesPhotosGallery.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            photoImageView.setVisibility(View.VISIBLE);
        }
        // A named photo slot holds one image, so series capture is turned off.
        if (photoNumber != null) {
            seriesPhotoButton.setEnabled(false);
        }
        if (withBuildTypeAndPhase) {
            if (state.buildTypeId.get() != null && !state.buildTypeId.get().equals("")) {
                // The events are posted 1 ms later on the UI scheduler, not synchronously during
                // view setup.
                IM.onUi().schedule(() -> {
                    EventBus.getDefault().post(new BuildTypeSelectedEvent(state.buildTypeId.get()));
                }, 1, TimeUnit.MILLISECONDS);
            }
            if (state.buildPhase.get() != null && !"UNKNOWN".equals(state.buildPhase.get())) {
                IM.onUi().schedule(() -> {
                    EventBus.getDefault().post(new BuildPhaseSelectedEvent(state.buildPhase.get()));
                }, 1, TimeUnit.MILLISECONDS);
            }
        }
        if (manualPhoto) {
            editPhotoButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks the server which regions contain the first photo, passing longitude then latitude.
     * Results set the billing project on all photos. The callback runs after the request finishes,
     * so it may arrive before or after the views exist.
     */
    private void fetchRegionData() {
        if (!state.photos.isEmpty()) {
            Rest.getRest().checkRegions(new RegionCheckRequest(state.photos.get(0).getLongitude(), state.photos.get(0).getLatitude())).enqueue(new Callback<List<CheckRegionResponse>>() {
                @Override
                public void onResponse(Call<List<CheckRegionResponse>> call, Response<List<CheckRegionResponse>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        regions = response.body();
                        if (regions != null && regions.size() > 0) {
                            // A single region is applied automatically, and the field's drawables
                            // are removed, leaving no chooser arrow.
                            if (regions.size() == 1) {
                                try {
                                    for (Photo photo : state.photos) {
                                        photo.setBillingId(regions.get(0).getName());
                                        photo.setProjectId(regions.get(0).getId());
                                        photo.update();
                                    }
                                    if (billingEditText != null) {
                                        billingEditText.setText(regions.get(0).getName());
                                        billingEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                    }
                                } catch (Exception e) {
                                    Log.e("photo wizard", e.getMessage());
                                }
                            } else {
                                // Several regions are sorted by date string, newest first, because
                                // t1 is compared against the first argument with case-insensitive
                                // text order. Example: dates "2" and "5" sort as "5", "2". The
                                // first is preselected and the field is enabled for choosing.
                                Collections.sort(regions, new Comparator<CheckRegionResponse>() {
                                            @Override
                                            public int compare(CheckRegionResponse checkRegionResponse, CheckRegionResponse t1) {
                                                return t1.getDate().compareToIgnoreCase(checkRegionResponse.getDate());
                                            }
                                        }
                                );
                                for (Photo photo : state.photos) {
                                    photo.setBillingId(regions.get(0).getName());
                                    photo.setProjectId(regions.get(0).getId());
                                    photo.update();
                                }
                                if (billingEditText != null) {
                                    billingEditText.setText(state.photos.get(0).getBillingId());
                                }
                                billingEditText.setEnabled(true);
                                Drawable bg = ContextCompat.getDrawable(IM.context().getApplicationContext(), R.drawable.build_type_rounded_edittext);
                                billingEditText.setBackground(bg);
                            }
                            // The project may have changed, so the tag list is filtered again.
                            prepareTags();
                        } else {
                            if (billingEditText != null) {
                                billingEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<List<CheckRegionResponse>> call, Throwable t) {
                    Log.e("CheckRegionResponse ", t.getMessage());

                }
            });
        }
    }

    /**
     * Replaces the word the cursor is in, up to the cursor, with the keyword plus a space.
     * Example: "old wa" with the cursor at 6 matches "wa" at 4–6, deletes it and gives "old wall
     * ". With the cursor after a space no word matches, the word is "", indexOf returns the
     * cursor, nothing is deleted and the keyword is inserted there.
     */
    @Override
    public void onKeywordClick(Keyword keyword) {
        pendingTextChange = true;
        int start = descriptionEditText.getSelectionStart();
        String word = "";
        if (descriptionEditText.getText().length() > 0) {
            Spannable wordtoSpan = descriptionEditText.getText();
            Pattern pattern = Pattern.compile("\\w+");
            Matcher matcher = pattern.matcher(wordtoSpan);
            while (matcher.find()) {
                int startIndex = matcher.start();
                int endIndex = matcher.end();

                if (startIndex <= start && start <= endIndex) {
                    word = wordtoSpan.subSequence(startIndex, endIndex).toString();
                    break;
                }
            }
            start = descriptionEditText.getText().toString().indexOf(word, start - word.length());

            descriptionEditText.getText().delete(start, descriptionEditText.getSelectionStart());
            descriptionEditText.getText().insert(descriptionEditText.getSelectionStart(), keyword.getValue() + " ");

        } else {
            descriptionEditText.append(keyword.getValue() + " ");
        }
    }

    /**
     * Rebuilds tagList from tagListFull for the current project, type and phase, then regroups the
     * folders. Without a tag-read permission the tags field is hidden instead. Check marks are
     * stored on the Tag objects, so they survive regrouping.
     */
    public void prepareTags() {
        if (CurrentUserUtils.getUser() != null && (CurrentUserUtils.getUser().getUserPermissions().contains("PHOTO_TAG_READ_OWN")
                || CurrentUserUtils.getUser().getUserPermissions().contains("PHOTO_TAG_READ_ALL"))) {
            tagList.clear();

            for (Tag tag : tagListFull) {
                List<String> projectIdsList = Arrays.asList(tag.getListOfProjects());
                // Project filter: a tag qualifies when the first photo has no billing id, the tag
                // has no projects, or the tag's project list contains the photo's project id as a
                // string. With no photos, no tag qualifies.
                if (!state.photos.isEmpty() && (state.photos.get(0).getBillingId() == null || tag.isHasProjectsAsNull() || (state.photos.get(0).getBillingId() != null
                        && projectIdsList.contains(String.valueOf(state.photos.get(0).getProjectId()))))) {
                    // Type and phase rules run in order and the first branch that applies decides.
                    // Example: a tag with types [T1] and statuses [P2], state type T1 and phase
                    // P1, enters the type branch, fails the status check and is dropped. With an
                    // empty type and phase P2, the status branch adds it.
                    if (tag.getStatuses() == null && tag.getTypes() == null) {
                        tagList.add(tag);
                    } else if (!state.buildTypeId.get().equals("") && tag.getTypes() != null) {
                        if (tag.getStatuses() != null) {
                            if (state.buildPhase.get().equals("UNKNOWN") || tag.getStatuses().contains(state.buildPhase.get())) {
                                if (tag.getTypes().contains(state.buildTypeId.get())) {
                                    tagList.add(tag);
                                }
                            }
                        } else if (tag.getTypes().contains(state.buildTypeId.get())) {
                            tagList.add(tag);
                        }
                    } else if (tag.getStatuses() != null && (state.buildPhase.get().equals("UNKNOWN") || tag.getStatuses().contains(state.buildPhase.get()))) {
                        tagList.add(tag);
                    } else if (state.buildTypeId.get().equals("") && state.buildPhase.get().equals("UNKNOWN")) {
                        tagList.add(tag);
                    } else if (state.buildTypeId.get().equals("") && tag.getTypes() != null && tag.getStatuses() == null && !state.buildPhase.get().equals("UNKNOWN")) {
                        tagList.add(tag);

                    }
                }
            }
            // Folders are rebuilt from the filtered list, so folders with no qualifying tag
            // disappear.
            foldersList.clear();
            for (Tag photoTag : tagList) {
                FolderTag foundFolder = null;
                for (FolderTag folder : foldersList) {
                    if (folder.getName().equals(photoTag.getFolderName())) {
                        folder.addTag(photoTag);
                        foundFolder = folder;
                    }
                }
                if (foundFolder == null) {
                    FolderTag folder = new FolderTag();
                    folder.setName(photoTag.getFolderName());
                    folder.setPhotoTags(new ArrayList<>());
                    folder.addTag(photoTag);
                    foldersList.add(folder);
                }
            }
            // The adapter is replaced only after onCreateView has created it, because this can run
            // from the region callback before the view exists.
            if (foldersAdapter != null) {
                foldersAdapter = new TagFoldersExpandableListAdapter(IM.context(), foldersList);
                foldersListView.setAdapter(foldersAdapter);
                if (foldersList.size() == 1) {
                    foldersListView.expandGroup(0);
                }
                updateTagsText();
            }
        } else {
            tilTags.setVisibility(View.GONE);
        }
    }


    /**
     * Recomputes the tag list and the keyword suggestions. Nothing happens without a state or a
     * logged-in user, and the keyword part needs the keyword-read permission.
     */
    public void reloadData() {
        if (state == null || !isLogged()) {
            return;
        }
        prepareTags();

        if (CurrentUserUtils.getUser() != null && CurrentUserUtils.getUser().getUserPermissions().contains("KEYWORD_READ_ALL")) {
            // Keywords are loaded from the database once per fragment and then filtered in memory
            // on each call.
            if (keywordListAll == null) {
                keywordListAll = SQLite.select().distinct().from(Keyword.class).
                        where(Keyword_Table.project_id.eq(CurrentUserUtils.getUser().getProjectCode())).queryList();
            }

            final List<Keyword> keywordListFiltered = new ArrayList<>(keywordListAll);
            List<Keyword> keywordsToRemove = new ArrayList<>();
            // With a type or phase chosen, keywords whose type or status lists exclude the choice
            // are removed. A null list counts as matching everything. Example: type T1 chosen with
            // phase UNKNOWN removes keywords whose types exist and lack T1.
            if (!state.buildTypeId.get().equals("") || !state.buildPhase.get().equals("UNKNOWN")) {
                if (state.buildTypeId.get().equals("") && !state.buildPhase.get().equals("UNKNOWN")) {
                    for (Keyword keyword : keywordListFiltered) {
                        if (keyword.getStatuses() != null && !keyword.getStatuses().contains(state.buildPhase.get())) {
                            keywordsToRemove.add(keyword);
                        }
                    }
                } else if (!state.buildTypeId.get().equals("") && state.buildPhase.get().equals("UNKNOWN")) {
                    for (Keyword keyword : keywordListFiltered) {
                        if (keyword.getTypes() != null && !keyword.getTypes().contains(state.buildTypeId.get())) {
                            keywordsToRemove.add(keyword);
                        }
                    }
                } else {
                    for (Keyword keyword : keywordListFiltered) {
                        if ((keyword.getTypes() != null && !keyword.getTypes().contains(state.buildTypeId.get())) ||
                                (keyword.getStatuses() != null && !keyword.getStatuses().contains(state.buildPhase.get())))
                            keywordsToRemove.add(keyword);
                    }
                }
            }

            // When the first photo has tags, a keyword stays only if its tag string is null or
            // contains the text of at least one tag's API id. Example: tag id 12 keeps a keyword
            // whose string contains "12".
            if (!state.photos.isEmpty()) {
                for (Keyword keywordItem : keywordListFiltered) {
                    if (state.photos.get(0).getTagsList() != null && !state.photos.get(0).getTagsList().isEmpty()) {
                        boolean isEmpty = true;
                        for (Tag labelItem : state.photos.get(0).getTagsList()) {
                            if (keywordItem.getTagsString() == null || keywordItem.getTagsString().contains(labelItem.getApiId().toString())) {
                                isEmpty = false;
                            }
                        }
                        if (isEmpty) {
                            keywordsToRemove.add(keywordItem);
                        }
                    }
                }
            }

            if (!keywordsToRemove.isEmpty()) {
                keywordListFiltered.removeAll(keywordsToRemove);
            }

            keywordAdapter.setData(keywordListFiltered);
        }
    }

    /**
     * Finishes the upload started by OK. It reports the sync outcome, hands the photos to the
     * processing queue when allowed, then attaches the photos to their protocol or form and
     * navigates away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTokenCreatedEvent(TokenCreatedEvent event) {
        if (getActions() != null) {
            getActions().hideAnimation();
        }
        // Mobile data with mobile upload disabled, or no connection, only shows a toast. The
        // photos are already saved as validated. Online, each photo is queued separately.
        if (Rest.isMobileData() && !Cfg.Upload.USE_MOBILE_DATA.get()) {
            Toast synchronizeErrorToast = Toast.makeText(IM.context(),
                    R.string.synchronize_on_mobile_error,
                    Toast.LENGTH_LONG);
            synchronizeErrorToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            synchronizeErrorToast.show();
        } else if (!isDeviceOnline(false)) {
            Toast savedButNoInternetToast = Toast.makeText(IM.context(),
                    R.string.PHOTO_WIZARD_SAVED_AND_NO_INTERNET_CONNECTION_INFO,
                    Toast.LENGTH_LONG);
            savedButNoInternetToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            savedButNoInternetToast.show();
        } else {
            if (getActions() != null) {
                for (Photo photo : state.photos) {
                    getActions().addToProcessingQueue(Arrays.asList(photo));
                }
            }
            Toast infoToast = Toast.makeText(IM.context(),
                    R.string.photo_wizard_saved_and_is_during_sync,
                    Toast.LENGTH_LONG);
            infoToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            infoToast.show();
        }
        if (getActions() != null) {
            // For a measurement capture, an external app is launched with the local line id and a
            // withPhotos flag, in a new cleared task, after this activity finishes. The
            // measurement id is cleared even if that app is not installed.
            if (getActions().getMeasurementId() != null) {
                Intent intent = IM.context().getPackageManager()
                        .getLaunchIntentForPackage("eu.ngnitsolutions.fttx.mtool");

                if (intent != null) {
                    intent.putExtra("localLineId", getActions().getLineID());
                    intent.putExtra("withPhotos", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                getActions().setMeasurementId(null);
                if (intent != null) {
                    getActivity().finish();
                    startActivity(intent);
                }
            }
            // Exit order: an external caller finishes the activity, a manual photo returns to the
            // gallery, an offline or derived-photo capture returns to its origin, and a protocol
            // or dynamic form receives the photo paths. Otherwise the list is cleared and the
            // camera opens.
            if (getActions().getExternalID() != null) {
                getActions().setExternalID(null);
                getActivity().finish();
            } else if (manualPhoto) {
                clearSeriesPhotosAndStack();
                getActions().navigateTo(GalleryFragment.newInstance(false), false);
            } else if (protocolID == -1 && ((manualWithOfflineMode && dynamicProtocolId == -1) || (state.photos.get(0).getSourcePhotoUUID() != null))) {
                goBackToOfflineMode();
            } else if (protocolID > -1) {
                if (protocolType.equals("ALB")) {
                    Protocol protocol = SQLite.select().from(Protocol.class).where(
                            Protocol_Table.id.eq(protocolID)).querySingle();
                    for (Photo photo : state.photos) {
                        protocol.addPhoto(photo.getImageFilePath());
                    }
                    protocol.update();
                    getActions().navigateTo(PDFFragment.newInstance(protocolID), false);
                } else if (protocolType.equals("NOKIA")) {
                    NokiaProtocol protocol = SQLite.select().from(NokiaProtocol.class).where(
                            NokiaProtocol_Table.id.eq(protocolID)).querySingle();
                    for (Photo photo : state.photos) {
                        protocol.addPhoto(photo.getImageFilePath());
                    }
                    protocol.update();
                    getActions().navigateTo(NokiaProtocolFragment.newInstance(protocolID), false);
                } else if (protocolType.equals("ENACO")) {
                    EnacoProtocol protocol = SQLite.select().from(EnacoProtocol.class).where(
                            EnacoProtocol_Table.id.eq(protocolID)).querySingle();
                    for (Photo photo : state.photos) {
                        protocol.addPhoto(photo.getImageFilePath());
                    }
                    protocol.update();
                    getActions().navigateTo(ENACOProtocol.newInstance(protocolID), false);
                } else if (protocolType.equals("NOLDOR")) {
                    NoldorProtocol protocol = SQLite.select().from(NoldorProtocol.class).where(
                            NoldorProtocol_Table.id.eq(protocolID)).querySingle();
                    for (Photo photo : state.photos) {
                        protocol.addPhoto(photo.getImageFilePath());
                    }
                    protocol.update();
                    getActions().navigateTo(NoldorProtocolFragment.newInstance(protocolID), false);
                } else if (protocolType.equals("BORTOLAZZI")) {
                    // This protocol type stores single images in six named slots. photoNumber
                    // picks the slot and only the first photo's path is written. An unmatched name
                    // changes no slot.
                    BortolazziProtocol protocol = SQLite.select().from(BortolazziProtocol.class).where(
                            BortolazziProtocol_Table.id.eq(protocolID)).querySingle();
                    if (photoNumber != null && !state.photos.isEmpty()) {
                        if ("photo1".equals(photoNumber)) {
                            protocol.setPhoto1(state.photos.get(0).getImageFilePath());
                        } else if ("photo2".equals(photoNumber)) {
                            protocol.setPhoto2(state.photos.get(0).getImageFilePath());
                        } else if ("photo3".equals(photoNumber)) {
                            protocol.setPhoto3(state.photos.get(0).getImageFilePath());
                        } else if ("photo4".equals(photoNumber)) {
                            protocol.setPhoto4(state.photos.get(0).getImageFilePath());
                        } else if ("photo5".equals(photoNumber)) {
                            protocol.setPhoto5(state.photos.get(0).getImageFilePath());
                        } else if ("photo6".equals(photoNumber)) {
                            protocol.setPhoto6(state.photos.get(0).getImageFilePath());
                        }
                    }
                    protocol.update();
                    getActions().navigateTo(BortolazziProtocolFragment.newInstance(protocolID), false);
                }
            } else if (dynamicProtocolId > -1) {

                // Each photo path is handed to the field's FieldData together with the Field
                // template. A missing FieldData row is created for this field and form and saved
                // instead of updated.
                FieldData fieldData = SQLite.select().from(FieldData.class).where(FieldData_Table.id.eq(fieldId)).and(FieldData_Table.protocolDataId.eq(dynamicProtocolId)).querySingle();
                DynamicProtocolData localData = SQLite.select().from(DynamicProtocolData.class).where(DynamicProtocolData_Table.localId.eq(dynamicProtocolId)).querySingle();
                Field field = SQLite.select().from(Field.class).where(Field_Table.id.eq(fieldId)).and(Field_Table.protocolId.eq(localData.getProtocolTemplate().getId())).querySingle();

                if (fieldData != null) {
                    for (Photo photo : state.photos) {
                        fieldData.setValue(photo.getImageFilePath(), field);
                    }
                    fieldData.update();
                } else {
                    fieldData = new FieldData();
                    fieldData.setFieldId(fieldId);
                    fieldData.setProtocolDataId(dynamicProtocolId);
                    for (Photo photo : state.photos) {
                        fieldData.setValue(photo.getImageFilePath(), field);
                    }
                    fieldData.save();
                }
                getActions().navigateTo(DynamicProtocolFragment.newInstance(dynamicProtocolId), false);
            } else {
                state.photos.clear();
                goBackToCamera();
            }
        }
    }

    /**
     * No thread mode is given, so this runs on the posting thread. Typed text is never
     * overwritten. When the field is empty every photo gets the address, but the field is filled
     * only for a single photo, with the hint animation off while the text is set.
     */
    @Subscribe
    public void onAddressFetched(AddressFetchedEvent event) {
        if (event != null && event.photo != null && event.isSuccessful && state != null && addressEditText != null) {
            if (addressEditText.getText().toString().length() == 0) {
                for (Photo photo : state.photos) {
                    photo.setAddress(event.photo.getAddress());
                }
                if (state.photos.size() == 1) {
                    tilAddress.setHintAnimationEnabled(false);
                    addressEditText.setText(event.photo.getAddress());
                    tilAddress.setHintAnimationEnabled(true);
                }
            }
        }
    }

    /**
     * Adapts the layout to keyboard size. A size of zero or less means the keyboard closed, and
     * only tablets reset the panel margin (after 50 ms), hide the strip and scroll back up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardEvent(KeyboardResizedEvent event) {
        final float density = getResources().getDisplayMetrics().density;
        if (getActions() != null) {
            getActions().hideStatusBar();
        }

        if (event.getSize() <= 0) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                IM.onUi().schedule(() -> {
                    Ui.Margin.on(wizardContainer).bottom(event.getSize(), true).done();
                }, 50, TimeUnit.MILLISECONDS);
                keywordRecyclerviewContainer.setVisibility(View.GONE);
                if (mainScrollview != null) {
                    mainScrollview.smoothScrollTo(0, 0);
                }
            }
        } else {
            // mainScrollview is cached only when the panel itself is a ScrollView. Without it the
            // margin and scroll adjustments are skipped.
            if (wizardContainer instanceof ScrollView) {
                mainScrollview = (ScrollView) wizardContainer;
            }
            if (descriptionEditText.hasFocus()) {
                keywordRecyclerviewContainer.setVisibility(View.VISIBLE);
            }
            if (mainScrollview != null) {
                // In landscape on API 21 and newer, the strip's bottom margin becomes keyboard
                // height plus strip height minus 40 dp, after 100 ms. Example: 800 px keyboard,
                // 120 px strip and density 2 give 800 + 120 − 80 = 840 px. The scroll to the panel
                // bottom follows at 150 ms.
                if (getResources().getBoolean(R.bool.is_landscape) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    IM.onUi().schedule(() -> {
                        Ui.Margin.on(keywordRecyclerviewContainer).bottom(event.getSize() + keywordRecyclerviewContainer.getHeight() - Tools.dpToPx(IM.context(), 40), true).done();
                    }, 100, TimeUnit.MILLISECONDS);
                }
                IM.onUi().schedule(() -> {
                    mainScrollview.smoothScrollTo(0, wizardContainer.getBottom());
                }, 150, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Only the hidden case is handled: focus is cleared, the keyboard is closed and the keyword
     * strip is removed and disabled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardEvent(KeyboardShownEvent event) {
        if (!event.getisShown()) {
            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            keywordRecyclerviewContainer.setEnabled(false);
            keywordRecyclerviewContainer.setVisibility(View.GONE);
            keywordRecycler.setEnabled(false);
            keywordRecycler.setVisibility(View.GONE);
            isKeyEnabled = false;
        }
    }

    /**
     * Back events from the activity are ignored during the 500 ms after the keyboard's own back
     * key.
     */
    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        if (!closeKeyboardClicked) {
            backAction();
        }

    }

    /**
     * Back closes the innermost layer first. An open tag panel slides out and tags and keywords
     * are recomputed. Manual and offline captures delete the photo and leave. In the accept step a
     * dialog asks before deleting. In the description step the wizard returns to the accept step
     * and resets the photos to CREATED.
     */
    private void backAction() {

        if (foldersRL.getVisibility() == View.VISIBLE) {
            foldersRL.animate().translationX(-topBarContainer.getWidth()).alpha(0.0f).setDuration(300L).start();

            foldersRL.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.VISIBLE);
            reloadData();
        } else if (manualWithOfflineMode || (manualPhoto && photoPath != null)) {
            deletePhotoAndGoBack();
        } else if (state.step.get() == PhotoWizardState.STEP_ACCEPT_PHOTO) {
            if (manualPhoto) {
                deletePhotoAndGoBack();
            } else {
                showBackToCameraDialog();
            }
        } else {
            state.step.set(PhotoWizardState.STEP_ACCEPT_PHOTO);
            savedMode.setVisibility(View.INVISIBLE);
            toggleContainer.setVisibility(View.INVISIBLE);
            showContainer.setVisibility(View.INVISIBLE);
            refreshViewState(false);
            for (Photo photo : state.photos) {
                photo.setCreationState(PhotoCreationState.CREATED);
                photo.update();
            }
        }
    }

    /**
     * Voice input follows connectivity, since speech recognition runs only when online.
     */
    @Subscribe
    public void onConnectionChangeEvent(ConnectionChangeEvent event) {
        if (event.isConnected) {
            descriptionEditText.enableVoiceRecognition();
            addressEditText.enableVoiceRecognition();
        } else {
            descriptionEditText.disableVoiceRecognition();
            addressEditText.disableVoiceRecognition();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        savedModeStatus = isChecked;
    }

    /**
     * Runs on the background thread of the upload task. When saved mode is on, it stores the first
     * photo's type, phase, description, tags and a timestamp in a preferences file named after the
     * user's email. Each value is applied separately.
     */
    public void saveDataForSavedMode() {
        if (savedModeStatus) {
            User mUser = CurrentUserUtils.getUser();
            if (mUser != null) {
                SharedPreferences preferences = IM.context().getSharedPreferences("photo.saved.mode" + "-" + mUser.getEmail(), Context.MODE_PRIVATE);
                Photo photo = state.photos.get(0);
                preferences.edit().putString("typeId", photo.getTypeId()).apply();
                preferences.edit().putString("phase", photo.getStatus()).apply();
                preferences.edit().putString("description", photo.getAdditionalDescription()).apply();
                preferences.edit().putLong("timestamp", System.currentTimeMillis()).apply();
                preferences.edit().putString("tags", photo.getTags()).apply();
            }
        }
    }

    /**
     * A tag checkbox changed in the folder list, so the field text and the stored selection are
     * refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void TagClickedEvent(TagClickedEvent event) {
        updateTagsText();
        updateSelection();
    }

    /**
     * Shows the checked tags joined by commas, using each Tag's string form. It falls back to a
     * prompt when none is checked, and to the no-labels text when the filtered list is empty.
     */
    private void updateTagsText() {
        if (tagList.size() == 0) {
            tagsET.setText(R.string.no_labels_text);

        } else {
            List<Tag> list = new ArrayList<>();
            for (FolderTag photoTagFolderModel : foldersList) {
                for (Tag checkedTag : photoTagFolderModel.getPhotoTags()) {
                    if (checkedTag.isChecked()) {
                        list.add(checkedTag);
                    }
                }
            }
            try {
                if (!list.isEmpty()) {
                    String str = TextUtils.join(",", list);
                    tagsET.setText(str);
                } else {
                    tagsET.setText(getString(R.string.PHOTO_WIZARD_LABELS));
                }
            } catch (Exception e) {
                Log.e("photoWizardException", e.getMessage());
            }
        }
    }

    /**
     * Rebuilds state.selected from the folder check marks and writes it as JSON into the tags of
     * every photo, persisted. With mandatory tags, the field's background shows whether the
     * selection is empty.
     */
    private void updateSelection() {
        state.selected.clear();
        for (FolderTag photoTagFolderModel : foldersList) {
            for (Tag checkedTag : photoTagFolderModel.getPhotoTags()) {
                if (checkedTag.isChecked()) {
                    state.selected.add(checkedTag);
                }
            }
        }
        for (Photo photo : state.photos) {
            photo.setTags(new Gson().toJson(state.selected));
            photo.update();
        }
        User mUser = CurrentUserUtils.getUser();
        if (mUser != null && mUser.isMandatoryTags()) {
            if (state.selected.isEmpty()) {
                tagsET.setBackgroundResource(R.drawable.build_type_rounded_edittext_error);
            } else {
                tagsET.setBackgroundResource(R.drawable.build_type_rounded_edittext_disabled);
            }
        }
    }

    /**
     * Asks the server for map objects near the first photo, passing latitude then longitude. Any
     * results enable the object field, and none removes its drawables. The chooser works only
     * after a response has arrived.
     */
    private void fetchObjects() {
        if (!state.photos.isEmpty()) {

            Rest.getRest()
                    .getObjects(state.
                            photos.get(0).getLatitude(), state.photos.get(0).getLongitude()).
                    enqueue(new Callback<List<ObjectResponse>>() {
                        @Override
                        public void onResponse(Call<List<ObjectResponse>> call, Response<List<ObjectResponse>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                objects = response.body();
                                if (objects != null && objects.size() > 0) {
                                    objectEt.setEnabled(true);
                                    Drawable bg = ContextCompat.getDrawable(IM.context().getApplicationContext(), R.drawable.build_type_rounded_edittext);
                                    objectEt.setBackground(bg);
                                } else {
                                    if (objectEt != null) {
                                        objectEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<List<ObjectResponse>> call, Throwable t) {
                            Log.e("CheckRegionResponse ", t.getMessage());
                        }
                    });
        }
    }

    /**
     * Lists the fetched object names. Picking one writes its name and id to every photo, persists
     * them, and shows the name in the field.
     */
    private void showObjectsDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(IM.context());
        builder.setTitle(R.string.chooseMapFeature);
        String[] names = new String[objects.size()];
        int i;
        for (i = 0; i < objects.size(); ++i) {
            names[i] = objects.get(i).getName();
        }
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                for (Photo photo : state.photos) {
                    photo.setObjectName(objects.get(which).getName());
                    photo.setObjectId(objects.get(which).getId());
                    photo.update();
                }
                if (objectEt != null) {
                    objectEt.setText(state.photos.get(0).getObjectName());
                }
            }
        });


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Dragging a series photo has no effect here.
     */
    @Override
    public void onPhotoDragged(Photo photo) {
    }
}
