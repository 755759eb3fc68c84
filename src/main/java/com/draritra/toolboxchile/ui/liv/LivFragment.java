/*
 * Shows the most recent locally stored Liv record and its step details, and lets the user start,
 * resume or review a flow. onCreateView reads the appointment number, activity id and an optional
 * central-virtual JSON string from the host intent, and onViewCreated uses them. If that JSON is
 * present, the host LivActivity is flagged, and when the Liv table is empty the flow starts at
 * once. Button listeners start a flow through StartFlowStepTask (directly for central virtual, or
 * after the user picks one from the list GetFlowsOfToaActivityTask returns), resume from the last
 * stored detail response, or warn that the flow already ended. initData runs last and fills the
 * header and list from the content provider, and it may rebind the send button.
 */
package com.draritra.toolboxchile.ui.liv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.adapter.ListLivAdapter;
import com.draritra.toolboxchile.liv.model.FlowsData;
import com.draritra.toolboxchile.liv.model.LivDetail;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.liv.task.GetFlowsOfToaActivityTask;
import com.draritra.toolboxchile.liv.task.StartFlowStepTask;
import com.draritra.toolboxchile.objects.central_virtual.CentralVirtualDTO;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.ui.liv.instruction.InstructionsFragment;
import com.draritra.toolboxchile.utils.Funciones;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LivFragment extends Fragment {

    private ListView listBitacora;
    /**
     * Passed to both ListLivAdapter instances built in this class, so they share the same map.
     */
    private Map<Integer, View> globalListViews = new HashMap<Integer, View>();
    /**
     * initData replaces this with a new list, so any adapter built earlier still holds the old,
     * empty one.
     */
    private ArrayList<LivDetail> listData = new ArrayList<LivDetail>();
    /**
     * Built in onViewCreated and attached to btnEnviar or btnContinuar; initData can move
     * listenerEndOK onto btnEnviar.
     */
    private View.OnClickListener listenerStart, listenerStarted, listenerEndOK;
    private TextView txtId,txtFechaEnvio,txtFechaFin,txtOrden,txtEstado;
    private Button btnEnviar, btnContinuar;
    private ListAdapter listAdapter;
    Context context;
    String toaPetitionNumber;
    String idActivity;
    String imei;
    Activity activity;
    private boolean isCentralVirual = false;
    String centralVirtual;
    private CentralVirtualDTO centralVirtualDTO;
    LivResponse livResponse;

    public static LivFragment newInstance() {
        return new LivFragment();
    }

    @Override
    public android.view.View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read here because onViewCreated runs after this; any of the three extras can be null,
        // and only centralVirtual is checked for that.
        toaPetitionNumber = getActivity().getIntent().getStringExtra("apptNumber");
        idActivity = getActivity().getIntent().getStringExtra("idActivity");
        centralVirtual = getActivity().getIntent().getStringExtra("centralVirtual");

        return inflater.inflate(R.layout.liv_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host is cast to LivActivity throughout, so this fragment must be hosted by
        // LivActivity or the casts throw ClassCastException.
        activity = getActivity();
        context = getContext();
        imei = Funciones.getDeviceIMEI(context);

        // The activity flag is only ever set to true here, never cleared, so a flag already set by
        // the host stays set even without the extra.
        if(centralVirtual != null && !centralVirtual.isEmpty()){
            ((LivActivity)activity).isCentralVirual = true;
        }


        if(((LivActivity)activity).isCentralVirual){

            ((LivActivity)activity).setTitle("Central Virtual");

            Gson gson = new Gson();
            // Turns the central-virtual JSON into a DTO whose flow id is sent as the last task
            // argument below.
            centralVirtualDTO = gson.fromJson(centralVirtual, CentralVirtualDTO.class);

            //Iniciar el flujo solo si no hay registros Liv
            Cursor c = activity.getContentResolver().query(Contract.Liv.CONTENT_URI, null, null, null, "_id DESC LIMIT 1");
            // The sort "_id DESC LIMIT 1" caps the result at one row, so the count is 0 or 1; only
            // whether it is zero matters.
            c.moveToFirst();
            int livCount = c.getCount();
            c.close();

            if (livCount == 0) {

                // Success is result "0" with a LivResponse object and "-1" is an error with a
                // message; any other result string is ignored and the fragment stays as it is.
                new StartFlowStepTask("central virtual", true, (result, object, mensaje) -> {
                    switch (result) {
                        case "0":
                            // Stored in the field, overwriting any earlier response, before it is
                            // routed by type.
                            livResponse = (LivResponse) object;
                            ((LivActivity)activity).isCentralVirual = true;
                            //Ir al fragment que copresponda a la respuesta
                            switch (livResponse.getTipoId()) {
                                // Type 0 opens EndFragment; the response goes in the bundle as a
                                // Serializable under the key "LivResponse", which both target
                                // fragments receive.
                                case 0:
                                    Bundle arg = new Bundle();
                                    arg.putSerializable("LivResponse", livResponse);
                                    ((LivActivity) activity).selectFragment(EndFragment.newInstance(arg), true);
                                    break;
                                // Types 1, 2 and 3 all share the instructions screen; any other
                                // type leaves the user on this fragment.
                                case 1:
                                case 2:
                                case 3:
                                    Bundle arg2 = new Bundle();
                                    arg2.putSerializable("LivResponse", livResponse);
                                    ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(arg2), true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case "-1":
                            // Shows the server message; pressing accept closes the dialog and
                            // calls iniciarLiv on the host.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(mensaje);
                            builder.setPositiveButton(R.string.action_accept,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((LivActivity) activity).iniciarLiv();
                                }
                            });
                            builder.show();
                            break;
                        default:
                            break;
                    }
                }).execute(getContext(), imei, toaPetitionNumber, idActivity, "0", String.valueOf(((LivActivity) activity).getLatitude()), String.valueOf(((LivActivity) activity).getLongitude()), centralVirtualDTO.getFlowId());
            }
        }

        // Takes the central-virtual path only when both the extra is non-empty and the activity
        // flag is set; otherwise it fetches the flows for this activity and lets the user choose
        // one.
        listenerStart = new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if(centralVirtual != null && !centralVirtual.isEmpty() && ((LivActivity)activity).isCentralVirual){

                    ((LivActivity)activity).setTitle("Central Virtual");

                    Gson gson = new Gson();
                    // This local DTO hides the field and is parsed again from the same string on
                    // each click.
                    CentralVirtualDTO centralVirtualDTO = gson.fromJson(centralVirtual, CentralVirtualDTO.class);

                    // Same request and routing as the automatic start above, but it runs whenever
                    // the button is pressed, even when Liv rows already exist.
                    new StartFlowStepTask("central virtual",true,(result,object,mensaje) ->
                    {
                        switch (result){
                            case "0":
                                livResponse = (LivResponse) object;
                                switch (livResponse.getTipoId()){
                                    case 0:
                                        Bundle arg = new Bundle();
                                        arg.putSerializable("LivResponse", livResponse);
                                        ((LivActivity)activity).selectFragment(EndFragment.newInstance(arg), true);
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                        Bundle arg2 = new Bundle();
                                        arg2.putSerializable("LivResponse", livResponse);
                                        ((LivActivity)activity).selectFragment(InstructionsFragment.newInstance(arg2), true);
                                        break;
                                }
                                break;
                            case "-1":
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage(mensaje);
                                builder.setPositiveButton(R.string.action_accept,new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ((LivActivity)activity).iniciarLiv();
                                    }
                                });
                                builder.show();
                                break;
                        }
                    }).execute(getContext(), imei, toaPetitionNumber, idActivity, "0", String.valueOf(((LivActivity) activity).getLatitude()), String.valueOf(((LivActivity) activity).getLongitude()), centralVirtualDTO.getFlowId());
                }else{

                    // This task receives only the context, IMEI and activity id, not the
                    // appointment number.
                    new GetFlowsOfToaActivityTask(true, new OnTaskFinishedListener() {
                        @Override
                        public void onFinish(String result, Object object, String mensaje) {
                            switch (result) {
                                case "0":
                                    // Unchecked cast; items is filled in list order, so the
                                    // dialog's index maps straight back to the list, e.g. with
                                    // flows [A, B] tapping the second row gives id 1 and
                                    // flowsDataList.get(1) is B.
                                    List<FlowsData> flowsDataList = (List<FlowsData>) object;
                                    int i=0;
                                    String[] items = new String[flowsDataList.size()];
                                    for(FlowsData flowsData : flowsDataList) items[i++] = flowsData.getFlowName();

                                    // The built-in list dialog closes when an item is tapped and
                                    // passes that item's position as id.
                                    AlertDialog.Builder dialogo = new AlertDialog.Builder(getActivity());
                                    dialogo.setTitle("Seleccione un flujo para iniciar:");

                                    dialogo.setItems(items, (dialog, id) -> {
                                        FlowsData flowsData = flowsDataList.get(id);
                                        // Starts the chosen flow under the label "flujo liv" with
                                        // that flow's id; its results route like the
                                        // central-virtual start.
                                        new StartFlowStepTask("flujo liv", true, (result1, object1, mensaje1) -> {
                                            switch (result1) {
                                                case "0":
                                                    livResponse = (LivResponse) object1;

                                                    switch (livResponse.getTipoId()) {
                                                        case 0:
                                                            Bundle arg = new Bundle();
                                                            arg.putSerializable("LivResponse", livResponse);
                                                            ((LivActivity) activity).selectFragment(EndFragment.newInstance(arg), true);
                                                            break;
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                            Bundle arg2 = new Bundle();
                                                            arg2.putSerializable("LivResponse", livResponse);
                                                            ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(arg2), true);
                                                            break;
                                                    }
                                                    break;
                                                case "-1":
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                    builder.setMessage(mensaje1);
                                                    builder.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            ((LivActivity) activity).iniciarLiv();
                                                        }
                                                    });
                                                    builder.show();
                                                    break;
                                            }
                                        }).execute(getContext(), imei, toaPetitionNumber, idActivity, "0", String.valueOf(((LivActivity) activity).getLatitude()), String.valueOf(((LivActivity) activity).getLongitude()), flowsData.getFlowId());
                                    });
                                    AlertDialog alert = dialogo.create();
                                    alert.show();
                                    break;
                                // Unlike the step callbacks, every result other than "0",
                                // including "-1", reaches this branch and shows the message, then
                                // iniciarLiv once accepted.
                                default:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(mensaje);
                                    builder.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            ((LivActivity) activity).iniciarLiv();
                                        }
                                    });
                                    builder.show();
                                    break;
                            }
                        }
                    }).execute(getContext(), imei, idActivity);
                }
            }
        };
        // Resumes a started flow from the stored data without a network call, by reading the
        // newest Liv row, then the newest detail row for it, and routing its saved response. It
        // relies on initData showing btnContinuar only when such a Liv row exists.
        listenerStarted = new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                Cursor c1 = activity.getContentResolver().query(Contract.Liv.CONTENT_URI, new String[]{"_id"}, null, null, "_id DESC LIMIT 1");
                c1.moveToFirst();
                // The id is read with getInt and widened to long, so ids above the int range would
                // not fit.
                long id_liv_app=c1.getInt(c1.getColumnIndex("_id"));
                c1.close();

                // Descending _id with LIMIT 1 picks the most recent step recorded for this Liv.
                Cursor c = activity.getContentResolver().query(Contract.LivDetail.CONTENT_URI, new String[]{"response"}, "id_liv_app = ?", new String[]{String.valueOf(id_liv_app)} , "_id DESC LIMIT 1");
                c.moveToFirst();

                String response = c.getString(c.getColumnIndex("response"));
                Gson gson = new Gson();
                // This local response hides the field, so the field keeps whatever value it had
                // before.
                LivResponse livResponse = gson.fromJson(response, LivResponse.class);

                c.close();

                switch (livResponse.getTipoId()) {
                    case 0:
                        Bundle arg = new Bundle();
                        arg.putSerializable("LivResponse", livResponse);
                        ((LivActivity) activity).selectFragment(EndFragment.newInstance(arg), true);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        Bundle arg2 = new Bundle();
                        arg2.putSerializable("LivResponse", livResponse);
                        ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(arg2), true);
                        break;
                }

            }
        };

        //Mensaje cuado el estado está en finalizado
        listenerEndOK = new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The dialog can be closed by back or by touching outside, and its only button
                // just dismisses it, so nothing else happens.
                AlertDialog simpleAlert = new AlertDialog.Builder(activity).create();
                simpleAlert.setTitle("Advertencia");
                simpleAlert.setMessage("El flujo Liv para esta petición ya ha sido finalizado con éxito.");
                simpleAlert.setCancelable(true);
                simpleAlert.setCanceledOnTouchOutside(true);
                simpleAlert.setButton(AlertDialog.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                simpleAlert.show();
            }
        };
        // These views must be bound before initData, which writes into them.
        txtId = (TextView)view.findViewById(R.id.txtId);
        txtFechaEnvio = (TextView)view.findViewById(R.id.txtFechaEnvio);
        txtFechaFin = (TextView)view.findViewById(R.id.txtFechaFin);
        txtOrden = (TextView)view.findViewById(R.id.txtOrden);
        txtEstado = (TextView)view.findViewById(R.id.txtEstado);

        // The send button starts visible, enabled and fully opaque with the start listener;
        // initData may later dim it to 0.5 and swap in listenerEndOK.
        btnEnviar = (Button) view.findViewById(R.id.btnSend);
        btnEnviar.setVisibility(android.view.View.VISIBLE);
        btnEnviar.setEnabled(true);
        btnEnviar.setAlpha(1f);
        btnEnviar.setOnClickListener(listenerStart);

        // Hidden and disabled until initData finds the latest row in status "Started".
        btnContinuar = (Button)view.findViewById(R.id.btnContinuar);
        btnContinuar.setVisibility(android.view.View.GONE);
        btnContinuar.setEnabled(false);
        btnContinuar.setAlpha(1f);
        btnContinuar.setOnClickListener(listenerStarted);

        // Sets an adapter on the empty list first, so the list has one before initData fills it.
        listAdapter = new ListLivAdapter(context, R.layout.liv_fragment, listData, globalListViews);
        listBitacora = (ListView) view.findViewById(R.id.lvExp);
        listBitacora.setAdapter(listAdapter);
        // Runs last because it reads the views and listeners set up above.
        initData();
    }

    //inicializar listado de detalles del flujo Liv
    private void initData() {
        listData = new ArrayList<LivDetail>();

        // Only the newest Liv row is considered, and it is shown only if its toa_apptnumber equals
        // this fragment's appointment number, e.g. newest row "X" and intent "Y" leaves the header
        // and list empty and Continue hidden.
        Cursor c = activity.getContentResolver().query(Contract.Liv.CONTENT_URI, null, null, null, "_id DESC LIMIT 1");
        c.moveToFirst();
        // The count check comes first, so getString is never called on an empty cursor.
        if (c.getCount() > 0 && c.getString(c.getColumnIndex("toa_apptnumber")).equals(toaPetitionNumber)) {
            txtId.setText(c.getString(c.getColumnIndex("id_liv")));
            txtFechaEnvio.setText(c.getString(c.getColumnIndex("datestart")));
            txtFechaFin.setText(c.getString(c.getColumnIndex("dateend")));
            txtOrden.setText(c.getString(c.getColumnIndex("toa_apptnumber")));

            String estado = c.getString(c.getColumnIndex("status"));
            txtEstado.setText(estado);

            // Status is compared exactly, so only "Started" shows Continue; any other value,
            // including "End", hides it.
            if(estado.equals("Started")) {
                btnContinuar.setVisibility(android.view.View.VISIBLE);
                btnContinuar.setEnabled(true);
            }
            else {
                btnContinuar.setVisibility(android.view.View.GONE);
                btnContinuar.setEnabled(false);
            }

            // The Liv cursor is closed and the variable reused; the close at the end then closes
            // the detail cursor here, or the Liv cursor when this branch is skipped.
            long id_liv_app=c.getInt(c.getColumnIndex("_id"));
            c.close();
            // Details are sorted by ascending _id, so the list shows steps oldest first.
            c = activity.getContentResolver().query(Contract.LivDetail.CONTENT_URI, null, "id_liv_app = ?", new String[]{String.valueOf(id_liv_app)} , "_id");

            //HH:mm:ss
            DateFormat dateFormatHHmmss = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            //Patron de fecha almacenado
            DateFormat dateFormatPHP = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date;
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                LivDetail livTemp = new LivDetail();

                livTemp.setIdlivapp(c.getString(c.getColumnIndex("_id")));
                livTemp.setType(c.getString(c.getColumnIndex("type")));

                // Reset before each parse so a failed parse shows "" rather than the previous
                // column's time; a value in the stored format shows only its time, e.g. one ending
                // in 14:05:09 shows "14:05:09".
                date=null;
                try {
                    date = dateFormatPHP.parse(c.getString(c.getColumnIndex("datereceived")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                String date_update = date != null ? dateFormatHHmmss.format(date) : "";
                livTemp.setDatereceived(date_update);
                date=null;
                try {
                    date = dateFormatPHP.parse(c.getString(c.getColumnIndex("datesend")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                date_update = date != null ? dateFormatHHmmss.format(date) : "";
                livTemp.setDatesend(date_update);

                // Each row's stored JSON response becomes a LivResponse object attached to its
                // list item.
                String response = c.getString(c.getColumnIndex("response"));
                Gson gson = new Gson();
                LivResponse livResponse = gson.fromJson(response, LivResponse.class);
                livTemp.setResponse(livResponse);

                //Validar si el flujo después de iniciado ya esta finalizado
                try {
                    // This check repeats for every row and nothing resets it, so one row with an
                    // ended-OK response is enough to dim the send button and make it show the
                    // warning.
                    if (estado.equals("End") && livResponse.getTipoContentEndOk()) {
                        //Ocultar boton Continuar y mostrar boton Enviar con mensaje para ver detalle
                        btnContinuar.setVisibility(android.view.View.GONE);
                        btnContinuar.setEnabled(false);
                        btnEnviar.setVisibility(android.view.View.VISIBLE);
                        btnEnviar.setEnabled(true);
                        btnEnviar.setAlpha(0.5f);
                        btnEnviar.setOnClickListener(listenerEndOK);
                    }
                }catch (NullPointerException NPE){
                }

                listData.add(livTemp);
            }
            // A new adapter is needed because listData now points to the list built in this
            // method, not the one the first adapter holds.
            listAdapter = new ListLivAdapter(context, R.layout.liv_fragment, listData, globalListViews);
            listBitacora.setAdapter(listAdapter);
            listBitacora.setVisibility(android.view.View.VISIBLE);
        }
        // Runs on both paths, so whichever cursor c holds at this point is closed.
        c.close();
    }
}
