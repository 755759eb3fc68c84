/*
 * Lists terminals (TerminalResource) with their equipment code and street address, and each row
 * holds a nested RecyclerView of its free strands. On every bind it builds a new ListAdapterPelo
 * from the terminal's logical cable and passes on the shared PelosData and PeloCallback. It also
 * relays that adapter's task results to the listener given here. Each terminal needs non-null
 * getResourceCharacteristic and getTerminalLogicalCable.
 */
package com.draritra.toolboxchile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.PelosData;
import com.draritra.toolboxchile.objects.TerminalResource;
import com.draritra.toolboxchile.ui.cambio_pelo.PeloCallback;

import java.util.ArrayList;

public class ListAdapterPelosDisponibles extends RecyclerView.Adapter<ListAdapterPelosDisponibles.ViewHolder> {

    /**
     * Only passed through to each nested ListAdapterPelo.
     */
    private String fiberAssigned;
    private ArrayList<TerminalResource> dataSet;
    private int itemLayout;
    private Context mContext;
    private PelosData pelosData;
    private PeloCallback peloCallback;
    private OnTaskFinishedListener onTaskFinishedListener;

    public ListAdapterPelosDisponibles(Context mContext, int itemLayout, ArrayList<TerminalResource> dataSet, PelosData pelosData, String fiberAssigned, PeloCallback peloCallback, OnTaskFinishedListener onTaskFinishedListener) {
        this.dataSet = dataSet;
        this.itemLayout = itemLayout;
        this.mContext = mContext;
        this.pelosData = pelosData;
        this.fiberAssigned = fiberAssigned;
        this.peloCallback = peloCallback;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    @NonNull
    @Override
    public ListAdapterPelosDisponibles.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout,parent,false);
        return new ListAdapterPelosDisponibles.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        final TerminalResource item = dataSet.get(position);

        // A null equipment code or street name shows "Sin información"; an empty one is shown as
        // it is.
        holder.txtCodigoCTO.setText(item.getEquipmentCode() != null ? item.getEquipmentCode() : "Sin información");
        String calle = item.getResourceCharacteristic().getStreetName() != null ? item.getResourceCharacteristic().getStreetName() : "Sin información";
        // The street number is checked for null and with isEmpty. A null or
        // empty one shows "S/N", as in "Calle, S/N". getResourceCharacteristic must also be
        // non-null.
        String numero = item.getResourceCharacteristic().getStreetNumber() != null && !(item.getResourceCharacteristic().getStreetNumber()).isEmpty() ? String.valueOf(item.getResourceCharacteristic().getStreetNumber()) : "S/N";
        holder.txtDireccionCTO.setText(calle + ", " + numero);

        // A new nested adapter is built on every bind, so a recycled row always shows the strands
        // of the terminal now bound. The terminal's type and function are passed as text.
        ListAdapterPelo listAdapterPelo = new ListAdapterPelo(mContext,R.layout.item_pelo_disponible,item.getTerminalLogicalCable().getAvailableLogicalUnit(),pelosData,String.valueOf(item.getType()),peloCallback,item.getEquipmentCode(),item.getTerminalLogicalCable().getLogicalCableCode(),String.valueOf(item.getTerminalLogicalCable().getFunction()),fiberAssigned,(response, flag, extraParams) -> {

            // Results "-1" and "OK" are forwarded with extraParams, "NOK" is forwarded with null
            // extras, and any other response is dropped. The flag from the nested listener is
            // always replaced by null.
            switch (response) {
                case "-1":
                case "OK":
                    onTaskFinishedListener.onFinish(response,null,extraParams);
                    break;
                case "NOK":
                    onTaskFinishedListener.onFinish(response,null,null);
                    break;
            }
        });

        // Fixed size lets the nested list skip re-measuring itself when its adapter content
        // changes; a fresh LinearLayoutManager is also set on each bind.
        holder.lvPelos.setHasFixedSize(true);
        holder.lvPelos.setLayoutManager(new LinearLayoutManager(mContext));
        holder.lvPelos.setAdapter(listAdapterPelo);

        //Guardando el elemento seleccioando por el usuario
        holder.itemView.setTag(item);

    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtCodigoCTO;
        public TextView txtDireccionCTO;
        public RecyclerView lvPelos;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtCodigoCTO = itemView.findViewById(R.id.txtCodigoCTO);
            txtDireccionCTO = itemView.findViewById(R.id.txtDireccionCTO);
            lvPelos = itemView.findViewById(R.id.lvPelos);
        }
    }
}
