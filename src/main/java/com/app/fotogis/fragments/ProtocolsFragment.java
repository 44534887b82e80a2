/*
 * Lists the signed-in user's saved protocols as table rows, one row per record of five kinds (ALB,
 * ENACO, NOLDOR, BORTOLAZZI and dynamic template data), and lets the user upload a record, fetch a
 * server PDF or start a new protocol. onCreateView finds the views and calls loadProtocols, which
 * reads the user's enabled types, queries the local database per type and hands each record to a
 * setupTable overload. Each overload builds a row, decides whether the record is valid and wires
 * an upload button to the matching synchronizeProtocol overload. Each synchronizeProtocol builds a
 * request from the record, enqueues it and, when the server accepts it, marks the record
 * synchronized, updates the row's text and saves. The fields enabledProtocols,
 * enabledProtocolsList and dynamicProtocols are filled by loadProtocols and read later by the add
 * button and the chooser dialog. Bus registration spans onResume to onPause, and dynamic
 * synchronization events refresh rows that they find through derived view ids.
 */
package com.app.fotogis.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.model.BortolazziProtocol;
import com.app.fotogis.model.BortolazziProtocol_Table;
import com.app.fotogis.model.DynamicProtocol;
import com.app.fotogis.model.DynamicProtocolData;
import com.app.fotogis.model.DynamicProtocolData_Table;
import com.app.fotogis.model.DynamicProtocol_Table;
import com.app.fotogis.model.EnacoProtocol;
import com.app.fotogis.model.EnacoProtocol_Table;
import com.app.fotogis.model.Field;
import com.app.fotogis.model.FieldData;
import com.app.fotogis.model.FieldData_Table;
import com.app.fotogis.model.NoldorProtocol;
import com.app.fotogis.model.NoldorProtocol_Table;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.model.Protocol;
import com.app.fotogis.model.Protocol_Table;
import com.app.fotogis.model.User;
import com.app.fotogis.model.request.DynamicProtocolBody;
import com.app.fotogis.modules.bus.events.DynamicProtocolSynchronizationEvent;
import com.app.fotogis.modules.bus.events.NavigateToEvent;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Tools;
import com.google.gson.JsonObject;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener for the add button only; every button built inside a row gets
 * its own anonymous listener.
 */
public class ProtocolsFragment extends BaseFragment implements View.OnClickListener {
    private TableLayout tableLayout;
    private ImageButton addProtocol;
    private TextView titleTv;
    /**
     * Raw comma-separated type string from the session user. The presence checks below test it
     * with String.contains, a substring test on the whole string rather than a match against
     * single list entries.
     */
    String enabledProtocols;
    /**
     * Entries offered by the chooser dialog: the user's fixed types minus GEODATA and
     * DYNAMIC_PROTOCOL, plus the names of non-archived dynamic templates. Its size decides in
     * onClick whether the chooser opens or a single screen opens directly.
     */
    List<String> enabledProtocolsList;

    /**
     * Takes no arguments and returns a fresh fragment on each call; the dynamic upload callback
     * uses this to rebuild the whole table from the database.
     */
    public static ProtocolsFragment newInstance() {
        return new ProtocolsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_protocols, container, false);

        // Views must be looked up before loadProtocols runs, because it appends rows to
        // tableLayout and writes the count into titleTv.
        findViews(view);
        setListeners();
        loadProtocols();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so the @Subscribe handlers below only run while the
        // fragment is resumed; EventBus throws if the same subscriber is registered twice, which
        // this pairing avoids.
        EventBus.getDefault().register(this);
        // Announces this screen on the bus under the key "protocol".
        EventBus.getDefault().post(new NavigateToEvent("protocol"));

        // getActions() can return null here, so the bottom bar is shown only when it is available.
        if (getActions() != null) {
            getActions().bottomBar().show();
        }
    }

    /**
     * Only appends rows and never clears the table, so it runs once per created view. It returns
     * early when there is no session user, leaving the title and both protocol fields unset. The
     * title gets the number of rows that came out valid; for example two valid ENACO rows out of
     * three plus one valid ALB row give a count of 3.
     */
    private void loadProtocols() {
        User sessionUser = CurrentUserUtils.getUser();
        if (sessionUser == null) {
            return;
        }
        enabledProtocols = sessionUser.getProtocolTypes();
        // Splitting on commas turns "ALB,GEODATA,DYNAMIC_PROTOCOL" into [ALB, GEODATA,
        // DYNAMIC_PROTOCOL], and the two removals leave [ALB]. List.remove(Object) drops only the
        // first equal entry and ignores a missing one.
        enabledProtocolsList = new ArrayList<>(Arrays.asList(enabledProtocols.split(",")));
        enabledProtocolsList.remove("GEODATA");
        enabledProtocolsList.remove("DYNAMIC_PROTOCOL");
        // Incremented only when setupTable returns true, so it counts valid rows, not all rows
        // shown.
        int protocolCounter = 0;
        // Each type block runs only when its name occurs in the raw string. The queries limit
        // records to the session user's email and project code and, for this type as for NOLDOR
        // and BORTOLAZZI, to finished records.
        if (enabledProtocols.contains("ENACO")){
            List<EnacoProtocol> enacoProtocols = SQLite.select().from(EnacoProtocol.class)
                    .where(EnacoProtocol_Table.userEmail.eq(sessionUser.getEmail())).
                            and(EnacoProtocol_Table.projectCode.eq(sessionUser.getProjectCode())).
                            and(EnacoProtocol_Table.finished.eq(true)).queryList();
            for(EnacoProtocol protocol: enacoProtocols) {
                if(setupTable(protocol)) protocolCounter++;
            }
        }
        if (enabledProtocols.contains("NOLDOR")) {
            List<NoldorProtocol> noldorProtocols = SQLite.select().from(NoldorProtocol.class)
                    .where(NoldorProtocol_Table.userEmail.eq(sessionUser.getEmail())).
                            and(NoldorProtocol_Table.projectCode.eq(sessionUser.getProjectCode())).
                            and(NoldorProtocol_Table.finished.eq(true)).queryList();
            for(NoldorProtocol protocol: noldorProtocols) {
                if(setupTable(protocol)) protocolCounter++;
            }
        }
        if (enabledProtocols.contains("BORTOLAZZI")) {
            List<BortolazziProtocol> bortolazziProtocols = SQLite.select().from(BortolazziProtocol.class)
                    .where(BortolazziProtocol_Table.userEmail.eq(sessionUser.getEmail())).
                            and(BortolazziProtocol_Table.projectCode.eq(sessionUser.getProjectCode())).
                            and(BortolazziProtocol_Table.finished.eq(true)).queryList();
            for(BortolazziProtocol protocol: bortolazziProtocols) {
                if(setupTable(protocol)) protocolCounter++;
            }
        }
        if (enabledProtocols.contains("ALB")) {
            // ALB records are filtered by email and project only, with no finished condition, so
            // unfinished ones are listed as well.
            List<Protocol> protocols = SQLite.select().from(Protocol.class)
                    .where(Protocol_Table.userEmail.eq(sessionUser.getEmail())).and(Protocol_Table.projectCode.eq(sessionUser.getProjectCode())).queryList();
            for (Protocol protocol : protocols) {
                if(setupTable(protocol)) protocolCounter++;
            }
        }
        if (enabledProtocols.contains("DYNAMIC_PROTOCOL")){
            // Dynamic data appears only when the type is enabled and the user holds one of the two
            // template read permissions. Otherwise dynamicProtocols stays null, and the chooser
            // then skips template names.
            if (sessionUser.getUserPermissions().contains("PROTOCOL_TEMPLATE_READ") || sessionUser.getUserPermissions().contains("PROTOCOL_TEMPLATE_READ_ASSIGNED")) {
                // Templates are matched by project code alone, archived ones included, so data of
                // archived templates is still listed; only their names are kept out of the chooser
                // list.
                dynamicProtocols = SQLite.select().from(DynamicProtocol.class).
                        where(DynamicProtocol_Table.projectCode.eq(sessionUser.getProjectCode())).queryList();
                for (DynamicProtocol protocol : dynamicProtocols) {
                    if (!protocol.isArchived()) {
                        enabledProtocolsList.add(protocol.getName());
                    }
                    // For each template, loads this user's finished data records in the current
                    // project, newest first, because the false flag makes the creation-time order
                    // descending.
                    List<DynamicProtocolData> dynamicProtocolsData = SQLite.select().from(DynamicProtocolData.class)
                            .where(DynamicProtocolData_Table.projectCode.eq(CurrentUserUtils.getUser().getProjectCode()))
                            .and(DynamicProtocolData_Table.userEmail.eq(CurrentUserUtils.getUser().getEmail()))
                            .and(DynamicProtocolData_Table.protocolTemplate_id.eq(protocol.getId()))
                            .and(DynamicProtocolData_Table.finished.eq(true))
                            .orderBy(DynamicProtocolData_Table.creationDateTimestamp, false)
                            .queryList();

                    for (DynamicProtocolData dynamicProtocolData : dynamicProtocolsData) {
                        if (setupTable(dynamicProtocolData)) protocolCounter++;
                    }
                }
            }
        }
        // Shows the label followed by the valid-row count, for example "<label>: 3".
        titleTv.setText(getString(R.string.fragment_protocols_number_of_valid) + ": " + protocolCounter);
    }
    /**
     * Templates loaded for the project in loadProtocols. The chooser reads them to map a picked
     * name back to a template and its engine version. It stays null until the dynamic branch runs.
     */
    List<DynamicProtocol> dynamicProtocols;
    /**
     * Appends one row for a NOLDOR record and returns whether it counts as valid. Column indexes
     * are 0 server id, 1 type label, 2 local id, 3 creation date, 4 address, 5 finished, 6
     * synchronized, 7 valid and 8 upload button. Booleans appear as "true" or "false" through
     * string concatenation. tv_synch is handed to the upload so its callback can flip the shown
     * state without rebuilding the row.
     */
    private boolean setupTable(NoldorProtocol protocol){
        TableRow tr = new TableRow(IM.context());

        TextView id = new TextView(IM.context());
        id.setText(protocol.getId() + "");
        id.setPadding(6, 16, 6, 16);
        id.setTextColor(Color.WHITE);
        tr.addView(id, 0);

        TextView type = new TextView(IM.context());
        type.setText("NOLDOR");
        type.setPadding(6, 16, 6, 16);
        type.setTextColor(Color.WHITE);
        tr.addView(type, 1);

        TextView localId = new TextView(IM.context());
        localId.setText(protocol.getLocalId());
        localId.setPadding(6, 16, 6, 16);
        localId.setTextColor(Color.WHITE);
        tr.addView(localId, 2);

        TextView dateTv = new TextView(IM.context());
        dateTv.setText(getDate(protocol.getCreationDateTimestamp()));
        dateTv.setPadding(6, 16, 6, 16);
        dateTv.setTextColor(Color.WHITE);
        tr.addView(dateTv, 3);

        TextView address = new TextView(IM.context());
        // Joins the non-null address parts, each followed by a space. For example street Main,
        // house 5, no city and postal code 12345 give "Main 5 12345 ".
        String addr = "";
        if(protocol.getStreet() != null) addr += protocol.getStreet() + " ";
        if(protocol.getHouseNumber() != null) addr += protocol.getHouseNumber() + " ";
        if(protocol.getCity() != null) addr += protocol.getCity() + " ";
        if(protocol.getPostalCode() != null) addr += protocol.getPostalCode() + " ";
        address.setText(addr);
        address.setPadding(6, 16, 6, 16);
        address.setTextColor(Color.WHITE);
        tr.addView(address, 4);

        TextView finished = new TextView(IM.context());
        finished.setText(protocol.isFinished() + "");
        finished.setPadding(6, 16, 6, 16);
        finished.setTextColor(Color.WHITE);
        tr.addView(finished, 5);

        TextView tv_synch = new TextView(IM.context());
        tv_synch.setText(protocol.isSynchronizedProtocol() + "");
        tv_synch.setPadding(6, 16, 6, 16);
        tv_synch.setTextColor(Color.WHITE);
        tr.addView(tv_synch, 6);

        // Valid needs building, basement, buildingUpdate and cableRouting set and a satellite
        // image present; any single miss makes it false.
        boolean valid = true;
        if(protocol.getBuilding() == null || protocol.getBasement() == null || protocol.getBuildingUpdate() == null)
            valid = false;
        if(protocol.getCableRouting() == null)
            valid = false;
        if(!protocol.hasSatelliteImage())
            valid = false;

        TextView validTv = new TextView(IM.context());
        validTv.setText(valid + "");
        validTv.setPadding(6, 16, 6, 16);
        validTv.setTextColor(Color.WHITE);
        tr.addView(validTv, 7);

        ImageButton sync = new ImageButton(IM.context());
        sync.setImageResource(R.drawable.button_cloud_synchronize);

        // An invalid record gets a disabled upload button with the greyed icon, so its click
        // handler never runs.
        if(!valid) {
            sync.setEnabled(false);
            sync.setImageResource(R.drawable.cloud_synchronize_disabled);
        }

        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked at click time, not when the row is built; when the check
                // fails the click does nothing here.
                if (Rest.isDeviceOnline(false)) {
                    synchronizeProtocol(protocol, tv_synch);
                }
            }
        });
        sync.setBackgroundColor(Color.TRANSPARENT);
        sync.setPadding(0, 0, 0, 0);
        tr.addView(sync, 8);
        // The row joins the table only after all cells are in place, so the cells sit at the fixed
        // indexes 0 to 8.
        tableLayout.addView(tr);

        return valid;
    }

    /**
     * Builds the same row layout as the NOLDOR overload, with the parcel street, number and city
     * forming the address cell.
     */
    private boolean setupTable(EnacoProtocol protocol) {
        TableRow tr = new TableRow(IM.context());

        TextView id = new TextView(IM.context());
        id.setText(protocol.getId() + "");
        id.setPadding(6, 16, 6, 16);
        id.setTextColor(Color.WHITE);
        tr.addView(id, 0);

        TextView type = new TextView(IM.context());
        type.setText("ENACO");
        type.setPadding(6, 16, 6, 16);
        type.setTextColor(Color.WHITE);
        tr.addView(type, 1);

        TextView localId = new TextView(IM.context());
        localId.setText(protocol.getLocalId());
        localId.setPadding(6, 16, 6, 16);
        localId.setTextColor(Color.WHITE);
        tr.addView(localId, 2);

        TextView dateTv = new TextView(IM.context());
        dateTv.setText(getDate(protocol.getCreationDateTimestamp()));
        dateTv.setPadding(6, 16, 6, 16);
        dateTv.setTextColor(Color.WHITE);
        tr.addView(dateTv, 3);

        TextView address = new TextView(IM.context());
        String addr = "";
        if(protocol.getAddressOfTheParcelStreet() != null) addr += protocol.getAddressOfTheParcelStreet() + " ";
        if(protocol.getAddressOfTheParcelNo() != null) addr += protocol.getAddressOfTheParcelNo() + " ";
        if(protocol.getAddressOfTheParcelCity() != null) addr += protocol.getAddressOfTheParcelCity() + " ";
        address.setText(addr);
        address.setPadding(6, 16, 6, 16);
        address.setTextColor(Color.WHITE);
        tr.addView(address, 4);

        TextView finished = new TextView(IM.context());
        finished.setText(protocol.isFinished() + "");
        finished.setPadding(6, 16, 6, 16);
        finished.setTextColor(Color.WHITE);
        tr.addView(finished, 5);

        TextView tv_synch = new TextView(IM.context());
        tv_synch.setText(protocol.isSynchronizedProtocol() + "");
        tv_synch.setPadding(6, 16, 6, 16);
        tv_synch.setTextColor(Color.WHITE);
        tr.addView(tv_synch, 6);

        boolean valid = true;
        // Valid requires the date, cable connection, the three parcel address parts, the owner
        // name and a satellite image. Of the three box and pillar checkboxes at least one must be
        // non-null; the test fails only when all three are null.
        if (protocol.getDate() == null) valid = false;
        if (protocol.getBoxInTheBasementCheckBox() == null &&
                protocol.getPillarOnTheFacadeCheckBox() == null &&
                protocol.getBoxInTheOuterWallCheckBox() == null) valid = false;
        if (protocol.getCableConnection() == null) valid = false;
        if (protocol.getAddressOfTheParcelCity() == null) valid = false;
        if (protocol.getAddressOfTheParcelStreet() == null) valid = false;
        if (protocol.getAddressOfTheParcelNo() == null) valid = false;
        if (protocol.getHomeOwnerName() == null) valid = false;
        if (!protocol.hasSatelliteImage()) valid = false;

        TextView validTv = new TextView(IM.context());
        validTv.setText(valid + "");
        validTv.setPadding(6, 16, 6, 16);
        validTv.setTextColor(Color.WHITE);
        tr.addView(validTv, 7);

        ImageButton sync = new ImageButton(IM.context());
        sync.setImageResource(R.drawable.button_cloud_synchronize);

        if (!valid) {
            sync.setEnabled(false);
            sync.setImageResource(R.drawable.cloud_synchronize_disabled);
        }

        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Rest.isDeviceOnline(false)) {
                    synchronizeProtocol(protocol, tv_synch);
                }
            }
        });
        sync.setBackgroundColor(Color.TRANSPARENT);
        sync.setPadding(0, 0, 0, 0);
        tr.addView(sync, 8);
        tableLayout.addView(tr);

        return valid;
    }

    /**
     * Builds the same row layout; the address comes from street, house number, city and postal
     * code in that order.
     */
    private boolean setupTable(BortolazziProtocol protocol){
        TableRow tr = new TableRow(IM.context());

        TextView id = new TextView(IM.context());
        id.setText(protocol.getId() + "");
        id.setPadding(6, 16, 6, 16);
        id.setTextColor(Color.WHITE);
        tr.addView(id, 0);

        TextView type = new TextView(IM.context());
        type.setText("BORTOLAZZI");
        type.setPadding(6, 16, 6, 16);
        type.setTextColor(Color.WHITE);
        tr.addView(type, 1);

        TextView localId = new TextView(IM.context());
        localId.setText(protocol.getLocalId());
        localId.setPadding(6, 16, 6, 16);
        localId.setTextColor(Color.WHITE);
        tr.addView(localId, 2);

        TextView dateTv = new TextView(IM.context());
        dateTv.setText(getDate(protocol.getCreationDateTimestamp()));
        dateTv.setPadding(6, 16, 6, 16);
        dateTv.setTextColor(Color.WHITE);
        tr.addView(dateTv, 3);

        TextView address = new TextView(IM.context());
        String addr = "";
        if(protocol.getStreet() != null) addr += protocol.getStreet() + " ";
        if(protocol.getHouseNumber() != null) addr += protocol.getHouseNumber() + " ";
        if(protocol.getCity() != null) addr += protocol.getCity() + " ";
        if(protocol.getPostalCode() != null) addr += protocol.getPostalCode() + " ";
        address.setText(addr);
        address.setPadding(6, 16, 6, 16);
        address.setTextColor(Color.WHITE);
        tr.addView(address, 4);

        TextView finished = new TextView(IM.context());
        finished.setText(protocol.isFinished() + "");
        finished.setPadding(6, 16, 6, 16);
        finished.setTextColor(Color.WHITE);
        tr.addView(finished, 5);

        TextView tv_synch = new TextView(IM.context());
        tv_synch.setText(protocol.isSynchronizedProtocol() + "");
        tv_synch.setPadding(6, 16, 6, 16);
        tv_synch.setTextColor(Color.WHITE);
        tr.addView(tv_synch, 6);

        // Here only the cables-in-the-area answer and a satellite image decide validity.
        boolean valid = true;
        if(protocol.getCablesInTheArea() == null)
            valid = false;
        if(!protocol.hasSatelliteImage())
            valid = false;

        TextView validTv = new TextView(IM.context());
        validTv.setText(valid + "");
        validTv.setPadding(6, 16, 6, 16);
        validTv.setTextColor(Color.WHITE);
        tr.addView(validTv, 7);

        ImageButton sync = new ImageButton(IM.context());
        sync.setImageResource(R.drawable.button_cloud_synchronize);

        if(!valid) {
            sync.setEnabled(false);
            sync.setImageResource(R.drawable.cloud_synchronize_disabled);
        }

        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Rest.isDeviceOnline(false)) {
                    synchronizeProtocol(protocol, tv_synch);
                }
            }
        });
        sync.setBackgroundColor(Color.TRANSPARENT);
        sync.setPadding(0, 0, 0, 0);
        tr.addView(sync, 8);
        tableLayout.addView(tr);

        return valid;
    }

    /**
     * Builds the same layout, but column 4 shows the place text instead of a joined address.
     */
    private boolean setupTable(Protocol protocol) {
        TableRow tr = new TableRow(IM.context());

        TextView id = new TextView(IM.context());
        id.setText(protocol.getId() + "");
        id.setPadding(6, 16, 6, 16);
        id.setTextColor(Color.WHITE);
        tr.addView(id, 0);

        TextView type = new TextView(IM.context());
        type.setText("ALB");
        type.setPadding(6, 16, 6, 16);
        type.setTextColor(Color.WHITE);
        tr.addView(type, 1);

        TextView localId = new TextView(IM.context());
        localId.setText(protocol.getLocalId());
        localId.setPadding(6, 16, 6, 16);
        localId.setTextColor(Color.WHITE);
        tr.addView(localId, 2);

        TextView dateTv = new TextView(IM.context());
        dateTv.setText(getDate(protocol.getCreationDateTimestamp()));
        dateTv.setPadding(6, 16, 6, 16);
        dateTv.setTextColor(Color.WHITE);
        tr.addView(dateTv, 3);

        TextView place = new TextView(IM.context());
        place.setText(protocol.getPlace());
        place.setPadding(6, 16, 6, 16);
        place.setTextColor(Color.WHITE);
        tr.addView(place, 4);

        TextView finished = new TextView(IM.context());
        finished.setText(protocol.isFinished() + "");
        finished.setPadding(6, 16, 6, 16);
        finished.setTextColor(Color.WHITE);
        tr.addView(finished, 5);

        TextView tv_synch = new TextView(IM.context());
        tv_synch.setText(protocol.isSynchronizedProtocol() + "");
        tv_synch.setPadding(6, 16, 6, 16);
        tv_synch.setTextColor(Color.WHITE);
        tr.addView(tv_synch, 6);

        boolean valid = true;
        // All nine fields must be non-null. morning and evening are objects here, so an unanswered
        // one is null rather than false and makes the record invalid.
        if(protocol.getType() == null || protocol.getConstructionSite() == null ||
                protocol.getPlace() == null || protocol.getDate() == null ||
                protocol.getWorkDescription() == null || protocol.isMorning() == null ||
                protocol.isEvening() == null || protocol.getPlaceDate() == null ||
                protocol.getClient() == null)
            valid = false;
        if(!protocol.hasSatelliteImage())
            valid = false;

        TextView validTv = new TextView(IM.context());
        validTv.setText(valid + "");
        validTv.setPadding(6, 16, 6, 16);
        validTv.setTextColor(Color.WHITE);
        tr.addView(validTv, 7);

        ImageButton sync = new ImageButton(IM.context());
        sync.setImageResource(R.drawable.button_cloud_synchronize);

        if(!valid) {
            sync.setEnabled(false);
            sync.setImageResource(R.drawable.cloud_synchronize_disabled);
        }

        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Rest.isDeviceOnline(false)) {
                    synchronizeProtocol(protocol, tv_synch);
                }
            }
        });
        sync.setBackgroundColor(Color.TRANSPARENT);
        sync.setPadding(0, 0, 0, 0);
        tr.addView(sync, 8);
        tableLayout.addView(tr);

        return valid;
    }

    /**
     * Appends a row for a dynamic template record. Unlike the other overloads it adds draft,
     * upload and edit buttons, and it gives three views ids derived from localId so that
     * onDynamicProtocolSynchronizationEvent can find them later. Validity comes from field data
     * stored in the database, not from the record itself.
     */
    private boolean setupTable(DynamicProtocolData protocol){
        TableRow tr = new TableRow(IM.context());

        // Views get ids derived from the local id so synchronization events can update them later
        TextView id = new TextView(IM.context());
        // A record that has not been uploaded yet has no server id, so this cell stays empty.
        if(protocol.getId() != null)
            id.setText(protocol.getId() + "");
        // For localId 42 the ids are 100042 for this cell, 200042 for the synchronized cell and
        // 300042 for the draft button.
        id.setId(protocol.getLocalId() + 100000);
        id.setPadding(6, 16, 6, 16);
        id.setTextColor(Color.WHITE);
        tr.addView(id, 0);

        TextView type = new TextView(IM.context());
        type.setText("DYNAMIC");
        type.setPadding(6, 16, 6, 16);
        type.setTextColor(Color.WHITE);
        tr.addView(type, 1);

        TextView localId = new TextView(IM.context());
        localId.setText(protocol.getLocalId() + "");
        localId.setPadding(6, 16, 6, 16);
        localId.setTextColor(Color.WHITE);
        tr.addView(localId, 2);

        TextView dateTv = new TextView(IM.context());
        dateTv.setText(getDate(protocol.getCreationDateTimestamp()));
        dateTv.setPadding(6, 16, 6, 16);
        dateTv.setTextColor(Color.WHITE);
        tr.addView(dateTv, 3);

        // The address cell is left empty so the row keeps the same column positions as the other
        // types.
        TextView address = new TextView(IM.context());
        address.setPadding(6, 16, 6, 16);
        address.setTextColor(Color.WHITE);
        tr.addView(address, 4);

        TextView finished = new TextView(IM.context());
        finished.setText(protocol.isFinished() + "");
        finished.setPadding(6, 16, 6, 16);
        finished.setTextColor(Color.WHITE);
        tr.addView(finished, 5);

        TextView tv_synch = new TextView(IM.context());
        tv_synch.setId(protocol.getLocalId() + 200000);
        tv_synch.setText(protocol.isSynchronizedProtocol() + "");
        tv_synch.setPadding(6, 16, 6, 16);
        tv_synch.setTextColor(Color.WHITE);
        tr.addView(tv_synch, 6);

        boolean valid = true;
        // With a template present, each required field needs a stored FieldData matched by the
        // field's id and this record's localId, and that data must report isValid. Without a
        // template the record is invalid.
        if (protocol.getProtocolTemplate() != null) {
            for (Field field : protocol.getProtocolTemplate().getFields()) {
                if(field.isRequired()) {
                    FieldData fieldData = SQLite.select().from(FieldData.class).where(FieldData_Table.id.eq(field.getId()))
                            .and(FieldData_Table.protocolDataId.eq(protocol.getLocalId())).querySingle();
                    // Once valid is false this continue is never taken again and valid stays
                    // false, but the lookups still run for the remaining required fields. Fields
                    // that are not required are never checked.
                    if (valid && fieldData != null && fieldData.isValid())  {
                        continue;
                    }
                    valid = false;
                }
            }
        } else {
            valid = false;
        }

        TextView validTv = new TextView(IM.context());
        validTv.setText(valid + "");
        validTv.setPadding(6, 16, 6, 16);
        validTv.setTextColor(Color.WHITE);
        tr.addView(validTv, 7);

        // The draft button downloads the server's PDF for this record. Its id lets the
        // synchronization event find and enable it later.
        ImageButton draft = new ImageButton(IM.context());
        draft.setId(protocol.getLocalId() + 300000);
        draft.setImageResource(R.drawable.draft);

        // Starts disabled when the record is invalid, when the device is offline at the moment the
        // row is built, or when there is no server id yet.
        if(!valid || !Rest.isDeviceOnline(false) || protocol.getId() == null || protocol.getId().isEmpty()) {
            draft.setEnabled(false);
            draft.setImageResource(R.drawable.draft_disabled);
        }

        draft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActions() != null) {
                    getActions().showAnimation();
                }

                // Requests the PDF by server id. Only status 200 saves and opens the file; any
                // other code or a failure shows the general error toast, and the animation is
                // hidden on all three paths.
                Rest.getRest().protocolPdf(protocol.getId()).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if(response != null && response.code() == 200){
                            savePdfAsFile(protocol.getId(), response.body());
                        }
                        else {
                            Tools.showToast(getContext(), IM.context().getResources().getString(R.string.GENERAL_REQUEST_ERROR_INFO));
                        }
                        if (getActions() != null) {
                            getActions().hideAnimation();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Tools.showToast(getContext(), IM.context().getResources().getString(R.string.GENERAL_REQUEST_ERROR_INFO));
                        if (getActions() != null) {
                            getActions().hideAnimation();
                        }
                    }
                });
            }
        });
        draft.setBackgroundColor(Color.TRANSPARENT);
        draft.setPadding(0, 0, 0, 0);
        tr.addView(draft, 8);

        ImageButton sync = new ImageButton(IM.context());
        sync.setImageResource(R.drawable.button_cloud_synchronize);

        // The upload button depends on validity alone, so a valid record without a server id can
        // still be uploaded, and that upload then creates it on the server.
        if(!valid) {
            sync.setEnabled(false);
            sync.setImageResource(R.drawable.cloud_synchronize_disabled);
        }

        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Rest.isDeviceOnline(false)) {
                    synchronizeProtocol(protocol, tv_synch);
                }
            }
        });
        sync.setBackgroundColor(Color.TRANSPARENT);
        sync.setPadding(0, 0, 0, 0);
        tr.addView(sync, 8);

        ImageButton edit = new ImageButton(IM.context());
        edit.setImageResource(R.drawable.edit_icon);

        // Editing needs both a server id and a template.
        if(protocol.getId() == null || protocol.getProtocolTemplate() == null) {
            edit.setEnabled(false);
            edit.setImageResource(R.drawable.edit_icon_disabled);
        }

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(protocol.getId() != null) {
                    // The editor is opened with the record's localId, not with the server id.
                    getActions().navigateTo(DynamicProtocolFragment.newInstance(protocol.getLocalId()), false);
                }
            }
        });
        edit.setBackgroundColor(Color.TRANSPARENT);
        edit.setPadding(0, 0, 0, 0);
        // Inserted at index 8 like draft and sync before it, and each insert shifts earlier
        // children right, so the final order is edit at 8, sync at 9 and draft at 10.
        tr.addView(edit, 8);
        tableLayout.addView(tr);

        return valid;
    }

    /**
     * Formats a millisecond timestamp with the pattern returned by
     * CurrentUserUtils.dateFormat(false). A new formatter is created on each call, so no formatter
     * is shared between rows.
     */
    private String getDate(long timestamp){
        SimpleDateFormat sdf = new SimpleDateFormat(CurrentUserUtils.dateFormat(false));
        Date resultdate = new Date(timestamp);
        return sdf.format(resultdate);
    }

    /**
     * Sends a NOLDOR record as a multipart form to createProtocol with the type "NOLDOR". Text
     * fields are added only when non-null, so absent values are left out rather than sent empty.
     * The two open-construction flags, the coordinates and the device are always added. The
     * animation shown at the start is hidden in both callbacks.
     */
    private void synchronizeProtocol(final NoldorProtocol currentProtocol, final TextView tv_synch) {
        if (getActions() != null) {
            getActions().showAnimation();
        }

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        if (currentProtocol.getGender() != null) {
            builder.addFormDataPart("gender", currentProtocol.getGender());
        }
        if (currentProtocol.getFirstName() != null) {
            builder.addFormDataPart("firstName", currentProtocol.getFirstName());
        }
        if (currentProtocol.getSecondName() != null) {
            builder.addFormDataPart("secondName", currentProtocol.getSecondName());
        }
        if (currentProtocol.getStreet() != null) {
            builder.addFormDataPart("street", currentProtocol.getStreet());
        }
        if (currentProtocol.getHouseNumber() != null) {
            builder.addFormDataPart("houseNumber", currentProtocol.getHouseNumber());
        }
        if (currentProtocol.getPostalCode() != null) {
            builder.addFormDataPart("postalCode", currentProtocol.getPostalCode());
        }
        if (currentProtocol.getCity() != null) {
            builder.addFormDataPart("city", currentProtocol.getCity());
        }
        if (currentProtocol.getArea() != null) {
            builder.addFormDataPart("area", currentProtocol.getArea());
        }
        if (currentProtocol.getPhoneNumber() != null) {
            builder.addFormDataPart("phoneNumber", currentProtocol.getPhoneNumber());
        }
        if (currentProtocol.getMobilePhoneNumber() != null) {
            builder.addFormDataPart("mobilePhoneNumber", currentProtocol.getMobilePhoneNumber());
        }
        if (currentProtocol.getEmail() != null) {
            builder.addFormDataPart("email", currentProtocol.getEmail());
        }
        if (currentProtocol.getBuilding() != null) {
            builder.addFormDataPart("building", currentProtocol.getBuilding());
        }
        if (currentProtocol.getBasement() != null) {
            builder.addFormDataPart("basement", currentProtocol.getBasement());
        }
        if (currentProtocol.getBuildingUpdate() != null) {
            builder.addFormDataPart("buildingUpdate", currentProtocol.getBuildingUpdate());
        }
        if (currentProtocol.getCableLength() != null) {
            builder.addFormDataPart("cableLength", currentProtocol.getCableLength().toString());
        }
        if (currentProtocol.getCableRouting() != null) {
            builder.addFormDataPart("cableRouting", currentProtocol.getCableRouting());
        }
        if (currentProtocol.getCableOtherInfo() != null) {
            builder.addFormDataPart("cableOtherInfo", currentProtocol.getCableOtherInfo());
        }
        if (currentProtocol.getDate() != null) {
            // getDate() decides whether the part is sent; it goes at the creation time of day.
            builder.addFormDataPart("date", Tools.getDateForUpload(currentProtocol.getDate(), currentProtocol.getCreationDateTimestamp()));
        }
        if (currentProtocol.getSignatureCity() != null) {
            builder.addFormDataPart("signatureCity", currentProtocol.getSignatureCity());
        }
        if (currentProtocol.getVertragsID() != null) {
            builder.addFormDataPart("vertragsID", currentProtocol.getVertragsID());
        }

        // These two flags are always present in the form, false included.
        builder.addFormDataPart("openConstructionTo30cm", String.valueOf(currentProtocol.isOpenConstructionTo30cm()));
        builder.addFormDataPart("openConstructionAndTranchlessTo30cm", String.valueOf(currentProtocol.isOpenConstructionAndTranchlessTo30cm()));

        // Image parts point at files in the app's external Pictures directory, named by a prefix
        // and the server id, for example satellite_7.png for id 7. The flag only decides whether
        // the part is added; OkHttp reads the file when it writes the request.
        if (currentProtocol.hasSatelliteImage()) {
            File imageFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + currentProtocol.getId() + ".png");
            builder.addFormDataPart("satelliteViewImage", imageFile.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), imageFile));
        }
        if (currentProtocol.isOwnerSignature()) {
            File ownerSignatureFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "owner_" + currentProtocol.getId() + ".png");
            builder.addFormDataPart("ownerSignature", ownerSignatureFile.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), ownerSignatureFile));
        }
        if (currentProtocol.isWorkerSignature()) {
            File workerSignatureFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "worker_" + currentProtocol.getId() + ".png");
            builder.addFormDataPart("workerSignature", workerSignatureFile.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), workerSignatureFile));
        }

        // Latitude and longitude are dereferenced without a null check, so both must be set before
        // an upload.
        builder.addFormDataPart("latitude", currentProtocol.getLatitude().toString());
        builder.addFormDataPart("longitude", currentProtocol.getLongitude().toString());
        builder.addFormDataPart("device", currentProtocol.getDevice());
        if (currentProtocol.getLocalId() != null) {
            builder.addFormDataPart("localId", currentProtocol.getLocalId());
        }

        // Photo paths are turned into the UUIDs of their stored Photo rows. The counter advances
        // for every path, found or not, so the indexes keep list positions: paths [a, b, c] with
        // no Photo row for b send attachmentsIds[0] and attachmentsIds[2].
        List<String> urlImages = currentProtocol.getPhotosPathArray();
        if(urlImages != null && !urlImages.isEmpty()) {
            int counter = 0;
            for(String url : urlImages) {
                Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(url)).querySingle();
                if(photo != null){
                    builder.addFormDataPart("attachmentsIds[" + counter + "]", photo.getUuid());
                }
                counter++;
            }
        }

        MultipartBody requestBody = builder.build();

        // Retrofit runs these callbacks on the Android main thread, so they can change views and
        // show dialogs directly.
        Rest.getRest().createProtocol(requestBody, "NOLDOR").enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                alertDialog.setTitle("Protocol synchronization response");
                try {
                    // A 409 counts as already uploaded and is marked synchronized like a success.
                    // The flag is set, the row cell is changed and only then is the record written
                    // with update().
                    if(response.isSuccessful() || response.code() == 409) {
                        currentProtocol.setSynchronizedProtocol(true);
                        tv_synch.setText(true + "");
                        currentProtocol.update();
                    }
                    // The dialog first gets the status, message and Date header; for a 409 this
                    // text is replaced with the already-synchronized string.
                    alertDialog.setMessage("Response status: " + response.code() + "\nMessage: " + response.message() + "\nDate: " + response.headers().get("date") );
                    if(response.code() == 409){
                        alertDialog.setMessage(getString(R.string.protocol_synchronized));
                    }
                } catch (Exception e) {
                    // Exceptions inside the block, for example from getString when the fragment is
                    // no longer attached, become the dialog text instead of propagating.
                    alertDialog.setMessage("CrateProtocolException: " + e.toString());
                }

                if (getActions() != null) {
                    getActions().hideAnimation();
                }

                alertDialog.show();
            }

            // Network or conversion failures show the throwable's text, and the record stays
            // unsynchronized.
            @Override
            public void onFailure(@NonNull Call<Void> call, Throwable t) {
                AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                alertDialog.setTitle("Protocol synchronization response");
                try {
                    alertDialog.setMessage("CrateProtocolException: " + t.toString());
                } catch (Exception e) {
                    alertDialog.setMessage("CrateProtocolException: " + e.toString());
                }

                if (getActions() != null) {
                    getActions().hideAnimation();
                }

                alertDialog.show();
            }
        });
    }

    /**
     * Follows the same flow for an ENACO record with the type "ENACO"; it differs in the fields
     * sent and in the groups that are sent only under a condition.
     */
    private void synchronizeProtocol(final EnacoProtocol currentProtocol, final TextView tv_synch) {
        if (getActions() != null) {
            getActions().showAnimation();
        }

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        if (currentProtocol.getAddressOfTheParcelStreet() != null) {
            builder.addFormDataPart("addressOfTheParcelStreet", currentProtocol.getAddressOfTheParcelStreet());
        }
        if (currentProtocol.getAddressOfTheParcelNo() != null) {
            builder.addFormDataPart("addressOfTheParcelNo", currentProtocol.getAddressOfTheParcelNo());
        }
        if (currentProtocol.getAddressOfTheParcelCity() != null) {
            builder.addFormDataPart("addressOfTheParcelCity", currentProtocol.getAddressOfTheParcelCity());
        }
        if (currentProtocol.getHomeOwnerName() != null) {
            builder.addFormDataPart("homeOwnerName", currentProtocol.getHomeOwnerName());
        }
        if (currentProtocol.getHomeOwnerTel() != null) {
            builder.addFormDataPart("homeOwnerTel", currentProtocol.getHomeOwnerTel());
        }
        // The tenant fields and the alternate address are sent only for a rental; otherwise they
        // are left out even when they hold values.
        if (currentProtocol.getRental()) {
            if (currentProtocol.getInCaseOfRentalDifferentAddress() != null) {
                builder.addFormDataPart("inCaseOfRentalDifferentAddress", currentProtocol.getInCaseOfRentalDifferentAddress());
            }
            if (currentProtocol.getTenantName() != null) {
                builder.addFormDataPart("tenantName", currentProtocol.getTenantName());
            }
            if (currentProtocol.getTenantTel() != null) {
                builder.addFormDataPart("tenantTel", currentProtocol.getTenantTel());
            }
        }
        // Each checkbox is sent only when it is true; false and null both leave the part out, so
        // the server sees only ticked boxes.
        if (currentProtocol.getBoxInTheBasementCheckBox() != null && currentProtocol.getBoxInTheBasementCheckBox()) {
            builder.addFormDataPart("boxInTheBasementCheckBox", currentProtocol.getBoxInTheBasementCheckBox().toString());
        }
        if (currentProtocol.getPillarOnTheFacadeCheckBox() != null && currentProtocol.getPillarOnTheFacadeCheckBox()) {
            builder.addFormDataPart("pillarOnTheFacadeCheckBox", currentProtocol.getPillarOnTheFacadeCheckBox().toString());
        }
        if (currentProtocol.getBoxInTheOuterWallCheckBox() != null && currentProtocol.getBoxInTheOuterWallCheckBox()) {
            builder.addFormDataPart("boxInTheOuterWallCheckBox", currentProtocol.getBoxInTheOuterWallCheckBox().toString());
        }
        if (currentProtocol.getCableConnection() != null) {
            builder.addFormDataPart("cableConnection", currentProtocol.getCableConnection().toString());
        }

        // The checkbox value is always sent, and its companion value only when the box is checked
        // and the value is non-null; amountCheckbox and flatRate below follow the same rule.
        builder.addFormDataPart("municipalityCheckbox", String.valueOf(currentProtocol.isMunicipalityCheckbox()));
        if (currentProtocol.isMunicipalityCheckbox() && currentProtocol.getMunicipality() != null) {
            builder.addFormDataPart("municipality", currentProtocol.getMunicipality());
        }
        builder.addFormDataPart("amountCheckbox", String.valueOf(currentProtocol.isAmountCheckbox()));
        if (currentProtocol.isAmountCheckbox() && currentProtocol.getFlatRate() != null) {
            builder.addFormDataPart("flatRate", currentProtocol.getFlatRate().toString());
        }

        if (currentProtocol.getDate() != null) {
            builder.addFormDataPart("date", Tools.getDateForUpload(currentProtocol.getDate(), currentProtocol.getCreationDateTimestamp()));
        }

        if (currentProtocol.hasSatelliteImage()) {
            File imageFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + currentProtocol.getId() + ".png");
            builder.addFormDataPart("satelliteViewImage", imageFile.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), imageFile));
        }
        // The signature file uses the signature_ prefix and is sent under the part name
        // houseOwnerSignature.
        if (currentProtocol.hasSignature()) {
            File ownerSignatureFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "signature_" + currentProtocol.getId() + ".png");
            builder.addFormDataPart("houseOwnerSignature", ownerSignatureFile.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), ownerSignatureFile));
        }
        builder.addFormDataPart("latitude", currentProtocol.getLatitude().toString());
        builder.addFormDataPart("longitude", currentProtocol.getLongitude().toString());
        builder.addFormDataPart("device", currentProtocol.getDevice());
        if (currentProtocol.getLocalId() != null) {
            builder.addFormDataPart("localId", currentProtocol.getLocalId());
        }

        List<String> urlImages = currentProtocol.getPhotosPathArray();
        if(urlImages != null && !urlImages.isEmpty()) {
            int counter = 0;
            for(String url : urlImages) {
                Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(url)).querySingle();
                if(photo != null){
                    builder.addFormDataPart("attachmentsIds[" + counter + "]", photo.getUuid());
                }
                counter++;
            }
        }

        MultipartBody requestBody = builder.build();

        // Uses the same acceptance rule as the NOLDOR upload: success or 409 marks, shows and
        // saves the synchronized state.
        Rest.getRest().createProtocol(requestBody, "ENACO").enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                alertDialog.setTitle("Protocol synchronization response");
                try {
                    if (response.isSuccessful() || response.code() == 409) {
                        currentProtocol.setSynchronizedProtocol(true);
                        tv_synch.setText(true + "");
                        currentProtocol.update();
                    }
                    alertDialog.setMessage("Response status: " + response.code() + "\nMessage: " + response.message() + "\nDate: " + response.headers().get("date") );
                    if (response.code() == 409) {
                        alertDialog.setMessage(getString(R.string.protocol_synchronized));
                    }
                } catch (Exception e) {
                    alertDialog.setMessage("CrateProtocolException: " + e.toString());
                }

                if (getActions() != null) {
                    getActions().hideAnimation();
                }

                alertDialog.show();
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, Throwable t) {
                AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                alertDialog.setTitle("Protocol synchronization response");
                try {
                    alertDialog.setMessage("CrateProtocolException: " + t.toString());
                } catch (Exception e) {
                    alertDialog.setMessage("CrateProtocolException: " + e.toString());
                }

                if (getActions() != null) {
                    getActions().hideAnimation();
                }

                alertDialog.show();
            }
        });
    }

    /**
     * Follows the same flow for a BORTOLAZZI record with the type "BORTOLAZZI"; its photos come
     * from six fixed slots instead of a list of paths.
     */
    private void synchronizeProtocol(final BortolazziProtocol currentProtocol, final TextView tv_synch) {
        if (getActions() != null) {
            getActions().showAnimation();
        }

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        if (currentProtocol.getDate() != null) {
            builder.addFormDataPart("date", Tools.getDateForUpload(currentProtocol.getDate(), currentProtocol.getCreationDateTimestamp()));
        }
        if (currentProtocol.getStreet() != null) {
            builder.addFormDataPart("street", currentProtocol.getStreet());
        }
        if (currentProtocol.getCity() != null) {
            builder.addFormDataPart("city", currentProtocol.getCity());
        }
        if (currentProtocol.getHouseNumber() != null) {
            builder.addFormDataPart("houseNumber", currentProtocol.getHouseNumber());
        }
        if (currentProtocol.getPostalCode() != null) {
            builder.addFormDataPart("postalCode", currentProtocol.getPostalCode());
        }
        if (currentProtocol.getFirstName() != null) {
            builder.addFormDataPart("firstName", currentProtocol.getFirstName());
        }
        if (currentProtocol.getSecondName() != null) {
            builder.addFormDataPart("secondName", currentProtocol.getSecondName());
        }
        if (currentProtocol.getPhoneNumber() != null) {
            builder.addFormDataPart("phoneNumber", currentProtocol.getPhoneNumber());
        }
        if (currentProtocol.getIfRentedTextField() != null) {
            builder.addFormDataPart("ifRentedTextField", currentProtocol.getIfRentedTextField());
        }
        if (currentProtocol.getFirstNameTenant() != null) {
            builder.addFormDataPart("firstNameTenant", currentProtocol.getFirstNameTenant());
        }
        if (currentProtocol.getSecondNameTenant() != null) {
            builder.addFormDataPart("secondNameTenant", currentProtocol.getSecondNameTenant());
        }
        if (currentProtocol.getPhoneNumberTenant() != null) {
            builder.addFormDataPart("phoneNumberTenant", currentProtocol.getPhoneNumberTenant());
        }
        if (currentProtocol.getOtherRemarks() != null) {
            builder.addFormDataPart("otherRemarks", currentProtocol.getOtherRemarks());
        }

        // agreementSigned is always sent, as the text of its value.
        builder.addFormDataPart("agreementSigned", String.valueOf(currentProtocol.getAgreementSigned()));
        if (currentProtocol.getCablesInTheArea() != null) {
            builder.addFormDataPart("cablesInTheArea", currentProtocol.getCablesInTheArea().toString());
        }

        if (currentProtocol.hasSatelliteImage()) {
            File imageFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + currentProtocol.getId() + ".png");
            builder.addFormDataPart("satelliteViewImage", imageFile.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), imageFile));
        }
        // The signature file with the signature_ prefix is sent here as ownerSignature.
        if (currentProtocol.hasSignature()) {
            File ownerSignatureFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "signature_" + currentProtocol.getId() + ".png");
            builder.addFormDataPart("ownerSignature", ownerSignatureFile.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), ownerSignatureFile));
        }

        builder.addFormDataPart("latitude", currentProtocol.getLatitude().toString());
        builder.addFormDataPart("longitude", currentProtocol.getLongitude().toString());
        builder.addFormDataPart("device", currentProtocol.getDevice());
        if (currentProtocol.getLocalId() != null) {
            builder.addFormDataPart("localId", currentProtocol.getLocalId());
        }

        // Slot n maps to attachmentsIds[n-1], and a missing slot or Photo row leaves its index
        // out; for example only photo2 and photo5 give indexes 1 and 4.
        if (currentProtocol.getPhoto1() != null) {
            Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(currentProtocol.getPhoto1())).querySingle();
            if (photo != null) {
                builder.addFormDataPart("attachmentsIds[" + 0 + "]", photo.getUuid());
            }
        }
        if (currentProtocol.getPhoto2() != null) {
            Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(currentProtocol.getPhoto2())).querySingle();
            if (photo != null) {
                builder.addFormDataPart("attachmentsIds[" + 1 + "]", photo.getUuid());
            }
        }
        if (currentProtocol.getPhoto3() != null) {
            Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(currentProtocol.getPhoto3())).querySingle();
            if (photo != null) {
                builder.addFormDataPart("attachmentsIds[" + 2 + "]", photo.getUuid());
            }
        }
        if (currentProtocol.getPhoto4() != null) {
            Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(currentProtocol.getPhoto4())).querySingle();
            if (photo != null) {
                builder.addFormDataPart("attachmentsIds[" + 3 + "]", photo.getUuid());
            }
        }
        if (currentProtocol.getPhoto5() != null) {
            Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(currentProtocol.getPhoto5())).querySingle();
            if (photo != null) {
                builder.addFormDataPart("attachmentsIds[" + 4 + "]", photo.getUuid());
            }
        }
        if (currentProtocol.getPhoto6() != null) {
            Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(currentProtocol.getPhoto6())).querySingle();
            if (photo != null) {
                builder.addFormDataPart("attachmentsIds[" + 5 + "]", photo.getUuid());
            }
        }

        MultipartBody requestBody = builder.build();

        Rest.getRest().createProtocol(requestBody, "BORTOLAZZI").enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                alertDialog.setTitle("Protocol synchronization response");
                try {
                    if (response.isSuccessful() || response.code() == 409) {
                        currentProtocol.setSynchronizedProtocol(true);
                        tv_synch.setText(true + "");
                        currentProtocol.update();
                    }
                    alertDialog.setMessage("Response status: " + response.code() + "\nMessage: " + response.message() + "\nDate: " + response.headers().get("date"));
                    if (response.code() == 409) {
                        alertDialog.setMessage(getString(R.string.protocol_synchronized));
                    }
                } catch (Exception e) {
                    alertDialog.setMessage("CrateProtocolException: " + e.toString());
                }

                if (getActions() != null) {
                    getActions().hideAnimation();
                }

                alertDialog.show();
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, Throwable t) {
                AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                alertDialog.setTitle("Protocol synchronization response");
                try {
                    alertDialog.setMessage("CrateProtocolException: " + t.toString());
                } catch (Exception e) {
                    alertDialog.setMessage("CrateProtocolException: " + e.toString());
                }

                if (getActions() != null) {
                    getActions().hideAnimation();
                }

                alertDialog.show();
            }
        });
    }

    /**
     * Follows the same flow for an ALB record with the type "ALB". Date, coordinates, device and
     * type are sent unconditionally, and the other fields only when non-null.
     */
    private void synchronizeProtocol(final Protocol currentProtocol, final TextView tv_synch) {
        if (getActions() != null) {
            getActions().showAnimation();
        }

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        if (currentProtocol.hasSatelliteImage()) {
            File imageFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "satellite_" + currentProtocol.getId() + ".png");
            builder.addFormDataPart("satelliteViewImage", imageFile.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), imageFile));
        }
        // signature_<id>.png is sent as editorSignature1, and signatureContractor_<id>.png as
        // ownerSignature1.
        if (currentProtocol.hasSignature()) {
            File ownerSignatureFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "signature_" + currentProtocol.getId() + ".png");
            builder.addFormDataPart("editorSignature1", ownerSignatureFile.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), ownerSignatureFile));
        }
        if (currentProtocol.hasConstructorSignature()) {
            File constructorSignatureFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "signatureContractor_" + currentProtocol.getId() + ".png");
            builder.addFormDataPart("ownerSignature1", constructorSignatureFile.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), constructorSignatureFile));
        }

        // The date is passed without a null check. Validity requires a date, and the upload button
        // is disabled for invalid rows, so uploads from this screen have one.
        builder.addFormDataPart("date", Tools.getDateForUpload(currentProtocol.getDate(), currentProtocol.getCreationDateTimestamp()));
        builder.addFormDataPart("latitude", currentProtocol.getLatitude().toString());
        builder.addFormDataPart("longitude", currentProtocol.getLongitude().toString());
        builder.addFormDataPart("device", currentProtocol.getDevice());
        builder.addFormDataPart("type", currentProtocol.getType());

        if (currentProtocol.getWeather() != null) {
            builder.addFormDataPart("weather", currentProtocol.getWeather());
        }
        if (currentProtocol.getConstructionSite() != null) {
            builder.addFormDataPart("constructionSite", currentProtocol.getConstructionSite());
        }
        if (currentProtocol.getPlace() != null) {
            builder.addFormDataPart("place", currentProtocol.getPlace());
        }
        if (currentProtocol.getKMTravelled() != null) {
            builder.addFormDataPart("KMTravelled", currentProtocol.getKMTravelled().toString());
        }
        if (currentProtocol.getWorkDescription() != null) {
            builder.addFormDataPart("workDescription", currentProtocol.getWorkDescription());
        }
        if (currentProtocol.getOnBehalf() != null) {
            builder.addFormDataPart("onBehalf", currentProtocol.getOnBehalf());
        }
        if (currentProtocol.getTemperature() != null) {
            builder.addFormDataPart("temperature", currentProtocol.getTemperature());
        }
        if (currentProtocol.getWeatherName() != null) {
            builder.addFormDataPart("weatherName", currentProtocol.getWeatherName());
        }
        if (currentProtocol.getStartOfWork() != null) {
            builder.addFormDataPart("startOfWork", currentProtocol.getStartOfWork());
        }
        if (currentProtocol.getEndOfWork() != null) {
            builder.addFormDataPart("endOfWork", currentProtocol.getEndOfWork());
        }
        if (currentProtocol.getForemanHours() != null) {
            builder.addFormDataPart("foremanHours", currentProtocol.getForemanHours().toString());
        }
        if (currentProtocol.getForemanName() != null) {
            builder.addFormDataPart("foremanName", currentProtocol.getForemanName());
        }
        if (currentProtocol.getSkilledWorker1Hours() != null) {
            builder.addFormDataPart("skilledWorker1Hours", currentProtocol.getSkilledWorker1Hours().toString());
        }
        if (currentProtocol.getSkilledWorker1Name() != null) {
            builder.addFormDataPart("skilledWorker1Name", currentProtocol.getSkilledWorker1Name());
        }
        if (currentProtocol.getSkilledWorker2Hours() != null) {
            builder.addFormDataPart("skilledWorker2Hours", currentProtocol.getSkilledWorker2Hours().toString());
        }
        if (currentProtocol.getSkilledWorker2Name() != null) {
            builder.addFormDataPart("skilledWorker2Name", currentProtocol.getSkilledWorker2Name());
        }
        if (currentProtocol.getSkilledWorker3Hours() != null) {
            builder.addFormDataPart("skilledWorker3Hours", currentProtocol.getSkilledWorker3Hours().toString());
        }
        if (currentProtocol.getSkilledWorker3Name() != null) {
            builder.addFormDataPart("skilledWorker3Name", currentProtocol.getSkilledWorker3Name());
        }
        if (currentProtocol.getOtherHours() != null) {
            builder.addFormDataPart("otherHours", currentProtocol.getOtherHours().toString());
        }
        if (currentProtocol.getOtherName() != null) {
            builder.addFormDataPart("otherName", currentProtocol.getOtherName());
        }
        if (currentProtocol.getExcavator() != null) {
            builder.addFormDataPart("excavator", currentProtocol.getExcavator().toString());
        }
        if (currentProtocol.getTruck() != null) {
            builder.addFormDataPart("truck", currentProtocol.getTruck().toString());
        }
        if (currentProtocol.getVibratoryPlate() != null) {
            builder.addFormDataPart("vibratoryPlate", currentProtocol.getVibratoryPlate().toString());
        }
        if (currentProtocol.getTamper() != null) {
            builder.addFormDataPart("tamper", currentProtocol.getTamper().toString());
        }
        if (currentProtocol.getLowLoader() != null) {
            builder.addFormDataPart("lowLoader", currentProtocol.getLowLoader().toString());
        }
        if (currentProtocol.getTransporter() != null) {
            builder.addFormDataPart("transporter", currentProtocol.getTransporter().toString());
        }
        if (currentProtocol.getCutter() != null) {
            builder.addFormDataPart("cutter", currentProtocol.getCutter().toString());
        }
        if (currentProtocol.getWheelLoader() != null) {
            builder.addFormDataPart("wheelLoader", currentProtocol.getWheelLoader().toString());
        }
        if (currentProtocol.getCableTrailer() != null) {
            builder.addFormDataPart("cableTrailer", currentProtocol.getCableTrailer().toString());
        }
        if (currentProtocol.getOtherMachine1Name() != null) {
            builder.addFormDataPart("otherMachine1Name", currentProtocol.getOtherMachine1Name());
        }
        if (currentProtocol.getOtherMachine2Name() != null) {
            builder.addFormDataPart("otherMachine2Name", currentProtocol.getOtherMachine2Name());
        }
        if (currentProtocol.getOtherMachine3Name() != null) {
            builder.addFormDataPart("otherMachine3Name", currentProtocol.getOtherMachine3Name());
        }
        if (currentProtocol.getOtherMachine1Value() != null) {
            builder.addFormDataPart("otherMachine1Value", currentProtocol.getOtherMachine1Value().toString());
        }
        if (currentProtocol.getOtherMachine2Value() != null) {
            builder.addFormDataPart("otherMachine2Value", currentProtocol.getOtherMachine2Value().toString());
        }
        if (currentProtocol.getOtherMachine3Value() != null) {
            builder.addFormDataPart("otherMachine3Value", currentProtocol.getOtherMachine3Value().toString());
        }
        if (currentProtocol.getServices() != null) {
            builder.addFormDataPart("services", currentProtocol.getServices());
        }
        if (currentProtocol.isMorning() != null) {
            builder.addFormDataPart("morning", currentProtocol.isMorning().toString());
        }
        if (currentProtocol.isEvening() != null) {
            builder.addFormDataPart("evening", currentProtocol.isEvening().toString());
        }
        if (currentProtocol.getRemarks() != null) {
            builder.addFormDataPart("remarks", currentProtocol.getRemarks());
        }
        if (currentProtocol.getPlaceDate() != null) {
            builder.addFormDataPart("placeDate", currentProtocol.getPlaceDate());
        }
        if (currentProtocol.getClient() != null) {
            builder.addFormDataPart("client", currentProtocol.getClient());
        }
        if (currentProtocol.getLocalId() != null) {
            builder.addFormDataPart("localId", currentProtocol.getLocalId());
        }

        // Uses the same index-keeping loop as the other types, but the parts are named
        // attachments[n] rather than attachmentsIds[n].
        List<String> urlImages = currentProtocol.getPhotosPathArray();
        if(urlImages != null && !urlImages.isEmpty()) {
            int counter = 0;
            for(String url : urlImages) {
                Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(url)).querySingle();
                if(photo != null){
                    builder.addFormDataPart("attachments[" + counter + "]", photo.getUuid());
                }
                counter++;
            }
        }

        MultipartBody requestBody = builder.build();

        // Same acceptance rule as the other fixed types: success or 409 marks the record, updates
        // the cell and saves.
        Rest.getRest().createProtocol(requestBody, "ALB").enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                alertDialog.setTitle("Protocol synchronization response");
                try {
                    if(response.isSuccessful() || response.code() == 409) {
                        currentProtocol.setSynchronizedProtocol(true);
                        tv_synch.setText(true + "");
                        currentProtocol.update();
                    }
                    alertDialog.setMessage("Response status: " + response.code() + "\nMessage: " + response.message() + "\nDate: " + response.headers().get("date") );
                    if(response.code() == 409){
                        alertDialog.setMessage(getString(R.string.protocol_synchronized));
                    }
                } catch (Exception e) {
                    alertDialog.setMessage("CrateProtocolException: " + e.toString());
                }

                if (getActions() != null) {
                    getActions().hideAnimation();
                }

                alertDialog.show();
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, Throwable t) {
                AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                alertDialog.setTitle("Protocol synchronization response");
                try {
                    alertDialog.setMessage("CrateProtocolException: " + t.toString());
                } catch (Exception e) {
                    alertDialog.setMessage("CrateProtocolException: " + e.toString());
                }

                if (getActions() != null) {
                    getActions().hideAnimation();
                }

                alertDialog.show();
            }
        });
    }

    /**
     * Uploads a dynamic record as a JSON body. It reads the record's FieldData rows, rewrites
     * their values per field type in memory, then creates or updates on the server depending on
     * whether a server id exists. When the server accepts, it saves the synchronized flag and
     * server id on a fresh copy read by localId and navigates to a new ProtocolsFragment so the
     * table is rebuilt.
     */
    private void synchronizeProtocol(final DynamicProtocolData currentProtocol, final TextView tv_synch) {

        if (getActions() != null) {
            getActions().showAnimation();
        }

        // The template is dereferenced in the loop below. An enabled upload button implies a valid
        // row, and a valid row implies a template.
        List<FieldData> fieldData = SQLite.select().from(FieldData.class).where(FieldData_Table.protocolDataId.eq(currentProtocol.getLocalId())).queryList();

        // Replace photo paths with photo UUIDs and image files with base64 data for upload
        for (FieldData data : fieldData) {

            // Matches each FieldData to its template field by id; field data with no matching
            // field keeps its value unchanged.
            for (Field f : currentProtocol.getProtocolTemplate().getFields()) {
                if(data.getFieldId().equals(f.getId())){

                    switch (f.getFieldType()) {
                        // Paths become a comma-joined UUID list; for example three paths with
                        // Photo rows only for the first and third give "u1,u3". A null or empty
                        // path list leaves the value as it was, and if no path resolves, the value
                        // becomes the empty string.
                        case "MULTI_IMAGE":
                            List<String> urlImages = data.getPhotosPathArray();
                            if(urlImages != null && !urlImages.isEmpty()) {
                                String photosText = "";
                                for (String url : urlImages) {
                                    Photo photo = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(url)).querySingle();
                                    if(photo == null) continue;
                                    // photosText is compared by reference with the literal it
                                    // started as, which holds until the first UUID is stored in
                                    // it.
                                    if(photosText == ""){
                                        photosText = photo.getUuid();
                                    }else {
                                        photosText = photosText + "," + photo.getUuid();
                                    }
                                }
                                data.setValue(photosText);
                            }
                            break;
                        case "IMAGE":
                            // A single path becomes its photo's UUID, or null when no Photo row
                            // has that path.
                            Photo imagePhoto = SQLite.select().from(Photo.class).where(Photo_Table.imageFilePath.eq(data.getValue())).querySingle();
                            data.setValue(imagePhoto != null ? imagePhoto.getUuid() : null);
                            break;
                        case "SIGNATURE":
                        // Signatures and satellite images are sent inline: the file at the stored
                        // path is read whole and replaced by a PNG data URI, base64 with no
                        // padding or line breaks. On any exception the value keeps the original
                        // path.
                        case "SATELLITE_IMAGE":
                            try {
                                File f2 = new File(data.getValue());
                                InputStream inputStream = new FileInputStream(f2);
                                byte[] imageBytes = new byte[(int) f2.length()];
                                try {
                                    inputStream.read(imageBytes);
                                } finally {
                                    inputStream.close();
                                }
                                data.setValue("data:image/png;base64," + Base64.encodeToString(imageBytes, Base64.NO_PADDING | Base64.NO_WRAP));
                            }catch (Exception ex){
                            }
                            break;
                    }
                }
            }

        }

        // fieldData.toArray() carries the rewritten values. No save call follows for these
        // FieldData rows, so the stored rows keep their paths.
        DynamicProtocolBody requestBody = new DynamicProtocolBody(currentProtocol.getProtocolTemplate().getId(), fieldData.toArray(), currentProtocol.getUuid(), currentProtocol.getDevice(), currentProtocol.getLatitude(), currentProtocol.getLongitude(), currentProtocol.getTemplateVersion());

        // Create is the default; a record that already has a server id is sent as an update to
        // that id instead.
        Call<JsonObject> call = Rest.getRest().createDynamicProtocol(requestBody);
        if(currentProtocol.getId()!= null)
            call = Rest.getRest().updateDynamicProtocol(requestBody, currentProtocol.getId());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                alertDialog.setTitle("Protocol synchronization response");


                try {
                    // An error body can be read only once, so it is read into bodyToString and
                    // reused for both tests below. On success there is no error body, and the
                    // string is empty.
                    String bodyToString = response.errorBody() != null ? response.errorBody().string() : "";
                    // A 400 whose body mentions EXISTS.localId means the server already holds this
                    // localId, so it is handled like a success.
                    if (response.isSuccessful() || (response.code() == 400 && bodyToString.contains("EXISTS.localId"))) {
                        // A fresh copy is read by localId so the database row gets the flag and
                        // id; dpd is the object saved below.
                        DynamicProtocolData dpd = SQLite.select().from(DynamicProtocolData.class).where(DynamicProtocolData_Table.localId.eq(currentProtocol.getLocalId())).querySingle();
                        currentProtocol.setSynchronizedProtocol(true);
                        dpd.setSynchronizedProtocol(true);
                        JsonObject jsonObject = response.body();
                        // The server id comes from the JSON "id" member when the body has one. For
                        // the 400 case Retrofit gives no body, so the id already stored is kept.
                        if (jsonObject != null && jsonObject.get("id") != null && jsonObject.get("id").getAsString() != null) {
                            currentProtocol.setId(jsonObject.get("id").getAsString());
                            dpd.setId(jsonObject.get("id").getAsString());
                        }

                        // Copies the stored id into the in-memory record when the response
                        // supplied none, keeping the two in step.
                        if ((currentProtocol.getId() == null || currentProtocol.getId().isEmpty()) && dpd.getId() != null) {
                            currentProtocol.setId(dpd.getId());
                        }

                        dpd.update();

                        tv_synch.setText(true + "");

                        // An upload the server already had gets a dialog; a fresh one gets a short
                        // centred toast with the fragment_pdf_saved text.
                        if (response.code() == 400 && bodyToString.contains("EXISTS.localId")) {
                            alertDialog.setMessage(getString(R.string.protocol_synchronized));
                            alertDialog.show();
                        } else {
                            String text = getString(R.string.fragment_pdf_saved);
                            Toast tost = Toast.makeText(ProtocolsFragment.this.getContext(), text, Toast.LENGTH_SHORT);
                            tost.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            tost.show();
                        }
                        // Navigating to a new instance rebuilds the table from the database, so
                        // the row shows the new id and state.
                        getActions().navigateTo(ProtocolsFragment.newInstance(), false);
                    } else {
                        alertDialog.setMessage("Response status: " + response.code() + "\nMessage: " + response.message() + "\nError: " + bodyToString + "\nDate: " + response.headers().get("date"));
                        if (getActions() != null) {
                            getActions().hideAnimation();
                        }
                        alertDialog.show();
                    }
                } catch (Exception e) {
                    alertDialog.setMessage("CrateProtocolException: " + e.toString());
                    if (getActions() != null) {
                        getActions().hideAnimation();
                    }
                    // An IllegalStateException, as thrown for example by getString once the
                    // fragment is detached, suppresses the dialog; other errors show their text.
                    if (!(e instanceof IllegalStateException)) {
                        alertDialog.show();
                    }
                }
            }

            // A transport failure shows the throwable's text; nothing is marked or saved.
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, Throwable t) {
                AlertDialog alertDialog = new AlertDialog.Builder(IM.context()).create();
                alertDialog.setTitle("Protocol synchronization response");
                try {
                    alertDialog.setMessage("CrateProtocolException: " + t.toString());
                } catch (Exception e) {
                    alertDialog.setMessage("CrateProtocolException: " + e.toString());
                }

                if (getActions() != null) {
                    getActions().hideAnimation();
                }

                alertDialog.show();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters to match onResume; events posted while the fragment is paused do not reach
        // its handlers.
        EventBus.getDefault().unregister(this);
    }

    private void findViews(View rootView) {
        tableLayout = (TableLayout) rootView.findViewById(R.id.fragment_protocols_table);
        addProtocol = (ImageButton) rootView.findViewById(R.id.protocols_fragment_add);
        titleTv = (TextView) rootView.findViewById(R.id.fragment_protocols_title);
    }

    private void setListeners() {
        addProtocol.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the add button is registered with this listener, so only its id is handled.
        switch (v.getId()) {
            case R.id.protocols_fragment_add:
                // && binds tighter than ||. The chooser appears when there are several options, or
                // one option while dynamic protocols are enabled. Otherwise the single fixed type
                // opens directly, checked in the order ALB, ENACO, NOLDOR, BORTOLAZZI, NOKIA. If none of
                // them matches, the click does nothing.
                if(enabledProtocolsList.size() > 1 || enabledProtocolsList.size() == 1 && enabledProtocols.contains("DYNAMIC_PROTOCOL")){
                    showProtocolsDialog();
                } else if (getActions() != null) {
                    if (enabledProtocols.contains("ALB")) {
                        getActions().navigateTo(PDFFragment.newInstance(), false);
                    } else if (enabledProtocols.contains("ENACO")) {
                        getActions().navigateTo(ENACOProtocol.newInstance(), false);
                    } else if (enabledProtocols.contains("NOLDOR")) {
                        getActions().navigateTo(NoldorProtocolFragment.newInstance(), false);
                    } else if (enabledProtocols.contains("BORTOLAZZI")) {
                        getActions().navigateTo(BortolazziProtocolFragment.newInstance(), false);
                    } else if (enabledProtocols.contains("NOKIA")) {
                        getActions().navigateTo(NokiaProtocolFragment.newInstance(), false);
                    }
                }
                break;
        }
    }

    /**
     * Back presses arrive as bus events while the fragment is resumed; any running animation is
     * hidden before navigating back.
     */
    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        if (getActions() != null) {
            getActions().hideAnimation();
            getActions().navigateBack();
        }
    }

    /**
     * Lists enabledProtocolsList in its stored order, fixed types first and then template names. A
     * pick is compared as text against the fixed types in order, then against each loaded
     * template's name.
     */
    private void showProtocolsDialog(){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder((IM.context()));
        builder.setTitle(R.string.choose_protocol);
        builder.setItems(enabledProtocolsList.toArray(new String[enabledProtocolsList.size()]),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (enabledProtocolsList.get(item).equals("ALB")) {
                            getActions().navigateTo(PDFFragment.newInstance(), false);
                        } else if (enabledProtocolsList.get(item).equals("ENACO")) {
                            getActions().navigateTo(ENACOProtocol.newInstance(), false);
                        } else if (enabledProtocolsList.get(item).equals("NOLDOR")) {
                            getActions().navigateTo(NoldorProtocolFragment.newInstance(), false);
                        } else if (enabledProtocolsList.get(item).equals("BORTOLAZZI")) {
                            getActions().navigateTo(BortolazziProtocolFragment.newInstance(), false);
                        } else if (enabledProtocolsList.get(item).equals("NOKIA")) {
                            getActions().navigateTo(NokiaProtocolFragment.newInstance(), false);
                        } else if (dynamicProtocols != null) for(DynamicProtocol protocol: dynamicProtocols){
                            if (enabledProtocolsList.get(item).equals(protocol.getName())) {
                                // A template whose engine version is above
                                // SUPPORTED_ENGINE_VERSION gets an error dialog and is skipped; a
                                // null engine version passes. If several templates share the
                                // picked name, each supported one triggers a navigation.
                                if (protocol.getEngineVersion() != null && Tools.SUPPORTED_ENGINE_VERSION < protocol.getEngineVersion()) {
                                    AlertDialog errorDialog = new AlertDialog.Builder(IM.context()).create();
                                    errorDialog.setMessage(getString(R.string.not_supported_engine_version_error));
                                    errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, IM.context().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    errorDialog.show();
                                    continue;
                                }
                                // The template editor is opened with the template id, whereas the
                                // row edit buttons pass a record's localId.
                                getActions().navigateTo(DynamicProtocolFragment.newInstance(protocol.getId()), false);
                            }
                        }
                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Writes the PDF body to createdProtocol_<id>.pdf in the app's external Documents directory
     * and asks another app to show it. Any failure before the viewer launch gives the general
     * error toast and a log line; a missing viewer is only logged.
     */
    public void savePdfAsFile(String protocolId, ResponseBody returnedBody){
        File resourceFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "createdProtocol_" + protocolId + ".pdf");
        File resourceDir = resourceFile.getParentFile();
        try {
            // mkdirs returns false when the directory already exists, so that case is accepted by
            // the second test; only a missing or non-directory path throws.
            if (!(resourceDir.mkdirs() || (resourceDir.exists() && resourceDir.isDirectory())))
            {
                throw new IOException("Cannot ensure parent directory for file "
                        + resourceFile);
            }
            BufferedOutputStream s = new BufferedOutputStream(
                    new FileOutputStream(resourceFile));
            try {
                // bytes() loads the whole body into memory and consumes it, so the body cannot be
                // read a second time.
                s.write(returnedBody.bytes());
                s.flush();
            } finally {
                s.close();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The file is shared through the FileProvider authority com.app.fotogis.provider with
            // read permission granted, because the viewer runs in another app.
            intent.setDataAndType(FileProvider.getUriForFile(IM.context(), "com.app.fotogis.provider", resourceFile), "application/pdf");
            // A failure to start the viewer is caught here, so the saved file stays in place and
            // no error toast appears.
            try {
                startActivity(intent);
            }
            catch (Exception e) {
                Log.e("open pdf", e.getMessage());
            }
        }
        catch (Exception e1) {
            Tools.showToast(getContext(), IM.context().getResources().getString(R.string.GENERAL_REQUEST_ERROR_INFO));
            Log.e("Resource save err", e1.getMessage());
        }
    }

    /**
     * Updates an existing dynamic row in place after a synchronization reported on the bus. Views
     * are found by localId plus 100000, 200000 and 300000; rows not built on this screen return
     * null and are skipped.
     */
    @Subscribe
    public void onDynamicProtocolSynchronizationEvent(final DynamicProtocolSynchronizationEvent event) {
        TextView id = tableLayout.findViewById(event.dynamicProtocol.getLocalId() + 100000);
        if (id != null) {
            id.setText(event.dynamicProtocol.getId());
        }
        TextView tv_synch = tableLayout.findViewById(event.dynamicProtocol.getLocalId() + 200000);
        if (tv_synch != null) {
            tv_synch.setText(event.dynamicProtocol.isSynchronizedProtocol() + "");
        }
        ImageButton draft = tableLayout.findViewById(event.dynamicProtocol.getLocalId() + 300000);
        if (draft != null) {
            draft.setEnabled(true);
            draft.setImageResource(R.drawable.draft);
            // The old listener captured the row's record, which had no server id, so it is
            // replaced with one that fetches the PDF by the id carried in the event.
            draft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActions() != null) {
                        getActions().showAnimation();
                    }

                    Rest.getRest().protocolPdf(event.dynamicProtocol.getId()).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if(response != null && response.code() == 200){
                                savePdfAsFile(event.dynamicProtocol.getId(), response.body());
                            }
                            else {
                                Tools.showToast(getContext(), IM.context().getResources().getString(R.string.GENERAL_REQUEST_ERROR_INFO));
                            }
                            if (getActions() != null) {
                                getActions().hideAnimation();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Tools.showToast(getContext(), IM.context().getResources().getString(R.string.GENERAL_REQUEST_ERROR_INFO));
                            if (getActions() != null) {
                                getActions().hideAnimation();
                            }
                        }
                    });
                }
            });
        }
    }
}
