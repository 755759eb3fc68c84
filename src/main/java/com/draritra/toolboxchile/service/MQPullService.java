/*
 * Keeps a foreground service listening to a STOMP notification queue and turns each incoming
 * message into a local notification, a package-scoped broadcast or a stored flag. onStartCommand
 * starts a Timer whose task calls conectaMQPull each period. That method subscribes a
 * MessageSubscriber only when MQRequestMovistar.getInstanceSA returns an instance other than the
 * one already held. Messages reach MessageSubscriber.onNext on the main thread, which picks a
 * branch from markers in the payload or the "tipo" header and calls showNotification or one of the
 * send helpers. On destroy, the timer and subscription are released and a restart broadcast goes
 * to MQPullServiceRestarter.
 */
package com.draritra.toolboxchile.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.broadcast.MQPullServiceRestarter;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.ui.activities.CertifySTBActivity;
import com.draritra.toolboxchile.ui.activities.ChangePortActivity;
import com.draritra.toolboxchile.ui.activities.ExpandNotificationActivity;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.ui.main.MainActivity;
import com.draritra.toolboxchile.ui.meu_customer.chat.ChatActivity;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MQPullService extends Service {

    // constant
    private static final String TAG = "MQPULL_PULL_SERVICE";
    public int counter=0;
    private ContentResolver mContentResolver;
    private Context mContext;
    private String IMEI;
    /**
     * Last queue instance subscribed to. conectaMQPull compares it by identity, and onError sets
     * it to null so the next timer tick subscribes again.
     */
    private MQRequestMovistar MQ;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder noBuilder;
    /**
     * Replaced on each startTimer call; stopTimerTask cancels it and sets it to null.
     */
    private Timer timer;
    private TimerTask timerTask;
    private Subscription mqSubscription;


    /**
     * Polling period in seconds, read from Globales in startTimer and multiplied by 1000 for
     * Timer.schedule.
     */
    private int timeConectionMQ;
    /**
     * Application object, assigned in startTimer. It is set before any message can arrive, because
     * subscriptions only start from the timer that startTimer schedules after assigning it.
     */
    private Globales glob;

    /** Muestra notificaciones al usuario cuando llega un nuevo mensaje por la cola MQ
     * @param iTitle      Nombre de la notificación, si es nulo entonces el contenido es dinamico el título y el mensaje
     * @param iContent    Contenido de la notificación
     * @param resultTitle Titulo del resultado de la acción ejecutada
     * @param resultMessage Mensaje del resultado de la acción ejecutada*/
    private void showNotification(String iTitle, String iContent, String resultTitle, String resultMessage, MessageType type, Integer iIcon ){

        Intent contIntent = new Intent();
        // Stays 0 for every type except NOTIFICATION_MESSAGE, so all other notifications share id
        // 0 and each replaces the previous one; message notifications get a time-based id and
        // stack.
        int iIdSpecialNotification = 0;
        final String CHANNEL_ID = getString( R.string.app_name);
        // Set before the switch and deleted again only by the NOTIFICATION_MESSAGE branch, so it
        // remains true after any other type.
        Hawk.put("NewSpecialNotification", true);
        String[] content;
        String icontentExpande = "";
        String iIdNotificacion = "";

        // A null title means iContent is expected as "id##content": content[0] becomes the
        // notification id extra and content[1] the text. Without "##", the whole content is
        // the text.
        if (iTitle == null){
            content = iContent.split("##");
            if (content.length > 1) {
                iIdNotificacion = content[0];
                icontentExpande = content[1];
            } else {
                icontentExpande = iContent;
            }
        }

        // A type without a case, such as NOTIFICATION_CERTIFY_ACS, keeps the empty Intent created
        // above.
        switch (type){
            case NOTIFICATION_MESSAGE:
                Hawk.delete("NewSpecialNotification");//se elimina la bandera una vez que se ha visualizado la notificación
                contIntent = new Intent(mContext, ExpandNotificationActivity.class);
                // A unique action makes each Intent unequal to earlier ones, so the PendingIntent
                // built below with request code 0 is not shared with older message notifications
                // that carry different extras.
                contIntent.setAction(Long.toString(System.currentTimeMillis()));
                contIntent.putExtra("contenido_notificacion",icontentExpande);
                contIntent.putExtra("id_notificacion",iIdNotificacion);
                contIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                iIdSpecialNotification = generateNotificationId();
                break;

            case NOTIFICATION_CHANGE_PORT:
                contIntent = new Intent(mContext, ChangePortActivity.class);
                contIntent.putExtra("ResultTitle", resultTitle);
                contIntent.putExtra("ResultMessage", resultMessage);
                contIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;

            // Opens the same activity with the same extras as the port change; only the titles and
            // the result passed by the caller differ.
            case NOTIFICATION_CHANGE_MODULATION:
                contIntent = new Intent(mContext, ChangePortActivity.class);
                contIntent.putExtra("ResultTitle", resultTitle);
                contIntent.putExtra("ResultMessage", resultMessage);
                contIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;

            case NOTIFICATION_CERTIFY_STB:
                contIntent = new Intent(mContext, CertifySTBActivity.class);
                contIntent.putExtra("ResultMessage", resultMessage);
                break;

            case NOTIFICATION_TOKEN:
                contIntent = new Intent(mContext, LivActivity.class);
                contIntent.putExtra("meuAction", "MEU_TOKEN");
                break;
            case NOTIFICATION_CHAT:
                contIntent = new Intent(mContext, ChatActivity.class);
                // Same timestamp-action trick as the message case, so each chat notification keeps
                // its own routing key extra.
                contIntent.setAction(Long.toString(System.currentTimeMillis()));
                contIntent.putExtra("routeKey",glob.getChatRoutingKey());
                break;
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, an Intent equal to one already pending
        // (same activity, no distinct action) reuses that PendingIntent and has its extras
        // overwritten. As a result, an older port or certification notification opens with the
        // newest result.
        PendingIntent PIntent = PendingIntent.getActivity( mContext,
                0 /* Request code */,
                contIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On Android O and later, the channel is created only when none with this id exists;
            // an existing channel is left with its current settings.
            NotificationChannel notificationChannel = notificationManager != null ? notificationManager.getNotificationChannel(CHANNEL_ID) : null;
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(CHANNEL_ID,"com.draritra.toolboxchilebeta" , NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription("toolbox_chile_first_channel");
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // Without a title, the title falls back to "ToolBox Chile" and the text is the part after
        // "##". With a title, iContent is shown unchanged.
        noBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon( (iIcon == null )? R.mipmap.ic_tool : iIcon)
                .setContentTitle( (iTitle == null) ? "ToolBox Chile" : iTitle)
                .setContentText((iTitle == null)?icontentExpande:iContent)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                .setSound(defaultSoundUri)
                .setVibrate(new long[] { 2000, 2000, 2000, 2000, 2000 })
                .setLights(Color.WHITE, 2000, 2000)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent( PIntent );



        notificationManager.notify(iIdSpecialNotification, noBuilder.build());

    }

    private void sendBroadcastMeuCustomer(){
        try {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("BroadcastMeuCustomer");
            broadcastIntent.setPackage(getPackageName());
            sendBroadcast(broadcastIntent);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+Log.getStackTraceString(e));
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /** Genera un id para las notificaciones a partir de los últimos 5 dígitos de la hora actual
     * en milisegundos*/
    private int generateNotificationId(){
        Date date = new Date();
        String strDate = String.valueOf(date.getTime());
        strDate = strDate.substring(strDate.length() - 5) ;
        return Funciones.stringToInt(strDate);
    }

    /**
     * Sends "EVENT_SNACKBAR" limited to this package; the "msgAviso" extra is added only for a
     * non-empty message.
     */
    private void doSendBroadcast(String iMensaje){
        Intent intent = new Intent("EVENT_SNACKBAR");
        intent.setPackage(getPackageName());
        if(!iMensaje.isEmpty())
            intent.putExtra("msgAviso", iMensaje);
        sendBroadcast(intent);
    }



    /**
     * Forwards the raw express-certification payload unchanged as the "response" extra.
     */
    private void sendDiagExpre(String response) {
        Intent intent = new Intent("CERTIFICATION_EXPRE");
        intent.setPackage(getPackageName());
        intent.putExtra("response" , response);
        sendBroadcast(intent);
    }


    /**
     * Broadcasts the ACS result parsed in onNext. code and message can be null, and the bands
     * empty, when the payload lacked those items.
     */
    private void sendMessage(String code ,String message,String band2_4,String band5) {
        Intent intent = new Intent("EVENT_CERTIFICATION");
        intent.setPackage(getPackageName());
        intent.putExtra("code", code);
        intent.putExtra("message", message);
        intent.putExtra("band2_4", band2_4);
        intent.putExtra("band5", band5);
        sendBroadcast(intent);
    }



    /**
     * Forwards the raw interactive IPTV payload; a failure while sending is logged to Crashlytics
     * rather than reaching onNext.
     */
    private void send_CERT_INTERACTIVE_BroadCast(String iResponse) {
        try {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.draritra.toolboxchile.correccionycertificacion");
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtra("response", iResponse);
            sendBroadcast(broadcastIntent);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+Log.getStackTraceString(e));
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Status 3 maps to the approved action and 4 to the rejected one; any other status still sends
     * the broadcast, but with no action set.
     */
    private void sendBroadcastQuiebreMeu(int status) {
        try {
            final Intent broadcastIntent = new Intent();
            if (status == 3)
                broadcastIntent.setAction("com.draritra.toolboxchile.quiebre_aprov");
            else if (status == 4)
                broadcastIntent.setAction("com.draritra.toolboxchile.quiebre_rechazado");
            broadcastIntent.setPackage(getPackageName());
            sendBroadcast(broadcastIntent);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+Log.getStackTraceString(e));
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind (Intent iIntent){
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        this.mContentResolver = mContext.getContentResolver();
        IMEI = Funciones.getDeviceIMEI(mContext);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }

    }

    /**
     * Called only on Android O and later, where NotificationChannel exists. It creates the
     * "Background Service" channel and posts the ongoing notification with id 2, whose tap opens
     * this app's system details page.
     */
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.draritra.toolboxchilebeta";
        String channelName = "Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);


        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        settingsIntent.setData(Uri.parse("package:" + getPackageName()));

        PendingIntent Pintent = PendingIntent.getActivity( mContext, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText("App se está ejecutando en background")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentIntent( Pintent )
                .build();

        startForeground(2, notification);
    }

    /** Se ejecuta cada vez que se llama startService()*/
    @Override
    public int onStartCommand (Intent intent,int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        startTimer();
        return START_STICKY;
    }

    /**
     * Runs on the Timer thread each period and, on a new connection, subscribes a MessageSubscriber.
     * Work runs on the io scheduler and callbacks on the main thread, where notifications and
     * broadcasts are posted.
     */
    public synchronized void conectaMQPull(){
        // Subscribes once per connection: getInstanceSA returns the same instance while connected.
        MQRequestMovistar sa = MQRequestMovistar.getInstanceSA(IMEI);
        if (sa == MQ) return;
        MQ = sa;
        // The field keeps only the newest subscription, and onDestroy unsubscribes that one.
        mqSubscription = MQ.subscribeQueueNotificaciones().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MessageSubscriber());

    }

    /**
     * Payload markers are tested first, in order, then the "tipo" header; only the first matching
     * branch runs. A message matching nothing becomes a generic notification.
     */
    private class MessageSubscriber extends Subscriber<StompMessage> {

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            // Errors are printed and the instance is cleared, so the next tick subscribes again.
            e.printStackTrace();
            // Locks on the service so this reset cannot interleave with conectaMQPull running on
            // the timer thread.
            synchronized (MQPullService.this) {
                MQ = null;
            }
        }

        @Override
        public void onNext(StompMessage stompMessage) {

            String iResponse = stompMessage.getPayload().trim();
            // The header can be null, which is why every header branch below checks for null
            // before calling contains.
            String iRoutingKey = stompMessage.findHeader("tipo");

            int status;

            ReturnResponse returnResponse;
            // Read for each message. It gates only the port and modulation notifications; their
            // JSON is parsed either way.
            boolean enableChangePortNotification = mContext.getResources()
                            .getBoolean(R.bool.show_change_port_modulation_notification);

            // Expects "marker;boolean"; for example, "#_CONTINGENCY_#;true" stores true.
            // parseBoolean gives false for anything other than "true" in any letter case. Ignored
            // unless the show_routes resource is true.
            if(iResponse.contains("#_CONTINGENCY_#")) {

                if (getResources().getBoolean(R.bool.show_routes)) {
                    String[] contingency = iResponse.split(";");
                    Boolean isContingency = Boolean.parseBoolean(contingency[1]);
                    Hawk.put("Contingency", isContingency);
                    MainActivity.showContingency(isContingency);
                }
            }

            else if(iResponse.contains("#_CHANGE_PORT_#")){
                // The second ';'-separated field is parsed as ReturnResponse JSON. Code "0" picks
                // the check icon, and any other code picks the cancel icon.
                iResponse = iResponse.split(";")[1];
                Gson gson = new Gson();
                returnResponse = gson.fromJson(iResponse, ReturnResponse.class);
                if(enableChangePortNotification) {
                    showNotification("Cambio de Puerto completado","Click para ver los resultados",
                              "Cambio de Puerto", iResponse,
                            MessageType.NOTIFICATION_CHANGE_PORT,
                            (returnResponse.getCode().equals("0")? R.drawable.ic_check: R.drawable.ic_cancel)
                            );
                }
            }

            else if(iResponse.contains("#_CHANGE_MODULATION_#")){
                iResponse = iResponse.split(";")[1];
                Gson gson = new Gson();
                returnResponse = gson.fromJson(iResponse, ReturnResponse.class);
                if(enableChangePortNotification){
                    showNotification("Cambio de Modulación completado","Click para ver los resultados",
                              "Cambio de Modulación", iResponse,
                            MessageType.NOTIFICATION_CHANGE_MODULATION,
                            (returnResponse.getCode().equals("0")? R.drawable.ic_check: R.drawable.ic_cancel));
                }
            }

            else if(iResponse.contains("#_CERTIFY_STB_RESPONSE_#")){
                // The result is notified only while the stored step counter is above 0; with the
                // default 0, the message is dropped.
                int stepCode = Hawk.get("CertifySTBStepNumber", 0);
                if(stepCode > 0){
                    iResponse = iResponse.split(";")[1];
                    Gson gson = new Gson();
                    returnResponse = gson.fromJson(iResponse, ReturnResponse.class);

                    showNotification("Certificación de Voz", "Click para ver los detalles",
                            "Certificación de Voz", iResponse, MessageType.NOTIFICATION_CERTIFY_STB,
                            (returnResponse.getCode().equals("0")? R.drawable.ic_check: R.drawable.ic_cancel));
                }
            }


            else if(iResponse.contains("#_CERTIFY_BA_CU_RESPONSE_#") ||
                    iResponse.contains("#_CERTIFY_BA_FO_RESPONSE_#")){
                // The second field must be a JSON array of objects, each with "Name". For example,
                // [{"Name":"2.4 G","Value":"*-40*"}] gives band2_4 "-40". A later item with the
                // same name overwrites an earlier one. A missing key throws JSONException, which
                // is logged with the payload, and no broadcast is sent.
                String data = iResponse.split(";")[1];
                try{
                    JSONArray items = new JSONArray(data);
                    String code = null;
                    String message = null;
                    String band2_4 = "";
                    String band5 = "";
                    String name;
                    for (int i=0; i<items.length(); i++){
                        JSONObject item = items.getJSONObject(i);
                        name = item.getString("Name");
                        if(name.equals("CERTIFICACION ACS")){
                            code = item.getString("Code");
                            code = code.replace("*","");

                            message = item.getString("Description");
                            message = message.replace("*","");
                        }
                        if(name.equals("2.4 G")){
                            band2_4 = item.getString("Value");
                            band2_4 = band2_4.replace("*","");
                        }
                        if(name.equals("5 G")){
                            band5 = item.getString("Value");
                            band5 = band5.replace("*","");
                        }
                    }
                    sendMessage(code, message, band2_4, band5);
                }catch (JSONException e){
                    FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+Log.getStackTraceString(e)+
                            "##response: " + iResponse);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }


            else if (iRoutingKey != null && iRoutingKey.contains("#_CERTIFY_IPTV_INTERACTIVE_#")){ //INTERACTIVO IPTV
                send_CERT_INTERACTIVE_BroadCast(iResponse);
            }
            else if (iRoutingKey != null && iRoutingKey.contains("#_CERTIFY_EXPRESS_#")){
                sendDiagExpre(iResponse);
            }
            else if (iRoutingKey != null && iRoutingKey.contains("#_QUIEBRE_MANAGEMENT_#")){
                //se recibe la respuesta de meu con el mensaje y el estatus, para así saber si es aprox o rechazo
                try {
                    // Expects {"msg": text, "status": int}. msg goes through the null-title path,
                    // so an "id##text" message is split; status then selects the broadcast action.
                    JSONObject json = new JSONObject(iResponse);
                    String aviso = json.getString("msg");
                    status = json.getInt("status");
                    showNotification(null, aviso,null, null, MessageType.NOTIFICATION_MESSAGE, null);
                    sendBroadcastQuiebreMeu(status);
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+Log.getStackTraceString(e)+
                            "##response: " + iResponse);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

            else if( iRoutingKey != null && iRoutingKey.contains("token")){
                // Stores the payload as the token and raises the notification flag before the
                // broadcast, so receivers already see the new state.
                glob.setMeuCustomerToken(iResponse);
                glob.setMeuCustomTokenNotification(true);
                sendBroadcastMeuCustomer();
                showNotification("Token", mContext.getString(R.string.msg_token_recibido),null, null, MessageType.NOTIFICATION_TOKEN, null);
            }

            else if( iRoutingKey != null && iRoutingKey.contains("initchat")){
                // The payload becomes the chat routing key, which showNotification then puts into
                // the chat Intent.
                glob.setChatRoutingKey(iResponse);
                glob.setMeuCustomChatNotification(true);
                sendBroadcastMeuCustomer();
                showNotification("Chat", mContext.getString(R.string.msg_abrir_conversacion),null, null, MessageType.NOTIFICATION_CHAT, null);
            }
            else if( iRoutingKey != null && iRoutingKey.contains("notificationchat")){
                sendBroadcastMeuCustomer();
                // The chat text is the raw payload, and the routing key extra is whatever Globales
                // currently holds.
                showNotification("Chat", iResponse,null, null, MessageType.NOTIFICATION_CHAT, null);
            }
            else {
                // Fallback with a null title, so an "id##text" payload is split into notification
                // id and text.
                showNotification(null, iResponse,null, null, MessageType.NOTIFICATION_MESSAGE, null);
            }

        }
    }
    @Override
    public void onDestroy() {

        super.onDestroy();
        stopTimerTask();
        if (mqSubscription != null) mqSubscription.unsubscribe();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("restartservice");
        broadcastIntent.setClass(mContext, MQPullServiceRestarter.class);
        this.sendBroadcast(broadcastIntent);
    }


    /**
     * The first run is immediate, then it repeats every period; for example, timeConectionMQ 30
     * gives 30000 ms. Timer.schedule throws IllegalArgumentException for a period of 0 or less, so
     * the value must be at least 1.
     */
    public void startTimer() {
        glob = (Globales) getApplicationContext();
        timeConectionMQ = glob.getTimeConectionMQ();
        //set a new Timer
        stopTimerTask();
        timer = new Timer();

        //initialize the TimerTask's job
        timerTask = new TimerTask() {

            public void run() {
                conectaMQPull();
            }
        };

        //schedule the timer to run right away and then every timeConectionMQ seconds
        timer.schedule(timerTask, 0, timeConectionMQ * 1000);
    }

    /**
     * Does nothing when no timer exists. cancel stops future runs, but a run already in progress
     * finishes.
     */
    public void stopTimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * NOTIFICATION_CERTIFY_ACS has no case in showNotification's switch.
     */
    private enum MessageType{
        NOTIFICATION_MESSAGE, NOTIFICATION_CHANGE_PORT, NOTIFICATION_CHANGE_MODULATION,
        NOTIFICATION_CERTIFY_STB, NOTIFICATION_CERTIFY_ACS, NOTIFICATION_TOKEN,
        NOTIFICATION_CHAT
    }

}
