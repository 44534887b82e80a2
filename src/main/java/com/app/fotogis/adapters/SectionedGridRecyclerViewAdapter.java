/*
 * Shows a GalleryAdapter's items in a grid, with a header row inserted before each section start.
 * Sections given to setSections are kept in a SparseArray keyed by their header row. Every
 * position conversion walks that array in key order, so each lookup takes time linear in the
 * number of sections. Non-header view types are the base type plus one, which keeps type 0 free
 * for headers, and the span lookup makes headers fill the whole row. Inserts, removals and
 * whole-set changes in the base adapter redraw everything, while range changes are mapped to their
 * shifted rows.
 */
package com.app.fotogis.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps the gallery's GalleryAdapter and puts a full-width header row (a date) before the first
 * photo of each section. Photo rows are handed to the base adapter at their unsectioned position.
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECTION_TYPE = 0;
    /**
     * Added to each base view type, so base type 0 becomes 1 and never equals SECTION_TYPE;
     * onCreateViewHolder subtracts 1 to hand the base adapter its own type back.
     */
    private static final int ITEM_TYPE = 1;

    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final int mSeparatorResourceId;
    private final LayoutInflater mLayoutInflater;
    private final GalleryAdapter mBaseAdapter;
    /**
     * Keys are sectionedPosition values. append keeps them ascending only because setSections adds
     * sections in sorted order, and the conversion loops rely on that order.
     */
    private final SparseArray<Section> mSections = new SparseArray<>();

    public SectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId, int separatorResourceId,
                                            RecyclerView recyclerView, GalleryAdapter baseAdapter) {
        mLayoutInflater = LayoutInflater.from(context);
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mSeparatorResourceId = separatorResourceId;
        mBaseAdapter = baseAdapter;

        // Forwards base adapter changes to this wrapper, because the RecyclerView observes only
        // the wrapper.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // Example with sections starting at base positions 0 and 3: a change at base
                // position 4 is reported at row 6.
                notifyItemRangeChanged(positionToSectionedPosition(positionStart), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Inserts and removals move items relative to the headers, so the whole list is
                // redrawn; section positions stay as last given to setSections.
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });

        // The RecyclerView must already have a GridLayoutManager; any other manager fails the
        // cast, and no manager gives a NullPointerException on the next line.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers span the full row and photos take one column, so the items after a
                // header begin on a new row.
                return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public View separator;

        public SectionViewHolder(View view, int textResourceId, int separatorResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
            separator = view.findViewById(separatorResourceId);
        }
    }

    public static class Section {
        /**
         * Base adapter position of the section's first item.
         */
        int firstPosition;
        /**
         * Row of the header in the combined list; it is 0 until setSections computes it.
         */
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    /**
     * Sections are ordered by their first position; each header takes the row before that
     * position, shifted by the headers placed before it.
     */
    public void setSections(Section[] sections) {
        // Old sections are dropped, so each call must pass the full set.
        mSections.clear();
        // Sorts the caller's array in place. Two sections with the same first position get
        // consecutive header rows.
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return Integer.compare(o.firstPosition, o1.firstPosition);
            }
        });
        // Worked example: first positions 3, 0 and 7 are sorted to 0, 3 and 7 and given header
        // rows 0, 4 and 9, because each earlier header pushes later ones down by one. Rows 1 to 3,
        // 5 to 8 and 10 onward then hold base items 0 to 2, 3 to 6 and 7 onward.
        int offset = 0;
        for (Section section : sections) {
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }
        notifyDataSetChanged();
    }

    /**
     * Adds one for each section starting at or before the position and stops at the first that
     * starts later. With sections at 0, 3 and 7, base position 3 gives 5 and position 7 gives 10.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    /**
     * Subtracts one for each header at or before the row. With headers at rows 0, 4 and 9, row 5
     * gives 3 and row 10 gives 7; header rows return NO_POSITION.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    public boolean isSectionHeaderPosition(int position) {
        // SparseArray.get returns null for keys it does not hold, so only rows recorded by
        // setSections count as headers.
        return mSections.get(position) != null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
        if (typeView == SECTION_TYPE) {
            final View view = mLayoutInflater.inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId, mSeparatorResourceId);
        }
        return mBaseAdapter.onCreateViewHolder(parent, typeView - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int position) {
        // Header rows get the stored title. The cast relies on getItemViewType giving those rows
        // SECTION_TYPE.
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) sectionViewHolder).title.setText(mSections.get(position).title);
        } else {
            // Base rows must hold a GalleryAdapter.ViewHolder and are bound at their unsectioned
            // position.
            mBaseAdapter.onBindViewHolder((GalleryAdapter.ViewHolder) sectionViewHolder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + ITEM_TYPE;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index, so the third header gets
        // 2147483645; photo rows keep the base adapter's ids.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        return mBaseAdapter.getItemCount() + mSections.size();
    }
}
