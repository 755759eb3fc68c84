/*
 * Lists forum topics (DataForum) in a ListView and opens DiscusionForo for the tapped topic.
 * getView inflates a row, binds title, user, date and answer count, and gives the row a click
 * listener that packs the topic into an Intent. getCount and getItem read the list passed to the
 * constructor.
 */
package com.draritra.toolboxchile.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.DataForum;
import com.draritra.toolboxchile.ui.activities.DiscusionForo;

import java.util.ArrayList;
import java.util.List;

public class ForoListViewAdapter extends ArrayAdapter<DataForum> {

    /**
     * The same list handed to the superclass; getCount and getItem read it directly.
     */
    private List<DataForum> topics;
    private Context mContext;

    public ForoListViewAdapter(@NonNull Context context, int resource,@NonNull List<DataForum> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.topics =  objects;
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Nullable
    @Override
    public DataForum getItem(int position) {
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public View getView(int positionReal, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        // Fetched on each call because both branches below inflate a row.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(row == null)
        {
            row = inflater.inflate(R.layout.item_listview, parent,false);
            holder = new ViewHolder(row);
            row.setTag(holder);

            // The listener captures positionReal from this bind, so a tap opens the topic that was
            // at that position when the row was built.
            row.setOnClickListener(v -> {
                final int position = positionReal;
                ArrayList<DataForum> lista_forores = new ArrayList<>();
                lista_forores.add(getItem(position));
                Intent intent = new Intent(mContext,DiscusionForo.class);
                Bundle bundle = new Bundle();
                // The topic travels as a one-element ArrayList under "foroRespuestas", inside a
                // Bundle under the extra "fores". The receiver must use both keys; DataForum is
                // Parcelable.
                bundle.putParcelableArrayList("foroRespuestas",lista_forores);
                intent.putExtra("fores",bundle);
                mContext.startActivity(intent);
            });
        } else
        {
            // Both branches inflate a fresh row with a new holder and listener, so the convertView
            // passed in is not reused for display, and the tag read here is replaced at once.
            holder = (ViewHolder) row.getTag();
            row = inflater.inflate(R.layout.item_listview, parent,false);
            holder = new ViewHolder(row);
            row.setTag(holder);

            row.setOnClickListener(v -> {
                final int position = positionReal;
                ArrayList<DataForum> lista_forores = new ArrayList<>();
                lista_forores.add(getItem(position));
                Intent intent = new Intent(mContext,DiscusionForo.class);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("foroRespuestas",lista_forores);
                intent.putExtra("fores",bundle);
                mContext.startActivity(intent);
            });
        }

        holder.titulo.setText(getItem(positionReal).getTitulo());
        holder.usuario.setText(getItem(positionReal).getUsuario());
        holder.fecha.setText(getItem(positionReal).getFechaIngreso());
        // The answer count gets a suffix, so 5 becomes "5 Respuestas".
        holder.cantResp.setText(getItem(positionReal).getCantidadResp()+" Respuestas");

        return row;
    }

    /**
     * Caches the four TextViews of item_listview so binding needs no further lookups.
     */
    private class ViewHolder {

        private TextView titulo, usuario, fecha, cantResp;

        public ViewHolder(View view) {

            titulo = view.findViewById(R.id.tvPregunta);
            usuario =  view.findViewById(R.id.tvUsuario);
            fecha =  view.findViewById(R.id.tvFecha);
            cantResp =  view.findViewById(R.id.tvRespuestas);
        }
    }

}
