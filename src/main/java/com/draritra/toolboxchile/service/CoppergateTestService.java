/*
 * Runs a multi-step test against the local device as a background service, after first logging in
 * through the REST API. Each step is a CoppergateTestTask whose HTTP GET is parsed into a code
 * from 0 to 4, or -1 on failure. That code reaches the single listener built in runCoppergateTest,
 * which chooses the next URL and schedules the next step, mostly after a delay on the handler. The
 * steps share sessionKey, resultIdsArray, cont and coppergateTestResults, so they must run
 * strictly one after another. The error flag and the Hawk flag StopCoppergateService end the
 * chain. On finish or failure the service broadcasts to its own package or posts a notification
 * that opens CertificarIPTV.
 */
package com.draritra.toolboxchile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.network.RestClient;
import com.draritra.toolboxchile.objects.CoppergateTestResult;
import com.draritra.toolboxchile.ui.activities.CertificarIPTV;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.SoapRequestMovistar;
import com.draritra.toolboxchile.wifidesign.network.API;

import es.dmoral.toasty.Toasty;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
 * Clase de servicio, el cual corre en segundo plano, para ejecutar el test de Coppergate
 * El test involucra varios estados y cada uno se ejecuta de forma secuencial
 *
 * START --> STATUS --> COMPLETE --> RESULT_ID --> LOGOUT
 *
 * */


public class CoppergateTestService extends Service {

    /**
     * Sent only with the first START request; the START, STATUS and COMPLETE responses each
     * overwrite it, and every later URL carries the latest key.
     */
    private String sessionKey = "123456789";
    /**
     * Base address read from Hawk in the constructor and prefixed to every step URL.
     */
    public static String SERVER;
    private String url;
    /**
     * Filled in RESULT_ID order and sent whole in the finish broadcast or in the notification
     * intent.
     */
    private ArrayList<CoppergateTestResult> coppergateTestResults;
    /**
     * Set by the COMPLETE step; cont indexes into it.
     */
    private List<String> resultIdsArray;
    /**
     * Index of the next result id to fetch; RESULT_ID parsing increments it, and once it reaches
     * the list size the chain moves on to LOGOUT.
     */
    private int cont;
    /**
     * Keeps only the most recently posted step, so onDestroy can remove it from the handler before
     * it runs.
     */
    private Runnable pendingRunnable;
    /**
     * Milliseconds between STATUS polls; the first STATUS request is sent at once, without this
     * delay.
     */
    public int STATUS_CHECK_DELAY = 1000;
    /**
     * serviceStarted marks that the first STATUS request has been sent; calledFromView is re-read
     * from Hawk before each broadcast decision.
     */
    private boolean serviceStarted, calledFromView;
    public static String BROADCAST_ACTION = "com.draritra.toolboxchilebeta.CoppergateTestFinished";
    /**
     * Static, so when a start intent has no extras the previous value (0 on the first run) goes
     * into the START URL.
     */
    public static int PACKAGES_NUMBER;
    /**
     * Once true, runTestStep drops every further step, so no more requests are sent.
     */
    private boolean error;
    private Handler handler;
    private API api;
    /**
     * Kept so onFailure can tell a cancellation apart from other failures and onDestroy can cancel
     * a pending login.
     */
    private Call<Void> callLogin;

    /**
     * The no-argument Handler binds to the Looper of the thread building the service, so delayed
     * steps run on that thread.
     */
    public CoppergateTestService() {
        SERVER = Hawk.get("LocalDeviceAddress");
        this.coppergateTestResults = new ArrayList<>();
        this.resultIdsArray = new ArrayList<>();
        this.cont = 0;
        this.serviceStarted = false;
        this.error = false;
        this.api = new RestClient().get();
        this.handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every start command triggers a new login and test run; the listener runs only when the login
     * succeeds, since failures go to handleError instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            // 100000 is used when extras exist but carry no packet count.
            PACKAGES_NUMBER = intent.getIntExtra("CoppergatePackagesNumber", 100000);
        }
        doLogin(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String message, Object obj, String error) {
                runCoppergateTest();
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    private void doLogin(final OnTaskFinishedListener onTaskFinishedListener) {
        callLogin = this.api.login("Support", "YOUR_PASSWORD");
        callLogin.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    if (onTaskFinishedListener != null) {
                        onTaskFinishedListener.onFinish(null, null, null);
                    }
                    error = false;
                } else {
                    String message = String.format(Locale.getDefault(), "Error %d: %s", response.code(), response.message());
                    handleError(message, false);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
                String message;
                boolean canceled = false;
                // A timeout and a refused connection each get a fixed message; any other failure
                // shows its own text, unless the call was canceled (as onDestroy does), which is
                // reported as a user cancellation.
                if (t instanceof SocketTimeoutException) {
                    message = "El tiempo de conexion con el servidor expiro. Intente nuevamente";
                } else if (t instanceof ConnectException) {
                    message = "Error de conexion con el servidor. Intente nuevamente";
                } else if (!callLogin.isCanceled()) {
                    message = t.getLocalizedMessage();
                } else {
                    message = "Test de Coppergate cancelado por el usuario";
                    canceled = true;
                }
                handleError(message, canceled);
            }
        });
    }

    /**
     * One anonymous listener handles every step code and passes itself to the next step. Example
     * with two result ids: START gives 0, so STATUS runs at once; STATUS gives 0 while the test
     * runs and is polled again every 1000 ms; 1 leads to COMPLETE, then 2 to RESULT_ID for id 0
     * (cont becomes 1), 2 again for id 1 (cont becomes 2), 3 to LOGOUT, and 4 finishes.
     */
    private void runCoppergateTest() {
        this.url = String.format(Locale.getDefault(), "%s/te_hpna.cmd?action=setTstState&inst=1,Requested,%d&sessionKey=%s", SERVER, PACKAGES_NUMBER, this.sessionKey);

        runTestStep(this.url, States.START, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object obj, String errorMessage) {

                // Inside the Runnables below, this means the Runnable, so the listener is captured
                // here first.
                final OnTaskFinishedListener listener = this;

                // result is the string form of the task code from onPostExecute.
                switch (result) {

                    case "0": // STATUS

                        url = String.format(Locale.getDefault(), "%s/te_hpna.cmd?action=viewTstState&inst=1&sessionKey=%s", SERVER, sessionKey);

                        if (!serviceStarted) {
                            serviceStarted = true;
                            runTestStep(url, States.STATUS, this);
                        } else {
                            // The Runnable reads the url field when it runs; that is correct only
                            // because a single step is ever pending at a time.
                            pendingRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    runTestStep(url, States.STATUS, listener);
                                }
                            };
                            handler.postDelayed(pendingRunnable, STATUS_CHECK_DELAY);
                        }

                        break;
                    case "1": // COMPLETE

                        url = String.format(Locale.getDefault(), "%s/te_hpna.cmd?action=viewTstResultId&inst=1&sessionKey=%s", SERVER, sessionKey);

                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                runTestStep(url, States.COMPLETE, listener);
                            }
                        };
                        handler.postDelayed(pendingRunnable, 1000);

                        break;
                    case "2": // RESULT_ID

                        // cont is the next unread index; RESULT_ID parsing increments it before
                        // the code comes back here.
                        String resultId = resultIdsArray.get(cont);

                        url = String.format(Locale.getDefault(), "%s/te_hpna.cmd?action=viewTstResult&inst=%s&sessionKey=%s", SERVER, resultId, sessionKey);

                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                runTestStep(url, States.RESULT_ID, listener);
                            }
                        };
                        handler.postDelayed(pendingRunnable, 1000);

                        break;
                    case "3": // LOGOUT


                        url = String.format(Locale.getDefault(), "%s/te_acceso_router.html", SERVER);

                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                runTestStep(url, States.LOGOUT, listener);
                            }
                        };
                        handler.postDelayed(pendingRunnable, 1000);

                        break;
                    // The service is stopped first; the results then go either to a listening
                    // screen by broadcast or through the notification's intent.
                    case "4": // FINISH

                        stopSelf();

                        Toasty.success(CoppergateTestService.this, getString(R.string.feedback_message_coppergate_test_finished_title), Toast.LENGTH_LONG, true).show();

                        calledFromView = Hawk.get("CoppergateTestShowResults", false);

                        if (calledFromView) {
                            Intent intent = new Intent(BROADCAST_ACTION);
                            // setPackage limits delivery to receivers inside this app.
                            intent.setPackage(getPackageName());
                            intent.putExtra("CoppergateTestResults", coppergateTestResults);
                            sendBroadcast(intent);
                        }

                        showNotification(getString(R.string.feedback_message_coppergate_test_finished_title), getString(R.string.feedback_message_coppergate_test_finished_description), calledFromView);
                        // The show-results flag is cleared, so the next run decides the delivery
                        // again.
                        Funciones.deleteStoredTags("CoppergateTestShowResults");

                        break;
                    // Step failures are reported with canceledByUser true, so showErrorMessage
                    // skips the error notification and shows the custom toast instead of the error
                    // toast.
                    case "-1": // ERROR
                        handleError(errorMessage, true);
                        break;
                }
            }
        });
    }

    /**
     * Stops the service and clears notification 0, then may post the error notification under the
     * same id; a toast is shown only when no screen listens for the broadcast.
     */
    private void showErrorMessage(String message, boolean canceledByUser) {

        stopSelf();
        hideNotification();

        if (!canceledByUser) {
            showErrorNotification("ToolboxChile", message, calledFromView);
        }

        if (!calledFromView) {
            Toast toast;
            if (!canceledByUser) {
                toast = Toasty.error(this, message, Toast.LENGTH_LONG, true);
            } else {
                toast = Toasty.custom(this, message, R.drawable.ic_close, ContextCompat.getColor(this, R.color.colorPrimary), Toast.LENGTH_LONG, true, true);
            }
            toast.show();
        }
    }

    /**
     * Broadcasts the failure when a screen asked for results, then sets error so any step already
     * queued is dropped, and removes the stored result tags.
     */
    private void handleError(String message, boolean canceledByUser) {
        calledFromView = Hawk.get("CoppergateTestShowResults", false);

        if (calledFromView) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION);
            intent.setPackage(getPackageName());
            intent.putExtra("CoppergateTestError", true);
            intent.putExtra("CoppergateTestCanceledByUser", canceledByUser);
            intent.putExtra("CoppergateTestErrorMessage", message);
            sendBroadcast(intent);
        }

        error = true;
        showErrorMessage(message, canceledByUser);
        Funciones.deleteStoredTags("CoppergateTestResults", "CoppergateTestResultsDevicesNumber");
    }

    /**
     * Tells CoppergateTestTask how to parse a response; the constants are listed in the order the
     * chain runs them.
     */
    private enum States {
        START,
        STATUS,
        COMPLETE,
        RESULT_ID,
        LOGOUT
    }

    /**
     * A new task is built each time because an AsyncTask can run only once. If
     * StopCoppergateService is set, it is deleted so it acts once, and the service stops without
     * sending an error broadcast.
     */
    private void runTestStep(String url, States state, OnTaskFinishedListener onTaskFinishedListener) {
        CoppergateTestTask coppergateTestTask = new CoppergateTestTask(url, state, onTaskFinishedListener);
        if (!error) {
            if (Hawk.get("StopCoppergateService", false)) {
                Funciones.deleteStoredTags("StopCoppergateService");
                stopSelf();
                hideNotification();
            } else {
                coppergateTestTask.execute();
            }
        }
    }

    /**
     * doInBackground returns the next step code; message is passed on only when the code is -1.
     */
    private class CoppergateTestTask extends AsyncTask<String, Integer, Integer> {

        private String url, message;
        private States state;
        private OnTaskFinishedListener onTaskFinishedListener;

        public CoppergateTestTask(String url, States state, OnTaskFinishedListener onTaskFinishedListener) {

            this.message = "";
            this.url = url;
            this.state = state;
            this.onTaskFinishedListener = onTaskFinishedListener;
        }

        @Override
        protected Integer doInBackground(String... strings) {

            // Any exception, including one thrown by a response that does not split as expected,
            // ends in -1 with the exception's message.
            try {

                HttpGet get = new HttpGet(this.url);
                // A new client is built for each step.
                HttpClient client = SoapRequestMovistar.getNewHttpClient();

                get.setHeader("Connection", "keep-alive");
                get.setHeader("Cache-Control", "max-age=0");
                get.setHeader("Upgrade-Insecure-Requests", "1");
                get.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
                get.setHeader("Accept-Encoding", "gzip, deflate");

                HttpResponse httpResponse = client.execute(get);

                String stringResponse = EntityUtils.toString(httpResponse.getEntity());
                String[] split, splitEq, responseValues, arrIds;

                switch (state) {

                    case START:

                        // The text after the first closing script tag must split on & into exactly
                        // two name=value parts. Example: "a=true&b=K" keeps K as the session key
                        // and returns 0, since parseBoolean gives true only for "true", ignoring
                        // case.
                        split = (stringResponse.split("</script>")[1]).split("&");

                        if (split.length == 2) {

                            String status = split[0].trim();
                            String sessionKey = split[1].trim();

                            String[] statusSplit = status.split("=");
                            String opStatus = statusSplit[1];

                            String[] sessionKeySplit = sessionKey.split("=");
                            CoppergateTestService.this.sessionKey = sessionKeySplit[1];

                            if (Boolean.parseBoolean(opStatus)) {
                                return 0;
                            }

                            this.message = "Error al iniciar el test de Coppergate";

                            break;
                        }

                        this.message = "Error al hacer login con el dispositivo";

                        break;
                    case STATUS:

                        // The script prefix is stripped only when present. Running or Requested
                        // gives 0 (poll again), Complete gives 1, and any other status falls
                        // through to -1 with an empty message.
                        stringResponse = stringResponse.contains("</script>") ? (stringResponse.split("</script>")[1]).trim() : stringResponse;
                        split = stringResponse.split("&");

                        String status = split[0].trim();
                        String sessionKey = split[1].trim();

                        String[] statusSplit = status.split("=");
                        String opStatus = statusSplit[1];

                        String[] sessionKeySplit = sessionKey.split("=");
                        CoppergateTestService.this.sessionKey = sessionKeySplit[1];

                        if (opStatus.contains("Running") || opStatus.contains("Requested")) {
                            //Test has not finished
                            return 0;
                        } else if (opStatus.contains("Complete")) {
                            //Test has finished
                            return 1;
                        }

                        break;
                    case COMPLETE:

                        split = stringResponse.split("&");

                        String resultIds = split[0].trim();
                        sessionKey = split[1].trim();

                        splitEq = resultIds.split("=");
                        // The pipe is escaped because split takes a regex. Example: "ids=3|7&k=K"
                        // gives the ids 3 and 7.
                        arrIds = splitEq[1].split("\\|");

                        String[] sessionKeyComplete = sessionKey.split("=");
                        CoppergateTestService.this.sessionKey = sessionKeyComplete[1];

                        if (arrIds.length > 0) {
                            // Arrays.asList gives a fixed-size list that replaces the field and is
                            // only read through get and size.
                            resultIdsArray = Arrays.asList(arrIds);

                            return 2;
                        }

                        this.message = "Error al obtener los IDs de resultados";

                        break;

                    case RESULT_ID:

                        stringResponse = stringResponse.contains("</script>") ? (stringResponse.split("</script>")[1]).trim() : stringResponse;
                        split = stringResponse.split("&");

                        // The value after the first = of the first &-part is split on commas and
                        // must have at least eight fields, passed in order to the result.
                        responseValues = (split.length > 0 ? split[0].split("=")[1] : stringResponse.split("=")[1]).split(",");
                        // Only the first result of a run gets true.
                        boolean firstResult = coppergateTestResults.isEmpty();
                        CoppergateTestResult result = new CoppergateTestResult(responseValues[0], responseValues[1], responseValues[2], responseValues[3], responseValues[4], responseValues[5], responseValues[6], responseValues[7], firstResult);
                        coppergateTestResults.add(result);
                        cont++;

                        // Example with three ids: cont goes 1, 2, 3, giving 2, 2, then 3.
                        return cont >= resultIdsArray.size() ? 3 : 2;
                    case LOGOUT:

                        // The body is not read; any response that completes without an exception
                        // finishes the test.
                        return 4;
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.message = e.getMessage();
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            String resultString = result != -1 ? String.valueOf(result) : "-1";
            // A null error means success; the message is passed only for -1.
            this.onTaskFinishedListener.onFinish(resultString, null, result != -1 ? null : message);
        }
    }

    /**
     * Without a listening screen, the notification opens CertificarIPTV with the results and is
     * ongoing; with one, it carries an empty intent. Request code 0 with FLAG_UPDATE_CURRENT
     * replaces the extras of an earlier pending intent, and id 0 replaces the error notification.
     */
    private void showNotification(String title, String message, boolean calledFromView) {

        Intent intent = new Intent();

        if (!calledFromView) {
            intent = new Intent(this, CertificarIPTV.class);
            intent.putExtra("CoppergateTestResults", coppergateTestResults);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_tool)
                .setContentTitle(title != null && !title.isEmpty() ? title : "ToolboxChile")
                .setContentText(message)
                .setAutoCancel(true)
                .setOngoing(!calledFromView)
                .setColor(Color.BLUE)
                .setSound(soundUri)
                .setVibrate(new long[]{2000, 2000, 2000, 2000, 2000})
                .setLights(Color.WHITE, 2000, 2000)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(0, mBuilder.build());
        }
    }

    /**
     * The content text is fixed; message reaches the activity only through the intent extras.
     */
    private void showErrorNotification(String title, String message, boolean calledFromView) {

        Intent intent = new Intent();

        if (!calledFromView) {
            intent = new Intent(this, CertificarIPTV.class);
            intent.putExtra("CoppergateTestError", true);
            intent.putExtra("CoppergateTestErrorMessage", message);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_tool)
                .setContentTitle(title != null && !title.isEmpty() ? title : "ToolboxChile")
                .setContentText("Error al realizar el Test de Coppergate")
                .setAutoCancel(true)
                .setOngoing(!calledFromView)
                .setColor(Color.BLUE)
                .setSound(soundUri)
                .setVibrate(new long[]{2000, 2000, 2000, 2000, 2000})
                .setLights(Color.WHITE, 2000, 2000)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(0, mBuilder.build());
        }
    }

    /**
     * Removes whichever notification currently uses id 0, whether progress, result or error.
     */
    private void hideNotification() {
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(0);
        }
    }

    /**
     * Setting error makes runTestStep drop steps started by tasks still running. Only the last
     * posted Runnable is removed, and canceling a pending login sends its onFailure down the
     * cancellation branch.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        error = true;
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        if (callLogin != null) {
            callLogin.cancel();
        }
    }
}
