/*
 * Supplies one disabled list row that shows a fixed title as bold text, padded in proportion to
 * the screen density.
 */
package ru.velsania.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.domru.videomonitoring.R;

/**
 * The title row of a settings section; SettingsListActivity adds it just above the section's adapter.
 */
public class ListTitleAdapter extends BaseAdapter {

    private final Context context;
    private final String title;

    public ListTitleAdapter(Context context, String title, ArrayAdapter adapter) {
        this.context = context;
        this.title = title;
    }

    @Override
    public int getCount() {
        // Always exactly one row, so in a MergeAdapter the title takes a single position ahead of
        // the next adapter's rows.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return title;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // The title row can't be clicked or selected, and MergeAdapter passes this through for its
        // position.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // Density-scaled padding, e.g. density 2.0 gives 20 px at the sides, 40 px on top and 10
        // px below.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, 2 * padding, padding, padding / 2);
        view.setTypeface(null, Typeface.BOLD);
        view.setTextColor(context.getResources().getColor(R.color.title_color));
        view.setText(title);
        return view;
    }
}
