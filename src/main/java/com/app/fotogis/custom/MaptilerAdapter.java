/*
 * Lists place search results as single-text rows. Each newly inflated row stores its TextView in
 * the view tag, so recycled rows skip findViewById. Every getView call fills in the place name and
 * installs a new click listener that posts that row's result on the default EventBus.
 */
package com.app.fotogis.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.fotogis.R;
import com.app.fotogis.model.MaptilerResult;
import com.app.fotogis.modules.bus.events.MaptilerAddressClicked;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Adapter of place search results. Each row shows the place name, and tapping a row posts a
 * MaptilerAddressClicked with that result.
 */
public class MaptilerAdapter extends ArrayAdapter<MaptilerResult.SingleResult> {
    Context context;
    int layoutResourceId;
    /**
     * The same list object handed to ArrayAdapter, so clear() empties it too and getView stays in
     * step.
     */
    List<MaptilerResult.SingleResult> data;

    public MaptilerAdapter(Context context, int layoutResourceId, List<MaptilerResult.SingleResult> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView placeName;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResourceId, parent, false);
            // The row layout must contain view_placesearch_text, or the cast result is null and
            // setText fails.
            placeName = (TextView) convertView.findViewById(R.id.view_placesearch_text);
            convertView.setTag(placeName);
        } else {
            // Rows recycled from this adapter always carry the TextView in their tag.
            placeName = (TextView) convertView.getTag();
        }

        // Captured by the listener below, so a tap posts the result the row showed when it was
        // last bound.
        MaptilerResult.SingleResult item = data.get(position);
        placeName.setText(item.getPlace_name());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MaptilerAddressClicked(item));
            }
        });
        return convertView;
    }

    public void clearList() {
        clear();
    }
}
