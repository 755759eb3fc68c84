/*
 * Feeds an ExpandableListView with headers as groups and petition items as their children. Group
 * positions index headerTitles, and each header is the key into childTitles for that group's
 * items, so every header in the list needs an entry in the map. Group rows show the header title
 * with its shape on the left and an up or down arrow on the right. Child rows get a colour bar
 * chosen from the item's status id and a one-line summary of the item.
 */
package com.draritra.toolboxchile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.Header;
import com.draritra.toolboxchile.objects.ToaPetitionItem;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ToaPetitionsListAdapter extends BaseExpandableListAdapter {
    private List<Header> headerTitles;
    private Context mContext;
    /**
     * Keyed by Header, so lookups rely on Header's equals and hashCode matching the instances held
     * in headerTitles.
     */
    private HashMap<Header, List<ToaPetitionItem>> childTitles;

    public ToaPetitionsListAdapter(Context context, HashMap<Header, List<ToaPetitionItem>> childTitles, List<Header> headerTitles) {
        mContext = context;
        this.childTitles = childTitles;
        this.headerTitles = headerTitles;
    }

    @Override
    public int getGroupCount() {
        return headerTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childTitles.get(headerTitles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headerTitles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childTitles.get(headerTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and hasStableIds() reports false, so ids carry no identity
        // across changes to the lists.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Header headerTitle = (Header) getGroup(groupPosition);
        String headerString = headerTitle.getTitle();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                convertView = inflater.inflate(R.layout.header_listview, null);
            }
        }

        TextView title = convertView.findViewById(R.id.tv_title);
        title.setText(headerString);
        title.setCompoundDrawablePadding(20);
        // The arrow follows the header's own collapsed flag, not the isExpanded argument: a
        // collapsed header shows arrow_down_float, otherwise arrow_up_float. The shape resource
        // goes on the left, 20 px of padding apart.
        title.setCompoundDrawablesWithIntrinsicBounds(headerTitle.getShape(), 0, headerTitle.isCollapsed() ? android.R.drawable.arrow_down_float : android.R.drawable.arrow_up_float, 0);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ToaPetitionItem childTitle = (ToaPetitionItem) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                convertView = inflater.inflate(R.layout.child_listview, null);
            }
        }

        View viewStatusColor = convertView.findViewById(R.id.view_status_color);
        TextView itemTitle = convertView.findViewById(R.id.tv_item_title);

        int color;

        // Status ids "1" to "6" each pick their own colour resource, e.g. "3" gives
        // suspended_state_color. Any other id leaves the bar transparent, which also clears a
        // colour left on a recycled row.
        switch (childTitle.getStatusId()) {
            case "1":
                color = R.color.pending_state_color;
                break;

            case "2":
                color = R.color.processing_state_color;
                break;

            case "3":
                color = R.color.suspended_state_color;
                break;

            case "4":
                color = R.color.rejected_state_color;
                break;

            case "5":
                color = R.color.accepted_state_color;
                break;

            case "6":
                color = R.color.closed_state_color;
                break;

            default:
                color = android.R.color.transparent;
                break;
        }

        viewStatusColor.setBackgroundColor(ContextCompat.getColor(mContext, color));

        String petitionNumberText, subTypeText, typeText, criticalText, textToItem;

        petitionNumberText = childTitle.getPetitionNumber();
        subTypeText = childTitle.getSubWorkType();
        typeText = childTitle.getWorkType();
        criticalText = childTitle.getCriticalActivity();

        // An item whose work type is "LU" shows the fixed text "Almuerzo" instead of the composed
        // summary.
        if (typeText.equals("LU")) {
            textToItem = "Almuerzo";
        } else {
            textToItem = String.format(Locale.getDefault(), "%s %s %s %s", petitionNumberText, subTypeText, typeText, criticalText);
        }

        // trim() removes only outer blanks. With number "123", an empty sub type, type "IN" and an
        // empty critical activity, the format gives "123  IN " and the row shows "123  IN", with
        // the inner double space kept.
        itemTitle.setText(textToItem.trim());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
