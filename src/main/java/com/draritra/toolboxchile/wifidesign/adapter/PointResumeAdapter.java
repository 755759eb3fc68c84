/*
 * Renders a summary table of measured points as card rows. Position 0 is a header that shows a
 * distance value and a material value, taken from the first entry. Position 1 is a fixed row of
 * column titles whose entry data is ignored. Every later position shows one point's number, RSSI,
 * level and zone, so the caller's list must begin with these two special entries. Each card gets 5
 * dp side and bottom margins, and only the first card also gets a top margin.
 */
package com.draritra.toolboxchile.wifidesign.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.wifidesign.objects.PointBitmap;

import java.util.ArrayList;

public class PointResumeAdapter extends RecyclerView.Adapter<PointResumeAdapter.ViewHolder>{

    private ArrayList<PointBitmap> mData;
    private Context mContext;

    public PointResumeAdapter(ArrayList<PointBitmap> data, Context context) {
        this.mData = data;
        this.mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_points, viewGroup, false);
        return new PointResumeAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        PointBitmap punto = mData.get(i);

        //custom styles
        viewHolder.pointText.setTypeface(null, Typeface.BOLD);
        viewHolder.rssiText.setTypeface(null, Typeface.BOLD);
        viewHolder.levelText.setTypeface(null, Typeface.BOLD);
        viewHolder.zoneText.setTypeface(null, Typeface.BOLD);

        // The first entry's number_of_point appears under "MTS" and its zone field appears next to
        // "MATERIAL".
        if (i == 0) {
            viewHolder.pointText.setText("MTS");
            viewHolder.rssiText.setText(String.valueOf(punto.getNumber_of_point()));
            viewHolder.levelText.setText("MATERIAL");
            viewHolder.zoneText.setText(String.valueOf(punto.getZone()));
        } else if (i == 1) {
            viewHolder.pointText.setText("PUNTO");
            viewHolder.rssiText.setText("RSSI");
            viewHolder.levelText.setText("NIVEL");
            viewHolder.zoneText.setText("LUGARES");
        } else {
            viewHolder.pointText.setText(punto.getNumber_of_point());
            viewHolder.rssiText.setText(String.valueOf(punto.getRssi()));
            viewHolder.levelText.setText(String.valueOf(punto.getLevel()));
            viewHolder.zoneText.setText(String.valueOf(punto.getZone()));
        }

        final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) viewHolder.cardView.getLayoutParams();
        // Example: 5 dp on a density-2.0 screen gives 10 px.
        final int marginPx = getMarginDp(5);
        if (i == 0) {
            marginParams.setMargins(marginPx, marginPx, marginPx, marginPx);
        } else {
            // Later cards get no top margin, so the 5 dp bottom margin of the card above spaces
            // them evenly.
            marginParams.setMargins(marginPx, 0, marginPx, marginPx);
        }
        // Margins changed on existing layout params take effect only after a new layout pass.
        viewHolder.cardView.requestLayout();
    }

    private int getMarginDp(final int margin) {
        // applyDimension returns a float and the cast truncates it: 5 dp at density 1.5 is 7.5,
        // which becomes 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, mContext.getResources().getDisplayMetrics());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void removeAll() {
        // The list is the caller's own instance, so clearing it empties the caller's list too.
        mData.clear();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;

        private TextView pointText;
        private TextView rssiText;
        private TextView levelText;
        private TextView zoneText;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cvPoints);
            pointText = itemView.findViewById(R.id.point);
            rssiText = itemView.findViewById(R.id.rssi);
            levelText = itemView.findViewById(R.id.level);
            zoneText = itemView.findViewById(R.id.zone);
        }
    }
}
