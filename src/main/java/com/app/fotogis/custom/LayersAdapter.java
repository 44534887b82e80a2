/*
 * ArrayAdapter of map-layer JSON objects. Each row has a check box labelled with the layer name
 * and checked from "visible", plus a zoom button shown only for non-WMS layers. Toggling the box
 * posts a LayerClickedEvent with the new checked state, and the zoom button posts one built with
 * the three-argument constructor. The passed list is the adapter's backing list and is read
 * directly in getView.
 */
package com.app.fotogis.custom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.app.fotogis.R;
import com.app.fotogis.modules.bus.events.LayerClickedEvent;
import com.google.gson.JsonObject;
import com.inverce.mod.core.IM;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LayersAdapter extends ArrayAdapter<JsonObject> {
    /**
     * Must be an Activity, because getView casts it to get a layout inflater.
     */
    Context context;
    int layoutResourceId;
    List<JsonObject> data = new ArrayList<>();

    public LayersAdapter(Context context, int layoutResourceId, List<JsonObject> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            holder = new UserHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.layers_list_item_checkbox);
            holder.zoomBtn = (ImageButton) convertView.findViewById(R.id.layers_list_item_zoom_btn);
            convertView.setTag(holder);
        } else {
            holder = (UserHolder) convertView.getTag();
        }

        JsonObject item = data.get(position);

        String workOrderNodeInfo = "";
        if (item.get("name") != null) {
            // The names "network", "regions" and "cs" map to string resources, and any other name
            // is shown as is. An item without "name" gets an empty label.
            workOrderNodeInfo = item.get("name").getAsString().equals("network") ? IM.context().getResources().getString(R.string.fragment_map_layer_network) :
                        item.get("name").getAsString().equals("regions") ? IM.context().getResources().getString(R.string.fragment_map_layer_regions) :
                        item.get("name").getAsString().equals("cs") ? IM.context().getResources().getString(R.string.fragment_map_layer_construction_progress) :
                        item.get("name").getAsString();
        }

        // The old listener is removed first so that setting the checked state from data does not
        // fire it and post an event.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked( item.get("visible") != null && item.get("visible").getAsBoolean() );
        holder.checkBox.setText(workOrderNodeInfo);
        // Captures this row's item, so a tap posts that item with the new checked state.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                EventBus.getDefault().post(new LayerClickedEvent(item, isChecked) );
            }
        });
        // A missing or false "wms" counts as non-WMS. WMS layers hide the button with INVISIBLE,
        // which keeps its space in the row.
        if (item.get("wms") == null || !item.get("wms").getAsBoolean()) {


            // selectively make the zoom button unclickable
            holder.zoomBtn.setVisibility(View.VISIBLE);
            // Enabled only when both "loaded" and "visible" are true; for example, loaded true
            // with visible false leaves it disabled.
            holder.zoomBtn.setEnabled( item.get("loaded") != null && item.get("loaded").getAsBoolean() && item.get("visible").getAsBoolean() );
            holder.zoomBtn.setClickable( item.get("loaded") != null && item.get("loaded").getAsBoolean() && item.get("visible").getAsBoolean() ? true : false );
            holder.zoomBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The three-argument form with true distinguishes a zoom request from the
                    // two-argument toggle event.
                    EventBus.getDefault().post(new LayerClickedEvent(item, false, true) );
                }
            });
        } else {
            holder.zoomBtn.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    static class UserHolder
    {
        CheckBox checkBox;
        ImageButton zoomBtn;
    }

}
