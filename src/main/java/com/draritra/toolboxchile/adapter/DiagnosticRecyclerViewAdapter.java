/*
 * Shows a list of Diagnostics in a RecyclerView, one card per entry with a running number and the
 * backend, verification, resolution and message text. The holder looks up the five TextViews once
 * when a row is inflated, and onBindViewHolder only fills them from the entry at the given
 * position.
 */
package com.draritra.toolboxchile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.Diagnostics;

import java.util.List;

public class DiagnosticRecyclerViewAdapter extends RecyclerView.Adapter<DiagnosticRecyclerViewAdapter.DiagnosticViewHolder> {

    /**
     * Read on every bind, so changes to this list show only after the adapter is notified.
     */
    List<Diagnostics> diagnostics;

    public DiagnosticRecyclerViewAdapter(List<Diagnostics> diagnostics) {
        this.diagnostics = diagnostics;
    }


    @NonNull
    @Override
    public DiagnosticViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_diagnostics_correccionycertificacion,parent,false);

        return new DiagnosticViewHolder(view);
    }


    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Adds nothing to the default behaviour of the superclass.
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull DiagnosticViewHolder holder, int position) {

        // The number is 1-based, so position 0 shows "1". Concatenating with "" turns the int into
        // text, because setText with a plain int would be read as a string resource id.
        holder.txtNumber_cc.setText(""+(position+1));
        holder.txtBackend_cc.setText(diagnostics.get(position).getBackend());
        holder.txtVerification_cc.setText(diagnostics.get(position).getVerification());
        holder.txtResolution_cc.setText(diagnostics.get(position).getResolution());
        holder.txtMsg_cc.setText(diagnostics.get(position).getMsg());
    }

    @Override
    public int getItemCount() {
        return diagnostics.size();
    }

    public class DiagnosticViewHolder extends RecyclerView.ViewHolder{

        TextView txtNumber_cc, txtBackend_cc,txtVerification_cc, txtResolution_cc, txtMsg_cc;

        public DiagnosticViewHolder(@NonNull View itemView) {
            super(itemView);

            txtNumber_cc = itemView.findViewById(R.id.txtNumber_cc);
            txtBackend_cc = itemView.findViewById(R.id.txtBackend_cc);
            txtVerification_cc = itemView.findViewById(R.id.txtVerification_cc);
            txtResolution_cc = itemView.findViewById(R.id.txtResolution_cc);
            txtMsg_cc = itemView.findViewById(R.id.txtMsg_cc);
        }
    }
}
