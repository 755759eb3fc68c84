/*
 * Shows a RecyclerView list of orders, each row showing the order's petition number beside a strip
 * coloured from the order's colour string. The list is kept as given, and a click on a row passes
 * that row's order and position to the supplied listener.
 */
package com.draritra.toolboxchile.meu_customer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnItemClickListener;
import com.draritra.toolboxchile.meu_customer.objects.OrderMeu;

import java.util.List;

public class ListOrderMeuAdapter extends RecyclerView.Adapter<ListOrderMeuAdapter.ViewHolder> {
    private List<OrderMeu> data;
    private Context mContext;
    private OnItemClickListener onItemClickListener;

    public ListOrderMeuAdapter(List<OrderMeu> data, Context context, OnItemClickListener listener) {
        this.data = data;
        this.mContext = context;
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public ListOrderMeuAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_meu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ListOrderMeuAdapter.ViewHolder holder, int position) {
        OrderMeu order = data.get(position);

        holder.numOrder.setText(order.getPetitionNumber());
        // Color.parseColor accepts strings such as "#FF0000" and throws IllegalArgumentException
        // for a value it cannot parse.
        holder.colorOrder.setBackgroundColor(Color.parseColor(order.getColorTypeAssigment()));

        // The order and position are captured when the row is bound; if the list changes without a
        // rebind, the click reports the older position.
        holder.itemView.setOnClickListener((result) -> {
            onItemClickListener.onItemClick(order, position);
        });

        // The tag keeps the bound order on the row view, so code that holds only the view can get
        // the order back.
        holder.itemView.setTag(order);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView numOrder;
        private LinearLayout colorOrder;

        public ViewHolder(View view) {
            super(view);
            numOrder = view.findViewById(R.id.txtItemNumeroOrden);
            colorOrder = view.findViewById(R.id.llColorOrden);
        }
    }
}
