/*
 * Lists settings entries in a RecyclerView; each bind passes the entry and the shared edit
 * listener to a SettingsVH built from one common layout.
 */
package com.draritra.toolboxchile.adapter.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnEditButtonPressedListener;
import com.draritra.toolboxchile.objects.SettingsData;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsVH> {
    private List<SettingsData> data;
    private OnEditButtonPressedListener onEditButtonPressedListener;

    public SettingsAdapter(List<SettingsData> data, OnEditButtonPressedListener onEditButtonPressedListener) {
        this.data = data;
        this.onEditButtonPressedListener = onEditButtonPressedListener;
    }

    @NonNull
    @Override
    public SettingsVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_recyclerview_ajustes_text, parent, false);
        return new SettingsVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingsVH holder, int position) {
        holder.bind(data.get(position), onEditButtonPressedListener);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The input type doubles as the view type. onCreateViewHolder ignores it and inflates the
        // same layout every time, but RecyclerView recycles holders only within one view type. A
        // row whose edit button was made visible is therefore reused only for entries of the same
        // input type.
        return data.get(position).getTypeInput();
    }
}
