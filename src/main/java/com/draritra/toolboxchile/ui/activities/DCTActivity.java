/*
 * Fetches the DCT for the phone stored in the application's Globales and shows it as label/value
 * rows in one vertical LinearLayout. onCreate sets up the toolbar and calls getDct. getDct shows a
 * progress dialog and runs GetDctData, whose callback dismisses the dialog and then either draws
 * the DCT, offers a retry that calls getDct again, or shows a plain alert. drawDct walks the
 * boxes, then the phones, their header entries and each entry's electrical parameters, adding one
 * row per value through addLine.
 */
package com.draritra.toolboxchile.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.DCT;
import com.draritra.toolboxchile.objects.DCTParamCaja;
import com.draritra.toolboxchile.objects.DCTParamFono;
import com.draritra.toolboxchile.objects.DCTParamFonoCabecera;
import com.draritra.toolboxchile.tasks.GetDctData;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.ThemeUtils;

/**
 * DCT of the technician's phone line, opened from the terminal box screen: the box parameters and,
 * per phone, its header entries with their electrical parameters, as label/value lines.
 */
public class DCTActivity extends AppCompatActivity {
    /**
     * The activity itself, passed to the dialogs and to GetDctData.
     */
    private Context mContext;
    private LinearLayout llContent;
    /**
     * Created once in onCreate and reused by every getDct call, including retries, which set its
     * text again.
     */
    private MaterialDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dct);

        mContext = this;
        progressDialog = Funciones.createProgressDialog(mContext, "");
        Toolbar toolbar = findViewById(R.id.dctToolbar);
        setSupportActionBar(toolbar);
        // The guard keeps the title and Up arrow from being set when no action bar is installed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.title_dct));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        llContent = findViewById(R.id.llDctContenido);

        // Runs on every onCreate, so a recreated activity fetches the DCT again.
        getDct();
    }

    /**
     * Each call shows the non-cancelable dialog and starts a fresh GetDctData request; retries
     * come back through here.
     */
    private void getDct() {
        progressDialog.setContent("Buscando DCT...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Same codes as the terminal box: "0" carries the DCT, "-1" offers a retry.
        new GetDctData(mContext, ((Globales) getApplicationContext()).getPhone(), (code, data, message) -> {
            // Dismissing only when the dialog is showing keeps a callback from touching a dialog
            // that is already closed.
            if (progressDialog.isShowing()) progressDialog.dismiss();
            switch (code) {
                case "0":
                    drawDct((DCT) data);
                    break;
                case "-1":
                    // The retry button calls getDct again, so a failing request can be retried
                    // without limit until the user closes the alert.
                    Funciones.makeAlert(mContext, "Atención", message, false)
                            .setPositiveButton(getString(R.string.action_retry), (dialog, which) -> getDct())
                            .setNegativeButton(getString(R.string.action_close), (dialog, which) -> dialog.dismiss())
                            .create().show();
                    break;
                default:
                    // Any other code gets a single-button alert with no retry.
                    Funciones.makeAlertPositive(mContext, "Atención", message, false, false).show();
                    break;
            }
        }).execute();
    }

    private void drawDct(DCT dct) {
        // Clearing first keeps a second draw from adding rows after the old ones.
        llContent.removeAllViews();
        for (DCTParamCaja caja : dct.getParametrosCajas()) {
            addLine("Caja", String.valueOf(caja.getId()));
            addLine("Proveedor", caja.getProveedor());
            addLine("DSLAM", caja.getDslam());
            addLine("Velocidad", caja.getVelocidad());
        }
        for (DCTParamFono fono : dct.getParametrosFonos()) {
            addLine("Par", fono.getPar());
            addLine("Fono", fono.getArea() + " " + fono.getFono());
            addLine("Tipo", fono.getTipo());
            addLine("Perfil", fono.getPerfil());
            for (DCTParamFonoCabecera cabecera : fono.getParametrosFonosCabecera()) {
                addLine("Equipo", cabecera.getVendor() + " " + cabecera.getDslam() + " " + cabecera.getModel());
                // Each electrical parameter is held as "attribute;value".
                for (String electrico : cabecera.getParametrosElectricos()) {
                    // A limit of 2 keeps any later ';' in the value, so "SNR;12;dB" gives label
                    // "SNR" and value "12;dB". An entry with no ';' shows "---".
                    String[] val = electrico.split(";", 2);
                    addLine(val[0], val.length > 1 ? val[1] : "---");
                }
            }
        }
    }

    private void addLine(String label, String value) {
        // Inflating with llContent as parent but not attached gives the row that parent's layout
        // params; it is added explicitly below.
        LinearLayout line = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layouttextotexto, llContent, false);
        ((TextView) line.findViewById(R.id.textView1)).setText(" " + label + ":  ");
        ((TextView) line.findViewById(R.id.textView2)).setText(value == null || value.isEmpty() ? "---" : value);
        llContent.addView(line);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up runs the same path as Back. The superclass still gets the item afterwards, and its
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
