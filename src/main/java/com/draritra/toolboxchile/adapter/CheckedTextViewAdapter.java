/*
 * Shows a list of strings as CheckedTextView rows that behave as one radio group and remembers the
 * text of the row picked last. getView binds each row's text and check state from the checked
 * field. A click listener set on each bind unchecks the rows on screen, checks the tapped row and
 * stores its text in checked, which getChecked hands back to the caller.
 */
package com.draritra.toolboxchile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.draritra.toolboxchile.R;

import java.util.ArrayList;
import java.util.List;

public class CheckedTextViewAdapter extends ArrayAdapter<String> {

    /**
     * Text source for getView, indexed by position, so it must hold at least as many items as the
     * ArrayAdapter's count.
     */
    private ArrayList<String> submotivos=new ArrayList<>();
    /**
     * Text of the selected row; empty means nothing is selected, which is why getView tests
     * isEmpty before comparing.
     */
    private String checked = "";
    private LayoutInflater inflter;
    private int rowlayoutResourceId;

    public CheckedTextViewAdapter(Context context, int rowlayoutResourceId) {
        super(context, rowlayoutResourceId);
        this.rowlayoutResourceId = rowlayoutResourceId;
        this.inflter = LayoutInflater.from(context);
    }

    public CheckedTextViewAdapter(Context context, int rowlayoutResourceId,List<String> submotivos) {
        super(context, rowlayoutResourceId, submotivos);
        // The list must be an ArrayList, or this cast throws ClassCastException.
        this.submotivos = (ArrayList<String>) submotivos;
        this.rowlayoutResourceId = rowlayoutResourceId;
        this.inflter = LayoutInflater.from(context);
    }

    public String getChecked() {
        return checked;
    }

    /**
     * Replaces only the list that getView reads text from; the row count still comes from the list
     * held by the ArrayAdapter superclass.
     */
    public void setSubmotivos(ArrayList<String> submotivos) {
        this.submotivos = submotivos;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final CheckedTextViewHolder clickHolder;
        if (convertView == null) {
            convertView = inflter.inflate(rowlayoutResourceId, parent, false);
            CheckedTextViewHolder holder = new CheckedTextViewHolder();
            holder.checkedTextView = convertView.findViewById(R.id.radioCheckedTextView);
            convertView.setTag(holder);
        }

        clickHolder = (CheckedTextViewHolder) convertView.getTag();
        clickHolder.checkedTextView.setText(submotivos.get(position));
        // Every bind sets the check from checked so a recycled row never shows the state of the item it held
        // before.
        clickHolder.checkedTextView.setChecked(!checked.isEmpty() && checked.equals(submotivos.get(position)));

        clickHolder.checkedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!clickHolder.checkedTextView.isChecked()) {
                    // Uncheck every row of the list so it behaves like a radio group
                    ViewGroup vg = (ViewGroup) ((View)v.getParent()).getParent();
                    // v is the CheckedTextView, its parent is the row and its grandparent is the
                    // list, whose children are only the rows on screen; rows off screen pick up
                    // the new state from checked when they are next bound.
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        CheckedTextView ctv = vg.getChildAt(i).findViewById(R.id.radioCheckedTextView);
                        ctv.setChecked(false);
                    }
                    clickHolder.checkedTextView.setChecked(true);
                    StringBuilder valCheck = new StringBuilder(clickHolder.checkedTextView.getText().length());
                    valCheck.append(clickHolder.checkedTextView.getText());
                    // Rows are matched by text, so if two entries hold the same string, both show
                    // as checked after rebinding.
                    checked = valCheck.toString();
                }
            }
        });
        return convertView;
    }

    static class CheckedTextViewHolder{
        CheckedTextView checkedTextView;
    }
}
