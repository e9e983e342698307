/*
 * Chains ListAdapters end to end. Each position lookup walks the adapters in order, subtracting
 * each one's count until the position falls inside one, then forwards the call with that local
 * position.
 */
package ru.velsania.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * One ListAdapter that shows the added adapters one after another. Each row comes from its own
 * adapter, with view types kept apart so that recycled views stay with their adapter.
 */
public class MergeAdapter extends BaseAdapter {

    private final ArrayList<ListAdapter> adapters = new ArrayList<ListAdapter>();

    /**
     * Appends at the end, so earlier rows keep their positions; notifying lets an attached list
     * recount.
     */
    public void addAdapter(ListAdapter adapter) {
        adapters.add(adapter);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter adapter : adapters)
            count += adapter.getCount();
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (ListAdapter adapter : adapters) {
            if (position < adapter.getCount())
                return adapter.getItem(position);
            // For adapters of 1 and 3 rows, position 2 skips the first (2 ≥ 1) and becomes local
            // row 1 of the second.
            position -= adapter.getCount();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are merged positions, not the inner adapters' own ids.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter adapter : adapters)
            count += adapter.getViewTypeCount();
        // Never below 1, so a merge with no adapters still reports one view type.
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (ListAdapter adapter : adapters) {
            if (position < adapter.getCount()) {
                int type = adapter.getItemViewType(position);
                // Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted; others are
                // offset, e.g. after an adapter with 2 types, type 0 becomes 2.
                return type < 0 ? type : typeOffset + type;
            }
            position -= adapter.getCount();
            typeOffset += adapter.getViewTypeCount();
        }
        // Only reached for a position past the total count.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because rows such as section titles may be disabled; isEnabled decides per row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (ListAdapter adapter : adapters) {
            if (position < adapter.getCount())
                return adapter.isEnabled(position);
            position -= adapter.getCount();
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (ListAdapter adapter : adapters) {
            if (position < adapter.getCount())
                return adapter.getView(position, convertView, parent);
            position -= adapter.getCount();
        }
        return null;
    }
}
