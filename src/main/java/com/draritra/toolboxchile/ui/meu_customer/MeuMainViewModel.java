/*
 * Drives a technician's work on customer orders. It fetches the route's orders and shows them in a
 * dialog. The chosen order is copied into the shared Globales object, and the server is asked for
 * its order id. A flow step is then started or resumed, and each response type opens a fragment or
 * an external screen for that step. Server calls run as tasks whose callbacks switch on a string
 * result code. Each task first raises LivActivity's timeout flag and shows its progress dialog,
 * and most outcomes lower the flag and dismiss the dialog again. For dynamic-form steps, the form
 * definition is downloaded and copied into a local SQLite database before the form screen opens.
 */
package com.draritra.toolboxchile.ui.meu_customer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.databinding.DialogOrdersMeuBinding;
import com.draritra.toolboxchile.databinding.LayoutListOrdersBinding;
import com.draritra.toolboxchile.dynamicforms.FormActivity;
import com.draritra.toolboxchile.dynamicforms.helpers.DFSQLite;
import com.draritra.toolboxchile.interfaces.OnItemClickListener;
import com.draritra.toolboxchile.liv.model.FlowsData;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.liv.task.GetFlowsLivTask;
import com.draritra.toolboxchile.liv.task.StartFlowStepTask;
import com.draritra.toolboxchile.meu_customer.adapter.ListOrderMeuAdapter;
import com.draritra.toolboxchile.meu_customer.objects.OrderMeu;
import com.draritra.toolboxchile.meu_customer.tasks.DownloadDfDataTask;
import com.draritra.toolboxchile.meu_customer.tasks.GetOrderByIdTask;
import com.draritra.toolboxchile.meu_customer.tasks.GetResourcesRouteActivitiesTask;
import com.draritra.toolboxchile.meu_customer.tasks.SelectActivityToWorkTask;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.ToaPetitionItem;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.ui.activities.CasaCerrada;
import com.draritra.toolboxchile.ui.activities.CertifySTBActivity;
import com.draritra.toolboxchile.ui.activities.DiagnosticoExpressActivity;
import com.draritra.toolboxchile.ui.activities.DropTagActivity;
import com.draritra.toolboxchile.ui.activities.FactActivity;
import com.draritra.toolboxchile.ui.cambio_pelo.CambioPeloFragment;
import com.draritra.toolboxchile.ui.certificacion_ba.BandaAnchaFragment;
import com.draritra.toolboxchile.ui.correccion_y_certificacion.CorreccionCertificacionActivity;
import com.draritra.toolboxchile.ui.heat_map.HeatMapFragment;
import com.draritra.toolboxchile.ui.heat_map_tutorial.HeatMapTutorialFragment;
import com.draritra.toolboxchile.ui.heatmap_plant.HeatmapPlantFragment;
import com.draritra.toolboxchile.ui.liv.EndFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.ui.liv.LivViewModel;
import com.draritra.toolboxchile.ui.liv.instruction.InstructionsFragment;
import com.draritra.toolboxchile.ui.main.MainActivity;
import com.draritra.toolboxchile.ui.seleccion_canal.SeleccionCanalFragment;
import com.draritra.toolboxchile.ui.speed_test.SpeedTestFragment;
import com.draritra.toolboxchile.utils.Funciones;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method casts both activity and mContext to LivActivity, so both must be LivActivity
 * instances or a ClassCastException follows.
 */
public class MeuMainViewModel extends ViewModel {

    private Activity activity;
    private Fragment fragment;
    private Context mContext;
    private Globales glob;
    /**
     * Read once when the object is built and sent with every flow request.
     */
    private String IMEI;
    /**
     * Holds the last step response received by startFlow. continua does not use it: it parses its
     * own copy from the content provider.
     */
    private LivResponse livResponse;
    /**
     * Chooses what getActivityId does once the order id arrives. True starts the configured flow
     * from scratch. False resumes a started order. saveLocallyOrderMeu sets it before it calls
     * getActivityId.
     */
    private boolean nuevaOrden = true;

    /**
     * Package-private, so only code in this package can create it. The IMEI is read here once, not
     * on each request.
     */
    MeuMainViewModel(Activity activity, Fragment fragment, Context mContext, Globales globales) {
        this.activity = activity;
        this.fragment = fragment;
        this.mContext = mContext;
        glob = globales;
        IMEI = Funciones.getDeviceIMEI(mContext);
    }

    /**
     * Entry point of the order-selection path. It shows the progress dialog and raises the timeout
     * flag. Then it requests the route activities for the stored MEU user id and passes the list
     * to showListOrders on success.
     */
    public void getResourcesRouteActivities() {
        ((LivActivity) activity).showProgressDialog("Obteniendo ordenes...");

        ((LivActivity) mContext).setTimeout(true);
        new GetResourcesRouteActivitiesTask((resultCode, data, message) -> {
            // Result code "0" is success, and "1" is handled as a timeout. Any other code is
            // treated as an error carrying a message.
            switch (resultCode) {
                case "0":
                    ((LivActivity) mContext).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                    // Unchecked cast: on success the task must deliver a List of OrderMeu.
                    List<OrderMeu> listOrderMeu = (List<OrderMeu>) data;
                    showListOrders(listOrderMeu);
                    break;
                case "1":
                    // The retry alert appears only when LivActivity reports a timeout for this
                    // fragment and its progress dialog is still visible. Otherwise the "1" result
                    // leaves the flag and dialog as they are.
                    if (((LivActivity) activity).isTimeout(fragment) && ((LivActivity) activity).getProgressDialog().isShowing()) {
                        ((LivActivity) activity).setTimeout(false);
                        ((LivActivity) activity).dismissProgressDialog();
                        Funciones.makeAlert(activity, "Atención", message, false)
                                .setNegativeButton(activity.getString(R.string.action_retry), (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    // Retry repeats the whole request, including a fresh progress
                                    // dialog and timeout flag.
                                    getResourcesRouteActivities();
                                })
                                .setPositiveButton(activity.getString(R.string.action_accept), (dialogInterface, i) -> dialogInterface.dismiss())
                                .create()
                                .show();
                    }
                    break;
                default:
                    ((LivActivity) mContext).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                    // Errors show the server message with a single accept button, and nothing is
                    // retried.
                    Funciones.makeAlert(mContext, "Atención", message, false)
                            .setPositiveButton("Aceptar", (dialogInterface, i) -> dialogInterface.dismiss())
                            .create().show();
                    break;
            }
        }).execute(mContext, glob.getUserIdMeu());
    }

    /**
     * Asks the server which order belongs to the activity id stored by saveLocallyOrderMeu. It
     * stores the returned order id, then starts or resumes the flow according to nuevaOrden.
     */
    public void getActivityId() {
        ((LivActivity) activity).showProgressDialog("Seleccionando...");
        ((LivActivity) mContext).setTimeout(true);

        SelectActivityToWorkTask selectActivityToWorkTask =
                new SelectActivityToWorkTask(mContext, glob.getUserIdMeu(), glob.getMeuCustomerIdActivity());
        selectActivityToWorkTask.execute((resultCode, data, message) -> {
            switch (resultCode) {
                case "0":
                    ((LivActivity) mContext).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                    String orderId = (String) data;
                    // The order id must be stored before any flow call, because startFlow reads it
                    // back from Globales to build its request.
                    glob.setMeuCustomerOrderId(orderId);
                    if (nuevaOrden)
                        startFlow(Integer.parseInt(glob.getIdFlowMeuCustomer()));
                    // A started order picked again: its trip ended inside the customer's fence
                    // (work flow follows) or not (the journey goes on).
                    else if ("SI".equalsIgnoreCase(glob.getMeuCustomerInCerco()))
                        getFlowWorkType();
                    else
                        getFlowTechnicianJourney();
                    break;
                case "1":
                    if (((LivActivity) activity).isTimeout(fragment) && ((LivActivity) activity).getProgressDialog().isShowing()) {
                        ((LivActivity) activity).setTimeout(false);
                        ((LivActivity) activity).dismissProgressDialog();
                        // In this method retry is the positive button and close the negative one.
                        // Retry re-runs the whole selection request.
                        Funciones.makeAlert(activity, "Atención", message, false)
                                .setPositiveButton(activity.getString(R.string.action_retry), (dialogInterface, i) -> {
                                    getActivityId();
                                    dialogInterface.dismiss();
                                })
                                .setNegativeButton(activity.getString(R.string.action_close), (dialogInterface, i) -> dialogInterface.dismiss())
                                .create().show();
                    }
                    break;
                default:
                    ((LivActivity) mContext).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                    Funciones.makeAlert(mContext, "Atención", message, false)
                            .setPositiveButton(mContext.getString(R.string.action_accept), (dialogInterface, i) -> dialogInterface.dismiss())
                            .create().show();
                    break;
            }
        });
    }

    /**
     * Starts a flow step on the server. It sends the IMEI, the petition number, the activity id,
     * the order id, the device coordinates and the flow id. The response's type id and type name
     * decide the next screen. Only type ids 0 to 3 are routed, and any other type id leaves the
     * screen as it is after the progress dialog closes.
     */
    private void startFlow(Integer flowId) {
        ((LivActivity) activity).showProgressDialog("Iniciando flujo...");

        ((LivActivity) mContext).setTimeout(true);
        new StartFlowStepTask("", false, (resultCode, data, message) -> {
            switch (resultCode) {
                case "0":
                    ((LivActivity) mContext).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                    // Kept in the field so later code in this object can see the last started
                    // step.
                    livResponse = (LivResponse) data;
                    Bundle bundle = new Bundle();
                    switch (livResponse.getTipoId()) {
                        case 0:
                            // Type 0 is a continuation or an end step.
                            // "CONTINUAR_ACTIVIDAD_TOOLBOX" hands over to Toolbox.
                            // "CONTINUAR_ACTIVIDAD_LIV" chains directly into another flow. Every
                            // other name goes to EndFragment.
                            if (livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_TOOLBOX")) {
                                ((LivActivity) activity).getResourceToaAndGoToToolbox();
                            } else if (livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_LIV"))
                                startFlow(Integer.parseInt(livResponse.getTipoContent().split(":")[1]));
                            else {
                                // For the closed-house names a progress dialog is shown and left
                                // open here, while EndFragment is selected.
                                if (livResponse.getTipoName().equals("CASA_CERRADA") || livResponse.getTipoName().equals("FORM_CASA_CERRADA"))
                                    ((LivActivity) activity).showProgressDialog("Abriendo Casa Cerrada");
                                bundle.putSerializable("LivResponse", livResponse);
                                ((LivActivity) activity).selectFragment(EndFragment.newInstance(bundle), false);
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            Bundle bundle1 = new Bundle();
                            bundle1.putSerializable("LivResponse", livResponse);
                            // A started trip turns on GPS tracking and geo-referencing, and marks
                            // the MEU customer as active, before it shows MeuMainFragment with the
                            // response.
                            if (livResponse.getTipoName().equals("VIAJE_INICIADO")) {
                                ((LivActivity) activity).iniciarGpsTracker();
                                ((LivActivity) activity).iniciarGeoReferenciacion();
                                // The active flag is set before the fragment is shown, so the
                                // fragment already sees the customer as active.
                                glob.setMeuCustomerActive(true);
                                ((LivActivity) activity).selectFragment(MeuMainFragment.newInstance(bundle1), false);
                            } else if (livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_TOOLBOX")) {
                                ((LivActivity) activity).getResourceToaAndGoToToolbox();
                            } else {
                                ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle1), false);
                            }
                            break;
                    }
                    break;
                case "1":
                    if (((LivActivity) activity).isTimeout(fragment) && ((LivActivity) activity).getProgressDialog().isShowing()) {
                        ((LivActivity) activity).setTimeout(false);
                        ((LivActivity) activity).dismissProgressDialog();
                        Funciones.makeAlert(activity, "Atención", message, false)
                                .setNegativeButton(activity.getString(R.string.action_retry), (dialogInterface, which) -> {
                                    dialogInterface.dismiss();
                                    // Retry re-sends the same flowId captured by this call. Order
                                    // data is read again from Globales, so any changes made since
                                    // are included.
                                    startFlow(flowId);
                                })
                                .setPositiveButton(activity.getString(R.string.action_accept), (dialogInterface, i) -> dialogInterface.dismiss())
                                .create()
                                .show();
                    }
                    break;
                // Code "-1" shows the message, and accepting it restarts the Liv flow through
                // iniciarLiv. Result codes other than "0", "1" and "-1" match no case, and nothing
                // happens.
                case "-1":
                    ((LivActivity) mContext).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.action_accept, (dialoginterface, i) -> {
                        dialoginterface.dismiss();
                        ((LivActivity) activity).iniciarLiv();
                    });
                    builder.show();
                    break;
            }
        }).execute(mContext, IMEI, glob.getMeuCustomerNumPet(),
                glob.getMeuCustomerIdActivity(), glob.getMeuCustomerOrderId(),
                ((LivActivity) activity).getLatitude(), ((LivActivity) activity).getLongitude(), flowId);
    }

    /**
     * Sorts the orders into three groups and shows them in one dialog. A started order takes the
     * whole dialog and the other lists are not filled, so the technician can only resume it. Any
     * exception, such as a null status or assignment type, is printed and the dialog is never
     * shown.
     */
    private void showListOrders(List<OrderMeu> listOrderMeu) {
        try {
            OrderMeu orderStarted = null;
            LayoutInflater inflater = activity.getLayoutInflater();
            DialogOrdersMeuBinding binding = DataBindingUtil.inflate(inflater, R.layout.dialog_orders_meu, null, false);
            Dialog dialog = new Dialog(mContext);
            dialog.setContentView(binding.getRoot());
            // The back button may close the dialog, but a touch outside it does not.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            // getWindow is called after setContentView, so the dialog's window exists and can be
            // widened to the full screen width.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            List<OrderMeu> listPendingOrders = new ArrayList<>();
            List<OrderMeu> listNoProgrammedOrders = new ArrayList<>();

            for (OrderMeu order : listOrderMeu) {
                // If several orders are "started", the last one in the list wins. Orders with an
                // assignment type of "ordenada" or "no_ordenada" are pending, and all the rest are
                // unprogrammed.
                if (order.getStatus().equals("started")) {
                    orderStarted = order;
                } else if (order.getTypeAssigment().equals("ordenada") || order.getTypeAssigment().equals("no_ordenada")) {
                    listPendingOrders.add(order);
                } else {
                    listNoProgrammedOrders.add(order);
                }
            }

            if (orderStarted != null) {
                binding.llColorOrden.setBackgroundColor(mContext.getResources().getColor(R.color.green));
                binding.txtItemNumeroOrden.setText(orderStarted.getPetitionNumber());
                // A final copy is needed because the click lambda cannot capture the reassigned
                // local variable.
                final OrderMeu finalOrderStarted = orderStarted;
                LinearLayout itemStartedOrder = dialog.findViewById(R.id.item_started_order);
                itemStartedOrder.setOnClickListener(v -> {
                    // Passing false marks this as a resumed order, so getActivityId will take the
                    // journey or work-type path instead of starting a new flow.
                    saveLocallyOrderMeu(finalOrderStarted, false);
                    dialog.dismiss();
                });
            } else {
                binding.llStartedOrder.setVisibility(View.GONE);
                // Only non-empty groups are filled. configureOrderList is the step that makes a
                // group's container visible.
                if (listPendingOrders.size() > 0)
                    generateViewOrders(binding.listOrdenesPendientes, listPendingOrders, "Pendiente", dialog);
                if (listNoProgrammedOrders.size() > 0)
                    generateViewOrders(binding.listOrdenesNoProgramadas, listNoProgrammedOrders, "No Programado", dialog);
            }

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background location is a separate runtime permission only from Android 10 (API 29) on. Older
     * versions have no such permission, so the method returns true there.
     */
    public boolean checkBackgroundLocationAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Returns true only in high-accuracy mode. Battery-saving and sensors-only modes return false.
     * A missing setting keeps the default of LOCATION_MODE_OFF, which also gives false.
     */
    public boolean checkForHighAccuracyGps() {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    }

    private void generateViewOrders(LayoutListOrdersBinding binding, List<OrderMeu> orders, String typeOrder, Dialog dialog) {
        ListOrderMeuAdapter orderMeuAdapter;
        // The click listener indexes into the same list given to the adapter, so positions match
        // the displayed rows.
        orderMeuAdapter = new ListOrderMeuAdapter(orders, mContext, adapterOnClickListener(dialog, orders));
        configureOrderList(binding, typeOrder, orders.size(), orderMeuAdapter);
    }

    /**
     * Fills one order group: it shows the group, writes its label and count, and attaches a
     * vertical list inside the dialog's own scrolling.
     */
    private void configureOrderList(LayoutListOrdersBinding binding, String status, int size, ListOrderMeuAdapter orderMeuAdapter) {
        binding.llOrdenes.setVisibility(View.VISIBLE);
        binding.txtTypeOrder.setText(status);
        binding.recyclerOrden.setNestedScrollingEnabled(false);
        createOrdersRecycler(binding.recyclerOrden, orderMeuAdapter);
        binding.txtCount.setText(String.valueOf(size));
    }

    private void createOrdersRecycler(RecyclerView recyclerOrden,
                                      ListOrderMeuAdapter orderMeuAdapter) {
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        recyclerOrden.setNestedScrollingEnabled(false);
        recyclerOrden.setLayoutManager(linearLayoutManager);
        // Each call adds another divider decoration. The method is called once per list in a
        // freshly inflated dialog, so dividers do not stack.
        recyclerOrden.addItemDecoration(new DividerItemDecoration(mContext,
                DividerItemDecoration.VERTICAL));
        recyclerOrden.setAdapter(orderMeuAdapter);
    }

    /**
     * Selecting any listed (not started) order treats it as a new order and closes the dialog.
     */
    private OnItemClickListener adapterOnClickListener(Dialog dialog, List<OrderMeu> orders) {
        return (view, pos) -> {
            saveLocallyOrderMeu(orders.get(pos), true);
            dialog.dismiss();
        };
    }

    /**
     * Copies the chosen order into Globales, where every later request and screen reads it. Then
     * it asks for the order's id.
     */
    private void saveLocallyOrderMeu(OrderMeu orderMeu, boolean nuevaOrden) {
        glob.setMeuCustomerIdActivity(orderMeu.getIdActivity());
        glob.setMeuCustomerNumPet(orderMeu.getPetitionNumber());
        glob.setMeuCustomerPhoneNumber(orderMeu.getPhoneNumber());
        glob.setMeuCustomerLatCli(orderMeu.getLatitude());
        glob.setMeuCustomerLongCli(orderMeu.getLongitude());
        // The processing type is replaced only for new orders. A resumed order keeps the value
        // already stored, which continua later compares with "TBX".
        if (nuevaOrden) glob.setMeuCustomerProcessingType(orderMeu.getProcessingType());
        // Must be set before getActivityId, because its callback reads this field to choose the
        // path.
        this.nuevaOrden = nuevaOrden;
        glob.setMeuCustomerOrderIsBroadBand(orderMeu.isBroadBand());
        glob.setMeuOrderSelected(orderMeu.toString());

        getActivityId();
    }

    /**
     * Asks for the technician-journey flow of the current activity and starts the first flow
     * returned.
     */
    private void getFlowTechnicianJourney() {
        ((LivActivity) activity).showProgressDialog("Obteniendo flujo...");

        ((LivActivity) mContext).setTimeout(true);
        new GetFlowsLivTask("Flows.getFlowTechnicianJourney", (resultCode, data, message) -> {
            switch (resultCode) {
                case "0":
                    ((LivActivity) mContext).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                    List<FlowsData> flowsData = (List<FlowsData>) data;
                    // Only the first entry is used, and an empty list would throw
                    // IndexOutOfBoundsException.
                    startFlow(flowsData.get(0).getFlowId());
                    break;
                // Here "-1" is the timeout code, unlike getResourcesRouteActivities and
                // getActivityId, where "1" is.
                case "-1":
                    if (((LivActivity) activity).isTimeout(fragment) && ((LivActivity) activity).getProgressDialog().isShowing()) {
                        ((LivActivity) activity).setTimeout(false);
                        ((LivActivity) activity).dismissProgressDialog();
                        Funciones.makeAlert(activity, "Atención", message, false)
                                .setNegativeButton(activity.getString(R.string.action_retry), (dialogInterface, which) -> {
                                    dialogInterface.dismiss();
                                    getFlowTechnicianJourney();
                                })
                                .setPositiveButton(activity.getString(R.string.action_accept), (dialogInterface, i) -> dialogInterface.dismiss())
                                .create()
                                .show();
                    }
                    break;
                default:
                    ((LivActivity) mContext).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                    // Errors restart the Liv flow once the user accepts, instead of staying on the
                    // current screen.
                    Funciones.makeAlert(mContext, "Atención", message, false)
                            .setPositiveButton(mContext.getString(R.string.action_accept), (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                ((LivActivity) activity).iniciarLiv();
                            })
                            .create().show();
                    break;
            }
        }).execute(mContext, IMEI, glob.getMeuCustomerIdActivity());
    }

    /**
     * Resumes from the last step response saved locally. It takes the newest Liv row, then the
     * newest detail row for it, and parses that row's response JSON into a LivResponse. Then it
     * routes to the matching screen, with more step names than startFlow handles. Both queries
     * must return a row, or reading the empty cursor throws. Type ids other than 0, 1, 2, 3 and 6
     * do nothing.
     */
    public void continua() {
        // Sorting by _id descending with LIMIT 1 selects the most recently inserted Liv row.
        Cursor query = activity.getContentResolver().query(Contract.Liv.CONTENT_URI, new String[]{"_id"}, null, null, "_id DESC LIMIT 1");
        query.moveToFirst();
        long id_liv = query.getInt(query.getColumnIndex("_id"));
        query.close();

        // The detail rows are filtered by the Liv id found above and again limited to the newest
        // row.
        Cursor livDetailCursor = activity.getContentResolver().query(Contract.LivDetail.CONTENT_URI, new String[]{"response"}, "id_liv_app = ?", new String[]{String.valueOf(id_liv)}, "_id DESC LIMIT 1");
        livDetailCursor.moveToFirst();
        String responseJson = livDetailCursor.getString(livDetailCursor.getColumnIndex("response"));
        LivResponse livResponse = new Gson().fromJson(responseJson, LivResponse.class);

        livDetailCursor.close();
        Bundle bundle = new Bundle();
        bundle.putSerializable("LivResponse", livResponse);
        switch (livResponse.getTipoId()) {
            case 0:
                // Same type-0 routing as startFlow, except that EndFragment is selected with true
                // instead of false.
                if (livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_TOOLBOX")) {
                    ((LivActivity) activity).getResourceToaAndGoToToolbox();
                } else if (livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_LIV")) {
                    startFlow(Integer.parseInt(livResponse.getTipoContent().split(":")[1]));
                } else {
                    if (livResponse.getTipoName().equals("CASA_CERRADA") || livResponse.getTipoName().equals("FORM_CASA_CERRADA"))
                        ((LivActivity) activity).showProgressDialog("Abriendo Casa Cerrada");
                    bundle.putSerializable("LivResponse", livResponse);
                    ((LivActivity) activity).selectFragment(EndFragment.newInstance(bundle), true);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 6:
                switch (livResponse.getTipoName()) {
                    case "MSG_AL_TECNICO":
                        // For orders of processing type "TBX", the technician message sends the
                        // user to MainActivity, clears the Liv data and restarts Liv. Other types
                        // show the message as instructions.
                        if (glob.getMeuCustomerProcessingType().equals("TBX")) {
                            mContext.startActivity(new Intent(mContext, MainActivity.class));
                            ((LivActivity) activity).clearLivData();
                            ((LivActivity) activity).iniciarLiv();
                        } else ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
                        break;
                    case "FORMULARIO_QUIEBRE":
                        // The form to download comes from the response's form id, and the order
                        // and petition come from Globales.
                        downloadDfData(glob.getMeuCustomerOrderId(), glob.getMeuCustomerNumPet(), livResponse.getTipoContentFormId(), bundle);
                        break;
                    case "COMPLETAR_FORMULARIO_ACEPTACION":
                    case "ENVIAR_FATC_NO_PERMITE_REVISAR":
                        // Both names open the acceptance form. The modem photo is required except
                        // for "ENVIAR_FATC_NO_PERMITE_REVISAR".
                        getOrderById(bundle, true, livResponse.getTipoName().equals("ENVIAR_FATC_NO_PERMITE_REVISAR"));
                        break;
                    case "VIAJE_INICIADO":
                        ((LivActivity) activity).iniciarGpsTracker();
                        ((LivActivity) activity).iniciarGeoReferenciacion();
                        glob.setMeuCustomerActive(true);
                        ((LivActivity) activity).selectFragment(MeuMainFragment.newInstance(bundle), false);
                        break;
                    case "CONTINUAR_ACTIVIDAD_TOOLBOX":
                        ((LivActivity) activity).getResourceToaAndGoToToolbox();
                        break;
                    case "CAMBIAR_PELO":
                        ((LivActivity) activity).selectFragment(CambioPeloFragment.newInstance(bundle), false);
                        break;
                    case "REGISTRAR_DROP_NFC":
                        ((LivActivity) activity).showProgressDialog("Abriendo NFC Drop...");
                        // Each external screen is launched for a result while InstructionsFragment
                        // is selected behind it, so the user lands on the instructions when it
                        // returns. REQUEST_CERTIFICATIONS is shared by several screens.
                        activity.startActivityForResult(new Intent(mContext, DropTagActivity.class)
                                .putExtra("phone_number", glob.getMeuCustomePhoneNumber())
                                .putExtra("fromMeu", true), LivViewModel.REQUEST_DROP_TAG);
                        ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
                        break;
                    case "NO_PERMITE_REVISAR":
                    case "FORM_NO_PERMITE_REVISAR":
                        ((LivActivity) activity).showProgressDialog("Abriendo No permite revisión");
                        // Opens the closed-house screen with viewNum 3 and the "No permite
                        // revisión" title, for the no-review outcome.
                        activity.startActivityForResult(new Intent(mContext, CasaCerrada.class)
                                .putExtra("title", "No permite revisión")
                                .putExtra("viewNum", 3)
                                .putExtra("fromLiv", true), LivViewModel.NO_PERMITE_REVISAR);
                        ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
                        break;
                    case "CERTIFICAR_BANDA_ANCHA":
                        ((LivActivity) activity).selectFragment(BandaAnchaFragment.newInstance(bundle), false);
                        break;
                    case "CERTIFICAR_IPTV":
                    case "CERTIFICAR_HSI":
                        ((LivActivity) activity).showProgressDialog("Abriendo Corrección y Certificación...");
                        // Maps the step name to the technology extra: "CERTIFICAR_IPTV" gives
                        // "IPTV", and "CERTIFICAR_HSI" gives "HSI".
                        String techType = "";
                        switch (livResponse.getTipoName()) {
                            case "CERTIFICAR_IPTV":
                                techType = "IPTV";
                                break;
                            case "CERTIFICAR_HSI":
                                techType = "HSI";
                                break;
                        }
                        Intent intent = new Intent(mContext, CorreccionCertificacionActivity.class);
                        intent.putExtra("TECH_TYPE", techType);
                        intent.putExtra("fromLIV", true);
                        ((LivActivity) mContext).startActivityForResult(intent, LivViewModel.REQUEST_CERTIFICATIONS);
                        ((LivActivity) mContext).selectFragment(InstructionsFragment.newInstance(bundle), false);
                        break;
                    case "CERTIFICAR_IPTV_DIAG_EXPRESS":
                        ((LivActivity) activity).showProgressDialog("Abriendo Diagnóstico Express...");
                        ((LivActivity) mContext).startActivityForResult(new Intent(mContext, DiagnosticoExpressActivity.class)
                                .putExtra("apptNumber", glob.getMeuCustomerNumPet())
                                .putExtra("activityId", glob.getMeuCustomerIdActivity())
                                .putExtra("subscriberId", glob.getMeuCustomePhoneNumber())
                                .putExtra("fromLIV", true)
                                .putExtra("TECH_TYPE", "IPTV"), LivViewModel.REQUEST_CERTIFICATIONS);
                        ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
                        break;
                    case "CERTIFICAR_VOZ":
                        Intent voiceIntent = new Intent(mContext, CertifySTBActivity.class);
                        // Builds a Petition from the stored technician name, activity id, petition
                        // number and phone number, with the remaining item fields left empty.
                        voiceIntent.putExtra("CurrentPetition", new Petition(glob.getTechnicianName(), new ToaPetitionItem(glob.getMeuCustomerIdActivity(), glob.getMeuCustomerNumPet(), glob.getMeuCustomePhoneNumber(), "", "", "", "", ""), null));
                        voiceIntent.putExtra("origen", "liv");
                        ((LivActivity) mContext).startActivityForResult(voiceIntent, LivViewModel.REQUEST_CERTIFICATIONS);
                        // The extra flag tells InstructionsFragment that the voice certification
                        // screen was launched.
                        bundle.putBoolean("vozIsRunning", true);
                        ((LivActivity) mContext).selectFragment(InstructionsFragment.newInstance(bundle), false);
                        break;
                    default:
                        // Any other step name is routed by the form id of its content. A null form
                        // id makes this string switch throw NullPointerException.
                        switch (livResponse.getTipoContentFormId()) {
                            case "102":
                                String pisoActual = "";
                                try {
                                    // Reads the step response loaded above. If its content is
                                    // null or not numeric, the catch yields plain
                                    // "piso". Examples: "1" gives "piso 1", "2" also gives "piso
                                    // 1", and "4" gives "piso 3".
                                    if (livResponse.getTipoContent().equals("1"))
                                        pisoActual = "piso 1";
                                    else
                                        pisoActual = "piso " + ((Integer.parseInt(livResponse.getTipoContent())) - 1);
                                } catch (Exception ex) {
                                    pisoActual = "piso";
                                }
                                // The heat map gets the floor label and is told not to reset its
                                // data.
                                bundle.putString("name", pisoActual);
                                bundle.putBoolean("resetData", false);
                                ((LivActivity) activity).selectFragment(HeatMapFragment.newInstance(bundle), false);
                                break;
                            case "100":
                                ((LivActivity) activity).selectFragment(SeleccionCanalFragment.newInstance(bundle), false);
                                break;
                            case "103":
                                ((LivActivity) activity).selectFragment(SpeedTestFragment.newInstance(bundle), false);
                                break;
                            case "101":
                                ((LivActivity) activity).selectFragment(HeatMapTutorialFragment.newInstance(bundle), false);
                                break;
                            case "104":
                                // Form id 104 opens the dynamic form screen with the customer's
                                // contact data, not the acceptance form.
                                getOrderById(bundle, false, false);
                                break;
                            case "105":
                                ((LivActivity) mContext).selectFragment(HeatmapPlantFragment.newInstance(bundle), false);
                                break;
                            default:
                                ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Downloads a dynamic form's definition for the order and replaces the local copy. Then it
     * opens FormActivity with InstructionsFragment selected behind it. Its own ProgressDialog is
     * used, not LivActivity's, and it is dismissed as soon as any result arrives.
     */
    private void downloadDfData(String orderId, String numPet, String formId, Bundle bundle) {
        ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Cargando formulario...");
        progressDialog.show();
        DownloadDfDataTask downloadTask = new DownloadDfDataTask(
                mContext,
                glob.getUserIdMeu(),
                orderId,
                formId
        );
        downloadTask.execute((resultCode, data, message) -> {
            progressDialog.dismiss();
            if (resultCode.equals("0")) {
                // On success the form JSON arrives in the message argument
                if (message != null) {
                    try {
                        // A message that is not valid JSON throws here. The outer catch then shows
                        // the "inactive or missing form" alert, and no form is opened.
                        JSONObject jobj = new JSONObject(message);
                        try {
                            // Old rows are deleted first because the new rows reuse the server ids
                            // as _id. An insert that conflicts with a leftover row would not be
                            // stored. Failures in either step are only printed, and the form still
                            // opens.
                            deleteDownloadedData(jobj);
                            saveDownloadedData(jobj);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Intent intent = new Intent(mContext, FormActivity.class);
                        intent.putExtra("formId", formId);
                        intent.putExtra("NUMPET", numPet);
                        intent.putExtra("NUMERO", orderId);
                        intent.putExtra("fromMEU", true);
                        // The result comes back to LivActivity under REQUEST_DINAMIC_FORM, while
                        // InstructionsFragment is shown underneath.
                        activity.startActivityForResult(intent, LivActivity.REQUEST_DINAMIC_FORM);
                        ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
                    } catch (Throwable t) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Formulario inactivo o inexistente");
                        builder.setMessage("El formulario se encuentra inactivo o no existe, contáctese con el administrador para más información");
                        builder.setCancelable(true);
                        builder.setPositiveButton("Aceptar", (dialog, id) -> {
                        });
                        builder.show();
                    }
                } else {
                    // A success code without a message is reported as missing permission for the
                    // form.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Error");
                    builder.setMessage("Esta petición no tiene permisos para acceder a este formularios...");
                    builder.setPositiveButton("Aceptar", (dialog, id) -> {
                    });
                    builder.show();
                }
                return;
            }
            // Any non-"0" result offers a retry with the same arguments. Retrying repeats the
            // whole download.
            Funciones.makeAlert(mContext, "Aviso", message, false)
                    .setPositiveButton(mContext.getString(R.string.action_retry), (dialogInterface, i) -> downloadDfData(orderId, numPet, formId, bundle))
                    .setNegativeButton(mContext.getString(R.string.action_close), (dialogInterface, i) -> {
                    })
                    .show();
        });
    }

    /**
     * Walks the same JSON tree that saveDownloadedData writes. It removes this form's answers and
     * form row, then its sections, questions and their links, options, restrictions and
     * categories. The deletes run outside a transaction: an exception stops the walk, and rows
     * already deleted stay deleted.
     */
    private void deleteDownloadedData(JSONObject jobj) {
        DFSQLite dbSQLite = new DFSQLite(mContext);
        // try-with-resources closes the database when the walk ends or fails.
        try (SQLiteDatabase db = dbSQLite.getWritableDatabase()) {
            Cursor cursor;
            Integer formId = jobj.getInt("form_id");
            if (formId != null) {
                // rawQuery only executes the statement when the cursor is stepped, so moveToFirst
                // is what actually runs the DELETE.
                cursor = db.rawQuery("DELETE FROM answer WHERE form_id = " + formId, null);
                cursor.moveToFirst();
                cursor.close();
                runDelete(db, "DELETE FROM form WHERE _id = " + formId);
                JSONArray section = jobj.getJSONArray("section");
                for (int i = 0; i < section.length(); i++) {
                    JSONObject objSection = section.getJSONObject(i);
                    Integer sectionId = objSection.getInt("section_id");
                    runDelete(db, "DELETE FROM section WHERE _id = " + sectionId);//Borrar las secciones relacionadas
                    JSONArray question = objSection.getJSONArray("question");
                    for (int j = 0; j < question.length(); j++) {
                        JSONObject objQuestion = question.getJSONObject(j);
                        Integer questionId = objQuestion.getInt("question_id");
                        runDelete(db, "DELETE FROM question WHERE _id = " + questionId); //Borro las preguntas relacionadas
                        // Link rows are removed only where saveDownloadedData would have inserted
                        // them, under the same "section" key test.
                        if (objQuestion.has("section")) {
                            runDelete(db, "DELETE FROM section_question WHERE question_id = " + questionId);
                        }
                        if (objQuestion.has("option")) {
                            JSONArray option = objQuestion.getJSONArray("option");
                            for (int k = 0; k < option.length(); k++) {
                                JSONObject objOption = option.getJSONObject(k);
                                Integer optionId = objOption.getInt("option_id");
                                runDelete(db, "DELETE FROM option WHERE _id = " + optionId);
                                // Mirrors the insert: a section_option link exists only for
                                // options whose "section" is not null.
                                if (!objOption.isNull("section")) {
                                    runDelete(db, "DELETE FROM section_option WHERE option_id = " + optionId);
                                }
                            }
                        }
                        if (objQuestion.has("restriction")) {
                            JSONArray restriction = objQuestion.getJSONArray("restriction");
                            for (int l = 0; l < restriction.length(); l++) {
                                // Every iteration runs the same statement, which already removes
                                // all restriction rows of the question the first time.
                                runDelete(db, "DELETE FROM restriction WHERE question_id = " + questionId);
                            }
                        }
                    }
                }

                JSONArray category = jobj.getJSONArray("category");
                for (int n = 0; n < category.length(); n++) {
                    JSONObject objCategory = category.getJSONObject(n);
                    // Categories are deleted by id even if other forms use them.
                    // saveDownloadedData inserts them back right after.
                    runDelete(db, "DELETE FROM category WHERE _id = " + objCategory.getInt("category_id"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs a non-query statement through rawQuery. Stepping the cursor executes it, and the
     * finally block closes the cursor even if stepping throws.
     */
    private void runDelete(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Inserts the form, its sections, questions, links, options, restrictions and categories in
     * one transaction. An exception thrown before setTransactionSuccessful rolls back every
     * insert. SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so
     * such rows are skipped without a rollback.
     */
    private void saveDownloadedData(JSONObject jobj) {
        DFSQLite dbSQLite = new DFSQLite(mContext);
        SQLiteDatabase db = dbSQLite.getWritableDatabase();
        db.beginTransaction();
        try {
            Integer formId = jobj.getInt("form_id");
            ContentValues formValue = new ContentValues();
            formValue.put("title", jobj.getString("title"));
            formValue.put("_id", formId);
            db.insert("form", null, formValue);
            JSONArray section = jobj.getJSONArray("section");
            for (int i = 0; i < section.length(); i++) {
                JSONObject objSection = section.getJSONObject(i);
                Integer sectionId = objSection.getInt("section_id");

                ContentValues sectionValue = new ContentValues();
                sectionValue.put("_id", sectionId);
                // The form id is stored in the section table's column named section_id.
                sectionValue.put("section_id", formId);
                db.insert("section", null, sectionValue);

                JSONArray question = objSection.getJSONArray("question");
                for (int j = 0; j < question.length(); j++) {
                    JSONObject objQuestion = question.getJSONObject(j);
                    Integer questionId = objQuestion.getInt("question_id");
                    ContentValues questionValue = new ContentValues();
                    questionValue.put("_id", questionId);
                    // The question's category id is stored as a string, while the other ids are
                    // stored as integers.
                    questionValue.put("category_id", objQuestion.getString("category_id"));
                    questionValue.put("input_type_id", objQuestion.getInt("input_type_id"));
                    questionValue.put("required", objQuestion.getInt("required"));
                    questionValue.put("section_id", sectionId);
                    questionValue.put("text", objQuestion.getString("text"));

                    String typeName = "";
                    String question_type_id = "";
                    String pretext = "";
                    try {
                        // Scans the question's keys case-insensitively for three optional fields.
                        // For example, a key "PRETEXT" fills pretext, and a missing key leaves its
                        // value as an empty string.
                        for (int k = 0; k < objQuestion.length(); k++) {
                            if (objQuestion.names().get(k).toString().equalsIgnoreCase("pretext")) {
                                pretext = objQuestion.getString("pretext");
                            } else if (objQuestion.names().get(k).toString().equalsIgnoreCase("typeName")) {
                                typeName = objQuestion.getString("typeName");
                            } else if (objQuestion.names().get(k).toString().equalsIgnoreCase("question_type_id")) {
                                question_type_id = objQuestion.getString("question_type_id");
                            }
                        }
                        // If the key scan throws, these three columns are not set, but the
                        // question is still inserted below.
                        questionValue.put("question_type_id", question_type_id);
                        questionValue.put("typeName", typeName);
                        questionValue.put("pretext", pretext);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A failing question insert is printed and skipped, and its options and
                    // restrictions are still inserted.
                    try {
                        db.insert("question", null, questionValue);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (objQuestion.has("section")) {
                        ContentValues sectionQuestionValue = new ContentValues();
                        sectionQuestionValue.put("question_id", questionId);
                        // The question's "section" value is stored as a link from the question to
                        // that section.
                        sectionQuestionValue.put("section_id", objQuestion.getInt("section"));
                        db.insert("section_question", null, sectionQuestionValue);
                    }

                    if (objQuestion.has("option")) {
                        JSONArray option = objQuestion.getJSONArray("option");
                        for (int k = 0; k < option.length(); k++) {
                            JSONObject objOption = option.getJSONObject(k);
                            Integer optionId = objOption.getInt("option_id");
                            ContentValues optionValue = new ContentValues();
                            optionValue.put("_id", optionId);
                            optionValue.put("question_id", questionId);
                            optionValue.put("text", objOption.getString("text"));
                            db.insert("option", null, optionValue);
                            if (!objOption.isNull("section")) {
                                ContentValues sectionOptionValue = new ContentValues();
                                sectionOptionValue.put("option_id", optionId);
                                // Written only when the option's "section" is not null.
                                // deleteDownloadedData removes these rows under the same test.
                                sectionOptionValue.put("section_id", objOption.getInt("section"));
                                db.insert("section_option", null, sectionOptionValue);
                            }
                        }
                    }
                    if (objQuestion.has("restriction")) {
                        JSONArray restriction = objQuestion.getJSONArray("restriction");
                        for (int l = 0; l < restriction.length(); l++) {
                            JSONObject objRestriction = restriction.getJSONObject(l);
                            ContentValues restrictionValue = new ContentValues();
                            restrictionValue.put("question_id", questionId);
                            restrictionValue.put("value", objRestriction.getInt("value"));
                            // The restriction's "restriction_id" is stored in the restriction_type
                            // column, next to its numeric value.
                            restrictionValue.put("restriction_type", objRestriction.getInt("restriction_id"));
                            db.insert("restriction", null, restrictionValue);
                        }
                    }
                }
            }
            JSONArray category = jobj.getJSONArray("category");
            for (int n = 0; n < category.length(); n++) {
                JSONObject objCategory = category.getJSONObject(n);
                ContentValues categoryValue = new ContentValues();
                // Each category is inserted only if no row with its id exists yet. This also skips
                // ids repeated within the same payload.
                Cursor cursor = db.rawQuery("SELECT COUNT( _id) FROM category WHERE _id = " + objCategory.getInt("category_id"), null);
                cursor.moveToFirst();
                if (cursor.getInt(0) == 0) {
                    categoryValue.put("_id", objCategory.getInt("category_id"));
                    // A parent category id is optional. When it is null the column is left unset.
                    if (!objCategory.isNull("cat_category_id")) {
                        categoryValue.put("cat_category_id", objCategory.getInt("cat_category_id"));
                    }
                    categoryValue.put("name", objCategory.getString("name"));
                    db.insert("category", null, categoryValue);
                }
                cursor.close();
            }
            // Reached only if no exception escaped the loops. Without it, endTransaction rolls
            // back.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // endTransaction commits or rolls back, and the database is then closed, on both
            // success and failure.
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Asks for the work-type flow of the current activity and starts the first flow returned. It
     * follows the same steps as getFlowTechnicianJourney, but raises and lowers the timeout flag
     * through activity instead of mContext.
     */
    private void getFlowWorkType() {
        ((LivActivity) activity).showProgressDialog("Obteniendo flujo...");

        ((LivActivity) activity).setTimeout(true);
        new GetFlowsLivTask("Flows.getFlowWorkType", (resultCode, data, message) -> {
            switch (resultCode) {
                case "0":
                    ((LivActivity) activity).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                    List<FlowsData> flowsData = (List<FlowsData>) data;
                    // Only the first flow is used, and an empty list throws
                    // IndexOutOfBoundsException.
                    startFlow(flowsData.get(0).getFlowId());
                    break;
                case "-1":
                    if (((LivActivity) activity).isTimeout(fragment) && ((LivActivity) activity).getProgressDialog().isShowing()) {
                        ((LivActivity) activity).setTimeout(false);
                        ((LivActivity) activity).dismissProgressDialog();
                        Funciones.makeAlert(activity, "Atención", message, false)
                                .setNegativeButton(activity.getString(R.string.action_retry), (dialogInterface, which) -> {
                                    dialogInterface.dismiss();
                                    getFlowWorkType();
                                })
                                .setPositiveButton(activity.getString(R.string.action_accept), (dialogInterface, i) -> dialogInterface.dismiss())
                                .create()
                                .show();
                    }
                    break;
                default:
                    ((LivActivity) activity).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                    // Errors show the message, and accepting it restarts Liv.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.action_accept, (dialoginterface, i) -> {
                        dialoginterface.dismiss();
                        ((LivActivity) activity).iniciarLiv();
                    });
                    builder.show();
                    break;
            }
        }).execute(mContext, IMEI, glob.getMeuCustomerIdActivity());
    }

    /**
     * Fetches customer data for the current order and opens either the acceptance form or the
     * dynamic form. Either way, InstructionsFragment is selected behind the opened screen.
     * LivActivity's progress dialog is dismissed as soon as any result arrives.
     */
    public void getOrderById(Bundle bundle, boolean HAS_FATC, boolean noPermiteRevisar) {
        GetOrderByIdTask orderByIdTask = new GetOrderByIdTask(mContext, (resultCode, data, message) -> {
            ((LivActivity) activity).dismissProgressDialog();
            if ("0".equals(resultCode)) {
                // The list is read by position. The acceptance form needs indexes 1 to 3 (email,
                // name, rut), and the dynamic form needs 0 and 1 (phone, email). A shorter list
                // throws IndexOutOfBoundsException.
                List<String> datos = (List<String>) data;
                if (HAS_FATC) {
                    ((LivActivity) activity).showProgressDialog("Abriendo Fatc");
                    activity.startActivityForResult(new Intent(mContext, FactActivity.class)
                            .putExtra("fromMeu", true)
                            .putExtra("modemPhotoIsRequired", !noPermiteRevisar)
                            .putExtra("correoCliente", datos.get(1))
                            .putExtra("nombreCliente", datos.get(2))
                            .putExtra("rutCliente", datos.get(3)), LivViewModel.FATC_FORM);
                } else {
                    Intent intent = new Intent(mContext, FormActivity.class)
                            .putExtra("idOrder", glob.getMeuCustomerOrderId())
                            .putExtra("phoneCustomer", datos.get(0))
                            .putExtra("emailCustomer", datos.get(1))
                            .putExtra("fromMEU", true);
                    activity.startActivityForResult(intent, LivActivity.REQUEST_DINAMIC_FORM);
                }
                ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
            } else if (resultCode.equals("1")) {
                // Code "1" offers only retry, with the same arguments, and no way to close.
                Funciones.makeAlert(activity, "Atención", message, false)
                        .setPositiveButton(activity.getString(R.string.action_retry), (dialogInterface, which) -> {
                            dialogInterface.dismiss();
                            getOrderById(bundle, HAS_FATC, noPermiteRevisar);
                        })
                        .create().show();
            } else {
                ((LivActivity) activity).dismissProgressDialog();
                // Other errors offer retry or close. Closing clears the Liv data and restarts Liv.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.action_retry, (dialoginterface, i) -> {
                    dialoginterface.dismiss();
                    getOrderById(bundle, HAS_FATC, noPermiteRevisar);
                });
                builder.setNegativeButton(R.string.action_close, (dialoginterface, i) -> {
                    dialoginterface.dismiss();
                    ((LivActivity) activity).clearLivData();
                    ((LivActivity) activity).iniciarLiv();
                });
                builder.show();
            }
        });
        // Sends the MEU user id, the stored order id and the app's dark-theme setting with the
        // request.
        orderByIdTask.execute(glob.getUserIdMeu(), glob.getMeuCustomerOrderId(), glob.isDarkTheme());
    }

}
