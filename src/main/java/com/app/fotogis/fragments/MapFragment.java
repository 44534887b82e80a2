/*
 * Shows a Mapbox map with photo markers and server-defined map layers, plus place search, a vector
 * or satellite base-map switch, and a saved camera view. onCreateView binds the views and
 * listeners, then loads a style. Once the style is ready, getPhotos fetches photos on a worker
 * thread and then calls loadFolders. Results return as EventBus events, and their handlers rebuild
 * map sources, layers and list adapters on the UI thread. Those handlers share loadedMapStyle,
 * layers, folders and latLngListMain. Preference files named after the user's email hold the saved
 * view, the thumbnail switch and the base-map status.
 */
package com.app.fotogis.fragments;

import android.animation.ObjectAnimator;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.app.fotogis.R;
import com.app.fotogis.adapters.ExpandableListAdapter;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.custom.LayersAdapter;
import com.app.fotogis.custom.MaptilerAdapter;
import com.app.fotogis.model.MaptilerResult;
import com.app.fotogis.model.User;
import com.app.fotogis.modules.bus.events.ConnectionChangeEvent;
import com.app.fotogis.modules.bus.events.LayerClickedEvent;
import com.app.fotogis.modules.bus.events.LocationFetchedFromListenerEvent;
import com.app.fotogis.modules.bus.events.MaptilerAddressClicked;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.bus.events.ResponseLayersEvent;
import com.app.fotogis.modules.bus.events.ResponsePhotosEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inverce.mod.core.IM;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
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
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.mapbox.mapboxsdk.utils.BitmapUtils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOutlineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;

/**
 * The screen is a set of overlay states: the layer menu, the photo details pane and the search
 * list. Entering any of them hides some of the map controls (save, clear, my location, search,
 * thumbnail switch), and leaving it shows them again. The back button, the close buttons and
 * onBackPressedEvent repeat the same visibility lists. A control added to one state must be added
 * to every matching show and hide block.
 */
public class MapFragment extends BaseFragment {

    /**
     * Both animators are created in initSearch and animate the alpha of listSearchLayout. The
     * search close handler, the magnifier handler, onBackPressedEvent and onMaptilerAddressClicked
     * call start() on them, so initSearch must run before any of those can fire.
     */
    ObjectAnimator fadeOut;
    ObjectAnimator fadeIn;

    /**
     * Image id registered on each style in every onStyleLoaded callback. Images belong to a style,
     * so after each setStyle the id must be added again before the my-location symbol layer can
     * draw its icon.
     */
    private static final String MARKER_ICON = "MARKER_ICON";
    private RelativeLayout rlPhoto;
    ImageView photoImage;
    private Button clearStateBtn;
    /**
     * Id of the photo shown in the details pane. getPhoto sets it. The close button and
     * onBackPressedEvent clear it. onSaveInstanceState saves it, and onCreate restores it so that
     * onCreateView can reopen the pane with the same photo after a rotation.
     */
    private String photoImageString;
    private SwitchCompat switchUseThumbnails;
    private TextView switchTv;
    /**
     * True while the layer menu is slid in. The back button and onBackPressedEvent check it first
     * and close the menu instead of leaving the screen.
     */
    private boolean menuShown = false;
    /**
     * loadFolders sets this to false when the user has none of the region or map-layer read
     * permissions. Every block that shows the controls again checks it before making menuBtn
     * visible, so the menu stays hidden for such users.
     */
    private boolean canSeeLayers = true;
    /**
     * onCreate reads this from preferences and the switch listener updates it. The
     * style-image-missing listener reads it when deciding whether to fetch a thumbnail for a photo
     * marker. Images already added to the style stay in place after the switch is turned off.
     */
    private boolean showThumbnails = false;
    private RelativeLayout menuLayout;
    /**
     * getPhotos replaces this list on a worker thread, and showMarkersForPhotos reads it on the UI
     * thread. It is null until the first response and an empty list after a failed request.
     */
    private List<JsonObject> photos;
    /**
     * Top-level layer entries shown in layersListView. In this file the only entry added is the
     * regions pseudo-layer from addRegions. Each entry is a Gson object that is changed in place:
     * "visible", "loaded" and "latLngListIndex" are written onto it as the layer is toggled and
     * loaded.
     */
    private List<JsonObject> layers = new ArrayList<>();
    /**
     * Folder objects from the server. loadFolders replaces the contents in place, so the list
     * instance held by foldersAdapter stays the same. Each folder carries "mapLayers" and
     * "mapExternalLayers" arrays, and loadFolders adds "url" or "wms" to their entries.
     */
    private List<JsonObject> folders = new ArrayList<>();
    /**
     * loadLayerOnMap appends one vertex list per layer load and stores its index on the layer as
     * "latLngListIndex". onLayerClickedEvent uses that index to frame the layer. Nothing in this
     * file removes entries, so the list grows with each reload.
     */
    List<List<LatLng>> latLngListMain = new ArrayList<>();
    private ListView layersListView;
    private LayersAdapter layersAdapter;
    private Button saveStateBtn;
    private ExpandableListView foldersListView;
    private ExpandableListAdapter foldersAdapter;
    private Toast messageToast;
    private ImageButton myLocationBtn;
    /**
     * The style currently on the map. Each onStyleLoaded callback sets it, and it is null before
     * the first style loads. Several methods dereference it without a null check, so they rely on
     * a style having loaded first.
     */
    private Style loadedMapStyle;
    private SearchView searchInput;
    private RelativeLayout listSearchLayout;
    private ListView mRecyclerView;
    private RelativeLayout topBarRl;
    LinearLayoutManager llm;
    MaptilerAdapter mAdapter;
    private MapView mapView;
    private MapboxMap map;
    private ImageButton backButton;
    ImageView photoLocationButton;
    private Point photoCoordinates;
    private ImageButton closeDetailsBtn;
    private Button thumbnailBtn;
    private ImageButton menuBtn;
    private SegmentedGroup radioGroup;
    private RadioButton radioOSMVector;
    private RadioButton radioSatellite;
    private EditText searchViewET;
    private boolean searchViewExpanded = false;
    ImageView searchInputMagnifierButton;
    ImageView searchInputCloseButton;
    /**
     * Ids "cluster-0", "cluster-1" and "cluster-2" of the cluster circle layers, filled by
     * showMarkersForPhotos. The map click listener queries these layers before anything else, so
     * that a tap on a cluster zooms in rather than opening a photo.
     */
    private ArrayList<String> clusterList = new ArrayList<>();
    private Style.Builder osmStyleVector;
    private Style.Builder satelliteStyle;
    /**
     * Either "VECTOR" or "SATELLITE". onCreate restores it from the saved state. It selects the
     * style in onMapReady and sets the checked radio button. The radio handlers compare against
     * it, so tapping the already active base map does nothing.
     */
    private String selectedMap = "VECTOR";

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * The close button, the magnifier icon and the text field are found inside the SearchView by
     * their appcompat ids. This method must run before initSearch and setListeners, because both
     * attach listeners to these fields.
     */
    private void findViewsById(@NonNull View view) {
        mapView = view.findViewById(R.id.mapView);
        backButton = view.findViewById(R.id.fragment_map_back_button);
        photoLocationButton = view.findViewById(R.id.fragment_map_photo_location);
        closeDetailsBtn = view.findViewById(R.id.fragment_map_photo_image_back_button);
        menuBtn = view.findViewById(R.id.fragment_map_menu);
        myLocationBtn = view.findViewById(R.id.fragment_map_my_location);
        searchInput = view.findViewById(R.id.fragment_map_search_input);
        searchInputCloseButton = searchInput.findViewById(androidx.appcompat.R.id.search_close_btn);
        searchInputMagnifierButton = searchInput.findViewById(androidx.appcompat.R.id.search_mag_icon);
        searchViewET = searchInput.findViewById(androidx.appcompat.R.id.search_src_text);
        mRecyclerView = view.findViewById(R.id.fragment_map_list_search);
        listSearchLayout = view.findViewById(R.id.fragment_map_list_search_layout);
        menuLayout = view.findViewById(R.id.fragment_map_menu_rl);
        topBarRl = view.findViewById(R.id.fragment_map_top_bar_container);
        rlPhoto = view.findViewById(R.id.fragment_map_photo_image_rl);
        photoImage = view.findViewById(R.id.fragment_map_photo_image);
        layersListView = (ListView) view.findViewById(R.id.fragment_map_menu_listView);
        foldersListView = (ExpandableListView) view.findViewById(R.id.fragment_map_menu_lv_folders);
        saveStateBtn = (Button) view.findViewById(R.id.fragment_map_save_state);
        clearStateBtn = (Button) view.findViewById(R.id.fragment_map_clear_state);
        thumbnailBtn = (Button) view.findViewById(R.id.fragment_map_photo_preview_tooltip);
        switchUseThumbnails = view.findViewById(R.id.fragment_map_photo_preview_switch);
        switchTv = view.findViewById(R.id.fragment_map_photo_preview_switch_tv);
        radioGroup = view.findViewById(R.id.fragment_map_segmented);
        radioOSMVector = view.findViewById(R.id.fragment_map_radio_OSM_vector);
        radioSatellite = view.findViewById(R.id.fragment_map_radio_satellite);
    }

    /**
     * Wires every button, the thumbnail switch and the two base-map radio buttons. It runs once
     * per onCreateView, after findViewsById and initSearch.
     */
    private void setListeners() {
        photoLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Locale.ENGLISH forces a '.' decimal separator. A locale that uses commas would
                // print 52,5 and make the comma-separated geo URI ambiguous. ACTION_VIEW hands the
                // geo URI to whichever app on the device handles it.
                if (photoCoordinates != null) {
                    String format = String.format(Locale.ENGLISH, "geo:%f,%f", photoCoordinates.latitude(), photoCoordinates.longitude());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(format));
                    IM.context().startActivity(intent);
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is moved left by the top bar's width and faded out over 300 ms, then
                // the controls hidden by menuBtn are shown again. When the menu is already closed,
                // the back button leaves the screen instead.
                if (menuShown) {
                    menuLayout.animate().translationX(-topBarRl.getWidth()).alpha(0.0f).setDuration(300).start();
                    menuShown = false;
                    saveStateBtn.setVisibility(View.VISIBLE);
                    clearStateBtn.setVisibility(View.VISIBLE);
                    myLocationBtn.setVisibility(View.VISIBLE);
                    searchInput.setVisibility(View.VISIBLE);
                    thumbnailBtn.setVisibility(View.VISIBLE);
                    switchUseThumbnails.setVisibility(View.VISIBLE);
                    switchTv.setVisibility(View.VISIBLE);
                } else {
                    if (getActions() != null) {
                        getActions().navigateBack();
                    }
                }
            }
        });

        // Clearing photoImageString and photoCoordinates here stops onSaveInstanceState from
        // saving them, so the pane does not reopen after a rotation.
        closeDetailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlPhoto.setVisibility(View.GONE);
                saveStateBtn.setVisibility(View.VISIBLE);
                clearStateBtn.setVisibility(View.VISIBLE);
                myLocationBtn.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.VISIBLE);
                    if (canSeeLayers) {
                        menuBtn.setVisibility(View.VISIBLE);
                    }
                thumbnailBtn.setVisibility(View.VISIBLE);
                switchUseThumbnails.setVisibility(View.VISIBLE);
                switchTv.setVisibility(View.VISIBLE);
                photoImageString = null;
                photoCoordinates = null;
            }
        });

        // The controls are set to INVISIBLE rather than GONE, so they keep their layout space and
        // the surrounding layout does not shift while the menu is open.
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.setVisibility(View.VISIBLE);
                menuLayout.animate().translationX(0).alpha(1.0f).setDuration(300).start();
                menuShown = true;
                saveStateBtn.setVisibility(View.INVISIBLE);
                clearStateBtn.setVisibility(View.INVISIBLE);
                myLocationBtn.setVisibility(View.INVISIBLE);
                searchInput.setVisibility(View.INVISIBLE);
                thumbnailBtn.setVisibility(View.INVISIBLE);
                switchUseThumbnails.setVisibility(View.INVISIBLE);
                switchTv.setVisibility(View.INVISIBLE);
            }
        });

        // Centres the camera on the last known location at zoom 16. The first time it runs on a
        // given style, it also adds the "myLocation" GeoJSON source and a symbol layer that draws
        // MARKER_ICON there.
        myLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location location = getActions().getCurrentLocation();
                if (location != null) {
                    CameraPosition position = new CameraPosition.Builder()
                            .target(new LatLng(location.getLatitude(), location.getLongitude()))
                            .zoom(16)
                            .build();
                    map.setCameraPosition(position);
                    List<Feature> symbolLayerIconFeatureList = new ArrayList<>();

                    symbolLayerIconFeatureList.add(
                            Feature.fromGeometry(
                                    Point.fromLngLat(location.getLongitude(), location.getLatitude())));
                    // The source is only ever created here. onLocationFetchedFromListenerEvent
                    // updates it only if it already exists, so the location marker appears only
                    // after this button has been pressed. Later taps move the camera but leave the
                    // marker to the location events.
                    if (loadedMapStyle != null && loadedMapStyle.getSource("myLocation") == null) {
                        loadedMapStyle.addSource(new GeoJsonSource("myLocation", FeatureCollection.fromFeatures(symbolLayerIconFeatureList)));
                        SymbolLayer symbolLayer = new SymbolLayer("my-location-layer", "myLocation");
                        symbolLayer.setProperties(
                                iconImage(MARKER_ICON),
                                iconSize(1f),
                                textIgnorePlacement(true),
                                textAllowOverlap(true),
                                iconAllowOverlap(true));
                        loadedMapStyle.addLayer(symbolLayer);
                    }
                }
            }
        });

        // Works in two steps. If the query has text, the first tap clears it and swaps in an empty
        // adapter, which clears the result list. A tap with an empty query collapses the search
        // view and restores the map and all its controls.
        searchInputCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter != null) {
                    mAdapter.clearList();
                }
                // setQuery with submit set to true also runs the query listener. onQueryTextChange
                // ignores an empty string, so clearing the query starts no request.
                if(searchInput.getQuery().length() > 0){
                    searchInput.setQuery("", true);
                    mAdapter = new MaptilerAdapter(IM.context(), R.layout.view_placesearch, new ArrayList<>());
                    mRecyclerView.setAdapter(mAdapter);
                }else{
                    listSearchLayout.setVisibility(View.GONE);
                    searchInput.setIconified(true);
                    fadeOut.start();
                    backButton.setVisibility(View.VISIBLE);
                    mapView.setVisibility(View.VISIBLE);
                    if (canSeeLayers) {
                        menuBtn.setVisibility(View.VISIBLE);
                    }
                    saveStateBtn.setVisibility(View.VISIBLE);
                    clearStateBtn.setVisibility(View.VISIBLE);
                    myLocationBtn.setVisibility(View.VISIBLE);
                    thumbnailBtn.setVisibility(View.VISIBLE);
                    switchUseThumbnails.setVisibility(View.VISIBLE);
                    switchTv.setVisibility(View.VISIBLE);
                    radioGroup.setVisibility(View.VISIBLE);
                }
            }
        });
        // Hides the back button and fades the result list in over 800 ms.
        searchInputMagnifierButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton.setVisibility(View.GONE);
                fadeIn.start();
                listSearchLayout.setVisibility(View.VISIBLE);
            }
        });

        // The visible bounds are stored as their toString() text under the key "map-state-". The
        // style-loaded callbacks parse this text back later. Enabling clearStateBtn also serves as
        // the "saved view exists" flag that showMarkersForPhotos checks before moving the camera
        // on its own.
        saveStateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
                User user = CurrentUserUtils.getUser();
                if (user != null) {
                    IM.context().getSharedPreferences("map-state-" + user.getEmail(), Context.MODE_PRIVATE).edit()
                            .putString("map-state-", latLngBounds.toString()).apply();
                    clearStateBtn.setEnabled(true);
                    showToast(getString(R.string.fragment_map_state_saved));
                }
            }
        });

        thumbnailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast(getString(R.string.fragment_map_photo_preview_tooltip));
            }
        });

        // Removes the saved view and disables clearStateBtn. The next photo load can then frame
        // the photos again. commit() writes synchronously, unlike the apply() used when saving.
        clearStateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = CurrentUserUtils.getUser();
                if (user != null) {
                    IM.context().getSharedPreferences("map-state-" + user.getEmail(), Context.MODE_PRIVATE).edit()
                            .remove("map-state-").commit();
                    clearStateBtn.setEnabled(false);
                    showToast(getString(R.string.fragment_map_state_cleared));
                }
            }
        });


        // Saves the new switch value for the current user. onCreate reads it back on the next
        // creation.
        switchUseThumbnails.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showThumbnails = isChecked;
            User user = CurrentUserUtils.getUser();
            if (user != null) {
                IM.context().getSharedPreferences("map-thumbnails-" + user.getEmail(), Context.MODE_PRIVATE).edit()
                        .putBoolean("map-thumbnails-", showThumbnails).apply();
            }
        });

        // Swaps the base map to the satellite style and keeps the app's own sources and layers. It
        // takes the current sources and layers, removes them from the old style, loads the new
        // style, and re-adds them in the load callback.
        radioSatellite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedMap.equals("SATELLITE")) {

                    // Both radio buttons stay disabled until onStyleLoaded. This stops a second
                    // switch from starting while this style is still loading and while the
                    // snapshot lists are waiting to be re-added.
                    radioSatellite.setEnabled(false);
                    radioOSMVector.setEnabled(false);
                    selectedMap = "SATELLITE";

                    // If no style has loaded yet, both lists stay empty and nothing is carried
                    // over to the new style.
                    List<Source> sources = new ArrayList<>();
                    List<Layer> layers = new ArrayList<>();
                    if (loadedMapStyle != null) {
                        sources = loadedMapStyle.getSources();
                        layers = loadedMapStyle.getLayers();
                    }
                    // Layers are removed before sources because a source that a layer still uses
                    // cannot be removed.
                    for (Layer layer : layers) {
                        loadedMapStyle.removeLayer(layer);
                    }
                    for (Source source : sources) {
                        loadedMapStyle.removeSource(source);
                    }

                    List<Source> finalSources = sources;
                    List<Layer> finalLayers = layers;
                    map.setStyle(satelliteStyle, new Style.OnStyleLoaded() {
                        @Override
                        public void onStyleLoaded(@NonNull Style style) {
                            radioSatellite.setEnabled(true);
                            radioOSMVector.setEnabled(true);
                            style.setTransition(new TransitionOptions(0, 0, false));
                            loadedMapStyle = style;
                            loadedMapStyle.addImage(MARKER_ICON,
                                    BitmapUtils.getBitmapFromDrawable(ContextCompat.getDrawable(IM.context().getApplicationContext(),
                                            R.drawable.ic_logo_icon_foto_gis)));

                            // Sources with these four ids are skipped, because the newly loaded
                            // style supplies its own. Everything else is re-added, such as
                            // "photos", "myLocation" and the per-layer sources. If a source with
                            // the same id already exists, addSource throws, and the error is only
                            // logged.
                            for (Source source : finalSources) {
                                if (!source.getId().equals("maptiler_planet")
                                        && !source.getId().equals("satellite")
                                        && !source.getId().equals("com.mapbox.annotations")
                                        && !source.getId().equals("maptiler_attribution")) {
                                    try {
                                        loadedMapStyle.addSource(source);
                                    } catch (Exception e) {
                                        Log.e("MapFragment", "source exits " + e.getMessage());
                                    }
                                }
                            }

                            // Layers are re-added in their original order, which keeps their
                            // drawing order. The checks skip layers with the ids
                            // "maptiler_planet", "satellite" or "Satellite", fill, symbol and line
                            // layers whose source is "maptiler_planet", and "Background". For
                            // example, "cluster-0" on "photos" is re-added, while a LineLayer on
                            // "maptiler_planet" is dropped.
                            for (Layer layer : finalLayers) {
                                if (!layer.getId().equals("maptiler_planet") && !layer.getId().equals("satellite")
                                        && !layer.getId().equals("Satellite")) {
                                    if (layer instanceof FillLayer &&
                                            (!(layer instanceof FillLayer) || ((FillLayer) layer).getSourceId().equals("maptiler_planet")))
                                        continue;
                                    if (layer instanceof SymbolLayer &&
                                            (!(layer instanceof SymbolLayer) || ((SymbolLayer) layer).getSourceId().equals("maptiler_planet")))
                                        continue;
                                    if (layer instanceof LineLayer &&
                                            (!(layer instanceof LineLayer) || ((LineLayer) layer).getSourceId().equals("maptiler_planet")))
                                        continue;
                                    if (layer.getId().equals("Background")) continue;
                                    try {
                                        loadedMapStyle.addLayer(layer);
                                    } catch (Exception e) {
                                        Log.e("MapFragment", "layer exits " + e.getMessage());
                                    }
                                }
                            }

                            // Records the satellite choice in the user's "map-status-"
                            // preferences. The vector handler below does not write this key.
                            User user = CurrentUserUtils.getUser();
                            if (user != null) {
                                IM.context().getSharedPreferences("map-status-" + user.getEmail(), Context.MODE_PRIVATE).edit()
                                        .putBoolean("satellite", true).apply();
                            }
                        }
                    });

                }
            }
        });

        // Same steps as the satellite handler, with the vector style as the target. The only
        // difference is that it writes no "map-status-" preference.
        radioOSMVector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedMap.equals("VECTOR")) {
                    radioSatellite.setEnabled(false);
                    radioOSMVector.setEnabled(false);
                    selectedMap = "VECTOR";

                    List<Source> sources = new ArrayList<>();
                    List<Layer> layers = new ArrayList<>();
                    if (loadedMapStyle != null) {
                        sources = loadedMapStyle.getSources();
                        layers = loadedMapStyle.getLayers();
                    }
                    for (Layer layer : layers) {
                        loadedMapStyle.removeLayer(layer);
                    }
                    for (Source source : sources) {
                        loadedMapStyle.removeSource(source);
                    }

                    List<Source> finalSources = sources;
                    List<Layer> finalLayers = layers;
                    map.setStyle(osmStyleVector, new Style.OnStyleLoaded() {
                        @Override
                        public void onStyleLoaded(@NonNull Style style) {
                    radioSatellite.setEnabled(true);
                    radioOSMVector.setEnabled(true);
                            style.setTransition(new TransitionOptions(0, 0, false));
                            loadedMapStyle = style;
                            loadedMapStyle.addImage(MARKER_ICON,
                                    BitmapUtils.getBitmapFromDrawable(ContextCompat.getDrawable(IM.context().getApplicationContext(),
                                            R.drawable.ic_logo_icon_foto_gis)));

                            for (Source source : finalSources) {
                                if (!source.getId().equals("maptiler_planet")
                                        && !source.getId().equals("satellite")
                                        && !source.getId().equals("com.mapbox.annotations")
                                        && !source.getId().equals("maptiler_attribution")) {
                                    try {
                                        loadedMapStyle.addSource(source);
                                    } catch (Exception e) {
                                        Log.e("MapFragment", "source exits " + e.getMessage());
                                    }
                                }
                            }

                            for (Layer layer : finalLayers) {
                                if (!layer.getId().equals("maptiler_planet") && !layer.getId().equals("satellite") && !layer.getId().equals("Satellite")) {
                                    if (layer instanceof FillLayer &&
                                            (!(layer instanceof FillLayer) || ((FillLayer) layer).getSourceId().equals("maptiler_planet")))
                                        continue;
                                    if (layer instanceof SymbolLayer &&
                                            (!(layer instanceof SymbolLayer) || ((SymbolLayer) layer).getSourceId().equals("maptiler_planet")))
                                        continue;
                                    if (layer instanceof LineLayer &&
                                            (!(layer instanceof LineLayer) || ((LineLayer) layer).getSourceId().equals("maptiler_planet")))
                                        continue;
                                    if (layer.getId().equals("Background")) continue;
                                    try {
                                        loadedMapStyle.addLayer(layer);
                                    } catch (Exception e) {
                                        Log.e("MapFragment", "layer exits " + e.getMessage());
                                    }
                                }
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Cancels the previous toast, so rapid messages replace one another instead of queuing up.
     */
    private void showToast(String message) {
        if (messageToast != null) {
            messageToast.cancel();
        }
        messageToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        messageToast.show();
    }

    /**
     * Sets the camera at zoom 6. It uses the device's last known location, or the fixed coordinate
     * below when no location is available.
     */
    private void startMapPosition() {
        Location location = getActions().getCurrentLocation();
        if (location != null) {
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .zoom(6)
                    .build();

            map.setCameraPosition(position);
        } else {
            LatLng latLng = new LatLng(52.511528, 13.410973);
            CameraPosition position = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(6)
                    .build();

            map.setCameraPosition(position);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Mapbox must be initialised before the layout containing MapView is inflated. A null
        // access token is passed; the styles load from URLs that carry Tools.mapTilerKey.
        Mapbox.getInstance(IM.context(), null);
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        // Hides the status bar in landscape and shows it again in portrait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                IM.activity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                IM.activity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        findViewsById(rootView);
        // The checked states are set before setListeners runs. Because of this, setChecked on the
        // thumbnail switch does not trigger its listener or rewrite the preference.
        if(selectedMap.equals("VECTOR")){
            radioOSMVector.setChecked(true);
        }else{
            radioSatellite.setChecked(true);
        }
        if(showThumbnails){
            switchUseThumbnails.setChecked(true);
        }
        // Search is enabled or disabled once, based on whether the device was online when the view
        // was created. enableSearchView applies the state to the SearchView and all of its
        // children.
        enableSearchView(searchInput, Rest.isDeviceOnline(false));
        initSearch();
        setListeners();
        // Everything that needs the MapboxMap runs here: building the styles, choosing the initial
        // style, restoring the view, and adding the click and move listeners.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {

                map = mapboxMap;

                String OsmUrlVector = "https://api.maptiler.com/maps/YOUR_VECTOR_MAP_ID/style.json?key=" + Tools.mapTilerKey;

                osmStyleVector = new Style.Builder().fromUrl(OsmUrlVector);

                String SatelliteUrl = "https://api.maptiler.com/maps/YOUR_SATELLITE_MAP_ID/style.json?key=" + Tools.mapTilerKey;

                satelliteStyle = new Style.Builder().fromUrl(SatelliteUrl);

                // After each initial style load, MARKER_ICON is registered, getPhotos is started,
                // and the camera is set. getPhotos is called only after loadedMapStyle is set,
                // because showMarkersForPhotos adds its sources to that style.
                if(selectedMap.equals("VECTOR")) {
                        map.setStyle(osmStyleVector,
                                new Style.OnStyleLoaded() {
                                    @Override
                                    public void onStyleLoaded(@NonNull Style style) {
                                        style.setTransition(new TransitionOptions(0, 0, false));
                                        loadedMapStyle = style;
                                        loadedMapStyle.addImage(MARKER_ICON,
                                                BitmapUtils.getBitmapFromDrawable(ContextCompat.getDrawable(IM.context().getApplicationContext(),
                                                        R.drawable.ic_logo_icon_foto_gis)));
                                        getPhotos();
                                        User user = CurrentUserUtils.getUser();
                                        if (user != null) {
                                            // The saved text is split on ';' into four parts, and
                                            // the value after ':' in each part is parsed. Parts 0
                                            // and 1 form the first corner and parts 2 and 3 the
                                            // second. For example, "a:1;b:2;c:3;d:4" gives the
                                            // corners (1,2) and (3,4). A stored view enables
                                            // clearStateBtn, which later keeps
                                            // showMarkersForPhotos from moving the camera.
                                            String mapState = IM.context().getSharedPreferences("map-state-" + user.getEmail(), Context.MODE_PRIVATE).getString("map-state-", null);
                                            if (mapState != null) {
                                                clearStateBtn.setEnabled(true);
                                                List<String> latlng = Arrays.asList(mapState.split(";"));
                                                List<LatLng> points = new ArrayList<>();
                                                points.add(new LatLng(Double.parseDouble(latlng.get(0).split(":")[1]), Double.parseDouble(latlng.get(1).split(":")[1])));
                                                points.add(new LatLng(Double.parseDouble(latlng.get(2).split(":")[1]), Double.parseDouble(latlng.get(3).split(":")[1])));
                                                LatLngBounds bounds2 = new LatLngBounds.Builder()
                                                        .includes(points)
                                                        .build();

                                                // Fits the saved bounds with 50 px padding and eases
                                                // the camera over 500 ms.
                                                map.easeCamera(CameraUpdateFactory.newLatLngBounds(
                                                        bounds2,
                                                        50
                                                ), 500);
                                            } else {
                                                startMapPosition();
                                            }
                                        } else {
                                            startMapPosition();
                                        }
                                    }
                                }
                        );
                }else if(selectedMap.equals("SATELLITE")) {
                    map.setStyle(satelliteStyle,
                        new Style.OnStyleLoaded() {
                            @Override
                            public void onStyleLoaded(@NonNull Style style) {
                                style.setTransition(new TransitionOptions(0, 0, false));
                                loadedMapStyle = style;
                                loadedMapStyle.addImage(MARKER_ICON,
                                        BitmapUtils.getBitmapFromDrawable(ContextCompat.getDrawable(IM.context().getApplicationContext(),
                                                R.drawable.ic_logo_icon_foto_gis)));
                                getPhotos();
                                User user = CurrentUserUtils.getUser();
                                if (user != null) {
                                    // Unlike the vector branch, this branch also writes the
                                    // satellite status for the user whenever the satellite style
                                    // loads.
                                    String mapState = IM.context().getSharedPreferences("map-state-" + user.getEmail(), Context.MODE_PRIVATE).getString("map-state-", null);
                                    IM.context().getSharedPreferences("map-status-" + user.getEmail(), Context.MODE_PRIVATE).edit()
                                            .putBoolean("satellite", true).apply();
                                    if (mapState != null) {
                                        clearStateBtn.setEnabled(true);
                                        List<String> latlng = Arrays.asList(mapState.split(";"));
                                        List<LatLng> points = new ArrayList<>();
                                        points.add(new LatLng(Double.parseDouble(latlng.get(0).split(":")[1]), Double.parseDouble(latlng.get(1).split(":")[1])));
                                        points.add(new LatLng(Double.parseDouble(latlng.get(2).split(":")[1]), Double.parseDouble(latlng.get(3).split(":")[1])));
                                        LatLngBounds bounds2 = new LatLngBounds.Builder()
                                                .includes(points)
                                                .build();

                                        map.easeCamera(CameraUpdateFactory.newLatLngBounds(
                                                bounds2,
                                                50
                                        ), 500);
                                    } else {
                                        startMapPosition();
                                    }
                                } else {
                                    startMapPosition();
                                }
                            }
                        }
                    );
                }

                // Resolves a tap in two passes. First it checks the cluster layers: a hit zooms
                // into that cluster. Then it checks all rendered features for one carrying
                // "photoId": a hit opens the details pane for that photo. The listener always
                // returns true, so the tap counts as handled even when nothing was hit. Exceptions
                // are logged.
                map.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
                    @Override
                    public boolean onMapClick(@NonNull LatLng point) {
                        try {
                            PointF pixel = mapboxMap.getProjection().toScreenLocation(point);
                            for (String clusterId : clusterList) {
                                List<Feature> existingFeatures = mapboxMap.queryRenderedFeatures(pixel, clusterId);
                                // The "photos" source is needed for getClusterExpansionZoom in
                                // onClusterClick.
                                GeoJsonSource clientSource = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("photos");
                                if (!existingFeatures.isEmpty()) {
                                    Feature existingFeature = existingFeatures.get(0);
                                    onClusterClick(existingFeature, new android.graphics.Point((int) pixel.x, (int) pixel.y), clientSource);
                                    return true;
                                }
                            }
                            List<Feature> existingFeatures = mapboxMap.queryRenderedFeatures(pixel);

                            if (existingFeatures.size() > 0) {
                                for (Feature feature : existingFeatures) {
                                    if (feature.properties() != null && feature.properties().get("photoId") != null
                                            && feature.properties().get("photoId").getAsString() != null) {
                                        rlPhoto.setVisibility(View.VISIBLE);
                                        saveStateBtn.setVisibility(View.INVISIBLE);
                                        clearStateBtn.setVisibility(View.INVISIBLE);
                                        myLocationBtn.setVisibility(View.INVISIBLE);
                                        searchInput.setVisibility(View.INVISIBLE);
                                        menuBtn.setVisibility(View.INVISIBLE);
                                        thumbnailBtn.setVisibility(View.INVISIBLE);
                                        switchUseThumbnails.setVisibility(View.INVISIBLE);
                                        switchTv.setVisibility(View.INVISIBLE);
                                        getPhoto(feature.properties().get("photoId").getAsString());
                                        // Photo features are built from Point geometries in
                                        // showMarkersForPhotos, so this cast holds for any feature
                                        // that has a "photoId".
                                        photoCoordinates = (Point) feature.geometry();
                                        return true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("MAP", e.getMessage());
                        }
                        return true;
                    }
                });

                // Only onMoveEnd does work. After each pan or zoom gesture, layers that load by
                // visible area are fetched again, and layers loaded in full have their zoom
                // thresholds applied again.
                map.addOnMoveListener(new MapboxMap.OnMoveListener() {
                    @Override
                    public void onMoveBegin(@NonNull MoveGestureDetector detector) {

                    }

                    @Override
                    public void onMove(@NonNull MoveGestureDetector detector) {
                    }

                    @Override
                    public void onMoveEnd(@NonNull MoveGestureDetector detector) {
                        updateVisibilityOfLayers();
                    }
                });
            }
        });

        // The photo symbol layer uses each feature's "photoId" as its icon name, so the renderer
        // asks for an image with that id. When thumbnails are on, addImage fetches a thumbnail for
        // the id. When they are off, no image is added and only the circle layer below the icons
        // shows.
        mapView.addOnStyleImageMissingListener(imageId -> {
            if (showThumbnails) {
                addImage(imageId);
            }
        });

        // Reopens the details pane for a photo restored from the saved state.
        if (photoImageString != null) {
            rlPhoto.setVisibility(View.VISIBLE);
            saveStateBtn.setVisibility(View.INVISIBLE);
            clearStateBtn.setVisibility(View.INVISIBLE);
            myLocationBtn.setVisibility(View.INVISIBLE);
            searchInput.setVisibility(View.INVISIBLE);
            menuBtn.setVisibility(View.INVISIBLE);
            thumbnailBtn.setVisibility(View.INVISIBLE);
            switchUseThumbnails.setVisibility(View.INVISIBLE);
            switchTv.setVisibility(View.INVISIBLE);
            getPhoto(photoImageString);
        }

        return rootView;
    }

    /**
     * Runs after each camera move and after a zoom-to-layer. Visible layers that use
     * "VISIBLE_AREA" are fetched again for the new viewport. Visible "WHOLE" layers inside folders
     * are already fully loaded, so their sublayers are only shown or hidden by zoom.
     */
    private void updateVisibilityOfLayers() {
        if (layers != null) {
            for (JsonObject layer : layers) {
                if (layer.get("loadingStrategy") != null
                        && layer.get("loadingStrategy").getAsString().equals("VISIBLE_AREA")
                        && layer.get("visible") != null && layer.get("visible").getAsBoolean()) {
                    getVisibleLayerData(layer, false);
                }
            }
            for (JsonObject folder : folders) {
                JsonArray mapLayers = folder.getAsJsonArray("mapLayers");
                for (int j = 0; j < mapLayers.size(); j++) {
                    JsonObject layer = mapLayers.get(j).getAsJsonObject();
                    if (layer.get("loadingStrategy") != null
                            &&  layer.get("loadingStrategy").getAsString().equals("VISIBLE_AREA")
                            && layer.get("visible") != null && layer.get("visible").getAsBoolean()) {
                        getVisibleLayerData(layer, false);
                    } else if (layer.get("loadingStrategy") != null
                            &&  layer.get("loadingStrategy").getAsString().equals("WHOLE")
                            && layer.get("visible") != null && layer.get("visible").getAsBoolean()) {
                        Layer lines = loadedMapStyle.getLayer(layer.get("id").getAsString()+"lines");
                        Layer points =loadedMapStyle.getLayer(layer.get("id").getAsString()+"points");
                        Layer polygons =loadedMapStyle.getLayer(layer.get("id").getAsString()+"polygons");
                        Layer labels =loadedMapStyle.getLayer(layer.get("id").getAsString()+"labels");
                        // A sublayer is shown when "zoomVisibility" is at most the current zoom.
                        // For example, with zoomVisibility 14 it is hidden at zoom 13.5 and shown
                        // at 14. When "zoomVisibility" is absent, the else branch hides the
                        // sublayers. The labels layer is touched only when "showNames" is true.
                        if (layer.get("zoomVisibility") != null && layer.get("zoomVisibility").getAsDouble() <= map.getCameraPosition().zoom) {
                            if (lines != null) {
                                lines.setProperties(visibility(Property.VISIBLE));
                            }
                            if (points != null) {
                                points.setProperties(visibility(Property.VISIBLE));
                            }
                            if (polygons != null) {
                                polygons.setProperties(visibility(Property.VISIBLE));
                            }
                            if (labels != null && layer.get("showNames").getAsBoolean()) {
                                labels.setProperties(visibility(Property.VISIBLE));
                            }
                        } else {
                            if (lines != null) {
                                lines.setProperties(visibility(Property.NONE));
                            }
                            if (points != null) {
                                points.setProperties(visibility(Property.NONE));
                            }
                            if (polygons != null) {
                                polygons.setProperties(visibility(Property.NONE));
                            }
                            if (labels != null && layer.get("showNames").getAsBoolean()) {
                                labels.setProperties(visibility(Property.NONE));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the small photo for this id on the thread pool and decodes it. On the UI thread it
     * adds a circular version under the same id, so the symbol layer can draw it. Nothing is added
     * if decoding failed or the map or style is gone by then.
     */
    private void addImage(String id) {
        if (id == null || id.isEmpty()) return;
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                Call<ResponseBody> request = Rest.getRest().photoMin(id);
                try {
                    Response<ResponseBody> response = request.execute();
                    ResponseBody body = response.body();
                    if (body != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(body.byteStream());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bmp != null && map != null && map.getStyle() != null) {
                                    map.getStyle().addImage(id, getCircularBitmap(bmp));
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("Get photo", e.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns a 100×100 bitmap. A circle of radius 50 is filled first, and SRC_IN then keeps only
     * the photo pixels that fall inside it. The source and destination rectangles both equal the
     * photo's own size, so the photo is drawn unscaled from the top-left corner. For a 200×150
     * photo, only its top-left 100×100 area appears inside the circle.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        Bitmap output;

        output = Bitmap.createBitmap(100,
                100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(50, 50, 50, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Moves the camera to the cluster's centre, at the zoom where the cluster splits, capped at
     * 16. For example, an expansion zoom of 18 becomes 16, and 12 stays 12.
     */
    private void onClusterClick(Feature feature, android.graphics.Point screenPoint, GeoJsonSource clientSource) {
        double zoom = clientSource.getClusterExpansionZoom(feature);
        zoom = (zoom >= 16) ? 16 : zoom;
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(((Point) feature.geometry()).latitude(), ((Point) feature.geometry()).longitude()))
                .zoom(zoom)
                .build();
        map.setCameraPosition(position);
    }

    /**
     * Reads the thumbnail preference, defaulting to on for API 29 and above when the user has
     * never set it. It also marks "osm" in the user's map-status preferences and restores the
     * search, photo and base-map state saved by onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = CurrentUserUtils.getUser();
        if (user != null) {
            SharedPreferences prefs = IM.context().getSharedPreferences("map-thumbnails-" + user.getEmail(), Context.MODE_PRIVATE);
            if (!prefs.contains("map-thumbnails-")) {
                showThumbnails = (Build.VERSION.SDK_INT >= 29);
            } else {
                showThumbnails = prefs.getBoolean("map-thumbnails-", false);
            }
            IM.context().getSharedPreferences("map-status-" + user.getEmail(), Context.MODE_PRIVATE).edit()
                    .putBoolean("osm", true).apply();
        }
        if (savedInstanceState != null) {

            if(savedInstanceState.getBoolean("isSearchViewExpanded")){
                searchViewExpanded = true;
            }else{
                searchViewExpanded = false;
            }

            if (savedInstanceState.getString("photoImageString") != null) {
                photoImageString = savedInstanceState.getString("photoImageString");
            }
            // The photo coordinates are restored only when both values are non-zero. Zero is also
            // the default for a missing key, so a photo lying exactly on the equator or the prime
            // meridian loses its coordinates across a restart.
            if (savedInstanceState.getDouble("photoCoordinatesLat", 0) != 0.0
                    && savedInstanceState.getDouble("photoCoordinatesLng", 0) != 0.0) {
                photoCoordinates = Point.fromLngLat(
                        savedInstanceState.getDouble("photoCoordinatesLng", 0),
                        savedInstanceState.getDouble("photoCoordinatesLat", 0));
            }
            selectedMap = savedInstanceState.getString("selectedMap", "VECTOR");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        EventBus.getDefault().register(this);
        if (getActions() != null) {
            getActions().bottomBar().hide();
            getActions().hideAnimation();
        }
    }

    /**
     * MapView needs each host lifecycle callback forwarded to it. onStart, onStop, onDestroy,
     * onLowMemory and onSaveInstanceState below all pass the call through after calling super.
     */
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

    /**
     * EventBus delivers these non-sticky events only to registered subscribers. Photo or layer
     * results that arrive while the fragment is paused are therefore not applied.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Saves the open photo, its coordinates, whether the SearchView was expanded, and the chosen
     * base map. onCreate reads all of these back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
        outState.putString("photoImageString", photoImageString);
        if (photoCoordinates != null) {
            outState.putDouble("photoCoordinatesLat", photoCoordinates.latitude());
            outState.putDouble("photoCoordinatesLng", photoCoordinates.longitude());
        }
        if (!searchInput.isIconified()) {
            outState.putBoolean("isSearchViewExpanded", true);
        } else {
            outState.putBoolean("isSearchViewExpanded", false);
        }
        outState.putString("selectedMap", selectedMap);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Closes the topmost overlay, in this order: the search list, then the layer menu, then the
     * photo pane. Only when none is open does it leave the screen.
     */
    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        if(listSearchLayout.getVisibility() == View.VISIBLE){
            if (mAdapter != null) {
                mAdapter.clearList();
                mAdapter.notifyDataSetChanged();
            }
            if(searchInput.getQuery().length() > 0){
                searchInput.setQuery("", true);
                mAdapter = new MaptilerAdapter(IM.context(), R.layout.view_placesearch, new ArrayList<>());
                mRecyclerView.setAdapter(mAdapter);
            }
            listSearchLayout.setVisibility(View.GONE);
            searchInput.setIconified(true);
            fadeOut.start();
            backButton.setVisibility(View.VISIBLE);
            searchInput.onActionViewCollapsed();
            mapView.setVisibility(View.VISIBLE);
            if (canSeeLayers) {
                menuBtn.setVisibility(View.VISIBLE);
            }
            saveStateBtn.setVisibility(View.VISIBLE);
            clearStateBtn.setVisibility(View.VISIBLE);
            myLocationBtn.setVisibility(View.VISIBLE);
            searchInput.setVisibility(View.VISIBLE);
            thumbnailBtn.setVisibility(View.VISIBLE);
            switchUseThumbnails.setVisibility(View.VISIBLE);
            switchTv.setVisibility(View.VISIBLE);
            radioGroup.setVisibility(View.VISIBLE);
        }else if (menuShown) {
            menuLayout.animate().translationX(-topBarRl.getWidth()).alpha(0.0f).setDuration(300).start();
            menuShown = false;
            saveStateBtn.setVisibility(View.VISIBLE);
            clearStateBtn.setVisibility(View.VISIBLE);
            myLocationBtn.setVisibility(View.VISIBLE);
            searchInput.setVisibility(View.VISIBLE);
            thumbnailBtn.setVisibility(View.VISIBLE);
            switchUseThumbnails.setVisibility(View.VISIBLE);
            switchTv.setVisibility(View.VISIBLE);
        } else if (rlPhoto.getVisibility() == View.VISIBLE) {
            rlPhoto.setVisibility(View.GONE);
            saveStateBtn.setVisibility(View.VISIBLE);
            clearStateBtn.setVisibility(View.VISIBLE);
            myLocationBtn.setVisibility(View.VISIBLE);
            thumbnailBtn.setVisibility(View.VISIBLE);
            switchUseThumbnails.setVisibility(View.VISIBLE);
            switchTv.setVisibility(View.VISIBLE);
            photoImageString = null;
            photoCoordinates = null;
        } else if (getActions() != null) {
            getActions().hideAnimation();
            getActions().navigateBack();
        }
    }

    /**
     * Connects the SearchView to the activity's searchable configuration and creates the fade
     * animators. It sets an empty result adapter and attaches the query, editor and open
     * listeners. It must run after findViewsById and before setListeners, because the close
     * handler there starts fadeOut.
     */
    private void initSearch() {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchInput.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchInput.setClickable(false);
        searchInput.clearFocus();
        searchInput.setIconified(true);
        searchInput.setFitsSystemWindows(true);
        // fadeOut holds the alpha at 0 for 800 ms, and fadeIn takes it from 0 to 1 over 800 ms.
        fadeOut = ObjectAnimator.ofFloat(listSearchLayout, "alpha", 0f, 0f);
        fadeOut.setDuration(800);
        fadeIn = ObjectAnimator.ofFloat(listSearchLayout, "alpha", 0f, 1f);
        fadeIn.setDuration(800);

        mAdapter = new MaptilerAdapter(IM.context(), R.layout.view_placesearch, new ArrayList<>());
        mRecyclerView.setAdapter(mAdapter);

        searchInput.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each non-empty text change starts its own geocoding request. Results replace the
                // adapter in the order the responses arrive.
                if (!s.toString().equals("")) {
                    getOSMResults(s.toString());
                }
                return true;
            }
        });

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

        // Opening the search view hides the map and its controls and fades the result list in.
        searchInput.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton.setVisibility(View.GONE);
                mapView.setVisibility(View.INVISIBLE);
                menuBtn.setVisibility(View.INVISIBLE);
                saveStateBtn.setVisibility(View.INVISIBLE);
                clearStateBtn.setVisibility(View.INVISIBLE);
                myLocationBtn.setVisibility(View.INVISIBLE);
                thumbnailBtn.setVisibility(View.INVISIBLE);
                switchUseThumbnails.setVisibility(View.INVISIBLE);
                switchTv.setVisibility(View.INVISIBLE);
                radioGroup.setVisibility(View.INVISIBLE);

                if (listSearchLayout.getVisibility() == View.GONE) {
                    listSearchLayout.setVisibility(View.VISIBLE);
                }

                listSearchLayout.animate().alpha(1f).setDuration(800).withEndAction(() -> {});

            }
        });

        // If the search view was expanded before a restart, the back button stays hidden to match.
        if (searchViewExpanded) {
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * On losing connectivity, the user sees a centred toast and the screen is closed.
     */
    @Subscribe
    public void onConnectionChangeEvent(ConnectionChangeEvent event) {
        if (!event.isConnected) {
            Toast toast = Toast.makeText(IM.context(), R.string.fragment_layers_no_internet, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            if (getActions() != null) {
                getActions().navigateBack();
            }
        }
    }

    @Subscribe
    public void onResponsePhotosEvent(ResponsePhotosEvent event) {
        showMarkersForPhotos();
    }

    /**
     * Two kinds of ResponseLayersEvent arrive here. An event with no layer data means the folder
     * or layer lists changed, and the adapters are rebuilt. An event with data and a vertex list
     * carries the features of one layer, which loadLayerOnMap draws. Either way, the loading
     * animation is hidden. This is why failed requests still post an empty event.
     */
    @Subscribe
    public void onResponseLayersEvent(ResponseLayersEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getLayerData() == null) {
                    if (layers != null) {
                        layersAdapter = new LayersAdapter(IM.context(), R.layout.layer_list_item_with_checkbox, layers);
                        layersListView.setAdapter(layersAdapter);
                        refreshVisibleViews();
                    }
                    if (folders != null) {
                        if (folders.size() > 0) {
                            // A last folder with a JSON-null id is renamed to the
                            // unassigned-folders string.
                            if (folders.get(folders.size() - 1).get("id").isJsonNull()) {
                                folders.get(folders.size() - 1).addProperty("name", IM.context().getResources().getString(R.string.unassigned_folders));
                            }
                        }
                        foldersAdapter = new ExpandableListAdapter(IM.context(), folders);
                        foldersListView.setAdapter(foldersAdapter);
                    }
                    if (foldersAdapter != null) {
                        foldersAdapter.notifyDataSetChanged();
                    }
                } else if (event.getLatLngList() != null) {
                    loadLayerOnMap(event.getLayerData(), event.getLinesList(), event.getPointsList(), event.getPolygons(), event.getLatLngList());
                }
                if (getActions() != null) {
                    getActions().hideAnimation();
                }
            }
        });
    }

    /**
     * Handles the checkbox and zoom actions from the layer lists. WMS layers are shown or hidden
     * as one raster layer, built on first show. Other layers are framed, shown or hidden as their
     * four sublayers, and are loaded on first show. The "visible" flag is written back onto the
     * layer object, and the adapters are refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLayerClickedEvent(LayerClickedEvent event) {

        if (event.getLayer().get("wms") != null && event.getLayer().get("wms").getAsBoolean()) {
            Layer wms = loadedMapStyle.getLayer(event.getLayer().get("id").getAsString() + "-WMS");
            if (event.isShowLayer()) {
                if (wms != null) {
                    wms.setProperties(visibility(Property.VISIBLE));
                } else {
                    getWMSLayerData(event.getLayer());
                }
                event.getLayer().addProperty("visible", true);
            } else {
                wms.setProperties(visibility(Property.NONE));
                event.getLayer().addProperty("visible", false);
            }
        } else {
            Layer lines = loadedMapStyle.getLayer(event.getLayer().get("id").getAsString() + "lines");
            Layer points = loadedMapStyle.getLayer(event.getLayer().get("id").getAsString() + "points");
            Layer polygons = loadedMapStyle.getLayer(event.getLayer().get("id").getAsString() + "polygons");
            Layer labels = loadedMapStyle.getLayer(event.getLayer().get("id").getAsString() + "labels");

            // Closes the menu and frames the layer's vertices. A single point is centred at zoom
            // 16; otherwise the camera fits the bounds with 50 px padding. "latLngListIndex"
            // exists only after loadLayerOnMap has run for this layer.
            if (event.isZoom()) {
                menuLayout.animate().translationX(-topBarRl.getWidth()).alpha(0.0f).setDuration(300).start();
                menuShown = false;
                saveStateBtn.setVisibility(View.VISIBLE);
                clearStateBtn.setVisibility(View.VISIBLE);
                myLocationBtn.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.VISIBLE);
                thumbnailBtn.setVisibility(View.VISIBLE);
                switchUseThumbnails.setVisibility(View.VISIBLE);
                switchTv.setVisibility(View.VISIBLE);
                List<LatLng> latLngList = latLngListMain.get(event.getLayer().get("latLngListIndex").getAsInt());
                if (latLngList.size() == 1) {
                    CameraPosition position = new CameraPosition.Builder()
                            .target(new LatLng(latLngList.get(0).getLatitude(), latLngList.get(0).getLongitude()))
                            .zoom(16)
                            .build();
                    map.setCameraPosition(position);
                } else {
                    LatLngBounds bounds2 = new LatLngBounds.Builder()
                            .includes(latLngList)
                            .build();
                    map.easeCamera(CameraUpdateFactory.newLatLngBounds(
                            bounds2,
                            50
                    ), 500);
                }
                updateVisibilityOfLayers();
            } else if (event.isShowLayer()) {
                if (lines != null) {
                    lines.setProperties(visibility(Property.VISIBLE));
                    points.setProperties(visibility(Property.VISIBLE));
                    polygons.setProperties(visibility(Property.VISIBLE));
                    if (event.getLayer().get("showNames").getAsBoolean()) {
                        labels.setProperties(visibility(Property.VISIBLE));
                    }
                } else {
                    if (event.getLayer().get("loadingStrategy") != null
                            && event.getLayer().get("loadingStrategy").getAsString().equals("VISIBLE_AREA")) {
                        getVisibleLayerData(event.getLayer(), false);
                    } else {
                        getLayerData(event.getLayer());
                    }
                }

                event.getLayer().addProperty("visible", true);
            } else {
                if (lines != null) {
                    lines.setProperties(visibility(Property.NONE));
                }
                if (points != null) {
                    points.setProperties(visibility(Property.NONE));
                }
                if (polygons != null) {
                    polygons.setProperties(visibility(Property.NONE));
                }
                if (labels != null && event.getLayer().get("showNames").getAsBoolean()) {
                    labels.setProperties(visibility(Property.NONE));
                }
                event.getLayer().addProperty("visible", false);
            }
        }

        if (layersAdapter != null) {
            layersAdapter.notifyDataSetChanged();
            refreshVisibleViews();
        }
        if (foldersAdapter != null) {
            foldersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces any earlier raster source and layer named id + "-WMS" with a new one whose 256 px
     * tiles come through the server's proxy. "loaded" is set to true. The new layer starts hidden
     * when "visible" is explicitly false.
     */
    private void getWMSLayerData(@NonNull JsonObject layer) {
        String id = layer.get("id").getAsString();
        loadedMapStyle.removeLayer(id + "-WMS");
        loadedMapStyle.removeSource(id + "-WMS");
        // The WMS query is written with %26 in place of '&'. This keeps the whole WMS request
        // inside the proxy's url parameter instead of splitting it into proxy parameters. Mapbox
        // fills {bbox-epsg-3857} with each tile's bounds.
        String url = Rest.getServer() + "/utils/proxy?url=" +
                layer.get("url").getAsString() + "?bbox={bbox-epsg-3857}%26styles=%26format=image/png%26service=WMS%26version="
                + layer.get("version").getAsString() + "%26request=GetMap%26srs=EPSG:3857%26transparent=true%26width=256%26height=256%26layers="
                + layer.get("layers").getAsString() + "%26CRS=EPSG:3857";

        TileSet tileSet = new TileSet("tileset", url);
        loadedMapStyle.addSource(new RasterSource(id + "-WMS", tileSet, 256));

        // Create new Raster Layer
        RasterLayer rasterLayer = new RasterLayer(id + "-WMS", id + "-WMS");
        layer.addProperty("loaded", true);
        loadedMapStyle.addLayer(rasterLayer);
        if (layer.get("visible") != null && !layer.get("visible").getAsBoolean()) {
            rasterLayer.setProperties(visibility(Property.NONE));
        }
    }

    /**
     * Shows the loading animation and fetches the layer's full data from its "url" on the thread
     * pool. handleResponse posts the parsed result. A failure posts an empty event instead, so
     * onResponseLayersEvent still hides the animation.
     */
    private void getLayerData(JsonObject layer) {
        if (getActions() != null) {
            getActions().showAnimation();
        }

        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                Call<JsonObject> request = Rest.getRest().getLayerData(layer.get("url").getAsString());
                try {
                    Response<JsonObject> response = request.execute();
                    if (response.isSuccessful()) {
                        JsonObject json = response.body();
                        handleResponse(json, layer);
                    } else {
                        EventBus.getDefault().post(new ResponseLayersEvent());
                    }
                } catch (Exception e) {
                    Log.e("Get layer data", e.getMessage());
                    EventBus.getDefault().post(new ResponseLayersEvent());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches only the part of the layer inside the viewport, and only when the zoom is at least
     * "zoomVisibility". The bounds are sent in the order west, south, east, north.
     */
    private void getVisibleLayerData(JsonObject layer, boolean showLoading) {
        if (layer != null && layer.get("zoomVisibility") != null
                && layer.get("zoomVisibility").getAsDouble() <= map.getCameraPosition().zoom) {
            ArrayList<Double> latLngPropertyMap = new ArrayList<>();
            LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
            latLngPropertyMap.add(latLngBounds.getLonWest());
            latLngPropertyMap.add(latLngBounds.getLatSouth());
            latLngPropertyMap.add(latLngBounds.getLonEast());
            latLngPropertyMap.add(latLngBounds.getLatNorth());
            if (getActions() != null && showLoading) {
                getActions().showAnimation();
            }

            new AsyncTask<Object, Void, Void>() {
                @Override
                protected Void doInBackground(Object... objects) {
                    String layerId = "map_layers/" + (layer.get("id").getAsString()) + "/region_data";
                    Call<JsonObject> request = Rest.getRest().getVisibleLayer(layerId, latLngPropertyMap);
                    try {
                        Response<JsonObject> response = request.execute();
                        if (response.isSuccessful()) {
                            JsonObject responseObj = response.body();
                            handleResponse(responseObj, layer);
                        } else {
                            EventBus.getDefault().post(new ResponseLayersEvent());
                        }
                    } catch (Exception e) {
                        Log.e("Get visible layer", e.getMessage());
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Below the zoom threshold, this posts the layer with empty feature lists.
            // loadLayerOnMap then replaces its sources with empty ones and sets "loaded" to false.
            // For example, zoomVisibility 12 at zoom 10 clears the layer. A null layer lands here
            // too, and its event is treated as a list refresh.
            EventBus.getDefault().post(new ResponseLayersEvent(layer, new ArrayList<Feature>(), new ArrayList<Feature>(), new ArrayList<Feature>(), new ArrayList<LatLng>()));
        }
    }

    /**
     * Turns the response's "objects" into GeoJSON features sorted into lines, points and polygons,
     * and collects every vertex for zoom-to-layer. Each object's name becomes the "name" property,
     * which the labels layer uses. The geometry comes from a different place per strategy:
     * "geometry" for visible-area layers, "geom" for the regions pseudo-layer, and the whole
     * object otherwise. The result is posted as a ResponseLayersEvent.
     */
    private void handleResponse(JsonObject responseObj, JsonObject layer) {
        List<Feature> lineFeatureList = new ArrayList<>();
        List<Feature> pointFeatureList = new ArrayList<>();
        List<Feature> polygonFeatureList = new ArrayList<>();
        List<LatLng> latLngList = new ArrayList<>();
        if (layer.get("loadingStrategy") != null
                && layer.get("loadingStrategy").getAsString().equals("VISIBLE_AREA")) {

            JsonArray objects = responseObj.get("objects").getAsJsonArray();
            for (JsonElement object : objects) {
                JsonElement nameElement = object.getAsJsonObject().get("name");
                Feature feature = Feature.fromJson("{\"type\": \"Feature\", \"properties\": { name: \"" + (nameElement != null && !nameElement.isJsonNull() ? nameElement.getAsString() : "") + "\"}, \"geometry\":" + object.getAsJsonObject().get("geometry").toString() + "}");

                // The type is found by a substring match on the geometry JSON. That is why
                // "MultiPolygon" is tested before "Polygon" and "MultiLineString" before
                // "LineString": "Polygon" also matches inside "MultiPolygon". Anything not matched
                // is placed in the line list and adds no vertices.
                if (object.getAsJsonObject().get("geometry").toString().contains("MultiPolygon")) {
                    polygonFeatureList.add(feature);
                    MultiPolygon multiPolygon = (MultiPolygon) feature.geometry();
                    for (List<List<Point>> lists : multiPolygon.coordinates()) {
                        for (List<Point> points : lists) {
                            for (Point point : points) {
                                if (point != null) {
                                    latLngList.add(new LatLng(point.latitude(), point.longitude()));
                                }
                            }
                        }
                    }
                } else if (object.getAsJsonObject().get("geometry").toString().contains("Polygon")) {
                    polygonFeatureList.add(feature);
                    Polygon polygon = (Polygon) feature.geometry();
                    for (List<Point> points : polygon.coordinates()) {
                        for (Point point : points) {
                            if (point != null) {
                                latLngList.add(new LatLng(point.latitude(), point.longitude()));
                            }
                        }
                    }
                } else if (object.getAsJsonObject().get("geometry").toString().contains("Point")) {
                    pointFeatureList.add(feature);
                    Point point = (Point) feature.geometry();
                    latLngList.add(new LatLng(point.latitude(), point.longitude()));
                } else if (object.getAsJsonObject().get("geometry").toString().contains("MultiLineString")) {
                    lineFeatureList.add(feature);
                    MultiLineString multiLineString = (MultiLineString) feature.geometry();
                    for (List<Point> points : multiLineString.coordinates()) {
                        for (Point point : points) {
                            if (point != null) {
                                latLngList.add(new LatLng(point.latitude(), point.longitude()));
                            }
                        }
                    }
                } else if (object.getAsJsonObject().get("geometry").toString().contains("LineString")) {
                    lineFeatureList.add(feature);
                    LineString lineString = (LineString) feature.geometry();
                    for (Point point : lineString.coordinates()) {
                        if (point != null) {
                            latLngList.add(new LatLng(point.latitude(), point.longitude()));
                        }
                    }
                } else {
                    lineFeatureList.add(feature);
                }
            }
        } else if(layer.get("id").getAsString().equals("regions")){
                JsonArray objects = responseObj.get("objects").getAsJsonArray();
                for (JsonElement object : objects) {
                    JsonElement nameElement = object.getAsJsonObject().get("name");
                    Feature feature = Feature.fromJson("{\"type\": \"Feature\", \"properties\": { name: \""
                            + (nameElement != null && !nameElement.isJsonNull() ? nameElement.getAsString() : "")
                            + "\"}, \"geometry\":" + object.getAsJsonObject().get("geom").toString() + "}");

                    if (object.getAsJsonObject().get("geom").toString().contains("MultiPolygon")) {
                        polygonFeatureList.add(feature);
                        MultiPolygon multiPolygon = (MultiPolygon) feature.geometry();
                        for (List<List<Point>> lists : multiPolygon.coordinates()) {
                            for (List<Point> points : lists) {
                                for (Point point : points) {
                                    if (point != null) {
                                        latLngList.add(new LatLng(point.latitude(), point.longitude()));
                                    }
                                }
                            }
                        }
                    } else if (object.getAsJsonObject().get("geom").toString().contains("Polygon")) {
                        polygonFeatureList.add(feature);
                        Polygon polygon = (Polygon) feature.geometry();
                        for (List<Point> points : polygon.coordinates()) {
                            for (Point point : points) {
                                if (point != null) {
                                    latLngList.add(new LatLng(point.latitude(), point.longitude()));
                                }
                            }
                        }
                    } else if (object.getAsJsonObject().get("geom").toString().contains("Point")) {
                        pointFeatureList.add(feature);
                        Point point = (Point) feature.geometry();
                        latLngList.add(new LatLng(point.latitude(), point.longitude()));
                    } else if (object.getAsJsonObject().get("geom").toString().contains("MultiLineString")) {
                        lineFeatureList.add(feature);
                        MultiLineString multiLineString = (MultiLineString) feature.geometry();
                        for (List<Point> points : multiLineString.coordinates()) {
                            for (Point point : points) {
                                if (point != null) {
                                    latLngList.add(new LatLng(point.latitude(), point.longitude()));
                                }
                            }
                        }
                    } else if (object.getAsJsonObject().get("geom").toString().contains("LineString")) {
                        lineFeatureList.add(feature);
                        LineString lineString = (LineString) feature.geometry();
                        for (Point point : lineString.coordinates()) {
                            if (point != null) {
                                latLngList.add(new LatLng(point.latitude(), point.longitude()));
                            }
                        }
                    } else {
                        lineFeatureList.add(feature);
                    }
                }
            } else {
                // For other layers loaded in full, each object is itself used as the geometry
                // JSON.
                JsonArray objects = responseObj.get("objects").getAsJsonArray();
                for (JsonElement object : objects) {
                    JsonElement nameElement = object.getAsJsonObject().get("name");
                    Feature feature = Feature.fromJson("{\"type\": \"Feature\", \"properties\": { name: \""
                            + (nameElement != null && !nameElement.isJsonNull() ? nameElement.getAsString() : "")
                            + "\"}, \"geometry\":" + object.getAsJsonObject().toString() + "}");

                    if (object.getAsJsonObject().toString().contains("MultiPolygon")) {
                        polygonFeatureList.add(feature);
                        MultiPolygon multiPolygon = (MultiPolygon) feature.geometry();
                        for (List<List<Point>> lists : multiPolygon.coordinates()) {
                            for (List<Point> points : lists) {
                                for (Point point : points) {
                                    if (point != null) {
                                        latLngList.add(new LatLng(point.latitude(), point.longitude()));
                                    }
                                }
                            }
                        }
                    } else if (object.getAsJsonObject().toString().contains("Polygon")) {
                        polygonFeatureList.add(feature);
                        Polygon polygon = (Polygon) feature.geometry();
                        for (List<Point> points : polygon.coordinates()) {
                            for (Point point : points) {
                                if (point != null) {
                                    latLngList.add(new LatLng(point.latitude(), point.longitude()));
                                }
                            }
                        }
                    } else if (object.getAsJsonObject().toString().contains("Point")) {
                        pointFeatureList.add(feature);
                        Point point = (Point) feature.geometry();
                        latLngList.add(new LatLng(point.latitude(), point.longitude()));
                    } else if (object.getAsJsonObject().toString().contains("MultiLineString")) {
                        lineFeatureList.add(feature);
                        MultiLineString multiLineString = (MultiLineString) feature.geometry();
                        for (List<Point> points : multiLineString.coordinates()) {
                            for (Point point : points) {
                                if (point != null) {
                                    latLngList.add(new LatLng(point.latitude(), point.longitude()));
                                }
                            }
                        }
                    } else if (object.getAsJsonObject().toString().contains("LineString")) {
                        lineFeatureList.add(feature);
                        LineString lineString = (LineString) feature.geometry();
                        for (Point point : lineString.coordinates()) {
                            if (point != null) {
                                latLngList.add(new LatLng(point.latitude(), point.longitude()));
                            }
                        }
                    } else {
                        lineFeatureList.add(feature);
                    }
                }
            }
        EventBus.getDefault().post(new ResponseLayersEvent(layer, lineFeatureList, pointFeatureList, polygonFeatureList, latLngList));
    }


    /**
     * Rebuilds the layer's four sources and layers from scratch, each named by the layer id plus
     * "lines", "points", "polygons" or "labels". It applies the server-supplied styles, records
     * the vertex list for zooming, and hides everything when the layer's "visible" is false.
     */
    private void loadLayerOnMap(JsonObject layer, List<Feature> lineFeatureList, List<Feature> pointFeatureList, List<Feature> polygonFeatureList, List<LatLng> latLngList) {

        if (layer != null) {
            String id = layer.get("id").getAsString();
            // The old layers go before their sources, because a source still referenced by a layer
            // cannot be removed. Removing ids that do not exist is harmless on a first load.
            loadedMapStyle.removeLayer(id + "lines");
            loadedMapStyle.removeLayer(id + "points");
            loadedMapStyle.removeLayer(id + "polygons");
            loadedMapStyle.removeLayer(id + "labels");

            loadedMapStyle.removeSource(id + "lines");
            loadedMapStyle.removeSource(id + "points");
            loadedMapStyle.removeSource(id + "polygons");
            loadedMapStyle.removeSource(id + "labels");

            loadedMapStyle.addSource(new GeoJsonSource(id + "lines", FeatureCollection.fromFeatures(lineFeatureList)));
            loadedMapStyle.addSource(new GeoJsonSource(id + "points", FeatureCollection.fromFeatures(pointFeatureList)));
            loadedMapStyle.addSource(new GeoJsonSource(id + "polygons", FeatureCollection.fromFeatures(polygonFeatureList)));

            // The labels source holds every feature from the three lists, so names are drawn for
            // lines, points and polygons alike.
            List<Feature> labels = new ArrayList<>();
            labels.addAll(lineFeatureList);
            labels.addAll(pointFeatureList);
            labels.addAll(polygonFeatureList);

            loadedMapStyle.addSource(new GeoJsonSource(id + "labels", FeatureCollection.fromFeatures(labels)));
            LineLayer lineLayer = new LineLayer(id + "lines", id + "lines");
            CircleLayer circleLayer = new CircleLayer(id + "points", id + "points");
            FillLayer polygonLayer = new FillLayer(id + "polygons", id + "polygons");
            SymbolLayer labelLayer = new SymbolLayer(id + "labels", id + "labels");

            // The line, circle and fill styles come from the layer's "lineStyle", "pointStyle" and
            // "polygonStyle" objects. The circle colour is taken from the point style's
            // "lineColor".
            lineLayer.setProperties(
                    lineWidth(layer.get("lineStyle").getAsJsonObject().get("lineWidth").getAsFloat()),
                    lineColor(layer.get("lineStyle").getAsJsonObject().get("lineColor").getAsString())
            );

            circleLayer.setProperties(
                    circleRadius(layer.get("pointStyle").getAsJsonObject().get("size").getAsFloat()),
                    circleColor(layer.get("pointStyle").getAsJsonObject().get("lineColor").getAsString())
            );

            polygonLayer.setProperties(
                    fillColor(layer.get("polygonStyle").getAsJsonObject().get("fillColor").getAsString()),
                    fillOutlineColor(layer.get("polygonStyle").getAsJsonObject().get("lineColor").getAsString())
            );

            labelLayer.setProperties(textColor("#202"));
            labelLayer.setProperties(textHaloColor("#fff"));
            labelLayer.setProperties(textHaloWidth(2f));
            labelLayer.setProperties(textField(get("name")));

            // "loaded" is true only when at least one feature arrived. An empty visible-area
            // result therefore leaves the layer marked as not loaded.
            layer.addProperty("loaded", !lineFeatureList.isEmpty() || !pointFeatureList.isEmpty() || !polygonFeatureList.isEmpty());

            if (layersAdapter != null) {
                layersAdapter.notifyDataSetChanged();
                refreshVisibleViews();
            }
            if (foldersAdapter != null) {
                foldersAdapter.notifyDataSetChanged();
            }
            // indexOf compares lists by equals. A list equal in content to an earlier entry, such
            // as a second empty list, gets that earlier entry's index.
            latLngListMain.add(latLngList);
            layer.addProperty("latLngListIndex", latLngListMain.indexOf(latLngList));

            // Layers are added in the order lines, circles, polygons, labels, and later layers
            // draw on top. The labels layer is added only when "showNames" is true.
            try {
                loadedMapStyle.addLayer(lineLayer);
                loadedMapStyle.addLayer(circleLayer);
                loadedMapStyle.addLayer(polygonLayer);
                if (layer.get("showNames").getAsBoolean()) {
                    loadedMapStyle.addLayer(labelLayer);
                }
                if (layer.get("visible") != null && !layer.get("visible").getAsBoolean()) {
                    lineLayer.setProperties(visibility(Property.NONE));
                    circleLayer.setProperties(visibility(Property.NONE));
                    polygonLayer.setProperties(visibility(Property.NONE));
                    if (layer.get("showNames").getAsBoolean()) {
                        labelLayer.setProperties(visibility(Property.NONE));
                    }
                }
            } catch (Exception e) {
                Log.e("AddLayerException", e.toString());
            }
        } else {
            Toast.makeText(this.getContext(), "something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the enabled state on the view and, recursively, on every child of a ViewGroup.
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

    /**
     * Counts successful photo requests. getPhotos stops once this exceeds 2, so at most three
     * requests can succeed. Failed requests do not increment it.
     */
    private int dataWasLoadedCount = 0;

    /**
     * Fetches the photo list on the thread pool and posts ResponsePhotosEvent to draw the markers.
     * It then calls loadFolders on the same worker thread. A failed request is replaced by an
     * empty list, so the markers and folders steps still run.
     */
    private void getPhotos() {
        if(dataWasLoadedCount > 2){
            return;
        }
        if (getActions() != null) {
            getActions().showAnimation();
        }
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                Call<List<JsonObject>> call = Rest.getRest().getPhotos();
                try {
                    Response<List<JsonObject>> response = call.execute();
                    photos = response.body();
                    dataWasLoadedCount++;
                    EventBus.getDefault().post(new ResponsePhotosEvent());

                    loadFolders();
                } catch (Exception e) {
                    Log.e("Get photos", e.getMessage());
                    photos = new ArrayList<>();
                    EventBus.getDefault().post(new ResponsePhotosEvent());

                    loadFolders();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Takes one of three paths based on the user's permissions. Without a user, or without any
     * region or map-layer read permission, the menu is hidden and loading ends. With a map-layer
     * read permission, folders are fetched, regions are added, and the layer entries are prepared.
     * With only a region permission, just the regions pseudo-layer is added. Each path that loads
     * data ends with a ResponseLayersEvent that rebuilds the lists.
     */
    private void loadFolders() {
        if (CurrentUserUtils.getUser() == null || !(CurrentUserUtils.getUser().getUserPermissions().contains("REGION_READ_OWN")
                || CurrentUserUtils.getUser().getUserPermissions().contains("REGION_READ_ALL")
                || CurrentUserUtils.getUser().getUserPermissions().contains("MAP_LAYER_READ_OWN")
                || CurrentUserUtils.getUser().getUserPermissions().contains("MAP_LAYER_READ_ENABLED")
                || CurrentUserUtils.getUser().getUserPermissions().contains("MAP_LAYER_READ_ALL"))
        ) {
            canSeeLayers = false;
            menuBtn.setVisibility(View.INVISIBLE);
            if (getActions() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActions() != null) {
                            getActions().hideAnimation();
                        }
                    }
                });
            }
        } else if ((CurrentUserUtils.getUser().getUserPermissions().contains("MAP_LAYER_READ_OWN")
                || CurrentUserUtils.getUser().getUserPermissions().contains("MAP_LAYER_READ_ENABLED")
                || CurrentUserUtils.getUser().getUserPermissions().contains("MAP_LAYER_READ_ALL"))
        ) {
            if (getActions() != null) {
                getActions().showAnimation();
            }
            new AsyncTask<Object, Void, Void>() {
                @Override
                protected Void doInBackground(Object... objects) {
                    Call<List<JsonObject>> call = Rest.getRest().getFolders();
                    try {
                        // The folder list is fetched on this worker thread and copied into the
                        // shared folders list. Each map layer gets a "url" of
                        // "map_layers/<id>/data" for getLayerData. Each external layer gets "wms"
                        // set to true, which sends it down the raster path in onLayerClickedEvent.
                        List<JsonObject> folders = call.execute().body();
                        if (folders != null) {
                            addRegions();
                            MapFragment.this.folders.clear();
                            MapFragment.this.folders.addAll(folders);
                            for (JsonObject folder : MapFragment.this.folders) {
                                JsonArray mapLayers = folder.getAsJsonArray("mapLayers");
                                for (int j = 0; j < mapLayers.size(); j++) {
                                    JsonObject layer = mapLayers.get(j).getAsJsonObject();
                                    layer.addProperty("url", "map_layers/" + layer.get("id").getAsString() + "/data");
                                }
                            }
                            for (JsonObject folder : MapFragment.this.folders) {
                                JsonArray mapExternalLayers = folder.getAsJsonArray("mapExternalLayers");
                                for (int j = 0; j < mapExternalLayers.size(); j++) {
                                    JsonObject layer = mapExternalLayers.get(j).getAsJsonObject();
                                    layer.addProperty("wms", true);
                                }
                            }
                            EventBus.getDefault().post(new ResponseLayersEvent());
                        }
                        EventBus.getDefault().post(new ResponseLayersEvent());
                    } catch (Exception e) {
                        Log.e("Get layers", e.getMessage());
                        EventBus.getDefault().post(new ResponseLayersEvent());
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            addRegions();
            EventBus.getDefault().post(new ResponseLayersEvent());
        }
    }

    /**
     * Builds the regions pseudo-layer, with the orange styles that loadLayerOnMap reads. Its "url"
     * points getLayerData at the regions data. Its id "regions" selects the "geom" branch in
     * handleResponse. It callers must ensure a user exists, because the user is dereferenced
     * without a check.
     */
    private void addRegions() {

        if (CurrentUserUtils.getUser().getUserPermissions().contains("REGION_READ_OWN") || CurrentUserUtils.getUser().getUserPermissions().contains("REGION_READ_ALL")) {
            JsonObject regions = new JsonObject();
            regions.addProperty("showNames", true);
            regions.addProperty("id", "regions");
            regions.addProperty("name", "regions");
            regions.addProperty("url", "regions/data");
            JsonObject linestyle = new JsonObject();
            linestyle.addProperty("lineWidth", 2);
            linestyle.addProperty("lineColor", "#FFA500");
            regions.add("lineStyle", linestyle);

            JsonObject pointstyle = new JsonObject();
            pointstyle.addProperty("size", 4);
            pointstyle.addProperty("lineColor", "#FFA500");
            regions.add("pointStyle", pointstyle);

            JsonObject polygonstyle = new JsonObject();
            polygonstyle.addProperty("fillColor", "rgba(255,165,0, 0.2)");
            polygonstyle.addProperty("lineColor", "#FFA500");
            regions.add("polygonStyle", polygonstyle);
            // The pseudo-layer is inserted only into an empty list, so repeated folder loads do
            // not add it twice.
            if(layers.isEmpty()){
                layers.add(0, regions);
            }
        }
    }

    /**
     * Records the id first, so a rotation during the download still restores the pane. It then
     * loads the medium-size image on the thread pool, shows it in photoImage, and hides the
     * loading animation.
     */
    private void getPhoto(String photo) {
        photoImageString = photo;
        if (getActions() != null) {
            getActions().showAnimation();
        }
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                Call<ResponseBody> request = Rest.getRest().photoMedium(photo);
                try {
                    Response<ResponseBody> response = request.execute();
                    ResponseBody body = response.body();
                    if (body != null) {
                        Bitmap bmp = BitmapFactory.decodeStream(body.byteStream());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                photoImage.setImageBitmap(bmp);
                            }
                        });
                    }
                    if (getActions() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActions() != null) {
                                    getActions().hideAnimation();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("Get photo", e.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the clustered "photos" source and its layers the first time a style has none, then
     * frames the photos unless a saved view exists. Later calls find the source already present
     * and do not update it with new photos.
     */
    private void showMarkersForPhotos() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<LatLng> latLngList = new ArrayList<>();
                if (photos != null) {
                    List<Feature> symbolLayerIconFeatureList = new ArrayList<>();
                    for (JsonObject photo : photos) {
                        try {
                            if (photo.get("latitude") != null && photo.get("longitude") != null) {
                                double latitude = photo.get("latitude").getAsDouble();
                                double longitude = photo.get("longitude").getAsDouble();
                                Feature feature = Feature.fromGeometry(
                                        Point.fromLngLat(longitude, latitude));
                                feature.addStringProperty("photoId", photo.get("id").getAsString());
                                symbolLayerIconFeatureList.add(feature);
                                // Only photos with both coordinates strictly between -90 and 90
                                // are used for framing. A photo at longitude 120 still gets a
                                // marker, but the camera is not moved to include it.
                                if (longitude > -90 && longitude < 90 && latitude > -90 && latitude < 90) {
                                    latLngList.add(new LatLng(latitude, longitude));
                                }
                            }
                        } catch (Exception e) {
                            Log.e("Cast json", e.getMessage() + photo.toString());
                        }
                    }

                    // When nothing was fetched, the request is retried through getPhotos.
                    // dataWasLoadedCount stops the retries once three requests have succeeded.
                    if (loadedMapStyle != null && loadedMapStyle.getSource("photos") == null) {
                        if (photos.size() == 0 && symbolLayerIconFeatureList.size() == 0) {
                            getPhotos();
                            return;
                        }
                        // Clustering merges points within 50 px up to zoom 15. Cluster features
                        // carry "point_count" and no "photoId", and that difference is what the
                        // layer filters below use to tell them apart.
                        loadedMapStyle.addSource(new GeoJsonSource(
                                "photos",
                                FeatureCollection.fromFeatures(symbolLayerIconFeatureList),
                                new GeoJsonOptions()
                                        .withCluster(true)
                                        .withClusterMaxZoom(15)
                                        .withClusterRadius(50)
                        ));

                        // The circle layer under each single photo and the thumbnail symbol layer
                        // above it accept only features with "photoId". This keeps clusters out of
                        // both.
                        CircleLayer circles = new CircleLayer("unclustered-points-dots", "photos");
                        circles.setProperties(
                                PropertyFactory.circleColor(Color.rgb(17, 180, 218)),
                                PropertyFactory.circleRadius(18f),
                                PropertyFactory.circleStrokeWidth(2f),
                                PropertyFactory.circleStrokeColor(Color.WHITE)
                        );
                        circles.setFilter(Expression.has("photoId"));
                        loadedMapStyle.addLayer(circles);

                        SymbolLayer symbolLayer = new SymbolLayer("unclustered-points", "photos");
                        symbolLayer.setProperties(
                                iconImage(get("photoId")),
                                iconSize(1f),
                                textIgnorePlacement(true),
                                textAllowOverlap(true),
                                iconAllowOverlap(true));
                        symbolLayer.setFilter(Expression.has("photoId"));
                        loadedMapStyle.addLayer(symbolLayer);

                        // Each row holds a minimum point count and a colour, ordered from the
                        // largest count down. Layer i shows clusters with at least row i's count
                        // and, for i above 0, fewer than row i-1's count. This gives the bands 150
                        // and up, 20 to 149, and 0 to 19. A cluster of 35 photos is drawn by
                        // "cluster-1".
                        int[][] layers = new int[][]{
                                new int[]{150, Color.rgb(242, 140, 177)},
                                new int[]{20, Color.rgb(241, 240, 117)},
                                new int[]{0, Color.rgb(81, 187, 214)}
                        };

                        for (int i = 0; i < layers.length; i++) {
                            //Add clusters' circles
                            clusterList.add("cluster-" + i);
                            CircleLayer clusterLayer = new CircleLayer("cluster-" + i, "photos");
                            clusterLayer.setProperties(
                                    PropertyFactory.circleColor(layers[i][1]),
                                    PropertyFactory.circleRadius(18f)
                            );

                            Expression pointCount = Expression.toNumber(Expression.get("point_count"));

                            // Add a filter to the cluster layer that hides the circles based on "point_count"
                            clusterLayer.setFilter(
                                    i == 0
                                            ? Expression.all(Expression.has("point_count"),
                                            Expression.gte(pointCount, Expression.literal(layers[i][0]))
                                    ) : Expression.all(
                                            Expression.has("point_count"),
                                            Expression.gte(pointCount, Expression.literal(layers[i][0])),
                                            Expression.lt(pointCount, Expression.literal(layers[i - 1][0]))
                                    )
                            );
                            loadedMapStyle.addLayer(clusterLayer);
                        }
                        //Add the count labels
                        SymbolLayer count = new SymbolLayer("count", "photos");
                        // Draws each cluster's point count in white on its circle, ignoring
                        // collisions so that every count is shown.
                        count.setProperties(
                                textField(Expression.toString(Expression.get("point_count"))),
                                textSize(12f),
                                textColor(Color.WHITE),
                                textIgnorePlacement(true),
                                textAllowOverlap(true)
                        );
                        loadedMapStyle.addLayer(count);
                    }
                }

                // Frames the photos only when no saved view was restored. A single photo is
                // centred at zoom 16; otherwise the camera eases to their bounds with 150 px
                // padding over 500 ms.
                if (!latLngList.isEmpty() && !clearStateBtn.isEnabled()) {
                    if (latLngList.size() == 1) {
                        CameraPosition position = new CameraPosition.Builder()
                                .target(new LatLng(latLngList.get(0).getLatitude(), latLngList.get(0).getLongitude()))
                                .zoom(16)
                                .build();
                        map.setCameraPosition(position);
                    } else {
                        LatLngBounds bounds2 = new LatLngBounds.Builder()
                                .includes(latLngList)
                                .build();
                        map.easeCamera(CameraUpdateFactory.newLatLngBounds(
                                bounds2,
                                150
                        ), 500);
                    }
                }
                if (getActions() != null) {
                    getActions().hideAnimation();
                }
            }
        });
    }

    /**
     * Rebinds only the on-screen rows of layersListView by passing their existing views back to
     * the adapter's getView. For example, with the first visible position 5, one header and i = 7,
     * the row uses data position 6 and child view 2.
     */
    void refreshVisibleViews() {
        if (layersAdapter != null) {
            int firstVisibleIndex = layersListView.getFirstVisiblePosition();
            int lastVisibleIndex = layersListView.getLastVisiblePosition();
            int headerViewCount = layersListView.getHeaderViewsCount();

            for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
                //To compute the relative position in dataset, header views must be removed from indexes
                int dataPosition = i - headerViewCount;
                //We get the actual position from the adapter index
                int viewPosition = i - layersListView.getFirstVisiblePosition();

                if (dataPosition < 0 || dataPosition >= layersAdapter.getCount() || layersListView.getChildAt(viewPosition) == null)
                    continue;

                layersAdapter.getView(dataPosition, layersListView.getChildAt(viewPosition),
                        (ViewGroup) layersListView.getParent());
            }
        }
    }

    /**
     * Moves the location marker to each new fix, but only after the my-location button has created
     * the "myLocation" source on this style.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationFetchedFromListenerEvent(LocationFetchedFromListenerEvent event) {
        List<Feature> symbolLayerIconFeatureList = new ArrayList<>();

        symbolLayerIconFeatureList.add(
                Feature.fromGeometry(
                        Point.fromLngLat(event.location.getLongitude(), event.location.getLatitude())));
        if (loadedMapStyle != null && loadedMapStyle.getSource("myLocation") != null) {
            GeoJsonSource point = (GeoJsonSource) loadedMapStyle.getSource("myLocation");
            point.setGeoJson(FeatureCollection.fromFeatures(symbolLayerIconFeatureList));
        }
    }

    /**
     * Sends the query and Tools.mapTilerKey to the geocoding endpoint on the thread pool. On the
     * UI thread the results replace the adapter. A null body or an exception leaves the previous
     * results in place.
     */
    private void getOSMResults(String query) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                Call<MaptilerResult> request = Rest.getRest().getMaptilerResults(query, Tools.mapTilerKey, true, true, 10);
                try {
                    MaptilerResult result = request.execute().body();
                    if (result == null) {
                        return null;
                    }

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            mAdapter = new MaptilerAdapter(IM.context(), R.layout.view_placesearch, result.getFeatures());
                            mRecyclerView.setAdapter(mAdapter);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Frames the chosen address's bounding box. The box is read as west, south, east, north, so
     * for example [13.3, 52.4, 13.5, 52.6] gives the corners (52.4, 13.3) and (52.6, 13.5). The
     * search UI is then closed, the map controls are restored, and the keyboard is hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMaptilerAddressClicked(MaptilerAddressClicked event) {
        List<LatLng> latLngList = new ArrayList<>();

        if (event != null) {
            latLngList.add(new LatLng(event.getAddress().getBbox().get(1), event.getAddress().getBbox().get(0)));
            latLngList.add(new LatLng(event.getAddress().getBbox().get(3), event.getAddress().getBbox().get(2)));

            // Runs the close button's handler, which clears a non-empty query and its results. The
            // lines after it hide and collapse the search explicitly, since one click does not
            // collapse it while the query still has text.
            this.searchInputCloseButton.performClick();
            listSearchLayout.setVisibility(View.GONE);
            fadeOut.start();
            backButton.setVisibility(View.VISIBLE);
            searchInput.onActionViewCollapsed();
            mapView.setVisibility(View.VISIBLE);
            if (canSeeLayers) {
                menuBtn.setVisibility(View.VISIBLE);
            }
            saveStateBtn.setVisibility(View.VISIBLE);
            clearStateBtn.setVisibility(View.VISIBLE);
            myLocationBtn.setVisibility(View.VISIBLE);
            thumbnailBtn.setVisibility(View.VISIBLE);
            switchUseThumbnails.setVisibility(View.VISIBLE);
            switchTv.setVisibility(View.VISIBLE);
            radioGroup.setVisibility(View.VISIBLE);
            Tools.hideSoftKeyboard(getContext(), getView());

            LatLngBounds bounds2 = new LatLngBounds.Builder()
                    .includes(latLngList)
                    .build();

            map.easeCamera(CameraUpdateFactory.newLatLngBounds(
                    bounds2,
                    50
            ), 500);

        }else{
            Toast.makeText(getContext(), "something went wrong", Toast.LENGTH_SHORT).show();
        }
    }
}
