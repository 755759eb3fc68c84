/*
 * Shows a list of itemList entries as rows with a title, a description and an icon. Each getView
 * call inflates a fresh list_item row and fills it from the entry at that position, so no state
 * from earlier rows carries over. The dark-theme flag read from the application object only
 * changes both text colours to white.
 */
package com.draritra.toolboxchile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.itemList;

import java.util.ArrayList;

public class listAdapter extends ArrayAdapter<itemList> {
    private final ArrayList<itemList> itemsArrayList;
    private final Context context;
    public ImageView iv;
    private Globales glob;

    public listAdapter(Context context, ArrayList<itemList> itemsArrayList) {
        super(context, R.layout.list_item, itemsArrayList);
        this.context = context;
        // The application object has to be a Globales, or this cast throws ClassCastException.
        glob=(Globales) context.getApplicationContext();
        this.itemsArrayList = itemsArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.list_item, parent, false);
        TextView numerotxt = rowView.findViewById(R.id.numero);
        TextView modelotxt = rowView.findViewById(R.id.modelo);
        iv = rowView.findViewById(R.id.imageView1);
        numerotxt.setText(itemsArrayList.get(position).getTitle());
        numerotxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 );
        modelotxt.setText(itemsArrayList.get(position).getDescription());
        if (glob.isDarkTheme()){ numerotxt.setTextColor(Color.WHITE); modelotxt.setTextColor(Color.WHITE);}
        // An icon value of -1 is shown as arrow_down_float; any other value is passed on as a
        // drawable resource id.
        if (itemsArrayList.get(position).getIcon() == -1) {
            iv.setImageResource(android.R.drawable.arrow_down_float);
        } else {
            iv.setImageResource(itemsArrayList.get(position).getIcon());
        }
        return rowView;
    }
}
