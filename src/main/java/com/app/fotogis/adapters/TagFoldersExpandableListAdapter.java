/*
 * Backs an ExpandableListView with a list of FolderTag groups, where each group's children are its
 * photo tags. Row views are inflated once and then reused through convertView. Child rows take
 * their checked state straight from the Tag. A tap flips that Tag's own checked flag, refreshes
 * the list and then posts a TagClickedEvent on the default EventBus, so subscribers see the flag
 * already changed.
 */
package com.app.fotogis.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.app.fotogis.R;
import com.app.fotogis.model.FolderTag;
import com.app.fotogis.model.Tag;
import com.app.fotogis.modules.bus.events.TagClickedEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Folders of tags as groups, their tags as checkable children. Tapping a tag toggles its checked
 * flag and posts a TagClickedEvent.
 */
public class TagFoldersExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<FolderTag> folders;

    public TagFoldersExpandableListAdapter(Context context, List<FolderTag> folders) {
        this.context = context;
        this.folders = folders;
    }

    @Override
    public int getGroupCount() {
        // The folder list must not be null; it is read live, so changes to it show after a notify.
        return folders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<Tag> tags = folders.get(groupPosition).getPhotoTags();
        // A folder with a null tag list reports no children.
        return tags == null ? 0 : tags.size();
    }

    @Override
    public FolderTag getGroup(int groupPosition) {
        return folders.get(groupPosition);
    }

    @Override
    public Tag getChild(int groupPosition, int childPosition) {
        return folders.get(groupPosition).getPhotoTags().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so they shift whenever the folder list changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Child ids repeat across groups and follow positions, so they cannot be declared stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when there is no recycled view; the name is set on every call either
            // way.
            convertView = LayoutInflater.from(context).inflate(R.layout.tag_folder_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tag_folder_group_name)).setText(getGroup(groupPosition).getName());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.tag_folder_child, parent, false);
        }
        final Tag tag = getChild(groupPosition, childPosition);
        CheckedTextView name = convertView.findViewById(R.id.tag_folder_child_name);
        name.setText(tag.getName());
        // Checked state is always set from the Tag, so a recycled row never keeps the previous
        // tag's mark.
        name.setChecked(tag.isChecked());
        // The listener is replaced on each call so a recycled row toggles the tag it now shows.
        convertView.setOnClickListener(v -> {
            tag.setChecked(!tag.isChecked());
            // Redraws before posting, so the list already shows the new state when subscribers
            // run.
            notifyDataSetChanged();
            EventBus.getDefault().post(new TagClickedEvent(tag));
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
