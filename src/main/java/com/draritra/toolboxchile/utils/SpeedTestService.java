/*
 * Measures download speed by fetching a file from the URL in the string resource while an ongoing
 * notification is shown. onStartCommand posts the notification and starts DownloadFileTask. The
 * task writes the file to external storage and records the wall-clock start and end as "HH:mm:ss"
 * text. On the main thread its result goes to the listener, which deletes the file, works out the
 * elapsed seconds, stops the service and cancels the notification. The static fields are shared by
 * the service and the static nested task, so onCreate must set mContext before any task starts.
 */
package com.draritra.toolboxchile.utils;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SpeedTestService extends IntentService {

    private static Context mContext;

    private DownloadFileTask downloadFileTask;

    private static int notificationId;
    private static NotificationManager notificationManager;
    private static NotificationCompat.Builder mBuilder;

    public SpeedTestService() {
        super("SpeedTestService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Toast.makeText(mContext, "Servicio iniciado", Toast.LENGTH_SHORT).show();

        showNotification();

        // The listener runs on the main thread from onPostExecute, with tag "0" for success and
        // "-1" for failure.
        downloadFileTask = new DownloadFileTask(getString(R.string.url_speedtest_file), new OnTaskFinishedListener() {
            @Override
            public void onFinish(String tag, Object foutput, String soutput) {

                File downloadedFile = (File) foutput;
                // No file is handed over when the download failed
                boolean itemDelete = downloadedFile == null || downloadedFile.delete();

                if(!itemDelete) {
                    Funciones.makeErrorAlert(mContext,"Error al eliminar archivo temporal",false).show();
                }

                switch (tag) {
                    case "0":

                        // Read the time and count result if succeed...
                        String splitedDate[] = soutput.split(";");
                        String dateFirst = splitedDate[0];
                        String dateLast = splitedDate[1];

                        SimpleDateFormat fullSdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                        SimpleDateFormat formatHour = new SimpleDateFormat("HH", Locale.getDefault());

                        SimpleDateFormat formatMin = new SimpleDateFormat("mm", Locale.getDefault());
                        SimpleDateFormat formatSec = new SimpleDateFormat("ss", Locale.getDefault());
                        // UTC is used only for the formatters that split the difference, so the
                        // elapsed millis show as a plain clock time with no zone offset.
                        formatHour.setTimeZone(TimeZone.getTimeZone("UTC"));
                        formatMin.setTimeZone(TimeZone.getTimeZone("UTC"));
                        formatSec.setTimeZone(TimeZone.getTimeZone("UTC"));


                        try {
                            Date date1 = fullSdf.parse(dateLast);
                            Date date2 = fullSdf.parse(dateFirst);
                            long millis = date1.getTime() - date2.getTime();
                            // Example: "10:00:05" to "10:01:10" gives 65000 ms, which formats in
                            // UTC as 00, 01 and 05, so 65 seconds. Crossing midnight also works:
                            // "23:59:59" to "00:00:01" gives -86398000 ms, which formats as
                            // 00:00:02, so 2 seconds. Resolution is whole seconds.
                            long secs = (Integer.parseInt(formatHour.format(new Date(millis))) * 60 * 60) + (Integer.parseInt(formatMin.format(new Date(millis))) * 60) +
                                    (Integer.parseInt(formatSec.format(new Date(millis))));

                            int speed = (int) (10 / Math.max(secs, 1));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                        // Stops the service and removes the notification.
                        stopSelf();
                        dismissNotification();
                        break;
                    case "-1":
                        stopSelf();
                        dismissNotification();
                        break;
                }


            }
        });
        // doInBackground runs off the main thread, and onPostExecute then calls the listener back
        // on the main thread.
        downloadFileTask.execute();

        return STOP_FOREGROUND_DETACH;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    /**
     * Because the class is static, it holds no reference to the service and reaches a context only
     * through the static mContext.
     */
    private static class DownloadFileTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * The read buffer is 1048576 bytes.
         */
        private static final int MEGABYTE = (1024 * 1024);
        private String fileUrl;
        private File file;

        private String startDate;
        private String endDate;

        private OnTaskFinishedListener onTaskFinishedListener;

        /**
         * Every run writes to the same file, ToolBox/garbage.dat under external storage, and
         * overwrites what an earlier run left. mkdir's result is ignored, so a directory that
         * already exists is fine.
         */
        public DownloadFileTask(String fileUrl, OnTaskFinishedListener onTaskFinishedListener) {
            this.fileUrl = fileUrl;
            this.onTaskFinishedListener = onTaskFinishedListener;

            String root = Environment.getExternalStorageDirectory().toString();
            File toolboxDir = new File(root, "ToolBox");
            toolboxDir.mkdir();
            this.file = new File(toolboxDir, "garbage.dat");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Boolean doInBackground(Void... mVoid) {

            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                URL url = new URL(fileUrl);

                urlConnection = (HttpURLConnection)
                        url.openConnection();

                urlConnection.connect();

                inputStream = urlConnection.getInputStream();
                fileOutputStream = new FileOutputStream(file);
                // This is -1 when the server sends no length, and in that case no progress is
                // published.
                int totalSize = urlConnection.getContentLength();

                byte[] buffer = new byte[MEGABYTE];
                int bufferLength = 0;
                int downloadedSize = 0;

                //write code to start recording time...
                SimpleDateFormat fullSdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                long millis = (new Date()).getTime();
                startDate = fullSdf.format(millis);

                // read returns -1 at end of stream, which ends the loop.
                while ((bufferLength = inputStream.read(buffer)) > 0) {

                    downloadedSize += bufferLength;
                    if (totalSize > 0) {
                        // The 100L makes the multiplication long: 30000000 * 100 would overflow
                        // int. For example, 5 MB of 10 MB gives 50.
                        publishProgress((int) (downloadedSize * 100L / totalSize));
                    }
                    fileOutputStream.write(buffer, 0, bufferLength);
                }

                //write code to end recording time...
                millis = (new Date()).getTime();
                endDate = fullSdf.format(millis);

                // The stream is closed before returning. The later closeQuietly in finally then
                // acts on a stream that is already closed.
                fileOutputStream.close();

                return true;
            } catch (final IOException e) {
                e.printStackTrace();
            } finally {
                Funciones.closeQuietly(inputStream);
                Funciones.closeQuietly(fileOutputStream);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // This is reached only after an IOException, so the partly written file is removed
            // here.
            boolean itemDelete = file.delete();

            if(!itemDelete) {
                Funciones.makeErrorAlert(mContext,"Error al eliminar archivo temporal",false).show();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // The file and the joined times are what the listener splits and deletes.
                onTaskFinishedListener.onFinish("0", file, startDate+";"+endDate);
            } else {
                onTaskFinishedListener.onFinish("-1",null, "Error al realizar prueba de Descarga");
            }
        }
    }

    private void showNotification() {

        Intent intent = new Intent();
        intent.setAction("CANCEL");
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // This id must match the channel created below, or the notification won't show on Android
        // 8 and later.
        String CHANNEL_ID = "speed_test";// The id of the channel.

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // Moves events into the expanded layout
        inboxStyle.setBigContentTitle("Probando descarga...")
                .addLine("Descarga: 10%")
                .setSummaryText("summary");

        mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle("Inbox style notification")
                .setContentText("Test de inbox style notification")
                .setStyle(inboxStyle)
                .setOngoing(true)
                .addAction(R.drawable.ic_close, "Cancelar", pendingIntent);

        // The manager and builder are kept in static fields so updateProgressStatus can post to
        // the same notification.
        notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager != null) {
            // From Android 8 a notification shows only on a channel that exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Prueba de descarga", NotificationManager.IMPORTANCE_LOW));
            }
            // notificationId is never assigned, so it stays 0. Posting, updating and cancelling
            // all use it, so they act on this single notification.
            notificationManager.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * Sets a determinate bar out of 100 and reposts it. This does nothing until showNotification
     * has created the builder.
     */
    private static void updateProgressStatus(int progressStatus) {
        if (mBuilder != null) {
            mBuilder.setProgress(100, progressStatus, false);
            if (notificationManager != null) {
                notificationManager.notify(notificationId, mBuilder.build());
            }
        }
    }

    /**
     * Fetches the manager again instead of using the static field, and cancels by the shared id.
     */
    private void dismissNotification() {
        NotificationManager notificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }
}
