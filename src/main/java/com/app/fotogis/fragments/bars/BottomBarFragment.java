/*
 * Drives the app's bottom navigation bar: it builds the button row, decides from the current user
 * which optional buttons appear, and turns taps into navigation calls on the host's actions.
 * Camera navigation is gated first by the host's type-status check, then by location being on,
 * then by runtime permissions. While resumed it listens on the default EventBus: a work-time event
 * re-runs the visibility rules from view creation, and a navigation event moves the selected state
 * to the matching button. select() tints one button by its index in the all array, and
 * hide()/show() toggle the whole bar.
 */
package com.app.fotogis.fragments.bars;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.fragments.Camera2Fragment;
import com.app.fotogis.fragments.GalleryFragment;
import com.app.fotogis.fragments.HomeFragment;
import com.app.fotogis.fragments.ProtocolsFragment;
import com.app.fotogis.fragments.SettingsFragment;
import com.app.fotogis.fragments.WorkTimeModuleFragment;
import com.app.fotogis.interfaces.BottomBarInterface;
import com.app.fotogis.model.User;
import com.app.fotogis.modules.bus.events.NavigateToEvent;
import com.app.fotogis.modules.bus.events.WorkTimeAvailable;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.Permissions;
import com.inverce.mod.core.IM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Kontroluje na którym ekranie jesteśmy.
 * Umożliwia wybieranie ekranów.
 */
public class BottomBarFragment extends BaseFragment implements View.OnClickListener, BottomBarInterface {

    /**
     * Button fields are assigned in onCreateView; every other method assumes that has already run.
     */
    AppCompatImageButton home, gallery, camera, settings, protocol, hoursModule, cameraOffline;
    /**
     * Index into all of the tinted button, as last set by select(); starts at 0, which is home.
     */
    int selected = 0;

    /**
     * Raw comma-separated protocol type string taken from the current user.
     */
    String enabledProtocols;
    List<String> enabledProtocolsList;

    /**
     * Fixed order gives select() its indices: 0 home, 1 gallery, 2 camera, 3 cameraOffline, 4
     * settings, 5 hoursModule, 6 protocol.
     */
    AppCompatImageButton[] all;
    private View rootView;


    public BottomBarFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bottom_bar, container, false);

        home = rootView.findViewById(R.id.bar_button_home);
        gallery = rootView.findViewById(R.id.bar_button_gallery);
        camera = rootView.findViewById(R.id.bar_button_camera);
        cameraOffline = rootView.findViewById(R.id.bar_button_camera_offline);
        settings = rootView.findViewById(R.id.bar_button_settings);
        protocol = rootView.findViewById(R.id.bar_button_protocol);
        hoursModule = rootView.findViewById(R.id.bar_button_hours);

        // A null user hides both the work-time and protocol buttons.
        User user = CurrentUserUtils.getUser();

        if (user != null && user.isWorkTimeModuleAvailable()) {
            hoursModule.setVisibility(View.VISIBLE);
        } else {
            hoursModule.setVisibility(View.GONE);
        }

        // The protocol button needs both the PROTOCOL_CREATE_OWN permission and at least one of
        // six listed type names.
        if (user != null && user.getUserPermissions().contains("PROTOCOL_CREATE_OWN")) {
            enabledProtocols = user.getProtocolTypes();
            enabledProtocolsList = new ArrayList<>(Arrays.asList(enabledProtocols.split(",")));
            enabledProtocolsList.remove("GEODATA");

            // These checks run on the raw string, so they match substrings: any entry containing
            // "ALB", for example, counts.
            if (enabledProtocols.contains("ALB") || enabledProtocols.contains("NOKIA") || enabledProtocols.contains("NOLDOR") || enabledProtocols.contains("BORTOLAZZI") || enabledProtocols.contains("ENACO") || enabledProtocols.contains("DYNAMIC_PROTOCOL")) {
                protocol.setVisibility(View.VISIBLE);
            } else {
                protocol.setVisibility(View.GONE);
            }
        } else {
            protocol.setVisibility(View.GONE);
        }


        all = new AppCompatImageButton[]{
                home, gallery, camera, cameraOffline, settings, hoursModule, protocol};

        // One listener serves all seven buttons; onClick tells them apart by view id.
        for (AppCompatImageButton button : all) {
            button.setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause; the calls must stay paired, and
        // events posted while paused are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        // Without host actions no tap can navigate, so all taps are ignored.
        if (getActions() == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.bar_button_home:
                getActions().navigateTo(HomeFragment.newInstance(), true);
                break;
            case R.id.bar_button_gallery:
                getActions().navigateTo(GalleryFragment.newInstance(false), true);
                break;
            case R.id.bar_button_camera:
                // Short-circuit order matters: the location dialog only appears once the
                // type-status check has passed.
                if (getActions().checkTypesStatus() && checkIfLocationIsEnabled()) {
                    if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, getActivity())) {
                        // The static gallery flags are set before navigating, so the camera screen
                        // starts in take-photo mode rather than import mode.
                        GalleryFragment.importPhotoClicked = false;
                        GalleryFragment.takePhotoClicked = true;
                        getActions().navigateTo(Camera2Fragment.newInstance(), true);
                    } else {
                        // With permissions missing the camera is not opened; the user has to tap
                        // again after granting them.
                        Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, getActivity());
                    }
                }
                break;
            case R.id.bar_button_camera_offline:
                // Offline camera opens the gallery in its second mode and skips the location and
                // permission checks.
                if (getActions().checkTypesStatus()) {
                    getActions().navigateTo(GalleryFragment.newInstance(false, true), true);
                }
                break;
            case R.id.bar_button_settings:
                if (getActions() != null) {
                    getActions().navigateTo(SettingsFragment.newInstance(), true);
                }
                break;
            case R.id.bar_button_hours:
                if (getActions() != null) {
                    getActions().navigateTo(WorkTimeModuleFragment.newInstance(), true);
                }
                break;
            case R.id.bar_button_protocol:
                if (getActions() != null) {
                    getActions().navigateTo(ProtocolsFragment.newInstance(), true);
                }
                break;
        }
    }

    /**
     * Clears the tint on every button, then tints only all[position] with the accent colour. For
     * example, select(2) highlights the camera. A position outside 0..6 throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void select(int position) {
        for (AppCompatImageButton aa : all) {
            aa.setSupportBackgroundTintList(null);
        }

        int c = ContextCompat.getColor(getContext(), R.color.colorAccent);

        all[position].setSupportBackgroundTintList(ColorStateList.valueOf(c));

        selected = position;
    }

    @Override
    public int getSelected() {
        return selected;
    }

    @Override
    public void hide() {
        // Hides the whole inflated bar, so onCreateView must have run first.
        rootView.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        rootView.setVisibility(View.VISIBLE);
    }


    /**
     * Returns true if either the GPS or the network provider is on. If both are off, it shows a
     * dialog and returns false at once, without waiting for the user's answer.
     */
    private boolean checkIfLocationIsEnabled() {
        LocationManager lm = (LocationManager) IM.context().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // An exception from either provider check is swallowed and leaves that flag false,
        // counting the provider as off.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {


            AlertDialog.Builder dialog = new AlertDialog.Builder(IM.context());
            dialog.setTitle(IM.context().getResources().getString(R.string.turn_on_gps_alert_title));
            dialog.setMessage(IM.context().getResources().getString(R.string.turn_on_gps_alert_body));
            // The positive button opens the system location settings; the user must tap the camera
            // again after turning location on.
            dialog.setPositiveButton(IM.context().getResources().getString(R.string.fragment_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    IM.context().startActivity(myIntent);


                }
            });
            // The negative button has no action beyond closing the dialog.
            dialog.setNegativeButton(IM.context().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                }
            });
            dialog.show();

            return false;
        } else {
            return true;
        }
    }

    /**
     * Repeats the visibility rules from onCreateView, so the buttons follow changes to the user
     * after the view exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWorkTimeAvailable(WorkTimeAvailable event) {
        User user = CurrentUserUtils.getUser();

        if (user != null && user.isWorkTimeModuleAvailable()) {
            hoursModule.setVisibility(View.VISIBLE);
        } else {
            hoursModule.setVisibility(View.GONE);
        }

        if (user != null && user.getUserPermissions().contains("PROTOCOL_CREATE_OWN")) {
            enabledProtocols = user.getProtocolTypes();
            enabledProtocolsList = new ArrayList<>(Arrays.asList(enabledProtocols.split(",")));
            enabledProtocolsList.remove("GEODATA");

            if (enabledProtocols.contains("ALB") || enabledProtocols.contains("NOKIA") || enabledProtocols.contains("NOLDOR") || enabledProtocols.contains("BORTOLAZZI") || enabledProtocols.contains("ENACO") || enabledProtocols.contains("DYNAMIC_PROTOCOL")) {
                protocol.setVisibility(View.VISIBLE);
            } else {
                protocol.setVisibility(View.GONE);
            }
        } else {
            protocol.setVisibility(View.GONE);
        }
    }

    /**
     * Clears every button's selected state, then marks the one named by the event. A null or
     * unrecognised name leaves no button selected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNavigateToEvent(NavigateToEvent event) {

        //Deselect all bottom bar items
        home.setSelected(false);
        gallery.setSelected(false);
        camera.setSelected(false);
        cameraOffline.setSelected(false);
        hoursModule.setSelected(false);
        protocol.setSelected(false);
        settings.setSelected(false);

        if (event.getFragment() != null) {

            switch (event.getFragment()) {
                case "home":
                    home.setSelected(true);
                    break;
                case "gallery":
                    gallery.setSelected(true);
                    break;
                case "camera":
                    camera.setSelected(true);
                    break;
                case "cameraOffline":
                    cameraOffline.setSelected(true);
                    break;
                case "settings":
                    settings.setSelected(true);
                    break;
                case "hoursModule":
                    hoursModule.setSelected(true);
                    break;
                case "protocol":
                    protocol.setSelected(true);
                    break;
            }
        }
    }
}
