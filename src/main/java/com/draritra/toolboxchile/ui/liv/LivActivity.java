/*
 * Hosts the LIV and MEU technician flows: onCreate starts the pull service, registers the
 * broadcast receivers and then either loads remote configurations first (MEU path) or shows the
 * plain LIV fragment at once. Fragments call back into the activity for navigation, progress
 * dialogs, GPS, Wi-Fi and order data, and most of these calls are passed straight to LivViewModel.
 * Results from launched screens come back through onActivityResult and move the current
 * InstructionsFragment or EndFragment forward. Setup and teardown come in pairs: receivers
 * registered in onCreate are unregistered in onDestroy, and the GPS timer and Wi-Fi scanner
 * started in onResume are stopped in onPause.
 */
package com.draritra.toolboxchile.ui.liv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.connection.GPSCheck;
import com.draritra.toolboxchile.daemon.MyLocationListener;
import com.draritra.toolboxchile.liv.broadcast.HeaderIdBroadcastReceiver;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.objects.Boton;
import com.draritra.toolboxchile.objects.Notification;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.Update;
import com.draritra.toolboxchile.service.MQPullService;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.tasks.ConfiguracionesTask;
import com.draritra.toolboxchile.tasks.GetListNotifications;
import com.draritra.toolboxchile.tasks.PowerGpsTimerTask;
import com.draritra.toolboxchile.ui.activities.CapsulasActivity;
import com.draritra.toolboxchile.ui.activities.ManualesActivity;
import com.draritra.toolboxchile.ui.activities.NotificationsActivity;
import com.draritra.toolboxchile.ui.activities.PlantasExternasActivity;
import com.draritra.toolboxchile.ui.activities.ToaActivity;
import com.draritra.toolboxchile.ui.heat_map.HeatMapFragment;
import com.draritra.toolboxchile.ui.liv.instruction.InstructionsFragment;
import com.draritra.toolboxchile.ui.meu_customer.MeuMainFragment;
import com.draritra.toolboxchile.ui.meu_customer.chat.ChatViewModel;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.LocalText;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.toolboxchile.wifidesign.wifi.model.VendorService;
import com.draritra.toolboxchile.wifidesign.wifi.model.VendorServiceFactory;
import com.draritra.toolboxchile.wifidesign.wifi.scanner.ScannerService;
import com.draritra.toolboxchile.wifidesign.wifi.scanner.ScannerServiceFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

/**
 * Holds small pieces of state shared with its fragments (selected MAC address, radio answer,
 * anexo, line flag, timeout flag) so that separate fragments of one flow can read what an earlier
 * one set.
 */
public class LivActivity extends AppCompatActivity implements InstructionsFragment.OnFragmentInteractionListener{
    /**
     * Request code 2, matched in onActivityResult, where a RESULT_OK moves the instruction flow
     * one step forward.
     */
    public static final int REQUEST_DINAMIC_FORM = 2;
    /**
     * These action strings are registered in registerMyBroadCast and received by
     * MyBroadCastReceiver.
     */
    public static final String BROADCAST_ACTION_RESET = "com.draritra.toolboxchile.reset";
    public static final String BROADCAST_ACTION_QUIEBRE_APROV = "com.draritra.toolboxchile.quiebre_aprov";
    public static final String BROADCAST_ACTION_QUIEBRE_RECHAZADO = "com.draritra.toolboxchile.quiebre_rechazado";
    public static final String BROADCAST_MEU_CUSTOMER = "BroadcastMeuCustomer";
    public boolean isCentralVirual = false;
    /**
     * Defaults to true, so an intent without a "fromMeu" extra takes the MEU path with its
     * configuration load.
     */
    public boolean fromMeu = true;
    public boolean fetchNotifications = true;
    public boolean isLivExecuting = false;
    private AlertDialog.Builder dialogBuilder;
    Context context;
    private Globales glob;
    private Intent mqPullServiceIntent;
    private String macAddressSelected = "";
    private Petition petition;
    private HeaderIdBroadcastReceiver headerIdBroadcastReceiver;
    private MyLocationListener mL;
    private MQPullService mqPullService;
    private MyBroadCastReceiver mBroadCastReceiver;
    private LivViewModel viewModel;
    private GPSCheck gpsReceiver;
    /**
     * Set through setTimeout and read only through isTimeout, which also requires the asking
     * fragment to be visible.
     */
    private boolean timeout;
    /**
     * A new Timer is built on each onResume by checkTimerPowerGps and cancelled in onPause,
     * because a cancelled Timer cannot be scheduled again.
     */
    private Timer timer;
    private String rbAnswer;
    /**
     * Starts as false and only ever receives boxed primitives, so isNLineas never unboxes a null
     * value.
     */
    private MutableLiveData<Boolean> nLineas = new MutableLiveData<>(false);
    private MutableLiveData<String> anexo = new MutableLiveData<>("");
    private MaterialDialog progressDialog;
    /**
     * Both services are static so that other classes can reach them without an activity reference;
     * each onCreate replaces them.
     */
    public static ScannerService scannerService;
    public static VendorService vendorService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liv);
        Toolbar livToolbar = findViewById(R.id.livToolbar);
        setSupportActionBar(livToolbar);
        context = this;
        // The view model gets the fragment container view, so it can work on the same area that
        // selectFragment replaces.
        viewModel = new LivViewModel(this, this, findViewById(R.id.fragment_place));
        glob = (Globales) getApplicationContext();
        mL = new MyLocationListener(context);
        mBroadCastReceiver = new MyBroadCastReceiver();
        progressDialog = Funciones.createProgressDialog(context, "");
        dialogBuilder = new AlertDialog.Builder(context);
        // new Handler() binds to the looper of the thread running onCreate, the main thread, so
        // the scanner's callbacks come back on the UI thread.
        scannerService = ScannerServiceFactory.makeScannerService((WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE), new Handler());
        vendorService = VendorServiceFactory.makeVendorService(getResources());

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // Read with a default of true, which keeps the MEU path when the key is absent.
            fromMeu = bundle.getBoolean("fromMeu", true);

            if (bundle.containsKey("CurrentPetition")) {
                // Left null when the extra is missing; getPetition then returns null.
                petition = (Petition) getIntent().getSerializableExtra("CurrentPetition");
            }
        }

        // This branch runs only when extras exist, since fromMeu stays true without them, so
        // bundle is non-null here.
        if (!fromMeu) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The steps read the order from the MEU values, so plain LIV's order becomes that order.
            glob.setMeuCustomerNumPet(bundle.getString("apptNumber"));
            glob.setMeuCustomerIdActivity(bundle.getString("idActivity"));
            glob.setMeuCustomerPhoneNumber(bundle.getString("phoneNumber"));
        }

        // This instance is used only to get its class for the intent and for the running-service
        // check.
        mqPullService = new MQPullService();
        mqPullServiceIntent = new Intent(context, mqPullService.getClass());

        // The service is started only if not already running; from Android O on, a background
        // start has to go through startForegroundService.
        if (!isMyServiceRunning(mqPullService.getClass())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(mqPullServiceIntent);
            else
                startService(mqPullServiceIntent);
        }

        gpsReceiver = new GPSCheck();
        // Registered for location-provider changes and unregistered in onDestroy.
        registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // Registro HeaderId
        headerIdBroadcastReceiver = new HeaderIdBroadcastReceiver();
        IntentFilter headerIdFilter = new IntentFilter();
        headerIdFilter.addAction("liv.headerid");
        // Not exported, so only broadcasts from this app reach it; getHeaderId reads what it last
        // received.
        ContextCompat.registerReceiver(this, headerIdBroadcastReceiver, headerIdFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        registerMyBroadCast();

        // On the MEU path, iniciarLiv runs only after the configuration task reports status "0".
        if (fromMeu) {
            launchConfiguracionesTask();
        } else {
            iniciarLiv();
        }
    }

    /**
     * Shows a blocking progress dialog, runs ConfiguracionesTask and branches on its status: "0"
     * starts LIV, "-1" offers retry or close, "-2" handles the permission or version case, and any
     * other status shows a result alert.
     */
    final void launchConfiguracionesTask() {
        showProgressDialog("Cargando configuraciones...");

        new ConfiguracionesTask(context, (status, data, msg) -> {
            dismissProgressDialog();

            switch (status) {
                case "0":
                    // Static flag shared with other code; onDestroy sets it back to false.
                    Funciones.webservicesInicio = true;
                    iniciarLiv();
                    break;
                case "-1":
                    Funciones.makeAlert(context, "Atención", msg, false)
                            .setNegativeButton("Cerrar", (dialog2, which) -> finish())
                            .setPositiveButton("Reintentar", (dialog, which) -> launchConfiguracionesTask())
                            .create().show();
                    break;
                case "-2":
                    // With no data the status "-2" message is shown and accepting it closes the
                    // activity.
                    if (data == null) {
                        AlertDialog.Builder b = Funciones.makeAlert(context, "Alerta de Permiso de Uso", msg, false);

                        b.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        b.create().show();
                    } else {
                        // The Boton carries the server's version in getId and the download name in
                        // getName.
                        final Boton boton = (Boton) data;
                        String version = getResources().getString(R.string.versioncode);
                        try {

                            // Compares strings: for example, installed "10" and server "11" give
                            // the update dialog, while equal values show msg and then close the
                            // activity.
                            if (!version.equals(boton.getId())) {
                                AlertDialog.Builder b = Funciones.makeAlert(context, "Hay una nueva versión de la Aplicación",
                                        "Versión Instalada: " + version + "\n" +
                                                "Versión a Instalar: " + boton.getId() + "\n\n" +
                                                "Debe actualizar la aplicación para continuar utilizándola.", false);

                                b.setPositiveButton("Descargar e Instalar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        LocalText ti = new LocalText();
                                        // The local text directory is deleted with its contents
                                        // before Update starts the download.
                                        if (ti.isDirExiste()) {
                                            ti.deleteWithChildren();
                                        }
                                        new Update(context, boton.getName()).execute();
                                    }
                                });

                                b.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                        dialog.dismiss();
                                    }
                                });

                                // Cancelling the dialog also finishes the activity, just as
                                // "Cerrar" does.
                                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                                b.create().show();
                            } else {
                                AlertDialog.Builder b = Funciones.makeAlert(context, "Atencion", msg, false);
                                b.setPositiveButton("Aceptar",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                finish();
                                            }
                                        }).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The error dialog is shown only while the activity is not finishing,
                            // since showing a dialog on a finishing activity can fail.
                            if (!isFinishing()) {
                                AlertDialog.Builder b = Funciones.makeAlert(context, e.getMessage(), String.valueOf(e.getCause()), false);
                                b.setPositiveButton("Aceptar",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        }).show();
                            }
                        }

                    }
                    break;
                default:
                    Funciones.makeResultAlert(context, msg, true).create().show();
                    break;
            }
        }).execute();
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match compares fully qualified class
        // names.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    private void registerMyBroadCast() {
        try {
            // Four actions share one filter and one receiver; a registration exception is only
            // logged, so onCreate goes on.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BROADCAST_ACTION_RESET);
            intentFilter.addAction(BROADCAST_ACTION_QUIEBRE_APROV);
            intentFilter.addAction(BROADCAST_ACTION_QUIEBRE_RECHAZADO);
            intentFilter.addAction(BROADCAST_MEU_CUSTOMER);
            ContextCompat.registerReceiver(this, mBroadCastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters each receiver registered in onCreate plus the view model's network receiver;
        // skipping any of them would leak the receiver.
        viewModel.unregisterNetworChangeReceiver();
        unregisterReceiver(mBroadCastReceiver);
        unregisterReceiver(headerIdBroadcastReceiver);
        unregisterReceiver(gpsReceiver);

        if (progressDialog != null && progressDialog.isShowing()) {
            // Cancels a dialog still showing so that its window is not leaked when the activity
            // goes away.
            progressDialog.cancel();
        }

        Funciones.webservicesInicio = false;
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow follows the same logic as the back key.
        onBackPressed();
        return true;
    }

    public String getHeaderId() {
        return headerIdBroadcastReceiver.getHeaderId();
    }

    /**
     * On the MEU path it purges old LIV data, shows MeuMainFragment without a back stack entry and
     * may fetch notifications; otherwise it shows LivFragment.
     */
    public void iniciarLiv() {
        if (fromMeu) {
            deleteOldLivData();
            selectFragment(MeuMainFragment.newInstance(null), false);

            if (fetchNotifications) {
                showProgressDialog("Buscando Notificaciones...");

                // Notifications are fetched only until one call succeeds. After that,
                // fetchNotifications is false and later calls skip the request. Non-"0" statuses
                // only dismiss the progress dialog.
                new GetListNotifications(context, (status, data, message) -> {
                    dismissProgressDialog();

                    switch (status) {
                        case "0":
                            fetchNotifications = false;
                            int unreadCount = 0;

                            // Counts unread items; for example, 5 notifications with 3 read give 2
                            // and the alert "Usted tiene 2 notificaciones sin leer.".
                            for (Notification item : (ArrayList<Notification>) data) {
                                if (!item.wasRead())
                                    unreadCount++;
                            }
                            // The alert is skipped when there is nothing unread or the activity is
                            // finishing.
                            if (!((Activity) context).isFinishing() && unreadCount > 0) {
                                Funciones.makeAlert(context, "Atención", "Usted tiene " + unreadCount + " notificaciones sin leer.", false)
                                        .setPositiveButton("Aceptar", (dialog, which) -> {
                                            Intent i = new Intent(context, NotificationsActivity.class);
                                            startActivity(i);
                                            dialog.dismiss();
                                        }).create().show();
                            }
                            break;
                    }
                }).execute();
            }
        } else {
            selectFragment(LivFragment.newInstance(), false);
        }
    }

    // eliminar datos Liv antiguos
    private void deleteOldLivData() {
        // Builds today's midnight as "yyyy-MM-dd HH:mm:ss", for example a time of 14:32:10 becomes
        // 00:00:00 on the same day, and deletes LIV rows started and detail rows sent before it.
        // The fixed-width format makes text order match time order.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date dateInit = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateInit);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        String dateFrom = dateFormat.format(cal.getTime());

        getContentResolver().delete(Contract.Liv.CONTENT_URI, "datestart < ?", new String[]{dateFrom});
        getContentResolver().delete(Contract.LivDetail.CONTENT_URI, "datesend < ?", new String[]{dateFrom});

        // Fetches at most one id, the newest; an empty result means no LIV rows are left, and
        // clearLivData then clears everything else tied to the flow.
        Cursor c = getContentResolver().query(Contract.Liv.CONTENT_URI, new String[]{"_id"}, null, null, "_id DESC LIMIT 1");
        c.moveToFirst();
        int count = c.getCount();

        if (count == 0) {
            clearLivData();
        }
        c.close();
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void selectFragment(Fragment fragment, boolean addToBackStack) {
        // The tag names the back stack entry and is used only when addToBackStack is true.
        String tag = "Liv";

        if (fragment instanceof InstructionsFragment) {
            tag = "Liv -- Instrucción";
        }

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();

        if (addToBackStack) {
            t.addToBackStack(tag);
        }

        // The action bar is shown again in case a fragment hid it.
        getSupportActionBar().show();
        // commitAllowingStateLoss lets the replace go through even after the state has been saved,
        // at the cost of not restoring that change.
        t.replace(R.id.fragment_place, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    public void iniciarGeoReferenciacion() {
        viewModel.iniciarGeoReferenciacion();
    }

    public void iniciarGpsTracker() {
        viewModel.iniciarGpsTracker();
    }

    /**
     * Stops the georeferencing as well as the tracker.
     */
    public void detenerGpsTracker() {
        viewModel.detenerGpsTracker();
        viewModel.detenerGeoReferenciacion();
    }

    public String getLatitude() {
        return viewModel.getLatitude();
    }

    public String getLongitude() {
        return viewModel.getLongitude();
    }

    public void nextStep(LivResponse currentInstruccion, ViewGroup viewGroup) {
        viewModel.nextStep(currentInstruccion, viewGroup);
    }

    public void setMacAddressSelected(String address) {
        macAddressSelected = address;
    }

    public String getMacAddressSelected() {
        return macAddressSelected;
    }

    public Petition getPetition() {
        return petition;
    }

    public void setRbAnswer(String ans) {
        rbAnswer = ans;
    }

    public String getRbAnswer() {
        return rbAnswer;
    }

    /**
     * Reuses the single dialog made in onCreate and makes it non-cancelable, so the user cannot
     * dismiss it while a task runs; the task callbacks close it through dismissProgressDialog.
     */
    public void showProgressDialog(String msg) {
        progressDialog.setContent(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public MaterialDialog getProgressDialog() {
        return progressDialog;
    }

    public void setTimeout(boolean b) {
        timeout = b;
    }

    public boolean isTimeout(Fragment fragment) {
        // Returns true only when the timeout flag is set and the asking fragment is visible, so a
        // hidden fragment never acts on a timeout.
        boolean visible = fragment.isVisible();
        return timeout && visible;
    }

    /**
     * Builds the support menu dialog; each tile opens its screen or input dialog and then
     * dismisses the menu.
     */
    public void openSupportDialog() {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_soporte_buttons);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        final GridLayout grid = dialog.findViewById(R.id.grid_support);
        LinearLayout llCapsulas = dialog.findViewById(R.id.llSoporteCapsulas);
        LinearLayout llForos = dialog.findViewById(R.id.llSoporteForos);
        LinearLayout llManuales = dialog.findViewById(R.id.llSoporteManuales);
        RelativeLayout rlNotific = dialog.findViewById(R.id.rlSoporteNotificaciones);
        final LinearLayout llTOA = dialog.findViewById(R.id.llSoporteTOA);
        final LinearLayout llWebPotencia = dialog.findViewById(R.id.llSoporteWebPotencia);
        final LinearLayout llPlantasExt = dialog.findViewById(R.id.llSoportePlantaExterna);
        RelativeLayout rlNotif = dialog.findViewById(R.id.rlSoporteCountNotif);

        // The notification count badge is always hidden here.
        rlNotif.setVisibility(View.GONE);

        // capsulas
        llCapsulas.setOnClickListener(view -> {
            Intent i = new Intent(context, CapsulasActivity.class);
            startActivity(i);
            dialog.dismiss();
        });

        // Forums are hidden, while TOA, Web Potencia and external plant are shown.
        llForos.setVisibility(View.GONE);
        llTOA.setVisibility(View.VISIBLE);
        llWebPotencia.setVisibility(View.VISIBLE);
        llPlantasExt.setVisibility(View.VISIBLE);

        // manuales
        llManuales.setOnClickListener(view -> {
            Intent i = new Intent(context, ManualesActivity.class);
            startActivity(i);
            dialog.dismiss();
        });

        // notificaciones
        rlNotific.setOnClickListener(view -> {
            Intent i = new Intent(context, NotificationsActivity.class);
            startActivity(i);
            dialog.dismiss();
        });

        // toa
        llTOA.setOnClickListener(view -> {
            Intent i = new Intent(context, ToaActivity.class);
            startActivity(i);
            dialog.dismiss();
        });

        // Web Potencia
        llWebPotencia.setOnClickListener(view -> {
            // Opens the phone number dialog, whose button sends the query through the view model.
            openInputPhoneNumberWebPotencia();
            dialog.dismiss();
        });

        // Planta Externa
        llPlantasExt.setOnClickListener(view -> {
            Intent i = new Intent(context, PlantasExternasActivity.class);
            startActivity(i);
            dialog.dismiss();
        });

        dialog.show();
    }

    public void openInputPhoneNumberWebPotencia() {
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_input_phone_number);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        final TextInputEditText inputPhoneNumber = dialog.findViewById(R.id.phone_input_web_potencia);
        Button btnConsultar = dialog.findViewById(R.id.btn_consultar_web_potencia);

        btnConsultar.setOnClickListener(v -> {
            // Empty input only shows an alert and keeps the dialog open.
            String phoneNumberWP = inputPhoneNumber.getText().toString();

            if (phoneNumberWP.isEmpty()) {
                Funciones.makeAlert(context, "Atención", "Debe ingresar un número de teléfono", true).setPositiveButton("Aceptar", (dialogBox, which) -> {
                    dialogBox.dismiss();
                }).create().show();
            } else {
                String telefonoPart1;
                String telefonoPart2;
                // Splits the number into a prefix and the rest: a leading 2 or 9 is a one-digit
                // prefix, any other start takes two characters. For example "912345678" gives "9"
                // and "12345678", and "322123456" gives "32" and "2123456".
                telefonoPart1 = String.valueOf(phoneNumberWP.charAt(0));

                if (telefonoPart1.equals("2") || telefonoPart1.equals("9")) {
                    telefonoPart2 = phoneNumberWP.substring(1);
                } else {
                    // Math.min keeps a one-character entry such as "5" valid, giving "5" and "".
                    telefonoPart1 = phoneNumberWP.substring(0, Math.min(2, phoneNumberWP.length()));
                    telefonoPart2 = phoneNumberWP.substring(telefonoPart1.length());
                }

                viewModel.consultarWebPotencia(telefonoPart1, telefonoPart2);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void getDatosCliente() {
        // Client data is loaded by the view model's getResources.
        viewModel.getResources();
    }

    /**
     * Wipes the flow's local state: cache, stored certification tags, the two live values, the
     * Liv, LivDetail and Record tables, MEU globals, chats and heatmap network names.
     */
    public void clearLivData() {
        Funciones.clearCache(this);
        Funciones.deleteStoredTags("CertifySTBStepNumber", "CertifySTB", "CertifySTBInProcess");

        // postValue can be called from any thread, and observers get the new value on the main
        // thread.
        viewModel.clientData.postValue(null);
        nLineas.postValue(false);

        getContentResolver().delete(Contract.Liv.CONTENT_URI, null, null);
        getContentResolver().delete(Contract.LivDetail.CONTENT_URI, null, null);
        getContentResolver().delete(Contract.Record.CONTENT_URI, null, null);

        glob.clearMeuData();

        new ChatViewModel(getApplication()).delChats();

        glob.setMeuCustomerOrderIsBroadBand(false);
        glob.setMeuOrderSelected(null);
        glob.setWifiInternalOrder("0");

        // heatmap data
        glob.setHeatmapNetwork5Name(null);
        glob.setHeatmapNetwork24Name(null);
    }

    public void loadWifiConfigurations(Fragment currentFragment, int id) {
        viewModel.loadWifiConfigurations(currentFragment, id);
    }

    public void createOrder(int idLiv) {
        viewModel.createOrder(idLiv);
    }

    public void getResourceToaAndGoToToolbox() {
        viewModel.getResourceToaAndGoToToolbox();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any progress dialog still showing is closed before the result is routed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // REQUEST_DROP_TAG, REQUEST_DINAMIC_FORM, FATC_FORM and NO_PERMITE_REVISAR all move the
        // instruction fragment forward with empty arguments. This happens only when RESULT_OK is
        // returned and an InstructionsFragment is showing.
        if (requestCode == LivViewModel.REQUEST_DROP_TAG && resultCode == Activity.RESULT_OK) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_place);
            if (fragment instanceof InstructionsFragment) {
                ((InstructionsFragment) fragment).nextStep("", "");
            }
        } else if (requestCode == REQUEST_DINAMIC_FORM && resultCode == Activity.RESULT_OK) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_place);
            if (fragment instanceof InstructionsFragment) {
                ((InstructionsFragment) fragment).nextStep("", "");
            }
        } else if (requestCode == LivViewModel.REQUEST_CERTIFICATIONS && resultCode == Activity.RESULT_OK) {
            // For REQUEST_CERTIFICATIONS, a missing "status" or "ipClient" extra, or missing data, is passed on as an
            // empty string.
            String status = "", ipClient = "";

            if (data != null && data.getExtras() != null) {
                if (data.getExtras().containsKey("status")) {
                    // A present key with a null value still gives null here, not the empty
                    // default.
                    status = data.getExtras().getString("status");
                }
                if (data.getExtras().containsKey("ipClient")) {
                    ipClient = data.getExtras().getString("ipClient");
                }
            }

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_place);
            if (fragment instanceof InstructionsFragment) {
                ((InstructionsFragment) fragment).nextStep(status, ipClient);
            }
        } else if (requestCode == LivViewModel.FATC_FORM && resultCode == Activity.RESULT_OK) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_place);
            if (fragment instanceof InstructionsFragment) {
                ((InstructionsFragment) fragment).nextStep("", "");
            }
        } else if (requestCode == LivViewModel.NO_PERMITE_REVISAR && resultCode == Activity.RESULT_OK) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_place);
            if (fragment instanceof InstructionsFragment) {
                ((InstructionsFragment) fragment).nextStep("", "");
            }
        } else if (requestCode == LivViewModel.CASA_CERRADA && resultCode == Activity.RESULT_OK) {
            // CASA_CERRADA is sent to EndFragment instead of the instruction flow.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_place);

            // Only an EndFragment in the container receives it; any other fragment ignores the
            // result.
            if (fragment instanceof EndFragment) {
                ((EndFragment) fragment).onOkPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the GPS power check each time the activity comes to the foreground and resumes
        // Wi-Fi scans.
        checkTimerPowerGps();
        scannerService.resume();
    }

    @Override
    protected void onPause() {
        // The Wi-Fi scans and the GPS check started in onResume run only while in the foreground.
        scannerService.pause();
        // onPause cancels the timer created by the last onResume, so tasks stop running while the
        // activity is in the background.
        timer.cancel();
        super.onPause();
    }

    public void checkTimerPowerGps() {
        long delay = 0;
        // With delay 0 and period 3000 the task runs at once, then about every 3 seconds, on the
        // Timer's own background thread.
        timer = new Timer();
        timer.scheduleAtFixedRate(new PowerGpsTimerTask(this, dialogBuilder), delay, 3000);
    }

    /**
     * Looks up the fragment in the container when a broadcast arrives and acts only if it is a
     * MeuMainFragment.
     */
    public class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_place);

            // RESET restarts the MEU screen, while MEU_CUSTOMER asks it to recheck notification
            // status.
            switch (intent.getAction()) {
                case BROADCAST_ACTION_RESET:
                    if (currentFragment instanceof MeuMainFragment) {
                        ((MeuMainFragment) currentFragment).restart();
                    }
                    break;
                case BROADCAST_MEU_CUSTOMER:
                    if (currentFragment instanceof MeuMainFragment) {
                        ((MeuMainFragment) currentFragment).checkNotificationStatus();
                    }
                    break;
            }
        }
    }

    public void setAnexo(String anexo) {
        // setValue must be called on the main thread, which is where fragment callbacks run.
        this.anexo.setValue(anexo);
    }

    public String getAnexo() {
        return this.anexo.getValue();
    }

    public void setNLineas(boolean nLineas) {
        this.nLineas.setValue(nLineas);
    }

    public boolean isNLineas() {
        // Safe to unbox because the value starts as false and is never set to null.
        return this.nLineas.getValue();
    }

    @Override
    public void onBackPressed() {
        // Plain LIV pops the back stack and then shows a fresh LivFragment through iniciarLiv.
        if (!fromMeu) {
            super.onBackPressed();
            iniciarLiv();
        } else {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_place);

            // On the heat map, back shows its exit dialog instead of leaving the screen.
            if (currentFragment instanceof HeatMapFragment) {
                ((HeatMapFragment) currentFragment).showExitDialog();
            } else {
                super.onBackPressed();
            }
        }
    }
}
