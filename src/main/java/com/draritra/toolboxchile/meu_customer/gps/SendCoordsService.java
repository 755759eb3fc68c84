/*
 * A started foreground service that, while the global state says tracking is active, periodically
 * sends the latest location held by a local-broadcast receiver through UpdateGeoReferenceTask.
 * onCreate registers that receiver, posts an ongoing notification, acquires a wake lock and sets
 * the system brightness. onStartCommand then starts a Handler loop whose period is the Globales
 * interval in seconds. Each reply updates the in-cerco value in Globales; a "112" reply whose
 * second value is "OK" clears data, stops GPSTracker, sends refresh and reset broadcasts and stops
 * the service. onDestroy cancels the loop, releases the lock and broadcasts to
 * MeuCustomerServiceRestarter.
 */
package com.draritra.toolboxchile.meu_customer.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.broadcast.LocationBroadcast;
import com.draritra.toolboxchile.broadcast.MeuCustomerServiceRestarter;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.meu_customer.GPSTracker;
import com.draritra.toolboxchile.meu_customer.tasks.UpdateGeoReferenceTask;
import com.draritra.toolboxchile.utils.Funciones;

import java.util.ArrayList;

public class SendCoordsService extends Service{
    //Envía periódicamente la ubicación recibida para actualizar la posición en MEU CUSTOMER
    public int counter = 0;
    private Context mContext;
    private Globales globales;
    private String idUser;
    private LocationBroadcast locationBroadcast;
    private static final String TAG = "meucustomerservice:wakelock";
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private Runnable launch;
    private Handler handler;

    public static String latitude = "0";
    public static String longitude = "0";

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        globales = (Globales) mContext.getApplicationContext();
        idUser = globales.getUserIdMeu();
        locationBroadcast = new LocationBroadcast();
        // This receiver gets only intents with GPSTracker's action sent through the same
        // LocalBroadcastManager; enviarGeoReferencia reads its last latitude and longitude, and
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                locationBroadcast, new IntentFilter(GPSTracker.ACTION_LOCATION_BROADCAST));

        // Both branches call startForeground immediately, using notification id 2 on Android O and
        // later and 1 otherwise; startForeground rejects id 0.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            startMyOwnForeground( 2 );
        }else{
            startMyOwnForeground( 1 );
        }
        powerManager = (PowerManager) getSystemService( POWER_SERVICE );
        // FULL_WAKE_LOCK keeps the screen and CPU on, and ACQUIRE_CAUSES_WAKEUP turns the screen
        // on at acquire; the lock has no timeout and is held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock( PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG );
        wakeLock.acquire();
        lowSystemBrightness();
    }

    /**
     * Switches the system brightness to manual at level 50 on the 0 to 255 scale; these
     * Settings.System writes need the user-granted WRITE_SETTINGS permission, and without it
     * putInt throws SecurityException, which is not caught here or in onCreate.
     */
    private void lowSystemBrightness(){
        ContentResolver cResolver = getApplicationContext().getContentResolver();
        Settings.System.putInt( cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt( cResolver, Settings.System.SCREEN_BRIGHTNESS, 50);
    }

    private void startMyOwnForeground(int notificationId){
        String channelId = "com.draritra.toolboxchilebeta";
        String channelName = "Background Service";
        NotificationManager notificationManager =
                (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
        // A channel's importance cannot be changed by the app once the channel exists, so edits to
        // these settings take effect only where the channel has not been created yet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                notificationManager.getNotificationChannel( channelId )==null) {
            NotificationChannel notificationChannel = new NotificationChannel( channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH );
            notificationChannel.setLightColor( Color.BLUE );
            notificationChannel.setLockscreenVisibility( Notification.VISIBILITY_PRIVATE );
            notificationManager.createNotificationChannel( notificationChannel );
        }

        // Tapping the notification opens the system App info page for this package; request code 0
        // with FLAG_UPDATE_CURRENT reuses one PendingIntent.
        Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData( Uri.parse( "package:" + getPackageName() ) );
        PendingIntent pendingIntent = PendingIntent.getActivity( mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( mContext, channelId );

        Notification notification = notificationBuilder.setOngoing( true )
                .setContentTitle( mContext.getResources().getString( R.string.app_name ) )
                .setContentText("App se está ejecutando en background")
                .setPriority( NotificationCompat.PRIORITY_HIGH )
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon( R.drawable.ic_notification_icon )
                .setContentIntent( pendingIntent )
                .build();
        startForeground( notificationId, notification );
    }

    /**
     * Every start command rebuilds the send loop, and startTask cancels any earlier one first so
     * that loops don't stack. START_STICKY lets the system recreate the service after a kill, with
     * a null intent that this code never reads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        startTask();
        return START_STICKY;
    }

    /**
     * Sends nothing until the receiver holds both coordinates, so ticks before the first fix are
     * skipped. The battery percentage goes as a string, and the GPS-active flag and the callback
     * are passed to execute.
     */
    public void enviarGeoReferencia(){
        if (locationBroadcast.getLatitude()!=null && locationBroadcast.getLongitude()!=null){
            new UpdateGeoReferenceTask( mContext, idUser,
                    locationBroadcast.getLatitude(), locationBroadcast.getLongitude(),
                    String.valueOf( Funciones.getBatteryPercentage( mContext ) ),
                    "3", "Envío Automático", "Actualización Automática", "0",
                    globales.getMeuCustomerOrderId(), globales.isDarkTheme() )
                    .execute( globales.isGPSActive(), new OnTaskFinishedListener() {
                @Override
                public void onFinish(String response, Object result, String message) {
                    // Only codes "0" and "112" are handled; for both, the result is cast to a list
                    // of strings whose first value becomes the in-cerco value, and any other code
                    // is ignored.
                    switch (response){
                        case "0":
                            ArrayList<String> respuesta = (ArrayList<String>) result;
                            if (respuesta.size()>0){
                                globales.setMeuCustomerInCerco( respuesta.get( 0 ) );
                            }
                            break;
                        case "112":
                            ArrayList<String> responseValues = (ArrayList<String>) result;

                            if (responseValues.size()>0){
                                globales.setMeuCustomerInCerco( responseValues.get( 0 ) );

                                //Con "OK" se limpian los datos y se detiene el seguimiento
                                if (responseValues.size()>1 && responseValues.get( 1 ).equalsIgnoreCase( "OK" )){
                                    // The steps run in this order: clear data, stop GPSTracker,
                                    // broadcast, then stopSelf, which leads to onDestroy and its
                                    // restart broadcast.
                                    resetValues();
                                    detenerGpsTracker();
                                    sendBroadcastMeuCustomer();
                                    sendBroadcastMeu();
                                    stopSelf();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } );
        }
    }

    /**
     * An implicit broadcast with the reset action to any registered receiver; exceptions are
     * logged to Crashlytics and swallowed.
     */
    private void sendBroadcastMeu () {
        try {
            Intent intent = new Intent();
            intent.setAction("com.draritra.toolboxchile.reset");
            sendBroadcast(intent);
        }
        catch( Exception pE ){
            FirebaseCrashlytics.getInstance().log("class: SendCoordsService##cause: " + Log.getStackTraceString(pE));
            FirebaseCrashlytics.getInstance().recordException(pE);
            pE.printStackTrace();
        }

    }

    private void resetValues(){
        globales.clearMeuData();
    }

    public void detenerGpsTracker(){
        // The instance is used only for its class, and stopService is called only when Funciones
        // reports that the service is running.
        GPSTracker service = new GPSTracker();
        Intent intent = new Intent( mContext, service.getClass());
        if (Funciones.isMyServiceRunning(mContext,service.getClass())){
            stopService(intent);
        }
    }

    /**
     * Receivers filter on the "BroadcastMeuCustomer" action and read the meuAction extra.
     */
    private void sendBroadcastMeuCustomer() {
        try {
            sendBroadcast( new Intent().setAction( "BroadcastMeuCustomer" )
                    .putExtra( "meuAction", "MEU_REFRESH" ) );
        }
        catch ( Exception pE ){
            FirebaseCrashlytics.getInstance().log("class: SendCoordsService##cause: " + Log.getStackTraceString(pE));
            FirebaseCrashlytics.getInstance().recordException(pE);
            pE.printStackTrace();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTask();
        // Calling release on a lock that is not held throws, hence the isHeld check.
        if (wakeLock.isHeld()){
            wakeLock.release();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver( locationBroadcast );
        // setClass makes this broadcast explicit, so it reaches MeuCustomerServiceRestarter even
        // on a stopSelf from the "OK" path.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( "restartservice" );
        broadcastIntent.setClass( this, MeuCustomerServiceRestarter.class );
        this.sendBroadcast( broadcastIntent );
    }

    private void startTask(){
        // An interval of "0" disables sending; otherwise the value is seconds, so "30" gives 30000
        // ms, and non-numeric text makes parseInt throw out of onStartCommand.
        if (!globales.getMeuCustomerInterval().equals( "0" )){
            final int interval = Integer.parseInt( globales.getMeuCustomerInterval() ) *1000;
            stopTask();
            // The no-argument Handler binds to the current thread's Looper, which is the main
            // thread when called from onStartCommand.
            handler = new Handler();
            launch = new Runnable() {
                @Override
                public void run() {
                    // Each run reschedules itself only while tracking is active, so once that
                    // becomes false the loop ends until a new start command; the first post runs
                    // with zero delay.
                    if (globales.getMeuCustomerActive()) {
                        SendCoordsService.this.enviarGeoReferencia();
                        handler.postDelayed(this, interval);
                    }
                }
            };
            handler.postDelayed( launch, 0 );
        }
    }

    /**
     * Removes only the pending Runnable; a send already under way still completes and runs its
     * callback.
     */
    private void stopTask() {
        if (handler != null) {
            handler.removeCallbacks( launch );
        }
    }
}
