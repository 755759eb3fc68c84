/*
 * Starts and stops CoppergateTestService and reflects its state in three UI modes: info, in
 * progress and error. The packet count is chosen from a spinner. Whether a test is running is kept
 * across fragment instances in the Hawk key "CoppergateTestResults". On view creation an error
 * flag in the arguments wins; otherwise that key decides between the progress and info modes.
 * Starting stores the key, posts an ongoing notification with id 0 and launches the service with
 * the count. Stopping clears the key, sets "StopCoppergateService", cancels the notification and
 * stops the service. onNewEvent is the single switch for all UI changes and also the
 * OnEventTriggered callback.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnEventTriggered;
import com.draritra.toolboxchile.service.CoppergateTestService;
import com.draritra.toolboxchile.ui.activities.CertificarIPTV;
import com.draritra.toolboxchile.utils.Funciones;

import es.dmoral.toasty.Toasty;

import java.util.Locale;

public class CoppergateTestFragment extends Fragment implements OnEventTriggered {

    @BindView(R.id.tv_value)
    TextView tvValue;
    @BindView(R.id.ll_packages_number)
    LinearLayout llPackagesNumber;
    @BindView(R.id.sp_packages_number)
    Spinner spPackagesNumber;
    @BindView(R.id.pb_test_progress)
    ProgressBar pbTestProgress;
    @BindView(R.id.btn_start_service)
    Button btnStartService;
    @BindView(R.id.btn_stop_service)
    Button btnStopService;

    private Context mContext;
    private Intent coppergateServiceIntent;
    private NotificationManager notificationManager;
    /**
     * Default packet count sent to the service if no spinner selection has been reported yet; each
     * selection overwrites it.
     */
    private int packagesNumber = 100000;
    /**
     * Spinner text as shown, including thousands dots; it stays null until the first selection
     * callback.
     */
    private String packagesNumberStr;

    public static CoppergateTestFragment newInstance(Bundle extras) {
        CoppergateTestFragment fragment = new CoppergateTestFragment();
        // A null Bundle is replaced by an empty one, so getArguments() is non-null for fragments
        // built here.
        fragment.setArguments(extras == null ? new Bundle() : extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Contexto
        mContext = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coppergate_test, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        // Both the notification manager and the service intent are created after binding and
        // reused by showNotification, hideNotification and the start and stop handlers.
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        coppergateServiceIntent = new Intent(mContext, CoppergateTestService.class);

        if (getArguments() != null) {
            // An error passed in the arguments takes priority over the stored Hawk state; its text
            // comes from "CoppergateTestErrorMessage".
            if (getArguments().getBoolean("CoppergateTestError", false)) {
                String errorMessage = getArguments().getString("CoppergateTestErrorMessage");
                //Mostrar error
                onNewEvent(EventType.SHOW_TEST_ERROR, errorMessage);
            } else
                initViews();
        } else
            initViews();
    }

    private void initViews() {
        // The key is true only between a start and a stop or error, so a fragment recreated while
        // a test runs reopens in progress mode.
        if (Hawk.get("CoppergateTestResults", false))
            onNewEvent(EventType.SHOW_TEST_PROGRESS, null);
        else
            onNewEvent(EventType.SHOW_TEST_INFO, null);
    }

    private void setButtonsState(boolean hasTestInProgress) {
        // Exactly one button is enabled: start when no test is running, stop while one is.
        btnStartService.setEnabled(hasTestInProgress ? false : true);
        btnStopService.setEnabled(hasTestInProgress ? true : false);
    }

    /**
     * Mostrar en forma de notificación el estado actual del test.
     *
     * @param trafficProgress status of test
     */
    private void showNotification(String trafficProgress) {
        //Intent a CertificarIPTV
        Intent intent = new Intent(mContext, CertificarIPTV.class);
        // Tapping the notification reuses the existing CertificarIPTV instance when it is on top.
        // The notification is ongoing and not auto-cancelled, uses app_name as its channel id and
        // id 0, and so stays until hideNotification cancels that same id.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        //PendingIntent para volver a la actividad
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //Obtener sonido de notificación
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Construcción de la notificación
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_tool)
                .setContentTitle("ToolboxChile")
                .setContentText(trafficProgress)
                .setAutoCancel(false)
                .setOngoing(true)
                .setColor(Color.BLUE)
                .setSound(notification)
                .setVibrate(new long[]{2000, 2000, 2000, 2000, 2000})
                .setLights(Color.WHITE, 2000, 2000)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pIntent);

        //Mostrar notificacion
        notificationManager.notify(0, builder.build());
    }

    /**
     * The id must match the 0 used in showNotification.
     */
    private void hideNotification() {
        notificationManager.cancel(0);
    }

    @Override
    public void onNewEvent(EventType eventType, String message) {
        switch (eventType) {
            case SHOW_TEST_INFO:
                //Habilitar botón para iniciar servicio
                setButtonsState(false);

                // Info mode hides the progress bar and shows the packet-count row, so a new count
                // can be picked.
                pbTestProgress.setVisibility(View.GONE);
                llPackagesNumber.setVisibility(View.VISIBLE);
                tvValue.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text));

                // The listener fires for the initial selection as well as for later ones. For
                // example, "100.000" loses its dots to become 100000. Any other non-digit
                // character would make parseInt throw.
                spPackagesNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int selectedItemPosition,
                                               long selectedId) {
                        packagesNumberStr = adapterView.getSelectedItem().toString();

                        //Borrar puntos para transformar a número válido
                        packagesNumber = Integer.parseInt(packagesNumberStr.replace(".", ""));

                        // The original dotted text, not the parsed number, is put into the
                        // feedback message before it is rendered as HTML.
                        tvValue.setText(Html.fromHtml(String.format(Locale.getDefault(), Funciones.replaceSpecialChars(getString(R.string.feedback_message_coppergate_test)), packagesNumberStr)));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                break;

            case SHOW_TEST_PROGRESS:
                //Habilitar botón para detener servicio
                setButtonsState(true);

                // Progress mode hides the count row, so the count cannot change while the service
                // runs.
                tvValue.setText(getString(R.string.feedback_message_doing_coppergate_test));
                tvValue.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text));
                pbTestProgress.setVisibility(View.VISIBLE);
                llPackagesNumber.setVisibility(View.GONE);
                break;

            case SHOW_TEST_ERROR:
                //Habilitar botón para iniciar servicio
                setButtonsState(false);

                tvValue.setText(String.format(Locale.getDefault(), "Error:\n\n%s", message));
                tvValue.setTextColor(ContextCompat.getColor(mContext, R.color.error_color));

                // Same parsing as in info mode, but tvValue is not rewritten, so the error text
                // stays visible until start or stop.
                spPackagesNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int selectedItemPosition,
                                               long selectedId) {
                        packagesNumberStr = adapterView.getSelectedItem().toString();

                        //Borrar puntos para transformar a número válido
                        packagesNumber = Integer.parseInt(packagesNumberStr.replace(".", ""));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                // The stored run keys are removed so the next fragment opens in info mode instead
                // of progress mode.
                pbTestProgress.setVisibility(View.GONE);

                //Error obtenido, por lo tanto, se elimina el key que representa el test en curso
                Funciones.deleteStoredTags("CoppergateTestResults", "CoppergateTestResultsDevicesNumber", "CertifyIPTV");
                break;
        }
    }

    /**
     * Order matters: the stale keys are cleared first, then the running flag is stored before the
     * service starts, so a recreated fragment already sees a test in progress.
     */
    @OnClick(R.id.btn_start_service)
    public void startCoppergateService() {
        //Eliminar información previa obtenida por servicio de test de coppergate (si es que existe)
        Funciones.deleteStoredTags("CoppergateTestResults", "CoppergateTestResultsDevicesNumber", "CertifyIPTV");

        //Mostrar estado de proceso como notificación
        showNotification(getString(R.string.feedback_message_doing_coppergate_test));

        //Declarar que existe un test en proceso
        Hawk.put("CoppergateTestResults", true);
        // A stop request left from an earlier run is removed before the new service starts.
        Funciones.deleteStoredTags("StopCoppergateService");
        onNewEvent(EventType.SHOW_TEST_PROGRESS, null);

        // This carries whatever count the spinner last reported, or 100000 if none was reported.
        coppergateServiceIntent.putExtra("CoppergatePackagesNumber", packagesNumber);

        //Inicio de servicio
        mContext.startService(coppergateServiceIntent);
    }

    /**
     * The binding passes the clicked view; a call with a null view stops the service without the
     * toast.
     */
    @OnClick(R.id.btn_stop_service)
    public void stopCoppergateService(View view) {
        //Eliminar información previa obtenida por servicio de test de coppergate (si es que existe)
        Funciones.deleteStoredTags("CoppergateTestResults", "CoppergateTestResultsDevicesNumber", "CertifyIPTV");

        //Ocultar notificación
        hideNotification();

        // The stop request is stored before stopService is called.
        Hawk.put("StopCoppergateService", true);
        onNewEvent(EventType.SHOW_TEST_INFO, null);

        //Cancelar servicio
        if (coppergateServiceIntent != null) {
            if (view != null)
                Toasty.custom(mContext, "Test de Coppergate cancelado", null, Toast.LENGTH_SHORT, false).show();
            mContext.stopService(coppergateServiceIntent);
        }

        // Restores the info message with the last selected text, replacing the progress text;
        // SHOW_TEST_INFO only registers a listener and does not rewrite tvValue itself.
        tvValue.setText(Html.fromHtml(String.format(Locale.getDefault(), Funciones.replaceSpecialChars(getString(R.string.feedback_message_coppergate_test)), packagesNumberStr)));
    }

    /**
     * Each constant selects one branch of onNewEvent, and callers outside the class pass these
     * values through OnEventTriggered.
     */
    public enum EventType {
        SHOW_TEST_INFO,
        SHOW_TEST_PROGRESS,
        SHOW_TEST_ERROR
    }
}
