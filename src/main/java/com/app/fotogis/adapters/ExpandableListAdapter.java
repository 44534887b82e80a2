/*
 * Backs an expandable list in which each group is a folder name and each child is the name of one
 * of its layers. The JSON constructor builds the headers and children from folder objects. Each
 * child row then finds its layer object again by folder and layer name. The row shows the layer's
 * "visible" flag on a checkbox and posts a LayerClickedEvent on the default EventBus when the box
 * is toggled or the zoom button is pressed. Group rows are inflated anew on each call.
 */
package com.app.fotogis.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.fotogis.R;
import com.app.fotogis.modules.bus.events.LayerClickedEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * Folder names in display order; a group position indexes this list.
     */
    private List<String> _listDataHeader; // header titles
    /**
     * Raw folder objects, set only by the JSON constructor; getLayer searches them when a child
     * row is bound.
     */
    private List<JsonObject> _folders;
    // child data in format of header title, child title
    private HashMap<String, List<String>> _listDataChild;

    /**
     * Takes prebuilt headers and children as given; _folders is left unset here.
     */
    public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<String>> listDataChild) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listDataChild;
    }

    /**
     * Each folder must hold a "name" and both "mapLayers" and "mapExternalLayers" arrays whose
     * entries each have a "name". For example, folder "A" with mapLayers [x] and mapExternalLayers
     * [y] gives header "A" with children [x, y], internal layers first.
     */
    public ExpandableListAdapter(Context context, List<JsonObject> folders) {
        this._context = context;
        this._folders = folders;

        List<String> listDataHeader = new ArrayList<>();
        HashMap<String, List<String>> listDataChild = new HashMap<>();
        // get folder names
        for(JsonObject folder : folders) {
            JsonArray layers = folder.getAsJsonArray("mapLayers");

            List<String> attributes = new ArrayList<>();

            JsonObject layer;
            for(int i = 0; i < layers.size(); i++) {
                layer = layers.get(i).getAsJsonObject();
                attributes.add(layer.get("name").getAsString());
            }
            
            layers = folder.getAsJsonArray("mapExternalLayers");
            for(int i = 0; i < layers.size(); i++) {
                layer = layers.get(i).getAsJsonObject();
                attributes.add(layer.get("name").getAsString());
            }

            listDataHeader.add(folder.get("name").getAsString());
            // Children are keyed by folder name, so two folders with the same name give two
            // headers that both map to the later folder's list.
            listDataChild.put(folder.get("name").getAsString(), attributes);
        }

        this._listDataHeader = listDataHeader;
        this._listDataChild = listDataChild;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves group position to folder name, then folder name to its list of layer names.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosition);
    }

    /**
     * One holder type serves both row kinds: group rows fill only textView, child rows only
     * checkBox and zoomBtn.
     */
    static class UserHolder {
        TextView textView;
        CheckBox checkBox;
        ImageButton zoomBtn;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override

    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        final String groupText = (String) getGroup(groupPosition);

        UserHolder userHolder;
        // A recycled row already carries its holder in the tag; only a new row is inflated, which
        // requires the context to be an Activity.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.list_item, parent, false);
            userHolder = new UserHolder();
            userHolder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.layers_list_item_checkbox);
            userHolder.zoomBtn = (ImageButton) convertView.findViewById(R.id.layers_list_item_zoom_btn);

            convertView.setTag(userHolder);
        } else {
            userHolder = (UserHolder) convertView.getTag();
        }

        // The layer object is found by names rather than by position. If a folder has two layers
        // with the same name, the one scanned last wins, and external layers are scanned after
        // internal ones.
        final JsonObject item = getLayer(groupText, childText);
        String name = item.get("name") != null ? item.get("name").getAsString() : "";

        // The old listener is detached before setChecked, so binding a recycled row does not post
        // an event for the layer it showed before.
        userHolder.checkBox.setOnCheckedChangeListener(null);
        // A layer without a "visible" member shows as unchecked.
        userHolder.checkBox.setChecked(item.get("visible") != null && item.get("visible").getAsBoolean());

        userHolder.checkBox.setText(name);
        userHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The event carries the same JsonObject held in _folders, together with the new
                // checked state.
                EventBus.getDefault().post(new LayerClickedEvent(item, b));
            }
        });
        // WMS layers hide the zoom button but keep its space, since it is made INVISIBLE rather
        // than GONE.
        if(item.get("wms") != null && item.get("wms").getAsBoolean()) {
            userHolder.zoomBtn.setVisibility(View.INVISIBLE);
        } else {
            userHolder.zoomBtn.setVisibility(View.VISIBLE);
            // Zoom is usable only when "loaded" is present and true and "visible" is true; thanks
            // to short-circuiting, "visible" is read only after "loaded" has passed.
            userHolder.zoomBtn.setEnabled(item.get("loaded") != null && item.get("loaded").getAsBoolean() && item.get("visible").getAsBoolean());
            userHolder.zoomBtn.setClickable(item.get("loaded") != null && item.get("loaded").getAsBoolean() && item.get("visible").getAsBoolean());
            userHolder.zoomBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The three-argument event marks this as a zoom request, with false passed as
                    // the checked state.
                    EventBus.getDefault().post(new LayerClickedEvent(item, false, true));
                }
            });
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);

        LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
        // convertView is ignored, so a new group row is inflated on each call.
        convertView = inflater.inflate(R.layout.list_group, parent, false);

        UserHolder userHolder = new UserHolder();
        userHolder.textView = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        userHolder.textView.setText(headerTitle);

        convertView.setTag(userHolder);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Scans every folder whose name matches and overwrites result on each matching layer, so the
     * last match across folders and both arrays is returned. Returns null when nothing matches.
     */
    private JsonObject getLayer(String folderName, String layerName) {
        JsonObject result = null;
        for(JsonObject folder : _folders) {
            if(folder.get("name").getAsString().equals(folderName)) {

                JsonArray layers = folder.getAsJsonArray("mapLayers");
                for(int i = 0; i < layers.size(); i++) {
                    JsonObject layer = layers.get(i).getAsJsonObject();
                    if(layer.get("name").getAsString().equals(layerName)) {
                        result = layer;
                    }
                }

                layers = folder.getAsJsonArray("mapExternalLayers");
                for(int i = 0; i < layers.size(); i++) {
                    JsonObject layer = layers.get(i).getAsJsonObject();
                    if(layer.get("name").getAsString().equals(layerName)) {
                        result = layer;
                    }
                }
            }
        }
        return result;
    }
}
