/*
 * Shows a RecyclerView list of decoder records, each held as one string whose fields are split on
 * ";" and whose subfields are split on "&". onBindViewHolder turns the record at a position into a
 * title and hides the send and resend buttons. It passes edit clicks to the OnEditDecoListener
 * with the position and the decoder id taken from the record. The adapter keeps the list it was
 * given, so its size and contents come straight from that list.
 */
package com.draritra.toolboxchile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnEditDecoListener;
import com.draritra.toolboxchile.utils.Funciones;

import java.util.ArrayList;

public class ListDecosAdapter extends RecyclerView.Adapter<ListDecosAdapter.ViewHolder> {


    private Context mContext;
    private ArrayList<String> decos;
    private OnEditDecoListener listener;

    public ListDecosAdapter(Context mContext, ArrayList<String> decos, OnEditDecoListener onEditDecoListener){
        this.mContext = mContext;
        this.decos = decos;
        this.listener = onEditDecoListener;
    }
    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public ListDecosAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_deco_historico,parent,false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ListDecosAdapter.ViewHolder holder, final int position) {
        // A record needs at least three ";" fields, with "&" in the second and the third, or the
        // indexing throws ArrayIndexOutOfBoundsException. For "x&Ana;12&Deco A;7&T1" the id is
        // "12" and the title is "Ana\nDeco: Deco A\nTarjeta: T1".
        final String datos = decos.get(position);
        final String[] cadena = datos.split(";");
        final String id_deco = cadena[1].split("&")[0];
        final String nameDeco = cadena[1].split("&")[1];
        final String cardName = cadena[2].split("&")[1];
        // When the first field has no "&", as in "x;12&Deco A;7&T1", the title starts at "Deco:
        // Deco A".
        String[] auxName = cadena[0].split("&");
        String name;
        if(auxName.length>1)
            name=auxName[1]+"\nDeco: "+nameDeco+"\nTarjeta: "+cardName;
        else
            name="Deco: "+nameDeco+"\nTarjeta: "+cardName;
        holder.tvTitulo.setText(name);

        // INVISIBLE keeps the send button's space in the row, while the resend button below is set
        // to GONE and takes no space.
        holder.btnEnviar.setVisibility(View.INVISIBLE);
        holder.btnEnviar.setOnClickListener(v -> Funciones.makeResultAlert(mContext,"Está seguro de enviar el Deco modificado?.\n" +
                    "Esta acción solo se puede realizar una vez.",false)
                    .setPositiveButton("Si, Enviar", (dialogInterface, i) -> {
                    })
                    .setNegativeButton("Cancelar",(dialogInterface, i) -> {
                    })
                    .show());

        holder.btnReenvioSenal.setOnClickListener(v -> Funciones.makeResultAlert(mContext,"Message",false).show());

        holder.btnReenvioSenal.setVisibility(View.GONE);

        holder.btnEditar.setOnClickListener(v -> listener.onEditDecoClick(position,id_deco));

        // The raw record is stored on the row, so code that holds only the view can read it back.
        holder.itemView.setTag(datos);
    }

    @Override
    public int getItemCount() {
        return decos.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        TextView tvTitulo;
        ImageView btnEnviar,btnReenvioSenal,btnEditar;

        @SuppressLint("WrongViewCast")
        public ViewHolder(View view){
            super(view);
            tvTitulo = view.findViewById(R.id.name);
            btnEnviar = view.findViewById(R.id.btnEnvioCambioDeco);
            btnReenvioSenal = view.findViewById(R.id.btnReenvioSenalDeco);
            btnEditar= view.findViewById(R.id.btnEditarDeco);
        }
    }
}
