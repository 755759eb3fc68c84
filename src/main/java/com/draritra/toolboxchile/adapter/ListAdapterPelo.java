/*
 * Lists the free strand numbers of one logical cable and, on a tap, hands the choice to a
 * PeloCallback. Each bind tags the row with its position and sets the adapter itself as the click
 * listener. onClick reads that position and copies the strand number, plus the cable, equipment,
 * type and function given to the constructor, into the shared PelosData. It then attaches this
 * adapter as AdapterCallback, along with the task listener, before calling cambioPelo. Results
 * come back through setResponseService and setResult.
 */
package com.draritra.toolboxchile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.PelosData;
import com.draritra.toolboxchile.ui.cambio_pelo.AdapterCallback;
import com.draritra.toolboxchile.ui.cambio_pelo.PeloCallback;

import java.util.ArrayList;

public class ListAdapterPelo extends RecyclerView.Adapter<ListAdapterPelo.ViewHolder> implements View.OnClickListener, AdapterCallback {

    /**
     * Set by AdapterCallback calls and copied into pelosData only on the next click, so each click
     * sends the flags from the previous response; both start false.
     */
    private boolean isResponseService = false;
    private boolean responseOK = false;
    private String equipmentCode;
    private String logicalCableCode;
    private String function;
    private ArrayList<Integer> dataSet;
    private int itemLayout;
    private Context mContext;
    /**
     * Not copied: each click overwrites the fields of the object the caller passed in.
     */
    private PelosData pelosData;
    private String type;
    private PeloCallback peloCallback;
    private final OnTaskFinishedListener onTaskFinishedListener;

    public ListAdapterPelo(Context mContext, int itemLayout, ArrayList<Integer> dataSet, PelosData pelosData, String type, PeloCallback peloCallback, String equipmentCode, String logicalCableCode, String function, String fiberAssigned, OnTaskFinishedListener onTaskFinishedListener) {
        this.dataSet = dataSet;
        this.itemLayout = itemLayout;
        this.mContext = mContext;
        this.pelosData = pelosData;
        this.type = type;
        this.equipmentCode = equipmentCode;
        this.logicalCableCode = logicalCableCode;
        this.function = function;
        this.peloCallback = peloCallback;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    @Override
    public void onClick(View v) {

        //Recuperación del elemento seleccioando por el usuario
        int position = (int) v.getTag();
        int item = dataSet.get(position);

        //Guardaré los datos relevantes recuperados
        pelosData.setPelo(item);

        /**setting data to pelosData*/
        pelosData.setType(this.type);
        pelosData.setLogicalCableCode(this.logicalCableCode);
        pelosData.setFunction(this.function);
        pelosData.setEquipmentCode(this.equipmentCode);
        pelosData.setEquipmentCode(this.equipmentCode);
        pelosData.setResponseService(this.isResponseService);
        pelosData.setResponseOK(this.responseOK);

        /**callback data*/
        pelosData.setAdapterCallback(this);
        pelosData.setOnTaskFinishedListener(onTaskFinishedListener);
        peloCallback.cambioPelo(pelosData);
    }

    @NonNull
    @Override
    public ListAdapterPelo.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout,parent,false);
        return new ListAdapterPelo.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        final Integer item = dataSet.get(position);
        holder.txtPeloDisp.setText("Pelo "+item+":");

        //Asignando el listener de clic al container de la fila
        holder.container.setOnClickListener(this);

        //Guardando la posición de la fila
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    @Override
    public void setResponseService(boolean responseServiceAdapter) {
        this.isResponseService = responseServiceAdapter;
    }

    @Override
    public void setResult(boolean responseOKAdapter) {
        this.responseOK = responseOKAdapter;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public TextView txtPeloDisp;
        public TextView txtLibre;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            txtPeloDisp = itemView.findViewById(R.id.txtPeloDisp);
            txtLibre = itemView.findViewById(R.id.txtLibre);
        }
    }
}
