/*
 * Shows a list of petition details in a RecyclerView, one row per entry, each row holding a title
 * and a value. The adapter keeps the list it is given, not a copy. onCreateViewHolder inflates a
 * row, and its holder binds the views through ButterKnife. onBindViewHolder then hands the entry
 * at the row's position to populate(), which copies the entry's title and value into the two text
 * views.
 */
package com.draritra.toolboxchile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.ToaPetitionDetails;

import java.util.ArrayList;

public class ToaPetitionDetailsAdapter extends RecyclerView.Adapter<ToaPetitionDetailsAdapter.ToaPetitionDetailVH> {
    /**
     * A null list is allowed and counts as zero rows: getItemCount() returns 0 and no row is ever
     * bound.
     */
    public ArrayList<ToaPetitionDetails> petitionDetails;

    public ToaPetitionDetailsAdapter(ArrayList<ToaPetitionDetails> petitionDetails) {
        this.petitionDetails = petitionDetails;
    }

    @NonNull
    @Override
    public ToaPetitionDetailVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rv_toa_petition_detail, null);
        return new ToaPetitionDetailVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ToaPetitionDetailVH holder, int position) {
        holder.populate(petitionDetails.get(position));
    }

    @Override
    public int getItemCount() {
        if (petitionDetails != null) {
            return petitionDetails.size();
        } else {
            return 0;
        }
    }

    public class ToaPetitionDetailVH extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_title)
        TextView tvTitle;

        @BindView(R.id.tv_value)
        TextView tvValue;

        public ToaPetitionDetailVH(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void populate(ToaPetitionDetails toaPetitionDetails) {
            // Null entries are skipped.
            if (toaPetitionDetails != null) {
                tvTitle.setText(toaPetitionDetails.getTitle());
                tvValue.setText(toaPetitionDetails.getValue());
            }
        }
    }
}
