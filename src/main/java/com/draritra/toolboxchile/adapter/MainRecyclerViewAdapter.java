/*
 * Lays out a grid of GridButton tiles in a RecyclerView, showing each tile's title, image and
 * count badge at a fixed width. A click on a tile passes its GridButton to the
 * OnGridbuttonClickListener. Disabled tiles are dimmed, and null entries leave an invisible gap in
 * the grid.
 */
package com.draritra.toolboxchile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnGridbuttonClickListener;
import com.draritra.toolboxchile.objects.GridButton;

import java.util.List;

public class MainRecyclerViewAdapter extends RecyclerView.Adapter<MainRecyclerViewAdapter.BtnHolder> {

    private Context mContext;
    private List<GridButton> gridButtons;
    private int itemWidth;
    private OnGridbuttonClickListener onGridbuttonClickListener;

    public MainRecyclerViewAdapter(Context context, List<GridButton> gridButtons, int width, OnGridbuttonClickListener onGridbuttonClickListener) {
        this.mContext = context;
        this.gridButtons = gridButtons;
        this.itemWidth = width;
        this.onGridbuttonClickListener = onGridbuttonClickListener;
    }

    @NonNull
    @Override
    public BtnHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_grid_main, parent, false);
        return new BtnHolder(view);
    }

    @Override
    @SuppressLint({"ResourceAsColor", "InflateParams"})
    public void onBindViewHolder(@NonNull final BtnHolder holder, final int position) {
        final GridButton gridButton = gridButtons.get(position);
        if (gridButton != null) {
            // A disabled tile has its image button turned off, fades to 30% opacity and loses its
            // badge. Nothing here turns these back on, which holds because each position has its
            // own view type.
            if (!gridButton.getEnabled()) {
                holder.btnActividad.setEnabled(false);
                holder.content.setAlpha(0.3F);
                holder.btnCantidad.setVisibility(View.GONE);
            }

            // The width passed to the constructor overrides the layout's width on every bind.
            holder.content.getLayoutParams().width = itemWidth;

            holder.txtTitulo.setText(gridButton.getTitulo());
            holder.btnActividad.setImageResource(gridButton.getImagen());

            // For an enabled tile, a count of 5 shows "+5", a count of 150 shows "+99", and 0 or
            // less hides the badge.
            if (gridButton.getEnabled()) {
                int cantidad = gridButton.getCantidad();
                if (cantidad > 0) {
                    holder.btnCantidad.setText((cantidad > 99) ? "+99" : "+" + cantidad);
                } else {
                    holder.btnCantidad.setVisibility(View.GONE);
                }
            }

            holder.itemView.setOnClickListener(v -> onGridbuttonClickListener.onItemClick(gridButton));
        } else {
            // A null entry keeps its grid cell but shows nothing and gets no click listener.
            holder.btnCantidad.setVisibility(View.GONE);
            holder.content.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returning the position makes every item its own view type. The RecyclerView then never
     * rebinds a holder at another position, so state set in onBindViewHolder, such as alpha or
     * GONE, does not carry over to other tiles.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return gridButtons.size();
    }

    class BtnHolder extends RecyclerView.ViewHolder {
        TextView txtTitulo;
        ImageView btnActividad;
        TextView btnCantidad;
        LinearLayout content;

        public BtnHolder(@NonNull View itemView) {
            super(itemView);
            txtTitulo = itemView.findViewById(R.id.txtTitulo);
            btnActividad = itemView.findViewById(R.id.btnActividad);
            btnCantidad = itemView.findViewById(R.id.btnCantidad);
            content = itemView.findViewById(R.id.cardGrid);
        }
    }
}
