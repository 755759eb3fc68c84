/*
 * Shows a list of route instructions in a RecyclerView, one text row per instruction, with the
 * first instruction in bold. The list is used as passed in and read on each bind and count.
 */
package com.draritra.toolboxchile.meu_customer.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.meu_customer.objects.RouteInstructions;

import java.util.ArrayList;

public class RouteInstructionsAdapter extends RecyclerView.Adapter<RouteInstructionsAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<RouteInstructions> mData;

    public RouteInstructionsAdapter(Context context, ArrayList<RouteInstructions> data) {
        this.mContext = context;
        this.mData = data;
    }

    @NonNull
    @Override
    public RouteInstructionsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_directions_instructions, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RouteInstructionsAdapter.ViewHolder holder, int position) {
        RouteInstructions route = mData.get(position);

        holder.tvInstructions.setText(route.getInstruction());

        // The else branch resets the style on every other row; without it, a recycled view that
        // once held row 0 would stay bold at a later position.
        if (position == 0) {
            holder.tvInstructions.setTypeface(holder.tvInstructions.getTypeface(), Typeface.BOLD);
        } else {
            // Typeface.create with NORMAL derives a non-bold face from the current one, which
            // undoes the bold style set for row 0.
            holder.tvInstructions.setTypeface(Typeface.create(holder.tvInstructions.getTypeface(), Typeface.NORMAL));
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvInstructions;

        public ViewHolder(View view) {
            super(view);
            tvInstructions = view.findViewById(R.id.tvInstruccion);
        }
    }
}
