/*
 * Shows the closing screen of a LIV protocol for a received LivResponse and decides what happens
 * when the user taps OK. The response is read from the fragment arguments in onCreate. Its type
 * name drives two things: what starts when the view is created (a flow picker or the closed-house
 * form) and which branch onOkPressed takes. When the host came from the Meu flow, OK can fetch a
 * flow for the work type or start a flow directly. Each network task shows a progress dialog, arms
 * the activity's timeout flag, then disarms it and routes by response code. Otherwise OK marks the
 * local record ended and goes back.
 */
package com.draritra.toolboxchile.ui.liv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.model.FlowsData;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.liv.task.GetFlowsLivTask;
import com.draritra.toolboxchile.liv.task.GetFlowsOfToaActivityTask;
import com.draritra.toolboxchile.liv.task.StartFlowStepTask;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.ui.activities.CasaCerrada;
import com.draritra.toolboxchile.ui.liv.instruction.InstructionsFragment;
import com.draritra.toolboxchile.ui.meu_customer.MeuMainFragment;
import com.draritra.toolboxchile.utils.Funciones;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EndFragment extends Fragment {

    /**
     * Application object that holds the Meu customer session values (activity id, order id,
     * petition number) sent with every task below.
     */
    private Globales glob;

    public EndFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle must carry a serializable LivResponse under the key "LivResponse", because
     * onViewCreated reads it without a null check.
     */
    public static EndFragment newInstance(Bundle bundle) {
        EndFragment fragment = new EndFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Response being shown; startFlow replaces it with the server's next step before navigating.
     */
    private LivResponse livResponse;
    private Activity activity;
    private Button btnOk;
    private Context context;
    /**
     * Self-reference so callbacks can pass this fragment to isTimeout, including the anonymous
     * listener in getFlowsOfToaActivityTask, where this means the listener.
     */
    private Fragment fragment;
    /**
     * Read once in onViewCreated and sent by getFlowWorkType and startFlow.
     */
    private String IMEI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments livResponse stays null and onViewCreated fails on its first use, so
        // the fragment has to be built through newInstance.
        if (getArguments() != null) {
            livResponse = (LivResponse) getArguments().get("LivResponse");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_end, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These fields are first set here, and every request and dialog below uses them, so no
        // task may start before the view exists.
        activity    = getActivity();
        fragment    = this;
        context     = getContext();
        glob        = ((Globales) context.getApplicationContext());
        IMEI        = Funciones.getDeviceIMEI(context);

        // Only two kinds of response trigger work on entry: MOSTRAR_FLUJOS_DISPONIBLES asks the
        // server for flows and shows a picker, and the two closed-house types open CasaCerrada.
        // Every other type only shows its text.
        if(livResponse.getTipoName().equals("MOSTRAR_FLUJOS_DISPONIBLES")){

            getFlowsOfToaActivityTask();

        }else if(livResponse.getTipoName().equals("CASA_CERRADA") || livResponse.getTipoName().equals("FORM_CASA_CERRADA")){

            Intent intent = new Intent(context, CasaCerrada.class).putExtra("title", "Casa Cerrada").putExtra("viewNum", 1).putExtra("fromLiv", true);
            // Launched from the activity, so the CASA_CERRADA result is delivered to the activity's
            // onActivityResult, not to this fragment.
            activity.startActivityForResult(intent, LivViewModel.CASA_CERRADA);

        }

        // The text comes from tipoContent whatever the type, so it is set even while a flow
        // request or the closed-house form is running.
        TextView tvEnd = view.findViewById(R.id.tvEnd);
        tvEnd.setText(livResponse.getTipoContent());

        btnOk = view.findViewById(R.id.btnOk);

        btnOk.setOnClickListener(v -> onOkPressed());


    }

    /**
     * Branches on where the protocol was entered. Inside Meu, the response type chooses between
     * ending the trip, returning to Toolbox, starting a given flow or restarting LIV. Outside Meu,
     * it only closes the local record.
     */
    public void onOkPressed() {

        if(((LivActivity) activity).fromMeu){ // se valida la llegada desde el Meu

            // se validan posibilidades de fin de protocolo
            if(livResponse.getTipoName().equals("VIAJE_FINALIZADO") || livResponse.getTipoName().equals("DEBE_FINALIZAR_CERTIF_ULTIMA_ORDEN")){

                // Ending the trip clears the Meu active flag and stops GPS tracking before asking
                // the server for the next flow, the reverse of the VIAJE_INICIADO branch in
                // startFlow.
                glob.setMeuCustomerActive(false);
                ((LivActivity) activity).detenerGpsTracker();

                getFlowWorkType();

            }else if(livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_TOOLBOX")){

                ((LivActivity) activity).getResourceToaAndGoToToolbox();

            }else if(livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_LIV")){

                // The content is expected as text, a colon, then a flow id, so "flujo:12" splits
                // into two parts and starts flow 12. Content with no colon throws
                // ArrayIndexOutOfBoundsException, and a non-numeric id throws
                // NumberFormatException.
                startFlow(Integer.parseInt(livResponse.getTipoContent().split(":")[1]));

            }else{

                ((LivActivity) activity).clearLivData();
                ((LivActivity) activity).iniciarLiv();

            }

        }else{

            // Marks the matching local Liv row ended and stamps its end time, then leaves the
            // screen.
            ContentValues values = new ContentValues();
            values.put("status", "End");
            // The timestamp uses the device's default locale and time zone in yyyy-MM-dd HH:mm:ss
            // form.
            String dateNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            values.put("dateend", dateNow);
            activity.getContentResolver().update(Contract.Liv.CONTENT_URI, values, "id_liv = ?", new String[]{String.valueOf(livResponse.getIdLiv())});
            activity.onBackPressed();

        }

    }

    /**
     * Asks for the flows of the active Meu customer activity and starts the first one returned.
     */
    private void getFlowWorkType(){

        ((LivActivity) activity).showProgressDialog("Obteniendo flujo...");
        ((LivActivity) activity).setTimeout(true);

        GetFlowsLivTask task = new GetFlowsLivTask("Flows.getFlowWorkType", (responseCode, result, mensaje) -> {

            switch (responseCode) {
                // Only the first flow is used, and an empty list throws at get(0).
                case "0": //todo ok

                    ((LivActivity) activity).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                    List<FlowsData> lstFlows = (List<FlowsData>) result;
                    startFlow(lstFlows.get(0).getFlowId());

                    break;

                case "-1": //timeout

                    // The alert appears only if the activity still treats this fragment as timed
                    // out and the progress dialog is still visible, so a timeout that arrives
                    // after another outcome has closed the dialog is ignored.
                    if(((LivActivity) activity).isTimeout(fragment) && ((LivActivity) activity).getProgressDialog().isShowing()){

                        ((LivActivity) activity).setTimeout(false);
                        ((LivActivity) activity).dismissProgressDialog();
                        Funciones.makeAlert(activity, "Atención", mensaje, false)
                                .setNegativeButton(activity.getString(R.string.action_retry), (diagInterface, i) -> {
                                    diagInterface.dismiss();
                                    // Retry re-enters getFlowWorkType, which shows the progress
                                    // dialog and arms the timeout again. Accept only closes the
                                    // alert and leaves the user on this screen.
                                    getFlowWorkType();
                                })
                                .setPositiveButton(activity.getString(R.string.action_accept), (diagInterface, i) -> diagInterface.dismiss()).create().show();

                    }

                    break;

                // Any other code is an error: show the message, then restart LIV once it is
                // accepted.
                default:

                    ((LivActivity) activity).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(mensaje);
                    builder.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ((LivActivity) activity).iniciarLiv();
                        }
                    });
                    builder.show();
                    break;

            }

        });

        // Arguments are context, IMEI and the active Meu customer activity id.
        task.execute(context, IMEI, glob.getMeuCustomerIdActivity());

    }

    /**
     * Starts a step of the given flow, sending the Meu session values and the current coordinates.
     * Here "1" plays the timeout role and "-1" the error role, unlike the other two tasks.
     */
    private void startFlow(Integer flowId){

        ((LivActivity) activity).showProgressDialog("Iniciando flujo...");
        ((LivActivity) activity).setTimeout(true);

        StartFlowStepTask task = new StartFlowStepTask("", false, (responseCode, result, mensaje) -> {

            switch (responseCode) {
                case "1":

                    // Same guard as in getFlowWorkType: a timeout is acted on only while the
                    // activity still flags it and the progress dialog is showing.
                    if(((LivActivity) activity).isTimeout(fragment) && ((LivActivity) activity).getProgressDialog().isShowing()){

                        ((LivActivity) activity).setTimeout(false);
                        ((LivActivity) activity).dismissProgressDialog();
                        Funciones.makeAlert(activity, "Atención", mensaje, false)
                                .setNegativeButton(activity.getString(R.string.action_retry), (diagInterface, i) -> {
                                    diagInterface.dismiss();
                                    // Retry sends the same flowId again.
                                    startFlow(flowId);
                                })
                                .setPositiveButton(activity.getString(R.string.action_accept), (diagInterface, i) -> diagInterface.dismiss()).create().show();

                    }

                    break;

                case "0": //OK

                    ((LivActivity) activity).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                    // The server's next step replaces livResponse. tipoId 0 opens another
                    // EndFragment, passing true to selectFragment, and 1 to 3 continue in the
                    // protocol. Any other id navigates nowhere.
                    livResponse = (LivResponse) result;

                    if( livResponse.getTipoId() == 0){

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("LivResponse", livResponse);
                        ((LivActivity) activity).selectFragment(EndFragment.newInstance(bundle), true);

                    }else if( livResponse.getTipoId() == 1 || livResponse.getTipoId() == 2 || livResponse.getTipoId() == 3){

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("LivResponse", livResponse);

                        // A trip start turns on GPS tracking and georeferencing and marks Meu
                        // active before showing the Meu screen.
                        if(livResponse.getTipoName().equals("VIAJE_INICIADO")){

                            ((LivActivity) activity).iniciarGpsTracker();
                            ((LivActivity) activity).iniciarGeoReferenciacion();
                            glob.setMeuCustomerActive(true);
                            ((LivActivity) activity).selectFragment(MeuMainFragment.newInstance(bundle), false);

                        }else if(livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_TOOLBOX")){

                            ((LivActivity) activity).getResourceToaAndGoToToolbox();

                        }else{

                            ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);

                        }

                    }

                    break;

                // Errors show the message and restart LIV when accepted.
                case "-1":

                    ((LivActivity) activity).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(mensaje);
                    builder.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ((LivActivity) activity).iniciarLiv();
                        }
                    });
                    builder.show();
                    break;

            }

        });

        // Argument order is context, IMEI, petition number, activity id, order id, latitude,
        // longitude, flow id.
        task.execute(context, IMEI, glob.getMeuCustomerNumPet(), glob.getMeuCustomerIdActivity(), glob.getMeuCustomerOrderId(), ((LivActivity) activity).getLatitude(), ((LivActivity) activity).getLongitude(), flowId);

    }

    /**
     * Fetches the flows available for the Meu customer activity and lets the user pick one to
     * start.
     */
    public void getFlowsOfToaActivityTask(){

        ((LivActivity) activity).showProgressDialog("Obteniendo flujos...");
        ((LivActivity) activity).setTimeout(true);

        GetFlowsOfToaActivityTask task = new GetFlowsOfToaActivityTask(false, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String responseCode, Object result, String mensaje) {

                switch (responseCode) {
                    case "0": //todo ok

                        ((LivActivity) activity).setTimeout(false);
                        ((LivActivity) activity).dismissProgressDialog();
                        List<FlowsData> lstFlows = (List<FlowsData>) result;
                        // The names array is built in the same order as lstFlows, so a tapped
                        // index maps straight back: tapping the third name starts lstFlows.get(2).
                        String[] items = new String[lstFlows.size()];

                        int index = 0;
                        for(FlowsData flowData : lstFlows){
                            items[index] = flowData.getFlowName();
                            index++;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Seleccione un flujo para continuar:");
                        // The picker cannot be dismissed with back or an outside tap.
                        builder.setCancelable(false);
                        builder.setItems(items, (dialog, item) -> {
                            FlowsData selectedFlow = lstFlows.get(item);
                            startFlow(selectedFlow.getFlowId());
                        });
                        AlertDialog alert11 = builder.create();
                        alert11.show();

                        break;

                    case "-1": //timeout

                        if(((LivActivity) activity).isTimeout(fragment) && ((LivActivity) activity).getProgressDialog().isShowing()){

                            ((LivActivity) activity).setTimeout(false);
                            ((LivActivity) activity).dismissProgressDialog();
                            Funciones.makeAlert(activity, "Atención", mensaje, false)
                                    .setNegativeButton(activity.getString(R.string.action_retry), (diagInterface, i) -> {
                                        diagInterface.dismiss();
                                        getFlowsOfToaActivityTask();
                                    })
                                    .setPositiveButton(activity.getString(R.string.action_accept), (diagInterface, i) -> diagInterface.dismiss()).create().show();

                        }

                        break;

                    // This error path clears LIV data before restarting, which the error path of
                    // getFlowWorkType does not do.
                    default:

                        ((LivActivity) activity).setTimeout(false);
                        ((LivActivity) activity).dismissProgressDialog();
                        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                        alertBuilder.setMessage(mensaje);
                        alertBuilder.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                ((LivActivity) activity).clearLivData();
                                ((LivActivity) activity).iniciarLiv();
                            }
                        });
                        alertBuilder.show();
                        break;

                }
            }
        });

        // The IMEI is read again here rather than taken from the field.
        task.execute(context, Funciones.getDeviceIMEI(context), glob.getMeuCustomerIdActivity());
    }

}
