/*
 * Lets the user place a map location and save it for one of several targets: a fixed protocol
 * type, a dynamic protocol or one of its fields, a document upload, or a series of photos. The
 * newInstance overloads put launch arguments into a Bundle, which onCreate copies into fields.
 * onCreateView sizes the MapView and loads the vector or satellite style, and once that style is
 * ready startLocation fills the single GeoJSON source "markers". Map clicks either move the one
 * marker (which also starts an address lookup into addressObj) or select and move series photo
 * markers, writing coordinates to Photo rows. The add-location button ends in navigation, or in a
 * map snapshot whose file, coordinates and address go into the matching row, or in a multipart
 * upload.
 */
package com.app.fotogis.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.location.Location;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.custom.MaptilerAdapter;
import com.app.fotogis.model.BortolazziProtocol;
import com.app.fotogis.model.BortolazziProtocol_Table;
import com.app.fotogis.model.DynamicProtocolData;
import com.app.fotogis.model.DynamicProtocolData_Table;
import com.app.fotogis.model.EnacoProtocol;
import com.app.fotogis.model.EnacoProtocol_Table;
import com.app.fotogis.model.FieldData;
import com.app.fotogis.model.FieldData_Table;
import com.app.fotogis.model.MaptilerResult;
import com.app.fotogis.model.NokiaProtocol;
import com.app.fotogis.model.NokiaProtocol_Table;
import com.app.fotogis.model.NoldorProtocol;
import com.app.fotogis.model.NoldorProtocol_Table;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.Protocol;
import com.app.fotogis.model.Protocol_Table;
import com.app.fotogis.model.User;
import com.app.fotogis.modules.bus.events.ConnectionChangeEvent;
import com.app.fotogis.modules.bus.events.MaptilerAddressClicked;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Tools;
import com.google.gson.JsonObject;
import com.inverce.mod.core.IM;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.functions.Action1;

/**
 * State falls into three groups: launch parameters (protocolId, dynamicProtocolId, fieldId,
 * protocolType, photoNumber, isSeries, documentTmpPath, documentName), map state (map,
 * loadedMapStyle, selectedMap, mapChanged), and marker state (currentLocation for a single point,
 * photosFeatureList, photosFeatureListCopy and modifiedFeature for series). The mode is chosen by
 * which launch parameters differ from their defaults of -1, "" and null, and most methods branch
 * on them in that order.
 */
public class FragmentMapboxMap extends BaseFragment {
    private static final String TAG = "OffManActivity";

    private MapView mapView;
    private ProgressBar progressBar;
    private TextView addLocation;
    private ImageButton backButton;
    private SearchView searchInput;
    ImageView searchInputCloseButton,searchInputMagnifierButton,photoPreview;
    private EditText searchViewET;
    RelativeLayout listSearchLayout, noPhotosRL, locationSwitchRL;
    MaptilerAdapter mAdapter;
    private ListView mRecyclerView;
    private MapboxMap map;
    /**
     * Guards against a second snapshot while one is running. takeScreenshot sets it, and it is
     * cleared again when the marker is off screen, after the PNG is written, or when saving
     * throws, so repeated taps start only one capture.
     */
    private boolean hasStartedSnapshotGeneration = false;
    /**
     * A value of -1 means "not given". Any dynamicProtocolId above -1 routes the click, save, back
     * and file-name logic to the dynamic-protocol branches ahead of every protocolType check.
     */
    private int protocolId = -1, dynamicProtocolId = -1;
    /**
     * Boxed so it can be null. Together with dynamicProtocolId, a null or -1 fieldId means the map
     * sets the dynamic protocol's own location and address with no snapshot; any other value means
     * the snapshot is stored as that field's image.
     */
    Long fieldId = -1L;
    /**
     * An empty protocolType with no dynamic id means the generic photo flow. A non-null
     * documentTmpPath switches saveScreenshot to uploading the file and changes the back dialog
     * texts.
     */
    private String protocolType = "", photoNumber = null, documentTmpPath = null, documentName = null;
    private boolean isSeries = false;
    /**
     * MARKER_ICON and MARKER_ICON_MODIFY are image ids registered on every loaded style. Each
     * feature carries a "type" property holding one of them, and the symbol layer reads that
     * property, so re-tagging a feature to MARKER_ICON_MODIFY swaps it to the second drawable to
     * show the selected photo.
     */
    private static final String MARKER_ICON = "MARKER_ICON";
    private static final String MARKER_ICON_MODIFY = "MARKER_ICON_MODIFY";
    /**
     * Null until the first style finishes loading, then replaced on every vector/satellite switch.
     * Every lookup of the "markers" source goes through this reference, so it must always point at
     * the style now shown.
     */
    private Style loadedMapStyle = null;
    /**
     * Only addMarker sets this, and each call creates a new LatLng object. isMarkerVisible,
     * refreshMarkers, saveScreenshot, saveDocument and the dynamic-protocol save all read it, and
     * fetchLocationAddress compares it by reference.
     */
    private LatLng currentLocation = null;
    /**
     * Reverse-geocoding reply read by key: streetNumber, route, locality, address and postalCode.
     * Null means no reply has arrived yet for the current point, and the savers then leave the
     * stored address fields untouched.
     */
    private JsonObject addressObj;
    private boolean searchViewExpanded = false;
    /**
     * Either "VECTOR" or "SATELLITE". It decides which style onMapReady loads and which radio
     * button onCreateView checks, and it survives recreation through the saved state.
     */
    private String selectedMap = "VECTOR";
    private Style.Builder osmStyleVector,satelliteStyle;
    private RadioButton radioSatellite,radioOSMVector;
    private SegmentedGroup radioGroup;
    /**
     * Coordinates of series photos, used only to fit the camera in startLocation. Entries are
     * appended there and by the click that assigns a location to unlocated photos.
     */
    List<LatLng> latLngListOfPhotos = new ArrayList<>();
    /**
     * In series mode this is exactly what the markers source shows. Each feature normally carries
     * the photo's file path as "photoId". While the shared-location switch is on, it holds one
     * feature without a photoId, and photosFeatureListCopy keeps the per-photo features.
     */
    List<Feature> photosFeatureList = new ArrayList<>();
    List<Feature> photosFeatureListCopy = new ArrayList<>();
    /**
     * The series marker picked by the last click, waiting for the next click to move it. Null
     * means nothing is selected and enables selection on the next marker hit.
     */
    Feature modifiedFeature=null;
    /**
     * Set once the user switches style by hand. It stops onCreateView from forcing satellite again
     * for the type that defaults to it when the view is recreated.
     */
    private boolean mapChanged=false;
    SwitchCompat locationSwitch;
    private boolean locationSwitchValue = false;
    /**
     * Snapshots of whether the no-photos and location-switch rows were visible when search opened.
     * The search-closing paths use them to show those rows again.
     */
    private boolean showNoPhotosRL = false,showLocationSwitchRL=false;
    public static final String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";
    public static final String JSON_CHARSET = "UTF-8";
    ObjectAnimator fadeOut,fadeIn;
    /**
     * A fallback point from a map click, a search result or the launch arguments. It defaults to
     * 0, and throughout the code a longitude of 0 or NaN counts as "no clicked point". It is saved
     * and restored as strings.
     */
    private double clickedLat, clickedLng;
    /**
     * The in-flight upload from saveDocument. onPause cancels it, and both callbacks null it when
     * the call completes.
     */
    Call<Void> createDocument;

    /**
     * All fields keep their defaults, so this opens the generic single-point flow that ends in a
     * snapshot and the doodle editor.
     */
    public static FragmentMapboxMap newInstance() {
        return new FragmentMapboxMap();
    }

    /**
     * documentTmpPath marks document mode: the snapshot branch uploads this file with the chosen
     * coordinates instead of updating a protocol row.
     */
    public static BaseFragment newInstance(String documentTmpPath, String documentName) {
        return new FragmentMapboxMap().addArgumentString("documentTmpPath", documentTmpPath).addArgumentString("documentName", documentName);
    }

    public static BaseFragment newInstance(boolean isSeries) {
        return new FragmentMapboxMap().addArgumentBoolean("isSeries", isSeries);
    }

    /**
     * Single-point protocol flow: the snapshot is saved and the row of protocolType with this id
     * gets the coordinates and satellite flag.
     */
    public static BaseFragment newInstance(int protocolId, String protocolType) {
        return new FragmentMapboxMap().addArgumentInt("protocolId", protocolId).addArgumentString("protocolType", protocolType);
    }

    public static BaseFragment newInstance(int protocolId, String protocolType, String photoNumber) {
        return new FragmentMapboxMap().addArgumentInt("protocolId", protocolId).addArgumentString("protocolType", protocolType).addArgumentString("photoNumber", photoNumber);
    }

    public static BaseFragment newInstance(int protocolId, String protocolType, boolean isSeries) {
        return new FragmentMapboxMap().addArgumentInt("protocolId", protocolId).addArgumentString("protocolType", protocolType).addArgumentBoolean("isSeries", isSeries);
    }

    public static BaseFragment newInstance(int protocolId, String protocolType, boolean isSeries, String photoNumber) {
        return new FragmentMapboxMap().addArgumentInt("protocolId", protocolId).addArgumentString("protocolType", protocolType).addArgumentString("photoNumber", photoNumber)
                .addArgumentBoolean("isSeries", isSeries);
    }

    /**
     * The clicked coordinates travel as strings and are parsed with Double.parseDouble in
     * onCreate. They become the fallback point when no device location is available.
     */
    public static BaseFragment newInstance(int protocolId, String protocolType, boolean isSeries, String photoNumber, String clickedLat, String clickedLng) {
        return new FragmentMapboxMap().addArgumentInt("protocolId", protocolId).addArgumentString("protocolType", protocolType).addArgumentString("photoNumber", photoNumber)
                .addArgumentString("clickedLat", clickedLat).addArgumentString("clickedLng", clickedLng).addArgumentBoolean("isSeries", isSeries);
    }

    /**
     * Dynamic protocol field, optionally in series mode, where the snapshot becomes the value of
     * FieldData for this fieldId.
     */
    public static BaseFragment newInstance(int dynamicProtocolId, Long fieldId, boolean isSeries) {
        return new FragmentMapboxMap().addArgumentLong("fieldId", fieldId).addArgumentInt("dynamicProtocolId", dynamicProtocolId).addArgumentBoolean("isSeries", isSeries);
    }

    public static BaseFragment newInstance(int dynamicProtocolId, Long fieldId) {
        return new FragmentMapboxMap().addArgumentLong("fieldId", fieldId).addArgumentInt("dynamicProtocolId", dynamicProtocolId);
    }

    /**
     * Passing -1L as fieldId selects the mode that writes location and address straight onto the
     * DynamicProtocolData row.
     */
    public static BaseFragment newInstance(int dynamicProtocolId) {
        return new FragmentMapboxMap().addArgumentLong("fieldId", -1L).addArgumentInt("dynamicProtocolId", dynamicProtocolId);
    }

    /**
     * Must run before onCreateView touches any view. The close, magnifier and text views are
     * looked up inside the SearchView by the appcompat widget's internal ids, so they belong to
     * that widget's own layout.
     */
    private void findViewsById(View view) {
        mapView = view.findViewById(R.id.mapView);
        progressBar = view.findViewById(R.id.progress_bar);
        addLocation = view.findViewById(R.id.fragment_mapbox_map_textView);
        backButton = view.findViewById(R.id.fragment_mapbox_map_back_button);
        searchInput = view.findViewById(R.id.fragment_mapbox_map_search_input);
        searchInputCloseButton = searchInput.findViewById(R.id.search_close_btn);
        searchInputMagnifierButton = searchInput.findViewById(R.id.search_mag_icon);
        photoPreview = view.findViewById(R.id.fragment_mapbox_map_preview);
        searchViewET = searchInput.findViewById(R.id.search_src_text);
        mRecyclerView = view.findViewById(R.id.fragment_mapbox_list_search);
        listSearchLayout = view.findViewById(R.id.fragment_mapbox_list_search_layout);
        noPhotosRL = view.findViewById(R.id.fragment_mapbox_no_photos_rl);
        locationSwitchRL = view.findViewById(R.id.fragment_mapbox_map_location_switch_rl);
        locationSwitch = view.findViewById(R.id.fragment_mapbox_map_photo_location_switch);
        radioSatellite = view.findViewById(R.id.fragment_mapbox_radio_satellite);
        radioOSMVector = view.findViewById(R.id.fragment_mapbox_radio_OSM_vector);
        radioGroup = view.findViewById(R.id.fragment_mapbox_segmented_control);
    }

    private void setListeners() {
        // Clicks are ignored while the no-photos row is visible, because series photos without a
        // location still need a map tap. Otherwise there are three paths: series goes on to the
        // photo wizard, a dynamic protocol without a field saves its location and address and then
        // navigates, and every other case takes a snapshot.
        addLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (noPhotosRL.getVisibility() == View.GONE) {
                    if (isSeries) {
                        // isMarkerVisible always returns true in series mode, so this check can
                        // only fail for single-point flows. The wizard overload is picked by
                        // dynamic id first, then by a non-empty protocolType, then the generic
                        // one.
                        if (isMarkerVisible()) {
                            if (dynamicProtocolId > -1) {
                                getActions().navigateTo(PhotoWizardFragment.newInstance(dynamicProtocolId, fieldId), false);
                            } else if (!protocolType.equals("")) {
                                getActions().navigateTo(PhotoWizardFragment.newInstance(protocolId, protocolType, photoNumber), false);
                            } else {
                                getActions().navigateTo(PhotoWizardFragment.newInstance(), false);
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.fragment_pdf_satellite_marker_not_visible), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Dynamic protocol location mode: no image is produced. The marker must be
                        // on screen, since currentLocation is written as the protocol's
                        // coordinates.
                        if (dynamicProtocolId > -1 && (fieldId == null || fieldId == -1L)) {
                            if (isMarkerVisible()) {
                                // If no row matches this localId, nothing is written but
                                // navigation still happens.
                                DynamicProtocolData dynamicProtocolData = SQLite.select().from(DynamicProtocolData.class).where(DynamicProtocolData_Table.localId.eq(dynamicProtocolId)).querySingle();
                                if (dynamicProtocolData != null) {
                                    dynamicProtocolData.setLatitude(currentLocation.getLatitude());
                                    dynamicProtocolData.setLongitude(currentLocation.getLongitude());
                                    // Each address key is copied only when it is present, not JSON
                                    // null and not empty; otherwise the field is set to null. City
                                    // falls back to the "address" key, so locality "" with address
                                    // "Main area" stores "Main area". If addressObj is still null
                                    // because the lookup has not answered, the stored address
                                    // fields are left as they were.
                                    if (addressObj != null) {
                                        if (addressObj.get("streetNumber") != null && !addressObj.get("streetNumber").isJsonNull() && !addressObj.get("streetNumber").getAsString().isEmpty()) {
                                            dynamicProtocolData.setHouseNumber(addressObj.get("streetNumber").getAsString());
                                        } else {
                                            dynamicProtocolData.setHouseNumber(null);
                                        }

                                        if (addressObj.get("route") != null && !addressObj.get("route").isJsonNull() && !addressObj.get("route").getAsString().isEmpty()) {
                                            dynamicProtocolData.setStreet(addressObj.get("route").getAsString());
                                        } else {
                                            dynamicProtocolData.setStreet(null);
                                        }

                                        if (addressObj.get("locality") != null && !addressObj.get("locality").isJsonNull() && !addressObj.get("locality").getAsString().isEmpty()) {
                                            dynamicProtocolData.setCity(addressObj.get("locality").getAsString());
                                        } else {
                                            dynamicProtocolData.setCity(null);
                                            if (addressObj.get("address") != null && !addressObj.get("address").isJsonNull() && !addressObj.get("address").getAsString().isEmpty()) {
                                                dynamicProtocolData.setCity(addressObj.get("address").getAsString());
                                            }
                                        }

                                        if (addressObj.get("postalCode") != null && !addressObj.get("postalCode").isJsonNull() && !addressObj.get("postalCode").getAsString().isEmpty()) {
                                            dynamicProtocolData.setZip(addressObj.get("postalCode").getAsString());
                                        } else {
                                            dynamicProtocolData.setZip(null);
                                        }
                                    }
                                    dynamicProtocolData.update();
                                }
                                getActions().navigateTo(DynamicProtocolFragment.newInstance(dynamicProtocolId), false);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.fragment_pdf_satellite_marker_not_visible), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Covers fixed protocol types, dynamic protocol fields and document
                            // mode. saveScreenshot later tells these apart by dynamicProtocolId,
                            // protocolType and documentTmpPath.
                            takeScreenshot();
                        }
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackDialog();
            }
        });

        // Two-step close: with text in the query the first tap only clears it and resets the
        // result list, and with an empty query the tap collapses search and restores the map and
        // overlay rows.
        searchInputCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAdapter != null) {
                    mAdapter.clearList();
                }
                // Clearing the query fires onQueryTextChange with an empty string, which
                // initSearch ignores, so no request is sent.
                if (searchInput.getQuery().length() > 0) {
                    searchInput.setQuery("", true);
                    mAdapter = new MaptilerAdapter(IM.context(), R.layout.view_placesearch, new ArrayList<>());
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    listSearchLayout.setVisibility(View.GONE);
                    searchInput.setIconified(true);
                    fadeOut.start();
                    backButton.setVisibility(View.VISIBLE);
                    addLocation.setVisibility(View.VISIBLE);
                    mapView.setVisibility(View.VISIBLE);
                    radioGroup.setVisibility(View.VISIBLE);
                    if (showNoPhotosRL) {
                        noPhotosRL.setVisibility(View.VISIBLE);
                    }
                    if (showLocationSwitchRL) {
                        locationSwitchRL.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Shows the result list faded in and hides the back button while searching.
        searchInputMagnifierButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backButton.setVisibility(View.GONE);
                fadeIn.start();
                listSearchLayout.setVisibility(View.VISIBLE);
            }
        });

        // When offline, satellite is refused unless this user's "map-status-<email>" preferences
        // record a successful satellite load. If no user is logged in, the check is skipped and
        // the switch goes ahead.
        radioSatellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Rest.isDeviceOnline(false)) {
                    User user = CurrentUserUtils.getUser();
                    if (user != null) {
                        SharedPreferences sharedPreferences = IM.context().getSharedPreferences("map-status-" + user.getEmail(), Context.MODE_PRIVATE);
                        // offline the satellite map is only available if it was loaded before
                        if (!sharedPreferences.getBoolean("satellite", false)) {
                            Toast.makeText(getActivity(), getString(R.string.fragment_map_offline_mode), Toast.LENGTH_SHORT).show();
                            radioOSMVector.setChecked(true);
                            radioSatellite.setChecked(false);
                            return;
                        }
                    }
                }
                if (!selectedMap.equals("SATELLITE")) {
                    // Both radios stay disabled until onStyleLoaded, so a second tap cannot start
                    // another setStyle while this one is loading.
                    radioSatellite.setEnabled(false);
                    radioOSMVector.setEnabled(false);
                    selectedMap = "SATELLITE";
                    mapChanged = true;
                    List<Source> listSources = new ArrayList<>();
                    List<Layer> listLayers = new ArrayList<>();
                    // With no loaded style, both lists stay empty, so the removal loops and the
                    // carry-over in the callback do nothing.
                    if (loadedMapStyle != null) {
                        listSources = loadedMapStyle.getSources();
                        listLayers = loadedMapStyle.getLayers();
                    }

                    // Layers are removed before sources, since a source still used by a layer
                    // cannot be removed. Taking them off the old style lets the same objects be
                    // offered to the new style in the callback.
                    for (Layer layer : listLayers) {
                        loadedMapStyle.removeLayer(layer);
                    }
                    for (Source source : listSources) {
                        loadedMapStyle.removeSource(source);
                    }

                    List<Source> finalListSources = listSources;
                    List<Layer> finalListLayers = listLayers;
                    map.setStyle(satelliteStyle, new Style.OnStyleLoaded() {
                        @Override
                        public void onStyleLoaded(Style style) {
                            radioSatellite.setEnabled(true);
                            radioOSMVector.setEnabled(true);
                            // Zero duration and delay make style property changes apply at once
                            // instead of animating.
                            style.setTransition(new TransitionOptions(0, 0, false));
                            loadedMapStyle=style;
                            // initPointsLayer has already added "markers" and "markers-layer" to
                            // the new style. The old copies with those ids then throw in
                            // addSource/addLayer below, and the catch only logs them, so the
                            // fresh markers source is the one kept and refilled by refreshMarkers.
                            initPointsLayer();
                            // Refills the new style's fresh markers source from photosFeatureList
                            // or currentLocation, because the points shown before the switch lived
                            // in the old style's source.
                            refreshMarkers();
                            loadedMapStyle.addImage(MARKER_ICON,
                                    BitmapUtils.getBitmapFromDrawable(ContextCompat.getDrawable(IM.context().getApplicationContext(), R.drawable.marker_red)));
                            loadedMapStyle.addImage(MARKER_ICON_MODIFY,
                                    BitmapUtils.getBitmapFromDrawable(ContextCompat.getDrawable(IM.context().getApplicationContext(), R.drawable.marker)));
                            // carry over the previous style's own sources and layers
                            for (Source source : finalListSources) {
                                // Skips the sources with the ids listed here, which include the
                                // basemap's own "maptiler_planet" and "satellite" and the
                                // annotation source, so they are not duplicated onto the new
                                // basemap. Any id already present throws and is only logged.
                                if (!source.getId().equals("maptiler_planet") && !source.getId().equals("satellite") &&
                                        !source.getId().equals("com.mapbox.annotations") && !source.getId().equals("maptiler_attribution")) {
                                    try {
                                        style.addSource(source);
                                    } catch (Exception e) {
                                        Log.e("MapFragment", "source exits " + e.getMessage());
                                    }
                                }
                            }
                            // Skips basemap layers by id, any fill, symbol or line layer drawing
                            // from "maptiler_planet", and the "Background" layer. Everything else
                            // is re-added on top of the new basemap.
                            for (Layer layer : finalListLayers) {
                                if (!layer.getId().equals("maptiler_planet") && !layer.getId().equals("satellite") && !layer.getId().equals("Satellite")) {
                                    if (!(layer instanceof FillLayer) || !((FillLayer) layer).getSourceId().equals("maptiler_planet")) {
                                        if (!(layer instanceof SymbolLayer) || !((SymbolLayer) layer).getSourceId().equals("maptiler_planet")) {
                                            if (!(layer instanceof LineLayer) || !((LineLayer) layer).getSourceId().equals("maptiler_planet")) {
                                                if (!layer.getId().equals("Background")) {
                                                    try {
                                                        style.addLayer(layer);
                                                    } catch (Exception e) {
                                                        Log.e("MapFragment", "layer exits " + e.getMessage());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Records that satellite tiles loaded for this user, which unlocks
                            // satellite later while offline.
                            User user = CurrentUserUtils.getUser();
                            if (user != null) {
                                SharedPreferences sharedPreferences = IM.context().getSharedPreferences("map-status-" + user.getEmail(), Context.MODE_PRIVATE);
                                sharedPreferences.edit().putBoolean("satellite", true).apply();
                            }
                        }
                    });
                }
            }
        });

        // Mirrors the satellite switch, but with no offline check and no preference write. Reading
        // the old style's sources and layers is wrapped in a try because that style may still be
        // loading, and a failure leaves the lists empty.
        radioOSMVector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedMap.equals("VECTOR")) {
                    radioSatellite.setEnabled(false);
                    radioOSMVector.setEnabled(false);
                    selectedMap = "VECTOR";
                    mapChanged = true;
                    List<Source> listSources = new ArrayList<>();
                    List<Layer> listLayers = new ArrayList<>();
                    if (loadedMapStyle != null) {
                        try {
                            listSources = loadedMapStyle.getSources();
                            listLayers = loadedMapStyle.getLayers();
                        } catch (Exception e) {
                            com.inverce.mod.core.Log.e("map is still loading", e.getMessage());
                        }
                    }

                    for (Layer layer : listLayers) {
                        loadedMapStyle.removeLayer(layer);
                    }

                    for (Source source : listSources) {
                        loadedMapStyle.removeSource(source);
                    }

                    List<Source> finalListSources = listSources;
                    List<Layer> finalListLayers = listLayers;
                    map.setStyle(osmStyleVector, new Style.OnStyleLoaded() {
                        @Override
                        public void onStyleLoaded(Style style) {
                            radioSatellite.setEnabled(true);
                            radioOSMVector.setEnabled(true);
                            style.setTransition(new TransitionOptions(0, 0, false));
                            loadedMapStyle=style;
                            initPointsLayer();
                            refreshMarkers();
                            loadedMapStyle.addImage(MARKER_ICON,
                                    BitmapUtils.getBitmapFromDrawable(ContextCompat.getDrawable(IM.context().getApplicationContext(), R.drawable.marker_red)));
                            loadedMapStyle.addImage(MARKER_ICON_MODIFY,
                                    BitmapUtils.getBitmapFromDrawable(ContextCompat.getDrawable(IM.context().getApplicationContext(), R.drawable.marker)));

                            for (Source source : finalListSources) {
                                if (!source.getId().equals("maptiler_planet") && !source.getId().equals("satellite") &&
                                        !source.getId().equals("com.mapbox.annotations") && !source.getId().equals("maptiler_attribution")) {
                                    try {
                                        style.addSource(source);
                                    } catch (Exception e) {
                                        Log.e("MapFragment", "source exits " + e.getMessage());
                                    }
                                }
                            }
                            for (Layer layer : finalListLayers) {
                                if (!layer.getId().equals("maptiler_planet") && !layer.getId().equals("satellite") && !layer.getId().equals("Satellite")) {
                                    if (!(layer instanceof FillLayer) || !((FillLayer) layer).getSourceId().equals("maptiler_planet")) {
                                        if (!(layer instanceof SymbolLayer) || !((SymbolLayer) layer).getSourceId().equals("maptiler_planet")) {
                                            if (!(layer instanceof LineLayer) || !((LineLayer) layer).getSourceId().equals("maptiler_planet")) {
                                                if (!layer.getId().equals("Background")) {
                                                    try {
                                                        style.addLayer(layer);
                                                    } catch (Exception e) {
                                                        Log.e("MapFragment", "layer exits " + e.getMessage());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
        // when checked, all series photos share one location
        locationSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Stored before anything else so the loop below and later map clicks see the new mode.
            locationSwitchValue = isChecked;
            if (isChecked) {
                // Turning the switch on saves the per-photo features in the copy and replaces the
                // shown list with one feature with no photoId. It is placed at the device
                // location, or at the clicked point when there is none.
                photosFeatureListCopy = new ArrayList<>(photosFeatureList);
                photosFeatureList = new ArrayList<>();
                Location location = getActions().getCurrentLocation();
                // With neither a device location nor a clicked point, the list stays empty and the
                // no-photos row asks for a map tap. The early return skips both the Photo updates
                // and the source refresh.
                if (location == null) {
                    if (Double.isNaN(clickedLng) || clickedLng == 0 || clickedLng == 0) {
                        noPhotosRL.setVisibility(View.VISIBLE);
                        return;
                    }
                    Feature fPoint = Feature.fromGeometry(Point.fromLngLat(clickedLng, clickedLat));
                    fPoint.addStringProperty("type", MARKER_ICON);
                    photosFeatureList.add(fPoint);
                } else {
                    Feature fPoint = Feature.fromGeometry(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
                    fPoint.addStringProperty("type", MARKER_ICON);
                    photosFeatureList.add(fPoint);
                }
            } else {
                // Turning the switch off restores the per-photo features from the copy, including
                // any positions a single-point click gave them while the switch was on.
                photosFeatureList = new ArrayList<>(photosFeatureListCopy);
            }
            // Writes every photo in the copy: with the switch on, all get the shared point
            // (photosFeatureList.get(0)); with it off, each gets its own feature's point back.
            // Features are matched to Photo rows by imageFilePath through the "photoId" property.
            for (Feature feature : photosFeatureListCopy) {
                Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(feature.properties().get("photoId").getAsString())).querySingle();
                if (photo != null) {
                    if (locationSwitchValue) {
                        Point point = (Point) photosFeatureList.get(0).geometry();
                        photo.setLongitude(point.longitude());
                        photo.setLatitude(point.latitude());
                    } else {
                        Point point = (Point) feature.geometry();
                        photo.setLongitude(point.longitude());
                        photo.setLatitude(point.latitude());
                    }
                    photo.update();
                }
            }
            if (loadedMapStyle != null && loadedMapStyle.getSource("markers") != null) {
                ((GeoJsonSource) loadedMapStyle.getSource("markers")).setGeoJson(FeatureCollection.fromFeatures(photosFeatureList));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Mapbox must be initialised before a layout containing a MapView is inflated. A null
        // access token is passed here.
        Mapbox.getInstance(IM.context(), null);
        View view = inflater.inflate(R.layout.fragment_mapbox_map, container, false);
        findViewsById(view);
        // The protocol type that defaults to satellite is switched to it unless the user already
        // changed style. Otherwise the radio reflects selectedMap, which may have come from the
        // saved state.
        if (protocolType.equals("NOLDOR") && !mapChanged) {
            selectedMap = "SATELLITE";
            radioSatellite.setChecked(true);
        } else if (selectedMap.equals("VECTOR")) {
            radioOSMVector.setChecked(true);
        } else {
            radioSatellite.setChecked(true);
        }

        // Search starts enabled only when the device is online, and onConnectionChangeEvent
        // toggles it later.
        enableSearchView(searchInput, Rest.isDeviceOnline(false));
        initSearch();
        setListeners();
        // IM.context() is cast to Activity here, so at this point it must return the hosting
        // activity.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) IM.context()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int windowHeight = displayMetrics.heightPixels;
        int windowWidth = displayMetrics.widthPixels;
        // The photo preview takes half of each screen dimension with integer math, for example a
        // 1080×2340 screen gives a 540×1170 preview.
        photoPreview.getLayoutParams().height = windowHeight * 1 / 2;
        photoPreview.getLayoutParams().width = windowWidth * 1 / 2;
        photoPreview.requestLayout();

        // Only single-point snapshot flows get a fixed-shape map so the captured image has a set
        // aspect. In landscape the width is first cut to the screen height minus 106 dp, converted
        // by Tools.dpToPx. The height is then 3/5 or 3/4 of the width for the two named types, or
        // equal to it. For example, a portrait width of 1080 gives 1080×648, 1080×810 or
        // 1080×1080.
        if (!isSeries && dynamicProtocolId == -1 && documentTmpPath == null) {
            if (windowHeight < windowWidth) {
                windowWidth = windowHeight - Tools.dpToPx(IM.context(), 106);
            }
            if (protocolType.equals("NOLDOR")) {
                windowHeight = windowWidth * 3 / 5;
            } else if (protocolType.equals("BORTOLAZZI")) {
                windowHeight = windowWidth * 3 / 4;
            } else {
                windowHeight = windowWidth;
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(windowWidth, windowHeight);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // In landscape the square map is placed below the top bar. Otherwise BELOW is removed
            // and the map is only centered.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !protocolType.equals("NOLDOR") && !protocolType.equals("BORTOLAZZI")) {
                layoutParams.addRule(RelativeLayout.BELOW, R.id.fragment_mapbox_map_top_bar_container);
            } else {
                layoutParams.removeRule(RelativeLayout.BELOW);
            }
            mapView.setLayoutParams(layoutParams);
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {
                map = mapboxMap;
                // Zoom is kept at 1 or above; the camera starts at a fixed point at zoom 6 until
                // startLocation moves it.
                map.setMinZoomPreference(1);
                LatLng latLng = new LatLng(52.511528, 13.410973);
                CameraPosition position = new CameraPosition.Builder().target(latLng).zoom(6).build();
                map.setCameraPosition(position);
                // Both style builders are kept in fields so the radio handlers can reuse them. The
                // MapTiler key from Tools is appended to each style URL.
                String basePath = "https://api.maptiler.com/maps";
                String VECTOR_URL = basePath + "/VECTOR_MAP_ID/style.json?key=" + Tools.mapTilerKey;
                osmStyleVector = new Style.Builder().fromUrl(VECTOR_URL);
                String SATELLITE_URL = basePath + "/SATELLITE_MAP_ID/style.json?key=" + Tools.mapTilerKey;
                satelliteStyle = new Style.Builder().fromUrl(SATELLITE_URL);
                // The first load has no earlier sources or points to carry over, so it only
                // creates the marker source, registers both icons and then calls startLocation.
                // Calling startLocation here ensures the "markers" source exists when it is
                // filled.
                if (selectedMap.equals("VECTOR")) {
                    map.setStyle(osmStyleVector, new Style.OnStyleLoaded() {
                        @Override
                        public void onStyleLoaded(@NonNull Style style) {
                            loadedMapStyle = style;
                            initPointsLayer();
                            loadedMapStyle.addImage(MARKER_ICON,
                                    BitmapUtils.getBitmapFromDrawable(ContextCompat.getDrawable(IM.context().getApplicationContext(), R.drawable.marker_red)));
                            loadedMapStyle.addImage(MARKER_ICON_MODIFY,
                                    BitmapUtils.getBitmapFromDrawable(ContextCompat.getDrawable(IM.context().getApplicationContext(), R.drawable.marker)));
                            startLocation();
                        }
                    });
                } else if (selectedMap.equals("SATELLITE")) {
                    map.setStyle(satelliteStyle, new Style.OnStyleLoaded() {
                        @Override
                        public void onStyleLoaded(@NonNull Style style) {
                            loadedMapStyle = style;
                            initPointsLayer();
                            loadedMapStyle.addImage(MARKER_ICON,
                                    BitmapUtils.getBitmapFromDrawable(ContextCompat.getDrawable(IM.context().getApplicationContext(), R.drawable.marker_red)));
                            loadedMapStyle.addImage(MARKER_ICON_MODIFY,
                                    BitmapUtils.getBitmapFromDrawable(ContextCompat.getDrawable(IM.context().getApplicationContext(), R.drawable.marker)));
                            startLocation();
                            User user = CurrentUserUtils.getUser();
                            if (user != null) {
                                SharedPreferences sharedPreferences = IM.context().getSharedPreferences("map-status-" + user.getEmail(), Context.MODE_PRIVATE);
                                sharedPreferences.edit().putBoolean("satellite", true).apply();
                            }
                        }
                    });
                }

                // Registered as soon as the map is ready, independent of style loading. Every
                // click is consumed by returning true.
                map.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
                    @Override
                    public boolean onMapClick(@NonNull LatLng point) {
                        // While the no-photos row is visible, a click supplies a location: in
                        // series mode, every series photo still at 0,0 gets this point, a feature
                        // and a camera entry. The point also becomes the clicked fallback, the row
                        // is hidden, and the switch row appears once there are at least two
                        // features.
                        if (noPhotosRL.getVisibility() == View.VISIBLE) {
                            // photos without a location get the clicked point
                            if (isSeries) {
                                List<Photo> photoList = SQLite.select().from(Photo.class).where(Photo_Table.isSeries.eq(true)).queryList();
                                for (Photo photo : photoList) {
                                    if (photo.getLatitude() == 0 && photo.getLongitude() == 0 && point != null) {
                                        photo.setLatitude(point.getLatitude());
                                        photo.setLongitude(point.getLongitude());
                                        photo.update();
                                        Feature fPoint = Feature.fromGeometry(Point.fromLngLat(photo.getLongitude(), photo.getLatitude()));
                                        fPoint.addStringProperty("photoId", photo.getImageFilePath());
                                        fPoint.addStringProperty("type", MARKER_ICON);
                                        photosFeatureList.add(fPoint);
                                        latLngListOfPhotos.add(new LatLng(photo.getLatitude(), photo.getLongitude()));
                                    }
                                }
                                ((GeoJsonSource) loadedMapStyle.getSource("markers")).setGeoJson(FeatureCollection.fromFeatures(photosFeatureList));
                            }
                            clickedLat = point.getLatitude();
                            clickedLng = point.getLongitude();
                            noPhotosRL.setVisibility(View.GONE);
                            if (photosFeatureList != null && photosFeatureList.size() > 1) {
                                locationSwitchRL.setVisibility(View.VISIBLE);
                            }
                            return true;
                        }
                        // Series clicks have three cases. A marker hit with nothing selected
                        // selects it. With exactly one feature shown, that feature moves to the
                        // click. With a selection, the selected marker moves to the click. Any
                        // other click changes nothing.
                        if (isSeries) {
                            // The click is converted to a screen pixel and only features rendered
                            // by "markers-layer" are hit-tested.
                            final PointF pixel = mapboxMap.getProjection().toScreenLocation(point);
                            List<com.mapbox.geojson.Feature> features = mapboxMap.queryRenderedFeatures(pixel, "markers-layer");
                            if (features.size() > 0 && modifiedFeature == null) {
                                // select a marker and preview its photo
                                for (com.mapbox.geojson.Feature feature : features) {
                                    // Features without a photoId, such as the shared point while
                                    // the switch is on, are skipped. A hit on the shared point
                                    // therefore selects nothing, and none of the else-if branches
                                    // run either.
                                    if (feature.properties() != null && feature.properties().get("photoId") != null && feature.properties().get("photoId").getAsString() != null) {
                                        modifiedFeature = feature;
                                        File imgFile = new File(feature.properties().get("photoId").getAsString());
                                        if (imgFile.exists()) {
                                            // The full-size image is decoded and rotated by its
                                            // EXIF orientation. For example, ORIENTATION_ROTATE_90
                                            // gives a 90° matrix, so a sideways capture is shown
                                            // upright.
                                            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(getExifOrientation(imgFile.getAbsolutePath()));
                                            Bitmap rotatedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
                                            photoPreview.setImageBitmap(rotatedBitmap);
                                            photoPreview.setVisibility(View.VISIBLE);
                                        }
                                        // Every feature is re-tagged, so exactly the selected
                                        // photoId uses MARKER_ICON_MODIFY and all others revert to
                                        // MARKER_ICON. The photoId JSON elements are compared with
                                        // equals.
                                        for (com.mapbox.geojson.Feature feat : photosFeatureList) {
                                            if (modifiedFeature.properties().get("photoId").equals(feat.getProperty("photoId"))) {
                                                feat.addStringProperty("type", MARKER_ICON_MODIFY);
                                            } else {
                                                feat.addStringProperty("type", MARKER_ICON);
                                            }
                                        }
                                        ((GeoJsonSource) loadedMapStyle.getSource("markers")).setGeoJson(FeatureCollection.fromFeatures(photosFeatureList));
                                        return true;
                                    }
                                }
                            } else if (photosFeatureList.size() == 1) {
                                // A single feature means either a one-photo series or the shared
                                // point while the switch is on; any selection and preview are
                                // dropped.
                                modifiedFeature = null;
                                photoPreview.setVisibility(View.GONE);
                                // With the switch on, every photo in the copy is rebuilt at the
                                // click and written to its row. The copy keeps these new
                                // positions, so turning the switch off later keeps them. The
                                // shared feature and the clicked fallback also move to the click.
                                if (locationSwitchValue) {
                                    List<Feature> featureList = new ArrayList<>();
                                    for (Feature feature : photosFeatureListCopy) {
                                        Feature fPoint = Feature.fromGeometry(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
                                        fPoint.addProperty("photoId", feature.properties().get("photoId"));
                                        fPoint.addStringProperty("type", MARKER_ICON);
                                        Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(feature.properties().get("photoId").getAsString())).querySingle();
                                        if (photo != null) {
                                            photo.setLongitude(point.getLongitude());
                                            photo.setLatitude(point.getLatitude());
                                            photo.update();
                                        }
                                        featureList.add(fPoint);
                                    }

                                    photosFeatureListCopy = featureList;
                                    photosFeatureList = new ArrayList<>();
                                    Feature fPoint = Feature.fromGeometry(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
                                    fPoint.addStringProperty("type", MARKER_ICON);
                                    photosFeatureList.add(fPoint);
                                    clickedLat = point.getLatitude();
                                    clickedLng = point.getLongitude();
                                } else {
                                    // One-photo series: its feature is rebuilt at the click with
                                    // the same photoId, and the photo row is updated.
                                    List<Feature> featureList = new ArrayList<>();
                                    Feature fPoint = Feature.fromGeometry(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
                                    fPoint.addProperty("photoId", photosFeatureList.get(0).properties().get("photoId"));
                                    fPoint.addStringProperty("type", MARKER_ICON);
                                    Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(photosFeatureList.get(0).properties().get("photoId").getAsString())).querySingle();
                                    if (photo != null) {
                                        photo.setLongitude(point.getLongitude());
                                        photo.setLatitude(point.getLatitude());
                                        photo.update();
                                    }
                                    featureList.add(fPoint);
                                    photosFeatureList = featureList;
                                }
                                ((GeoJsonSource) loadedMapStyle.getSource("markers")).setGeoJson(FeatureCollection.fromFeatures(photosFeatureList));
                            } else if (modifiedFeature != null) {
                                // move the selected marker to the clicked point
                                List<Feature> featureList = new ArrayList<>();
                                // The matching feature is replaced with a new one at the click and
                                // its row is updated. Every feature is then tagged MARKER_ICON,
                                // which also clears the highlight, and the list is swapped in
                                // whole.
                                for (Feature feature : photosFeatureList) {
                                    if (modifiedFeature.properties().get("photoId").equals(feature.getProperty("photoId"))) {
                                        feature = Feature.fromGeometry(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
                                        feature.addProperty("photoId", modifiedFeature.properties().get("photoId"));
                                        feature.addStringProperty("type", MARKER_ICON);
                                        Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(modifiedFeature.properties().get("photoId").getAsString())).querySingle();
                                        if (photo != null) {
                                            photo.setLongitude(point.getLongitude());
                                            photo.setLatitude(point.getLatitude());
                                            photo.update();
                                        }
                                    }
                                    feature.addStringProperty("type", MARKER_ICON);
                                    featureList.add(feature);
                                }
                                modifiedFeature = null;
                                photoPreview.setVisibility(View.GONE);
                                photosFeatureList = featureList;
                                ((GeoJsonSource) loadedMapStyle.getSource("markers")).setGeoJson(FeatureCollection.fromFeatures(photosFeatureList));
                            }
                        } else {
                            // Single-point mode: the click moves the one marker and becomes the
                            // fallback point. addMarker also starts a fresh address lookup, and
                            // the camera is not moved.
                            clickedLat = point.getLatitude();
                            clickedLng = point.getLongitude();
                            addMarker(point.getLatitude(), point.getLongitude(), false);
                        }
                        return true;
                    }
                });
            }
        });

        // Only logs the id of any image a layer asks for that the style lacks, for example a
        // feature "type" with no matching addImage.
        mapView.addOnStyleImageMissingListener(new MapView.OnStyleImageMissingListener() {
            @Override
            public void onStyleImageMissing(@NonNull String id) {
                com.inverce.mod.core.Log.e("missing icon", id);
            }
        });

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (protocolId == -1) {
                protocolId = getArgumentInt("protocolId", protocolId);
                dynamicProtocolId = getArgumentInt("dynamicProtocolId", dynamicProtocolId);
                fieldId = getArgumentLong("fieldId", fieldId);
                protocolType = getArgumentString("protocolType", protocolType);
                photoNumber = getArgumentString("photoNumber", photoNumber);
                if (getArgumentString("clickedLat", null) != null) {
                    clickedLat = Double.parseDouble(getArgumentString("clickedLat", null));
                    clickedLng = Double.parseDouble(getArgumentString("clickedLng", null));
                }
                isSeries = getArgumentBoolean("isSeries", isSeries);
                documentTmpPath = getArgumentString("documentTmpPath", documentTmpPath);
                documentName = getArgumentString("documentName", documentName);
                locationSwitchValue = getArgumentBoolean("locationSwitchValue", locationSwitchValue);
            }
        }
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent, so this branch also runs when neither id
            // was saved. The defaulted getters then give -1 and "", while isSeries, the clicked
            // point and the document fields come from the bundle.
            if (savedInstanceState.getInt("protocolId") > -1) {
                protocolId = savedInstanceState.getInt("protocolId", -1);
                dynamicProtocolId = savedInstanceState.getInt("dynamicProtocolId", -1);
                fieldId = savedInstanceState.getLong("fieldId", -1);
                protocolType = savedInstanceState.getString("protocolType", "");
                photoNumber = savedInstanceState.getString("photoNumber");
                // onSaveInstanceState always writes the clicked point, so after any recreation an
                // unset point comes back as "0.0" and parses to 0.
                if (savedInstanceState.getString("clickedLat", null) != null) {
                    clickedLat = Double.parseDouble(savedInstanceState.getString("clickedLat", null));
                    clickedLng = Double.parseDouble(savedInstanceState.getString("clickedLng", null));
                }
                isSeries = savedInstanceState.getBoolean("isSeries");
                documentTmpPath = savedInstanceState.getString("documentTmpPath");
                documentName = savedInstanceState.getString("documentName");
            }
            if (savedInstanceState.getBoolean("isSearchViewExpanded")) {
                searchViewExpanded = true;
            } else {
                searchViewExpanded = false;
            }
            selectedMap = savedInstanceState.getString("selectedMap", "VECTOR");
            mapChanged = savedInstanceState.getBoolean("mapChanged", false);
            locationSwitchValue = savedInstanceState.getBoolean("locationSwitchValue", locationSwitchValue);
        }
        // Marks the vector map as available in this user's "map-status-<email>" preferences each
        // time the fragment is created.
        User user = CurrentUserUtils.getUser();
        if (user != null) {
            SharedPreferences sharedPreferences = IM.context().getSharedPreferences("map-status-" + user.getEmail(), Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("osm", true).apply();
        }
    }

    @Override
    public void onResume() {
        // MapView lifecycle calls are forwarded one for one. Registering on EventBus here and
        // unregistering in onPause limits the back, connection and search-result handlers to the
        // resumed state and avoids registering twice, which EventBus rejects.
        super.onResume();
        mapView.onResume();
        EventBus.getDefault().register(this);
        if (getActions() != null) {
            getActions().bottomBar().hide();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onPause() {
        // Cancelling the upload here stops it from running on after the fragment stops being
        // shown.
        super.onPause();
        mapView.onPause();
        EventBus.getDefault().unregister(this);
        if (createDocument != null) {
            createDocument.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mapView can be null if the view was never created. Protocol keys are written only when
        // one of the ids is set, and the rest always are.
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
        if (protocolId > -1 || dynamicProtocolId > -1) {
            outState.putInt("protocolId", protocolId);
            outState.putInt("dynamicProtocolId", dynamicProtocolId);
            outState.putLong("fieldId", fieldId);
            outState.putString("protocolType", protocolType);
            outState.putString("photoNumber", photoNumber);
        }
        outState.putString("clickedLat", String.valueOf(clickedLat));
        outState.putString("clickedLng", String.valueOf(clickedLng));
        outState.putBoolean("isSeries", isSeries);
        outState.putString("documentTmpPath", documentTmpPath);
        outState.putString("documentName", documentName);
        // Stores whether search is open, so onCreate can set searchViewExpanded and initSearch can
        // hide the back button after recreation.
        if (searchInput != null && !searchInput.isIconified()) {
            outState.putBoolean("isSearchViewExpanded", true);
        } else {
            outState.putBoolean("isSearchViewExpanded", false);
        }
        outState.putString("selectedMap", selectedMap);
        outState.putBoolean("mapChanged", mapChanged);
        outState.putBoolean("locationSwitchValue", locationSwitchValue);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Shows the busy animation once and hands off to startSnapShot. The flag makes repeated taps
     * harmless until the save finishes or fails.
     */
    private void takeScreenshot() {
        if (!hasStartedSnapshotGeneration) {
            hasStartedSnapshotGeneration = true;
            if (getActions() != null) {
                getActions().showAnimation();
            }
            LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
            int measuredHeight = mapView.getMeasuredHeight();
            int width = mapView.getMeasuredWidth();
            startSnapShot(latLngBounds, measuredHeight, width);
        }
    }

    private void startSnapShot(LatLngBounds latLngBounds, int measuredHeight, int width) {
        // map.snapshot renders the current view into a bitmap asynchronously, and saveScreenshot
        // gets it in the callback. Without a visible marker, the flag and animation are reset so
        // the user can pan back and try again.
        if (isMarkerVisible()) {
            map.snapshot(new MapboxMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    saveScreenshot(snapshot);
                }
            });
        } else {
            hasStartedSnapshotGeneration = false;
            if (getActions() != null) {
                getActions().hideAnimation();
            }
            Toast.makeText(getActivity(), getString(R.string.fragment_pdf_satellite_marker_not_visible), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the markers source content with this one point and makes it the current location.
     * It then starts an address lookup and, when isCenterCamera is true, centers at zoom 15.
     * Callers pass true for the start point and false for taps and search results.
     */
    private void addMarker(double latitude, double longitude, boolean isCenterCamera) {
        currentLocation = new LatLng(latitude, longitude);
        try {
            // The lookup is asynchronous. addressObj is cleared when it starts and is set only
            // from a reply for the current point.
            fetchLocationAddress();
        } catch (Exception e) {

        }
        if (isCenterCamera) {
            CameraPosition position = new CameraPosition.Builder().target(currentLocation).zoom(15).build();
            map.setCameraPosition(position);
        }
        List<Feature> featuresTmp = new ArrayList<>();
        Feature fPoint = Feature.fromGeometry(Point.fromLngLat(longitude, latitude));
        fPoint.addStringProperty("type", MARKER_ICON);
        featuresTmp.add(fPoint);
        // Skipped while no style is loaded; an error here is only logged.
        try {
            if (loadedMapStyle != null && loadedMapStyle.getSource("markers") != null) {
                ((GeoJsonSource) loadedMapStyle.getSource("markers")).setGeoJson(FeatureCollection.fromFeatures(featuresTmp));
            }
        } catch (Exception e) {
            com.inverce.mod.core.Log.e("map is still loading", e.getMessage());
        }
    }

    /**
     * Series mode builds one feature per series photo. Non-series mode places one marker chosen in
     * priority order: the clicked point, then the dynamic protocol's saved coordinates, then the
     * device location. With none of these, no marker is drawn.
     */
    private void startLocation() {
        if (isSeries) {
            List<Photo> photoList = SQLite.select().from(Photo.class).where(Photo_Table.isSeries.eq(true)).queryList();
            photosFeatureList = new ArrayList<>();
            for (Photo photo : photoList) {
                // A photo at exactly 0,0 counts as unlocated. It takes the device location, else
                // the clicked point, and is written back so later queries see a position.
                if (photo.getLatitude() == 0 && photo.getLongitude() == 0) {
                    Location location = getActions().getCurrentLocation();
                    if (location != null) {
                        photo.setLatitude(location.getLatitude());
                        photo.setLongitude(location.getLongitude());
                        photo.update();
                        Feature fPoint = Feature.fromGeometry(Point.fromLngLat(photo.getLongitude(), photo.getLatitude()));
                        fPoint.addStringProperty("photoId", photo.getImageFilePath());
                        fPoint.addStringProperty("type", MARKER_ICON);
                        photosFeatureList.add(fPoint);
                        latLngListOfPhotos.add(new LatLng(photo.getLatitude(), photo.getLongitude()));
                    } else {
                        // With neither source available, the photo gets no feature and the
                        // no-photos row is shown, so the next map tap assigns it a location.
                        if (Double.isNaN(clickedLng) || clickedLng == 0 || clickedLng == 0) {
                            noPhotosRL.setVisibility(View.VISIBLE);
                        } else {
                            photo.setLatitude(clickedLat);
                            photo.setLongitude(clickedLng);
                            photo.update();
                            Feature fPoint = Feature.fromGeometry(Point.fromLngLat(photo.getLongitude(), photo.getLatitude()));
                            fPoint.addStringProperty("photoId", photo.getImageFilePath());
                            fPoint.addStringProperty("type", MARKER_ICON);
                            photosFeatureList.add(fPoint);
                            latLngListOfPhotos.add(new LatLng(photo.getLatitude(), photo.getLongitude()));
                        }
                    }
                } else {
                    Feature fPoint = Feature.fromGeometry(Point.fromLngLat(photo.getLongitude(), photo.getLatitude()));
                    fPoint.addStringProperty("photoId", photo.getImageFilePath());
                    fPoint.addStringProperty("type", MARKER_ICON);
                    photosFeatureList.add(fPoint);
                    latLngListOfPhotos.add(new LatLng(photo.getLatitude(), photo.getLongitude()));
                }
            }

            if (loadedMapStyle != null && loadedMapStyle.getSource("markers") != null) {
                ((GeoJsonSource) loadedMapStyle.getSource("markers")).setGeoJson(FeatureCollection.fromFeatures(photosFeatureList));
            }

            // One photo, or several all at the same coordinates, gives zoom 15 on that point.
            // Otherwise the camera eases over 500 ms to bounds around every photo with 550 px
            // padding.
            if (!latLngListOfPhotos.isEmpty()) {
                if (latLngListOfPhotos.size() == 1) {
                    CameraPosition camera = new CameraPosition.Builder().target(new LatLng(latLngListOfPhotos.get(0).getLatitude(),
                            latLngListOfPhotos.get(0).getLongitude())).
                            zoom(15).
                            build();
                    map.setCameraPosition(camera);
                } else {
                    // sameCord ends true only if every ordered pair matches exactly. For example,
                    // photos at A, A and B fail on the A/B pair, so the bounds branch runs.
                    boolean sameCord = true;
                    for (int i = 0; i < latLngListOfPhotos.size(); i++) {
                        for (int j = 0; j < latLngListOfPhotos.size(); j++) {
                            if (i != j) {
                                sameCord = sameCord && latLngListOfPhotos.get(i).getLatitude() == latLngListOfPhotos.get(j).getLatitude() && latLngListOfPhotos.get(i).getLongitude() == latLngListOfPhotos.get(j).getLongitude();
                            }
                        }
                    }

                    if (sameCord) {
                        CameraPosition camera = new CameraPosition.Builder().target(new LatLng(latLngListOfPhotos.get(0).getLatitude(),
                                latLngListOfPhotos.get(0).getLongitude())).
                                zoom(15).
                                build();
                        map.setCameraPosition(camera);
                    } else {
                        LatLngBounds latLngBounds = new LatLngBounds.Builder()
                                .includes(latLngListOfPhotos)
                                .build();
                        map.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 550), 500);
                    }
                }
            }
            // With at least two features the switch row appears. If the saved switch value is on,
            // the list collapses to one shared point as in the switch listener, but no Photo rows
            // are written here, and the camera centers on that point at its current zoom.
            if (photosFeatureList != null && photosFeatureList.size() > 1) {
                locationSwitchRL.setVisibility(View.VISIBLE);
                if (locationSwitchValue) {
                    photosFeatureListCopy = new ArrayList<>(photosFeatureList);
                    photosFeatureList = new ArrayList<>();
                    Location location = getActions().getCurrentLocation();
                    if (location == null) {
                        if (Double.isNaN(clickedLng) || clickedLng == 0 || clickedLng == 0) {
                            noPhotosRL.setVisibility(View.VISIBLE);
                            return;
                        }
                        Feature fPoint = Feature.fromGeometry(Point.fromLngLat(clickedLng, clickedLat));
                        fPoint.addStringProperty("type", MARKER_ICON);
                        photosFeatureList.add(fPoint);
                        CameraPosition position = new CameraPosition.Builder().target(new LatLng(clickedLat, clickedLng)).build();
                        map.setCameraPosition(position);
                    } else {
                        Feature fPoint = Feature.fromGeometry(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
                        fPoint.addStringProperty("type", MARKER_ICON);
                        photosFeatureList.add(fPoint);
                        CameraPosition position = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).build();
                        map.setCameraPosition(position);
                    }
                    if (loadedMapStyle != null && loadedMapStyle.getSource("markers") != null) {
                        ((GeoJsonSource) loadedMapStyle.getSource("markers")).setGeoJson(FeatureCollection.fromFeatures(photosFeatureList));
                    }
                }
            }
        } else {
            // A clicked point from the arguments or saved state wins over everything else and is
            // centered at zoom 15.
            if (!Double.isNaN(clickedLng) && clickedLng != 0 && clickedLng != 0) {
                addMarker(clickedLat, clickedLng, true);
                return;
            }
            // The dynamic protocol's coordinates are boxed and may be null; both must be set for
            // this marker to be used.
            if (dynamicProtocolId > -1 && (fieldId == null || fieldId == -1)) {
                DynamicProtocolData dynamicProtocolData = SQLite.select().from(DynamicProtocolData.class).where(DynamicProtocolData_Table.localId.eq(dynamicProtocolId)).querySingle();
                if (dynamicProtocolData != null) {
                    if (dynamicProtocolData.getLatitude() != null && dynamicProtocolData.getLongitude() != null) {
                        addMarker(dynamicProtocolData.getLatitude(), dynamicProtocolData.getLongitude(), true);
                        return;
                    }
                }
            }
            if (getActions() != null) {
                Location location = getActions().getCurrentLocation();
                if (location != null) {
                    addMarker(location.getLatitude(), location.getLongitude(), true);
                }
            }
        }
    }

    private void saveScreenshot(Bitmap snapshot) {
        // The file name encodes the target and is overwritten on each capture: protocolId 12 gives
        // satellite_12.png, and dynamic id 5 with field 33 gives satellite_5dynamicProtocol33.png.
        // In document mode protocolId stays -1, giving satellite_-1.png.
        String fieldIdentify = protocolId + "";
        if (dynamicProtocolId > -1) {
            fieldIdentify = dynamicProtocolId + "dynamicProtocol" + fieldId;
        }

        File file = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + fieldIdentify + ".png");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect. The bitmap is recycled once
        // encoded and must not be used afterwards.
        snapshot.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        byte[] bitmapdata = bytes.toByteArray();
        snapshot.recycle();

        try {
            // The stream is closed in finally even when the write fails. The IOException then
            // reaches the outer catch, which resets the flag and animation.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            try {
                bos.write(bitmapdata);
                bos.flush();
            } finally {
                bos.close();
            }

            // Resetting here, before any database work, lets a later tap take a new snapshot even
            // if the navigation below fails.
            hasStartedSnapshotGeneration = false;
            if (getActions() != null) {
                getActions().hideAnimation();
            }

            // The dynamic branch is checked before protocolType, and document mode runs only when
            // protocolType matches no named type. Each named-type branch expects its row to exist;
            // a missing row throws NullPointerException, which the catch below logs.
            if (dynamicProtocolId > -1) {
                DynamicProtocolData dynamicProtocolData = SQLite.select().from(DynamicProtocolData.class).where(DynamicProtocolData_Table.localId.eq(dynamicProtocolId)).querySingle();
                if (dynamicProtocolData != null) {
                    dynamicProtocolData.setLatitude(currentLocation.getLatitude());
                    dynamicProtocolData.setLongitude(currentLocation.getLongitude());
                    dynamicProtocolData.update();
                }

                // FieldData is keyed by field id plus protocolDataId. An existing row gets the PNG
                // path as its value, and otherwise a new row is inserted with the same three
                // values.
                FieldData fieldData = SQLite.select().from(FieldData.class).where(FieldData_Table.id.eq(fieldId)).and(FieldData_Table.protocolDataId.eq(dynamicProtocolId)).querySingle();
                if (fieldData != null) {
                    fieldData.setValue(file.getAbsolutePath());
                    fieldData.update();
                } else {
                    fieldData = new FieldData();
                    fieldData.setFieldId(fieldId);
                    fieldData.setProtocolDataId(dynamicProtocolId);
                    fieldData.setValue(file.getAbsolutePath());
                    fieldData.save();
                }
            } else if (protocolType.equals("ALB")) {
                // This type and the next store only coordinates and the satellite flag, with no
                // address.
                Protocol protocol = SQLite.select().from(Protocol.class).where(Protocol_Table.id.eq(protocolId)).querySingle();
                protocol.setLatitude(currentLocation.getLatitude());
                protocol.setLongitude(currentLocation.getLongitude());
                protocol.setHasSatelliteImage(true);
                protocol.update();
            } else if (protocolType.equals("NOKIA")) {
                NokiaProtocol protocol = SQLite.select().from(NokiaProtocol.class).where(NokiaProtocol_Table.id.eq(protocolId)).querySingle();
                protocol.setLatitude(currentLocation.getLatitude());
                protocol.setLongitude(currentLocation.getLongitude());
                protocol.setHasSatelliteImage(true);
                protocol.update();
            } else if (protocolType.equals("ENACO")) {
                EnacoProtocol protocol = SQLite.select().from(EnacoProtocol.class).where(EnacoProtocol_Table.id.eq(protocolId)).querySingle();
                protocol.setLatitude(currentLocation.getLatitude());
                protocol.setLongitude(currentLocation.getLongitude());
                protocol.setHasSatelliteImage(true);
                // Same key rules as the dynamic save: empty or absent keys become null and city
                // falls back to "address". This type stores no postal code.
                if (addressObj != null) {
                    if (addressObj.get("streetNumber") != null && !addressObj.get("streetNumber").isJsonNull() && !addressObj.get("streetNumber").getAsString().isEmpty()) {
                        protocol.setAddressOfTheParcelNo(addressObj.get("streetNumber").getAsString());
                    } else {
                        protocol.setAddressOfTheParcelNo(null);
                    }

                    if (addressObj.get("route") != null && !addressObj.get("route").isJsonNull() && !addressObj.get("route").getAsString().isEmpty()) {
                        protocol.setAddressOfTheParcelStreet(addressObj.get("route").getAsString());
                    } else {
                        protocol.setAddressOfTheParcelStreet(null);
                    }

                    if (addressObj.get("locality") != null && !addressObj.get("locality").isJsonNull() && !addressObj.get("locality").getAsString().isEmpty()) {
                        protocol.setAddressOfTheParcelCity(addressObj.get("locality").getAsString());
                    } else {
                        protocol.setAddressOfTheParcelCity(null);
                        if (addressObj.get("address") != null && !addressObj.get("address").isJsonNull() && !addressObj.get("address").getAsString().isEmpty()) {
                            protocol.setAddressOfTheParcelCity(addressObj.get("address").getAsString());
                        }
                    }
                }
                protocol.update();
            } else if (protocolType.equals("NOLDOR")) {
                NoldorProtocol noldorProtocol = SQLite.select().from(NoldorProtocol.class).where(NoldorProtocol_Table.id.eq(protocolId)).querySingle();
                noldorProtocol.setLatitude(currentLocation.getLatitude());
                noldorProtocol.setLongitude(currentLocation.getLongitude());
                noldorProtocol.setHasSatelliteImage(true);
                // Adds house number, street, city and postal code. An absent addressObj leaves
                // those fields untouched while coordinates and the flag are still written.
                if (addressObj != null) {
                    if (addressObj.get("streetNumber") != null && !addressObj.get("streetNumber").isJsonNull() && !addressObj.get("streetNumber").getAsString().isEmpty()) {
                        noldorProtocol.setHouseNumber(addressObj.get("streetNumber").getAsString());
                    } else {
                        noldorProtocol.setHouseNumber(null);
                    }

                    if (addressObj.get("route") != null && !addressObj.get("route").isJsonNull() && !addressObj.get("route").getAsString().isEmpty()) {
                        noldorProtocol.setStreet(addressObj.get("route").getAsString());
                    } else {
                        noldorProtocol.setStreet(null);
                    }

                    if (addressObj.get("locality") != null && !addressObj.get("locality").isJsonNull() && !addressObj.get("locality").getAsString().isEmpty()) {
                        noldorProtocol.setCity(addressObj.get("locality").getAsString());
                    } else {
                        noldorProtocol.setCity(null);
                        if (addressObj.get("address") != null && !addressObj.get("address").isJsonNull() && !addressObj.get("address").getAsString().isEmpty()) {
                            noldorProtocol.setCity(addressObj.get("address").getAsString());
                        }
                    }

                    if (addressObj.get("postalCode") != null && !addressObj.get("postalCode").isJsonNull() && !addressObj.get("postalCode").getAsString().isEmpty()) {
                        noldorProtocol.setPostalCode(addressObj.get("postalCode").getAsString());
                    } else {
                        noldorProtocol.setPostalCode(null);
                    }
                }
                noldorProtocol.update();
            } else if (protocolType.equals("BORTOLAZZI")) {
                BortolazziProtocol bortolazziProtocol = SQLite.select().from(BortolazziProtocol.class).where(BortolazziProtocol_Table.id.eq(protocolId)).querySingle();
                bortolazziProtocol.setLatitude(currentLocation.getLatitude());
                bortolazziProtocol.setLongitude(currentLocation.getLongitude());
                bortolazziProtocol.setHasSatelliteImage(true);
                if (addressObj != null) {
                    if (addressObj.get("streetNumber") != null && !addressObj.get("streetNumber").isJsonNull() && !addressObj.get("streetNumber").getAsString().isEmpty()) {
                        bortolazziProtocol.setHouseNumber(addressObj.get("streetNumber").getAsString());
                    } else {
                        bortolazziProtocol.setHouseNumber(null);
                    }

                    if (addressObj.get("route") != null && !addressObj.get("route").isJsonNull() && !addressObj.get("route").getAsString().isEmpty()) {
                        bortolazziProtocol.setStreet(addressObj.get("route").getAsString());
                    } else {
                        bortolazziProtocol.setStreet(null);
                    }

                    if (addressObj.get("locality") != null && !addressObj.get("locality").isJsonNull() && !addressObj.get("locality").getAsString().isEmpty()) {
                        bortolazziProtocol.setCity(addressObj.get("locality").getAsString());
                    } else {
                        bortolazziProtocol.setCity(null);
                        if (addressObj.get("address") != null && !addressObj.get("address").isJsonNull() && !addressObj.get("address").getAsString().isEmpty()) {
                            bortolazziProtocol.setCity(addressObj.get("address").getAsString());
                        }
                    }

                    if (addressObj.get("postalCode") != null && !addressObj.get("postalCode").isJsonNull() && !addressObj.get("postalCode").getAsString().isEmpty()) {
                        bortolazziProtocol.setPostalCode(addressObj.get("postalCode").getAsString());
                    } else {
                        bortolazziProtocol.setPostalCode(null);
                    }
                }
                bortolazziProtocol.update();
            } else if (documentTmpPath != null) {
                saveDocument();
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The three address-writing types get their own confirmation text, and every
                    // other flow gets the generic satellite message.
                    if (protocolType.equals("ENACO") || protocolType.equals("NOLDOR") || protocolType.equals("BORTOLAZZI")) {
                        Toast.makeText(getActivity(), getString(R.string.fragment_pdf_saved_enaco), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.fragment_pdf_saved_satellite), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The doodle editor opens on the new image, with the dynamic ids or the protocol id,
            // type and photo number.
            if (dynamicProtocolId > -1) {
                getActions().navigateTo(EditPhotoFragmentDoodle.newInstance(dynamicProtocolId, fieldId), false);
            } else {
                getActions().navigateTo(EditPhotoFragmentDoodle.newInstance(protocolId, protocolType, photoNumber), false);
            }

        } catch (Exception e) {
            // Any failure during writing or saving ends here. There is no navigation, and the
            // reset flag and hidden animation let the user try again.
            com.inverce.mod.core.Log.e("Snapshot error: ", e.getMessage());
            hasStartedSnapshotGeneration = false;
            if (getActions() != null) {
                getActions().hideAnimation();
            }
        }
    }

    void saveDocument() {
        // Form parts: "file" with documentName as its file name, then the marker's latitude and
        // longitude as decimal strings, for example 48.1 becomes "48.1". currentLocation must be
        // set, which the visibility check before the snapshot ensures.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType((MultipartBody.FORM));
        File file = new File(documentTmpPath);
        builder.addFormDataPart("file", documentName, RequestBody.create(MediaType.parse("multipart/form-data"), file));
        builder.addFormDataPart("latitude", String.valueOf(currentLocation.getLatitude()));
        builder.addFormDataPart("longitude", String.valueOf(currentLocation.getLongitude()));
        MultipartBody requestBody = builder.build();
        // Kept in a field so onPause can cancel it.
        createDocument = Rest.getRest().createDocument(requestBody);
        createDocument.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Cleared first so a later onPause does not cancel a call that has already
                // finished.
                createDocument=null;
                try {
                    // A 2xx reply goes to the gallery. Any other status shows a toast and a dialog
                    // with the code, the "date" header, the status message and the error body, and
                    // a body that cannot be read is simply left out.
                    if (response.isSuccessful()) {
                        Toast.makeText(getActivity(), getString(R.string.document_upload_success), Toast.LENGTH_SHORT).show();
                        getActions().navigateTo(GalleryFragment.newInstance(false), false);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.document_upload_failed), Toast.LENGTH_SHORT).show();
                        AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                        alertDialog.setTitle(getString(R.string.document_upload_failed));
                        String errorText = "";
                        try {
                            errorText = " " + response.errorBody().string();
                        } catch (Exception e) {
                        }
                        alertDialog.setMessage("Response status: " + response.code() + "\n" + "Date: " + response.headers().get("date") + "\nMessage: " + response.message() + errorText);
                        alertDialog.show();
                    }
                } catch (Exception e) {
                    com.inverce.mod.core.Log.e("error", e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable e) {
                createDocument=null;
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                    alertDialog.setTitle(getString(R.string.document_upload_failed));
                    try {
                        alertDialog.setMessage("Exception: " + e.toString());
                    } catch (Exception ex) {
                        alertDialog.setMessage("Exception: " + ex.toString());
                    }
                    if (getActions() != null) {
                        getActions().hideAnimation();
                    }
                    alertDialog.show();
                } catch (Exception ex) {
                    com.inverce.mod.core.Log.e("error", ex.getMessage());
                }
            }
        });
    }

    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        if (listSearchLayout.getVisibility() == View.VISIBLE) {
            if (mAdapter != null) {
                mAdapter.clearList();
            }
            if (searchInput.getQuery().length() > 0) {
                searchInput.setQuery("", true);
                mAdapter = new MaptilerAdapter(IM.context(), R.layout.view_placesearch, new ArrayList<>());
                mRecyclerView.setAdapter(mAdapter);
            }
            mAdapter.notifyDataSetChanged();
            listSearchLayout.setVisibility(View.GONE);
            searchInput.setIconified(true);
            fadeOut.start();
            backButton.setVisibility(View.VISIBLE);
            searchInput.onActionViewCollapsed();
            addLocation.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.VISIBLE);
            radioGroup.setVisibility(View.VISIBLE);
            if (showNoPhotosRL) {
                noPhotosRL.setVisibility(View.VISIBLE);
            }
            if (showLocationSwitchRL) {
                locationSwitchRL.setVisibility(View.VISIBLE);
            }
        } else {
            if (getActions() != null) {
                showBackDialog();
            }
        }
    }

    private void showBackDialog() {
        // In document mode the title and message are replaced. "cancel" sits on the positive
        // button and does nothing. "ok" on the negative button deletes this user's unfinished
        // series photos for the current project before leaving.
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(IM.context());
        alertDialog.setTitle(IM.context().getResources().getString(R.string.PHOTO_WIZARD_BACK_ACTION_DIALOG_TITLE));
        alertDialog.setMessage(IM.context().getResources().getString(R.string.PHOTO_WIZARD_BACK_ACTION_DIALOG_TEXT));
        if (documentTmpPath != null) {
            alertDialog.setTitle(IM.context().getResources().getString(R.string.document_dialog_title));
            alertDialog.setMessage(IM.context().getResources().getString(R.string.document_dialog_text));
        }
        alertDialog.setPositiveButton(IM.context().getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.setNegativeButton(IM.context().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        User user = CurrentUserUtils.getUser();
                        if (user != null) {
                            // drop the unfinished series photos
                            List<Photo> claimPhotoList = SQLite.select().from(Photo.class).where(Photo_Table.userEmail.eq(user.getEmail()))
                                    .and(Photo_Table.projectCode.eq(user.getProjectCode()))
                                    .and(Photo_Table.finished.eq(false)).and(Photo_Table.isSeries.eq(true))
                                    .queryList();
                            for (Photo photo : claimPhotoList) {
                                photo.delete();
                            }
                        }
                        navigateToProtocolView();
                    }
                });
        alertDialog.show();
    }

    private void navigateToProtocolView() {
        // Clears the series flag on all remaining photos before leaving, so the next series query
        // starts empty. Routing follows the protocol type, then the dynamic id, then the gallery
        // for an empty type. A non-empty unknown type with no dynamic id navigates nowhere.
        SQLite.update(Photo.class)
                .set(Photo_Table.isSeries.eq(false))
                .where(Photo_Table.isSeries.eq(true))
                .execute();

        if (protocolType.equals("ALB")) {
            getActions().navigateTo(PDFFragment.newInstance(protocolId), false);
        } else if (protocolType.equals("NOKIA")) {
            getActions().navigateTo(NokiaProtocolFragment.newInstance(protocolId), false);
        } else if (protocolType.equals("ENACO")) {
            getActions().navigateTo(ENACOProtocol.newInstance(protocolId), false);
        } else if (protocolType.equals("NOLDOR")) {
            getActions().navigateTo(NoldorProtocolFragment.newInstance(protocolId), false);
        } else if (protocolType.equals("BORTOLAZZI")) {
            getActions().navigateTo(BortolazziProtocolFragment.newInstance(protocolId), false);
        } else {
            if (dynamicProtocolId > -1) {
                getActions().navigateTo(DynamicProtocolFragment.newInstance(dynamicProtocolId), false);
            } else if (protocolType.equals("")) {
                getActions().navigateTo(GalleryFragment.newInstance(false), false);
            }
        }
    }

    private boolean isMarkerVisible() {
        // Series mode always passes. Single-point mode needs a placed marker, a ready map and the
        // marker inside the visible bounds, so a marker panned off screen blocks saving with a
        // toast.
        if (isSeries || (currentLocation != null && map != null && (map.getProjection().getVisibleRegion().latLngBounds.contains(currentLocation)))) {
            return true;
        } else {
            return false;
        }
    }

    private void initSearch() {
        // Search uses the activity's searchable configuration and starts collapsed. Both fade
        // animators run for 800 ms on the result list.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchInput.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchInput.setClickable(false);
        searchInput.clearFocus();
        searchInput.setIconified(true);
        searchInput.setFitsSystemWindows(true);

        fadeOut = ObjectAnimator.ofFloat(listSearchLayout, "alpha", 0f, 0f);
        fadeOut.setDuration(800);
        fadeIn = ObjectAnimator.ofFloat(listSearchLayout, "alpha", 0f, 1f);
        fadeIn.setDuration(800);

        mAdapter = new MaptilerAdapter(IM.context(), R.layout.view_placesearch, new ArrayList<>());
        mRecyclerView.setAdapter(mAdapter);
        searchInput.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each non-empty change starts its own request on the thread pool, and each reply
                // replaces the adapter when it arrives.
                if (!newText.toString().equals("")) {
                    getOSMResults(newText.toString());
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });
        // The keyboard's Done action only hides the keyboard, and the event is consumed.
        searchViewET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Tools.hideSoftKeyboard(getContext(), getView());
                    return true;
                }
                return false;
            }
        });

        // Opening search hides the map and controls and records which overlay rows were showing.
        // mapView becomes INVISIBLE rather than GONE, so it keeps its size, and the list fades in
        // over 800 ms.
        searchInput.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton.setVisibility(View.GONE);
                addLocation.setVisibility(View.GONE);
                mapView.setVisibility(View.INVISIBLE);
                radioGroup.setVisibility(View.INVISIBLE);
                showNoPhotosRL = noPhotosRL.getVisibility() == View.VISIBLE;
                noPhotosRL.setVisibility(View.GONE);
                showLocationSwitchRL = locationSwitchRL.getVisibility() == View.VISIBLE;
                locationSwitchRL.setVisibility(View.INVISIBLE);
                if (listSearchLayout.getVisibility() == View.GONE) {
                    listSearchLayout.setVisibility(View.VISIBLE);
                }
                listSearchLayout.animate().alpha(1f).setDuration(800)
                        .withEndAction(() -> {
                        });
            }
        });
        if (searchViewExpanded) {
            backButton.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onConnectionChangeEvent(ConnectionChangeEvent event) {
        if (event.isConnected) {
            enableSearchView(searchInput, true);
        } else {
            enableSearchView(searchInput, false);
        }
    }

    /**
     * Recurses through child views because the SearchView nests its text field and buttons, and
     * disabling only the parent would leave them usable.
     */
    private void enableSearchView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableSearchView(group.getChildAt(idx), enabled);
            }
        }
    }

    public void fetchLocationAddress() {
        if (currentLocation != null) {
            // addressObj is assigned from the pool thread and read on the main thread when saving,
            // so a save before the reply arrives finds no address.
            addressObj = null;
            final LatLng requestedLocation = currentLocation;
            // The point is captured by reference. A reply is kept only if currentLocation is still
            // that same object, so a reply for an earlier tap is dropped after the marker moves.
            // Because addMarker makes a new LatLng each time, even a second tap on the same spot
            // drops the first reply.
            final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Call<JsonObject> call = Rest.getRest().getAddress(requestedLocation.getLatitude(), requestedLocation.getLongitude());
                    try {
                        Response<JsonObject> response;
                        // A blocking call on the pool thread; a null body or any exception leaves
                        // addressObj null.
                        response = call.execute();
                        JsonObject address = response.body();
                        if (address != null) {
                            if (requestedLocation == currentLocation) {
                                addressObj = address;
                            }
                        } else {
                            Log.e("Google", "Address obtain failed");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: 90, 180 or 270. An unreadable file, a
     * missing tag or any other orientation, including mirrored ones, gives 0.
     */
    public static int getExifOrientation(String filePath) {
        int degree = 0;
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            }
        }

        return degree;
    }

    private void initPointsLayer() {
        // Must be called exactly once on each newly loaded style, since adding an existing id
        // throws. The source starts empty. The layer takes each icon from the feature's "type",
        // draws it at half size, and lets icons overlap so no marker is hidden by collision.
        ArrayList<Feature> features = new ArrayList<>();
        loadedMapStyle.addSource(new GeoJsonSource("markers", FeatureCollection.fromFeatures(features)));
        SymbolLayer annotationsLayer = new SymbolLayer("markers-layer", "markers");
        annotationsLayer.setProperties(
                PropertyFactory.iconImage(Expression.get("type")),
                PropertyFactory.iconSize(0.5f),
                PropertyFactory.textIgnorePlacement(true),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.iconAllowOverlap(true)
        );
        loadedMapStyle.addLayer(annotationsLayer);
    }

    private void refreshMarkers() {
        // Refills the source after a style switch. Series mode shows photosFeatureList, which is
        // the shared point while the switch is on. Single-point mode shows one feature at
        // currentLocation, or nothing if no point is set.
        List<Feature> features = photosFeatureList;
        if (!isSeries) {
            features = new ArrayList<>();
            if (currentLocation != null) {
                Feature fPoint = Feature.fromGeometry(Point.fromLngLat(currentLocation.getLongitude(), currentLocation.getLatitude()));
                fPoint.addStringProperty("type", MARKER_ICON);
                features.add(fPoint);
            }
        }
        ((GeoJsonSource) loadedMapStyle.getSource("markers")).setGeoJson(FeatureCollection.fromFeatures(features));
    }

    private void getOSMResults(String searchKeyword) {

        // Runs the geocoding request on the thread pool with the keyword, the key, two flags and a
        // limit of 10. A null body does nothing, and results replace the adapter on the UI thread.
        final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Call<MaptilerResult> call = Rest.getRest().getMaptilerResults(searchKeyword, Tools.mapTilerKey, true, true, 10);
                try {
                    retrofit2.Response<MaptilerResult> response;
                    response = call.execute();
                    final MaptilerResult maptilerResult = response.body();
                    if (maptilerResult == null) {
                        return null;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            mAdapter = new MaptilerAdapter(IM.context(), R.layout.view_placesearch, maptilerResult.getFeatures());
                            mRecyclerView.setAdapter(mAdapter);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMaptilerAddressClicked(MaptilerAddressClicked maptilerAddressClicked) {
        List<LatLng> list = new ArrayList<>();
        if (maptilerAddressClicked != null) {
            list.add(new LatLng(maptilerAddressClicked.getAddress().getBbox().get(1), maptilerAddressClicked.getAddress().getBbox().get(0)));
            list.add(new LatLng(maptilerAddressClicked.getAddress().getBbox().get(3), maptilerAddressClicked.getAddress().getBbox().get(2)));
            searchInputCloseButton.performClick();
            listSearchLayout.setVisibility(View.GONE);
            fadeOut.start();
            backButton.setVisibility(View.VISIBLE);
            searchInput.onActionViewCollapsed();
            searchInputCloseButton.performClick();
            addLocation.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.VISIBLE);
            radioGroup.setVisibility(View.VISIBLE);
            if (showNoPhotosRL) {
                noPhotosRL.setVisibility(View.VISIBLE);
            }
            if (showLocationSwitchRL) {
                locationSwitchRL.setVisibility(View.VISIBLE);
            }
            Tools.hideSoftKeyboard(getContext(), getView());

            Tools.hideSoftKeyboard(getContext(), getView());
            // The camera eases over 500 ms to the result's bounds with 50 px padding. The marker
            // goes on the result's own point without re-centering, which also starts an address
            // lookup.
            LatLngBounds latLngBounds = new LatLngBounds.Builder().includes(list).build();
            map.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50), 500);
            clickedLat = maptilerAddressClicked.getAddress().getGeometry().latitude();
            clickedLng = maptilerAddressClicked.getAddress().getGeometry().longitude();
            addMarker(clickedLat, clickedLng, false);
        } else {
            // A null event only shows a toast; nothing on the map changes.
            Toast.makeText(getContext(), "something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An RxJava Action1 error callback that shows a location-error toast and logs the throwable.
     */
    private class ErrorHandler implements Action1<Throwable> {
        @Override
        public void call(Throwable throwable) {
            Toast.makeText(IM.context(), "Error occurred acquiring location.", Toast.LENGTH_SHORT).show();
            Log.d("FragmentMapboxMap", "Error occurred", throwable);
        }
    }
}
