/*
 * Wraps a set of dialog widgets, a defect-type holder and the pelo data into a click listener.
 * Each click forwards every captured value, plus the clicked view, to the activity's
 * handleCambioPeloClick. The listener has no logic of its own and keeps the references it was
 * built with.
 */
package com.draritra.toolboxchile.ui.cambio_pelo;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draritra.toolboxchile.objects.PelosData;

public final class CambioPeloActivityClickListener implements View.OnClickListener {
    public final CambioPeloActivity activity;
    public final EditText text;
    /**
     * Single-element array shared by reference, so a value written into index 0 after construction
     * is still what gets forwarded on click.
     */
    public final String[] defectType;
    public final TextView title;
    public final LinearLayout causaLayout;
    public final TextView close;
    public final TextView accept;
    public final LinearLayout progress;
    public final PelosData data;
    public final TextView result;
    public final TextView closeButton;

    public CambioPeloActivityClickListener(CambioPeloActivity activity, EditText text, String[] defectType,
                                    TextView title, LinearLayout causaLayout, TextView close, TextView accept,
                                    LinearLayout progress, PelosData data, TextView result, TextView closeButton) {
        this.activity = activity;
        this.text = text;
        this.defectType = defectType;
        this.title = title;
        this.causaLayout = causaLayout;
        this.close = close;
        this.accept = accept;
        this.progress = progress;
        this.data = data;
        this.result = result;
        this.closeButton = closeButton;
    }

    @Override
    public final void onClick(View view) {
        // Arguments are passed in the same order the constructor took them, with the clicked view
        // appended last.
        this.activity.handleCambioPeloClick(this.text,
                this.defectType, this.title, this.causaLayout, this.close, this.accept, this.progress, this.data, this.result, this.closeButton, view);
    }
}
