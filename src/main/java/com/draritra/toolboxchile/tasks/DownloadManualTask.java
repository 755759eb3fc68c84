/*
 * Downloads a manual from a URL on a background thread and opens it in an external viewer.
 * onPreExecute shows a blocking progress dialog. doInBackground picks a fixed local file name from
 * the URL's extension, streams the body into that file and publishes percentages. onPostExecute
 * dismisses the dialog and either shows the recorded error or calls showPdf or showDoc. The fields
 * acepted, file and errorMsg carry the background results to the UI-thread steps, and an AsyncTask
 * instance runs only once.
 */
package com.draritra.toolboxchile.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.utils.Funciones;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManualTask extends AsyncTask<String, Integer, String> {

    /**
     * Read buffer size, 1,048,576 bytes.
     */
    private static final int MEGABYTE = 1024 * 1024;
    private Context mContext;
    private Globales glob;
    private ProgressDialog dialog;
    private File file;
    /**
     * Whether the URL's extension is doc, docx or pdf; onPostExecute opens a viewer only when this
     * is true.
     */
    private boolean acepted = false;
    /**
     * Failure text set in doInBackground; a later failure overwrites an earlier one, and when it
     * is non-null onPostExecute shows it and opens nothing.
     */
    private String errorMsg = null;


    public DownloadManualTask(Context mContext) {
        this.mContext = mContext;
        this.glob = (Globales) mContext.getApplicationContext();

        // Dialogo de progreso mientras se descarga el manual.
        this.dialog = new ProgressDialog(mContext, glob.isDarkTheme() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
    }

    protected void onPreExecute () {
        super.onPreExecute();

        // The dialog stays indeterminate and cannot be cancelled until onProgressUpdate receives
        // the first percentage; clearing the number format hides the count next to the bar.
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgressNumberFormat(null);
        dialog.setIndeterminate(true);
        dialog.setTitle("Descargando manual...");
        dialog.setProgress(0);
        dialog.setMax(100);
        dialog. show();

    }

    protected void onProgressUpdate (Integer... progress) {
        super.onProgressUpdate(progress);

        // Switches to a determinate bar on the first update; progress[0] lies between 0 and 100.
        dialog.setIndeterminate(false);
        dialog.setProgress(progress[0]);
    }

    protected String doInBackground(String... params) {

        // params[0] is the manual URL; it is also returned so onPostExecute can derive the
        // extension again.
        final String manualUrl = params[0];
        // Se descarga el documento en la carpeta del ToolBox del almacenamiento externo.
        String carpetaPath = Environment.getExternalStorageDirectory().toString();
        File carpeta = new File(carpetaPath, "ToolBox");
        String fileName;
        // Si la carpeta existe, el mkdir() no hará nada.
        carpeta.mkdir();
        String[] splitManualUrl = manualUrl.split("\\.");
        String nombreManual = splitManualUrl[splitManualUrl.length - 2];
        String[] splitNombreManual = nombreManual.split("/");
        fileName = splitNombreManual[splitNombreManual.length - 1];
        String typeFile = splitManualUrl[splitManualUrl.length - 1];


        // filtro solo los archivos compatibles (pdf y word)
        String tipo = splitManualUrl[splitManualUrl.length - 1];
        // Matching ignores case. doc and docx both go to Document2.doc and pdf goes to
        // Document1.pdf, so a new download of the same type replaces the previous file. Any other
        // extension downloads nothing.
        if (tipo.equalsIgnoreCase("doc") || tipo.equalsIgnoreCase("docx")) {
            acepted = true;
            file = new File(carpeta, "Document2.doc");
        } else {
            if (tipo.equalsIgnoreCase("pdf")) {
                acepted = true;
                file = new File(carpeta, "Document1.pdf");
            } else {
                acepted = false;
                // Documento no soportado
            }
        }

        if (acepted) {
            // If the delete fails, the error is recorded; createNewFile then returns false because
            // the file still exists, so nothing is downloaded.
            if (file.exists()) {
                if (!file.delete()) {
                    errorMsg = "Error al eliminar archivo temporal";
                }
            }

            boolean fileCreated = false;
            try {
                if (file.createNewFile()) {
                    fileCreated = true;
                } else {
                    errorMsg = "Error al crear archivo temporal";
                }
            } catch (IOException e) {
                e.printStackTrace();
                errorMsg = "Error al crear archivo temporal";
            }

            if (fileCreated) {
                HttpURLConnection conexion = null;
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    URL url = new URL(manualUrl);
                    conexion = (HttpURLConnection) url.openConnection();

                    conexion.connect();

                    inputStream = conexion.getInputStream();
                    fileOutputStream = new FileOutputStream(file);
                    // getContentLength returns -1 when the server sends no length, which turns off
                    // the percentages below.
                    int length = conexion.getContentLength();
                    byte[] buffer = new byte[MEGABYTE];

                    int bytesRead;
                    int total = 0;
                    // read returns -1 at the end of the stream and ends the loop; each chunk adds
                    // to the running total before it is written.
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        acepted = true;
                        total += bytesRead;

                        // Sin largo conocido no se puede calcular el porcentaje.
                        if (length > 0) {
                            // Multiplying in long avoids int overflow: with a total of 30,000,000
                            // bytes, total * 100 would pass 2,147,483,647. Example: 524,288 of
                            // 2,097,152 bytes gives 25.
                            publishProgress((int) ((total * 100L) / length));
                        }

                        fileOutputStream.write(buffer, 0, bytesRead);
                    }
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    errorMsg = "Error al descargar el manual";
                    if (!file.delete()) {
                        errorMsg += ". Error al eliminar archivo temporal";
                    }
                } finally {
                    // Streams are closed and the connection released on every path, including
                    // failures; on success the output stream was already closed above.
                    Funciones.closeQuietly(fileOutputStream);
                    Funciones.closeQuietly(inputStream);
                    if (conexion != null) {
                        conexion.disconnect();
                    }
                }
            }
        }

        return manualUrl;
    }

    @Override
    protected void onPostExecute(String manualUrl) {
        super.onPostExecute(manualUrl);
        boolean cancelable = false;

        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // A recorded error takes precedence over the type check, so a failed download never opens
        // a viewer.
        if (errorMsg != null) {
            Funciones.makeErrorAlert(mContext, errorMsg, cancelable).show();
            return;
        }

        // The extension is derived again from the returned URL, using the same case-insensitive
        // mapping as doInBackground.
        if (acepted) {
            String[] splitManualUrl = manualUrl.split("\\.");
            String tipo = splitManualUrl[splitManualUrl.length - 1];

            if (tipo.equalsIgnoreCase("doc") || tipo.equalsIgnoreCase("docx")) {
                showDoc();
            } else {
                if (tipo.equalsIgnoreCase("pdf")) {
                    showPdf();
                } else {
                    Funciones.makeErrorAlert(mContext, "Documento no Soportado", cancelable).show();
                }
            }

            File file = new File(manualUrl);
            if (file.exists()) {
                if (!file.delete()) {
                    Funciones.makeErrorAlert(mContext, "Error al eliminar archivo temporal", cancelable).show();
                }
            }
        } else {
            Funciones.makeErrorAlert(mContext, "Documento no Soportado", cancelable).show();
        }
    }

    /**
     * Opens ToolBox/Document1.pdf through a content URI from the FileProvider authority shown,
     * granting the viewer read and write access. Any exception, such as no app handling
     * application/pdf, shows an alert instead.
     */
    public void showPdf() {
        try {
            File file = new File(Environment.getExternalStorageDirectory()+"/ToolBox/Document1.pdf");
            Uri uri = FileProvider.getUriForFile(mContext,
                    "com.draritra.toolboxchilebeta.provider", //(use your app signature + ".provider" )
                    file);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/pdf");
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Funciones.makeErrorAlert(mContext, "Debe descargar un visualizador de documentos PDF, para leer este manual.", false).show();
        }
    }

    /**
     * Works like showPdf, but for ToolBox/Document2.doc with the application/msword type; any
     * exception shows an alert asking for a Word viewer.
     */
    public void showDoc() {
        try {
            File file = new File(Environment.getExternalStorageDirectory()+"/ToolBox/Document2.doc");
            Uri uri = FileProvider.getUriForFile(mContext,
                    "com.draritra.toolboxchilebeta.provider", //(use your app signature + ".provider" )
                    file);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/msword");
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Funciones.makeErrorAlert(mContext, "Debe descargar un visualizador de documentos Word, para leer este manual.", false).show();
        }
    }
}
