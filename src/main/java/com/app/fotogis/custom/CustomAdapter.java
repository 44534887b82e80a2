/*
 * ArrayAdapter of work-order JSON objects that shows each one as "Adres - Customer ID". Tapping
 * the text or the more button posts a WORClickedEvent on the default EventBus. A copy of the
 * initial list is kept in originalData. The filter matches a lowercased query against both fields
 * of that copy and refills the adapter from the result.
 */
package com.app.fotogis.custom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.TextView;

import com.app.fotogis.R;
import com.app.fotogis.modules.bus.events.WORClickedEvent;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CustomAdapter extends ArrayAdapter<JsonObject> {
    /**
     * Must be an Activity, because getView casts it to get a layout inflater.
     */
    Context context;
    int layoutResourceId;
    /**
     * Starts as the same list handed to ArrayAdapter; after filtering it points at the result
     * list. getView reads rows from here.
     */
    List<JsonObject> data = new ArrayList<>();
    /**
     * Copy taken at construction that every filter runs against, so later edits to the passed list
     * do not reach it.
     */
    List<JsonObject> originalData = new ArrayList<>();
    private WORFilter filter;

    public CustomAdapter(Context context, int layoutResourceId, List<JsonObject> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.originalData = new ArrayList<>(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserHolder holder;
        // Views are looked up once per inflated row and reused through the tag when a row is
        // recycled.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            holder = new UserHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            holder.btnMore = (Button) convertView.findViewById(R.id.btnMore);
            convertView.setTag(holder);
        } else {
            holder = (UserHolder) convertView.getTag();
        }

        JsonObject wor = data.get(position);
        // Example: Adres "Main 1" with Customer ID "C42" gives "Main 1 - C42". Only Adres leaves a
        // trailing " - ", only Customer ID gives "C42", and neither gives an empty string.
        String workOrderNodeInfo = "";
        if (wor.get("Adres") != null) {
            workOrderNodeInfo = workOrderNodeInfo + wor.get("Adres").getAsString();
            workOrderNodeInfo = workOrderNodeInfo + " - ";
        }
        if (wor.get("Customer ID") != null) {
            workOrderNodeInfo = workOrderNodeInfo + wor.get("Customer ID").getAsString();
        }

        holder.textView.setText(workOrderNodeInfo);

        // Listeners are set again on every bind so a recycled row posts its current object. The
        // boolean is false for a text tap and true for the more button.
        holder.textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EventBus.getDefault().post(new WORClickedEvent(wor, false) );
            }
        });

        holder.btnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EventBus.getDefault().post(new WORClickedEvent(wor, true) );
            }
        });

        return convertView;
    }

    static class UserHolder
    {
        TextView textView;
        Button btnMore;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards.
        if (filter == null) {
            filter = new WORFilter();
        }
        return filter;
    }

    private class WORFilter extends Filter {


        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lowercasing both sides makes matching case-insensitive, so "c4" matches Customer ID
            // "C42".
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // An empty query returns the whole snapshot.
            if (constraint != null && constraint.toString().length() > 0) {
                ArrayList<JsonObject> filt = new ArrayList<>();
                int originalDataLength = originalData.size();
                for (int i = 0; i < originalDataLength; i++) {
                    JsonObject wor = originalData.get(i);
                    // An object matches when either field contains the query; objects that lack
                    // both fields never match.
                    if ( (wor.get("Customer ID") != null &&
                            wor.get("Customer ID").getAsString().toLowerCase().contains(constraint) ) ||
                        (wor.get("Adres") != null &&
                            wor.get("Adres").getAsString().toLowerCase().contains(constraint) ) )
                        filt.add(wor);
                }
                result.count = filt.size();
                result.values = filt;
            } else {
                result.values = originalData;
                result.count = originalData.size();
            }
            return result;
        }


        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the UI thread with the result from performFiltering. data is
            // pointed at the result, and the adapter's own list is refilled with clear and add so
            // getCount matches data. For an empty query, data becomes originalData itself.
            data = (ArrayList<JsonObject>) results.values;
            notifyDataSetChanged();
            clear();
            int dataLength = data.size();
            for (int i = 0, l = dataLength; i < l; i++)
                add(data.get(i));
            notifyDataSetInvalidated();
        }
    }
}
