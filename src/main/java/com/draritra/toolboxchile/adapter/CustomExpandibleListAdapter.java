/*
 * Feeds an ExpandableListView whose group headers come from a string array and whose child rows
 * come from a list of string lists. getChildView picks a row style by scanning the child text.
 * Entries containing "/ MAC:" show a name and a pass or fail icon, and certification detail lines
 * show an indented suffix. Known metric lines show indented with no icon, and all other text shows
 * an empty radio icon. Children can't be selected.
 */
package com.draritra.toolboxchile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritra.toolboxchile.R;

import java.util.ArrayList;

public class CustomExpandibleListAdapter extends BaseExpandableListAdapter {

    private Context contex;
    /**
     * Static, so every instance reads the data of the most recently built adapter.
     */
    public static ArrayList<ArrayList<String>> childList;
    private String parents[];

    public CustomExpandibleListAdapter(Context contex, ArrayList<ArrayList<String>> childList, String[] parents) {
        this.contex = contex;
        CustomExpandibleListAdapter.childList = childList;
        this.parents = parents;
    }

    @Override
    public int getGroupCount() {
        // Group count follows childList, not parents, so parents needs at least as many entries as
        // childList.
        return childList.size();
    }

    @Override
    public int getChildrenCount(int i) {
        return childList.get(i).size();
    }

    @Override
    public Object getGroup(int i) {
        return parents[i];
    }

    @Override
    public Object getChild(int i, int child) {
        return childList.get(i).get(child);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public long getChildId(int i, int child) {
        return child;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they do not stay tied to an item when the data changes.
        return false;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) contex.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_single_row_diagexpress, null);
        }

        TextView tv = view.findViewById(R.id.text_mensaje);
        tv.setText(parents[i]);

        return view;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) contex.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_child_message_diagexpress, null);
        }

        ImageView icEstadoCert = view.findViewById(R.id.icEstadoCert);
        TextView tv = view.findViewById(R.id.text_child_mensaje);


        // This test runs first, so a MAC entry that also contains a metric phrase still gets the
        // icon style. The text before the first ';' is shown and the part after it picks the icon:
        // "Deco / MAC:01;OK" shows "Deco / MAC:01" with a green check, and any other status shows
        // a red cancel. With nothing after a ';', split returns one element and index 1 throws.
        if (getChild(i,i1).toString().contains("/ MAC:")){
            String nameToDisplay = getChild(i,i1).toString().split(";")[0];
            tv.setText(nameToDisplay);
            icEstadoCert.setVisibility(View.VISIBLE);
            String res = getChild(i,i1).toString().split(";")[1];
            if(res.equals("OK")) {
                icEstadoCert.setImageResource(R.drawable.ic_green_check);
            }
            else {
                icEstadoCert.setImageResource(R.drawable.ic_red_cancel);
            }

        }
        else if (getChild(i,i1).toString().contains("STBCertificationsText")|| getChild(i,i1).toString().contains("SinDetalle")){
            // Shows the text after the first ';', indented: "STBCertificationsText;HDMI" becomes
            // two tabs followed by " - HDMI".
            String nameToDisplay = getChild(i,i1).toString().split(";")[1];
            icEstadoCert.setVisibility(View.GONE);
            tv.setText("\t\t"+" - " +nameToDisplay);

        }
        else if (getChild(i,i1).toString().contains("Bit rate")||getChild(i,i1).toString().contains("Num fix")||getChild(i,i1).toString().contains("Num pkt")||
                getChild(i,i1).toString().contains("Size downloaded")||getChild(i,i1).toString().contains("Size total")||getChild(i,i1).toString().contains("Rssi:")||
                getChild(i,i1).toString().contains("Num loss")||getChild(i,i1).toString().contains("Velocidad configurada Up")||
                getChild(i,i1).toString().contains("Velocidad configurada Dw")||getChild(i,i1).toString().contains("Velocidad Max Up")||
                getChild(i,i1).toString().contains("Velocidad Max Dw")||getChild(i,i1).toString().contains("SNR Up")||getChild(i,i1).toString().contains("SNR Dw")||
                getChild(i,i1).toString().contains("Ocupación Up")||getChild(i,i1).toString().contains("Ocupación Dw")){
            // Metric lines are shown whole, indented by two tabs and without the icon.
            icEstadoCert.setVisibility(View.GONE);
            tv.setText("\t\t" +getChild(i,i1).toString());
        }
        else  {
            // Each branch sets the icon's visibility because a recycled view may still carry GONE
            // from an earlier row.
            icEstadoCert.setVisibility(View.VISIBLE);
            icEstadoCert.setImageResource(android.R.drawable.radiobutton_off_background);
            tv.setText(getChild(i,i1).toString());

        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }
}
