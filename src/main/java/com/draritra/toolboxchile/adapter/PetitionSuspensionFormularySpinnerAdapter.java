/*
 * Spinner adapter for PetitionSuspensionItem entries. The closed view and the drop-down rows both
 * come from createItemView, which shows the item's title in a newly inflated view.
 */
package com.draritra.toolboxchile.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.PetitionSuspensionItem;

import java.util.ArrayList;

public class PetitionSuspensionFormularySpinnerAdapter extends BaseAdapter {

    private ArrayList<PetitionSuspensionItem> petitionSuspensionItems;

    public PetitionSuspensionFormularySpinnerAdapter(ArrayList<PetitionSuspensionItem> petitionSuspensionItems) {
        this.petitionSuspensionItems = petitionSuspensionItems;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, parent);
    }

    /**
     * convertView is not passed in, so every call inflates spinner_item_material again rather than
     * reusing a row.
     */
    private View createItemView(int position, ViewGroup parent){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_item_material,parent,false);

        TextView textView = view.findViewById(R.id.tv_item_title);
        textView.setText(petitionSuspensionItems.get(position).getTitle());

        // The first entry acts as a hint and is shown greyed out
        if (position == 0)
            textView.setTextColor(Color.GRAY);
        else {
           textView.setTextColor(Color.BLACK);
        }
        
        return view;
    }

    @Override
    public int getCount() {
        return petitionSuspensionItems.size();
    }

    @Override
    public PetitionSuspensionItem getItem(int position) {
        return petitionSuspensionItems.get(position);
    }

    /**
     * Ids come from each item's hashCode, so items with equal hash codes share an id.
     */
    @Override
    public long getItemId(int position) {
        return petitionSuspensionItems.get(position).hashCode();
    }
}
