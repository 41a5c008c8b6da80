package com.torsarel.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.torsarel.subject.R;

import java.util.ArrayList;

/**
 * Joins several adapters into one list: each section shows a header row with its title, then the
 * rows of its adapter. Header rows are not clickable.
 */
public class SeparatedListAdapter extends BaseAdapter {
    public static final int TYPE_SECTION_HEADER = 0;

    private final ArrayAdapter<String> headers;
    private final ArrayList<Adapter> sections = new ArrayList<Adapter>();

    public SeparatedListAdapter(Context context) {
        this(context, R.layout.listview_header);
    }

    /**
     * The header layout's root must be a TextView; it shows the section title.
     */
    public SeparatedListAdapter(Context context, int headerLayoutId) {
        headers = new ArrayAdapter<String>(context, headerLayoutId);
    }

    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.add(adapter);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections)
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Adapter adapter : sections)
            total += adapter.getViewTypeCount();
        return total;
    }

    /**
     * Walks the sections to find the one holding position. Returns {section index, position in the
     * section}, where -1 stands for the section's header row.
     */
    private int[] locate(int position) {
        for (int i = 0; i < sections.size(); i++) {
            int size = sections.get(i).getCount() + 1;
            if (position < size)
                return new int[]{i, position - 1};
            position -= size;
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        if (at == null)
            return null;
        return at[1] < 0 ? headers.getItem(at[0]) : sections.get(at[0]).getItem(at[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        if (at == null || at[1] < 0)
            return TYPE_SECTION_HEADER;
        int type = 1;
        for (int i = 0; i < at[0]; i++)
            type += sections.get(i).getViewTypeCount();
        return type + sections.get(at[0]).getItemViewType(at[1]);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] at = locate(position);
        if (at == null || at[1] < 0)
            return false;
        Adapter adapter = sections.get(at[0]);
        return !(adapter instanceof ListAdapter) || ((ListAdapter) adapter).isEnabled(at[1]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        if (at[1] < 0)
            return headers.getView(at[0], convertView, parent);
        return sections.get(at[0]).getView(at[1], convertView, parent);
    }
}
