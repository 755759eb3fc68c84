/*
 * Shows fiber strands (Pelo) in a RecyclerView, one row per item with its number and status. The
 * row layout id comes from the caller, and that layout must contain txtPeloDisp and txtLibre for
 * the holder's lookups.
 */
package com.draritra.toolboxchile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.Pelo;

import java.util.ArrayList;

public class ListAdapterFiberData extends RecyclerView.Adapter<ListAdapterFiberData.ViewHolder> {

    private ArrayList<Pelo> dataSet;
    private int itemLayout;
    private Context mContext;

    public ListAdapterFiberData(Context mContext, int itemLayout, ArrayList<Pelo> dataSet) {
        this.mContext = mContext;
        this.itemLayout = itemLayout;
        this.dataSet = dataSet;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout,parent,false);
        return new ListAdapterFiberData.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        Pelo item = dataSet.get(position);

        // The number is shown as a label, so number 3 gives "Pelo 3:"; the status text is shown
        // exactly as getStatus returns it.
        holder.txtPeloDisp.setText("Pelo "+item.getNumber()+":");
        holder.txtLibre.setText(item.getStatus());
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    /**
     * Finds the two TextViews once per inflated row so that binding only sets text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtPeloDisp;
        public TextView txtLibre;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtPeloDisp = itemView.findViewById(R.id.txtPeloDisp);
            txtLibre = itemView.findViewById(R.id.txtLibre);
        }
    }
}
