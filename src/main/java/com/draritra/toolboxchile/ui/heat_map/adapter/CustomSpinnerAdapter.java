/*
 * Adapts a list of strings for a spinner, inflating custom_spinner_items for both the closed view
 * and each dropdown row. Only the text is set from the list; icon and separator visibility depend
 * on which kind of view is built.
 */
package com.draritra.toolboxchile.ui.heat_map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritra.toolboxchile.R;

import java.util.ArrayList;

public class CustomSpinnerAdapter extends BaseAdapter {

    private final ArrayList<String> mNetwork;
    private final LayoutInflater mInflater;

    public CustomSpinnerAdapter(Context context, ArrayList<String> mNetwork) {
        this.mNetwork = mNetwork;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mNetwork.size();
    }

    @Override
    public Object getItem(int i) {
        return mNetwork.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids cannot tell items apart; callers must use the position
        // or the item.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new row is inflated on every call and the recycled view is ignored; with a null
        // parent, the layout's root parameters are not applied.
        view = mInflater.inflate(R.layout.custom_spinner_items, null);
        TextView name = view.findViewById(R.id.tvCustomName);
        name.setText(mNetwork.get(i));

        ImageView icon = view.findViewById(R.id.ivCustomIcon);
        // The closed spinner shows text only: the icon is removed and the separator is hidden but
        // keeps its space.
        icon.setVisibility(View.GONE);

        View v = view.findViewById(R.id.vSeparator);
        v.setVisibility(View.INVISIBLE);


        return view;
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        view = mInflater.inflate(R.layout.custom_spinner_items, null);
        TextView name = view.findViewById(R.id.tvCustomName);
        name.setText(mNetwork.get(i));

        ImageView icon = view.findViewById(R.id.ivCustomIcon);

        // In the dropdown, only the first row hides its icon; the separator is left as the layout
        // defines it.
        if (i == 0) {
            icon.setVisibility(View.GONE);
        }

        return view;
    }
}
