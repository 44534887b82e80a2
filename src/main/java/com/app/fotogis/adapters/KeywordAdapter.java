/*
 * Shows Keyword values in a RecyclerView and narrows them by typed text. setData keeps the given
 * list as the shown list and copies its contents into keywordListCopy, and filter rebuilds the
 * shown list from that copy. A click on a row hands its Keyword to the OnKeywordClickListener.
 */
package com.app.fotogis.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fotogis.R;
import com.app.fotogis.interfaces.OnKeywordClickListener;
import com.app.fotogis.model.Keyword;

import java.util.ArrayList;
import java.util.List;

public class KeywordAdapter extends RecyclerView.Adapter<KeywordAdapter.ViewHolder> {

    private List<Keyword> keywordList;
    private List<Keyword> keywordListCopy;
    private OnKeywordClickListener onKeywordClickListener;

    public KeywordAdapter(OnKeywordClickListener onKeywordClickListener) {
        this.onKeywordClickListener = onKeywordClickListener;
    }

    /**
     * keywordList becomes the caller's list object itself, so a later filter clears and refills
     * that list; only keywordListCopy is a separate snapshot.
     */
    public List<Keyword> setData(List<Keyword> data) {
        if (data == null) data = new ArrayList<>();
        if (keywordListCopy == null) keywordListCopy = new ArrayList<>();
        keywordList = data;
        if (keywordListCopy != null) {
            keywordListCopy.clear();
            keywordListCopy.addAll(keywordList);
        }
        notifyDataSetChanged();
        return keywordList;
    }

    /**
     * Empties only the snapshot and sends no notification, so the shown rows stay until the next
     * filter, and an empty filter then shows nothing.
     */
    public List<Keyword> clearData() {
        keywordListCopy.clear();
        return keywordListCopy;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView keywordTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            keywordTextView = itemView.findViewById(R.id.cell_keyword_textview);
        }

        public void bind(final Keyword item, final OnKeywordClickListener listener) {
            keywordTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onKeywordClick(item);
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_keyword_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The bounds check skips binding when the shown list has shrunk below the requested
        // position.
        if (keywordList != null && keywordList.size() > position) {
            holder.bind(keywordList.get(position), onKeywordClickListener);
            holder.keywordTextView.setText(keywordList.get(position).getValue());
            holder.keywordTextView.requestFocus();
        }
    }

    @Override
    public int getItemCount() {
        if (keywordList != null) {
            return keywordList.size();
        } else {
            return 0;
        }
    }

    public void filter(String text) {
        // The shown list is always cleared first; an empty text restores every keyword from the
        // snapshot.
        if (keywordList != null) keywordList.clear();
        if (text.isEmpty()) {
            if (keywordList != null) keywordList.addAll(keywordListCopy);
        } else {
            if (keywordListCopy != null) {
                text = text.toLowerCase();
                // Matching is case-insensitive and uses only the last whitespace-separated word.
                // For example, "Red car" becomes ["red", "car"] and keeps keywords containing
                // "car". Text made only of spaces splits into an empty array, which leaves i at
                // -1, so no keyword matches.
                String searchString[] = text.split("\\s+");
                int endIndex = searchString.length;

                // only the last typed word is matched
                int i = searchString.length-1;
                for (Keyword item : keywordListCopy) {
                    if (i >= 0 && i < endIndex && item.getValue().toLowerCase().contains(searchString[i])) {
                        keywordList.add(item);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }
}
