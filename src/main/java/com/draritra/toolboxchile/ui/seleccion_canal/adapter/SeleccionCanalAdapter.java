/*
 * Shows one row per channel with its band, occupancy percentage and a recommendation label
 * coloured by the view model's static thresholds. The list given to the constructor is sorted in
 * place by ChannelPresentation's natural order. update and clear swap in a new list and redraw
 * every row through notifyDataSetChanged.
 */
package com.draritra.toolboxchile.ui.seleccion_canal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.ui.seleccion_canal.SeleccionCanalViewModel;
import com.draritra.toolboxchile.wifidesign.objects.ChannelPresentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SeleccionCanalAdapter extends RecyclerView.Adapter<SeleccionCanalAdapter.ViewHolder> {

    protected List<ChannelPresentation> channels;
    protected LayoutInflater inflater;
    protected Context context;

    public SeleccionCanalAdapter(Context context, List<ChannelPresentation> channels){
        this.context = context;
        this.channels = channels;
        // Sorts the caller's own list rather than a copy, so the caller sees the new order too.
        Collections.sort(this.channels);
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i){
        View view = this.inflater.inflate(R.layout.wifidesign_contenido_canales, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position){
        ChannelPresentation data = this.channels.get(position);
        holder.canal.setText(this.context.getResources().getString(R.string.chanel, data.getNumCanal()));
        // The cast truncates, so a score of 0.456 shows as 45.
        int porcentaje_canal = (int) (data.getPuntuacionCanal()*100);
        // The percent sign is passed as the first format argument and the truncated percentage as
        // the second.
        holder.cantidad_canales.setText(this.context.getResources().getString(R.string.occupacy, "%", porcentaje_canal));
        holder.canal.setTypeface(null, Typeface.BOLD);
        holder.estado_canal.setTypeface(null, Typeface.BOLD);
        // The thresholds are read at bind time, so a change made through setTHRESHOLD applies to
        // rows bound afterwards. With the defaults 0.50 and 0.70, a score of 0.60 is shown as
        // medium in orange, and 0.70 as not recommended in red.
        if (data.getPuntuacionCanal() < SeleccionCanalViewModel.MEDIUM_THRESHOLD){
            holder.estado_canal.setText(this.context.getResources().getString(R.string.recommended));
            holder.estado_canal.setTextColor(Color.GREEN);
        }else if (data.getPuntuacionCanal() < SeleccionCanalViewModel.THRESHOLD){
            holder.estado_canal.setText(this.context.getResources().getString(R.string.media));
            holder.estado_canal.setTextColor(this.context.getResources().getColor(R.color.colorOrange));
        }else{
            holder.estado_canal.setText(this.context.getResources().getString(R.string.no_recommended));
            holder.estado_canal.setTextColor(Color.RED);
        }

        // Channels 1 to 14 are labelled 2.4 GHz; any channel number of 15 or more is labelled 5
        // GHz.
        if (data.getNumCanal()<15){
            holder.titulo.setText("2.4 GHz");
        }else {
            holder.titulo.setText("5 GHz");
        }
    }

    @Override
    public int getItemCount(){
        return this.channels.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView titulo;
        TextView canal;
        TextView cantidad_canales;
        TextView estado_canal;

        public ViewHolder(View itemView){
            super(itemView);
            titulo = itemView.findViewById(R.id.titulo);
            canal = itemView.findViewById(R.id.canal);
            cantidad_canales = itemView.findViewById(R.id.cantidad_canales);
            estado_canal = itemView.findViewById(R.id.estado_canal);

        }
    }

    /**
     * Replaces the list without sorting it, so rows keep the order given here.
     */
    public void update(List<ChannelPresentation> channel_list) {
        this.channels = channel_list;
        this.notifyDataSetChanged();
    }

    public void clear(){
        this.channels = new ArrayList<>();
        this.notifyDataSetChanged();
    }
}
