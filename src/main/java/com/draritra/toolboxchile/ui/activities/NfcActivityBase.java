/*
 * Runs one shared NFC flow for the screens that extend it. Subclasses supply the floating button,
 * the text to write and how read text is shown, and this base turns on foreground dispatch while
 * the screen is resumed. Each tag intent reaches onNewIntent, which stores the tag id and picks
 * original reset, reset, write or read from three flags, in that order of priority. The chosen
 * operation runs through NFCManager on a background thread, and its outcome returns to the UI
 * thread as a Snackbar. Each flag is cleared when its operation finishes or when the pending
 * prompt is cancelled, and escribir is also cleared on stop.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.NFCManager;
import com.draritra.toolboxchile.daemon.NFCManager.Resultado;
import com.draritra.toolboxchile.utils.ThemeUtils;

import java.nio.charset.Charset;

/** Actividad base para metodo comun de NFC
 */
public abstract class NfcActivityBase extends AppCompatActivity {
    /**
     * Holds this instance; the worker thread posts its results through it and skips the UI step
     * when it is null.
     */
    private Activity activity;
    /**
     * Pending-write prompt; it is built in onCreate only when getFabView returns a button, and
     * dismissDialog and onPause close it.
     */
    Snackbar sb;

    /**
     * When true, the next tag intent writes getText() to the tag instead of reading it.
     */
    private boolean escribir;
    private FloatingActionButton fab;
    private NFCManager nfcMger;
    private String nfcTagId;
    /**
     * ESCRIBIR, LEER, RESET and RESET_ORIGINAL are the operation codes that both switches in
     * leerEscribirTag branch on, so each must be distinct.
     */
    public final int ESCRIBIR = 100;
    private static final int RESET = 300;
    private static final int RESET_ORIGINAL = 400;
    private static final String TAG = "NfcActivityBase";
    /**
     * The same charset encodes written text and decodes read bytes, so text written here reads
     * back unchanged.
     */
    private Charset charset = Charset.forName("UTF-8");
    protected abstract FloatingActionButton getFabView();
    public static final String CTO = "CTO";
    /**
     * These two flags are checked before escribir in onNewIntent, so a pending reset wins over a
     * pending write.
     */
    private boolean resetear = false;
    private boolean resetear_original = false;
    public final int LEER =200;
    protected abstract Button getButtonDropView();


    protected abstract void textToView(String s);

    protected abstract void nfcRead(Intent intent);

    protected abstract void showSnack(String s, boolean b, int duration);

    protected abstract boolean dispach();

    protected abstract Activity getChildActivity();

    protected abstract boolean checkIfOK();

    protected abstract String getText();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_base);
        activity = this;
        // The manager is bound to the subclass's activity, which it uses for dispatch and tag I/O.
        nfcMger = new NFCManager(getChildActivity());
        fab = getFabView();
        if(fab!=null) {
            // The prompt stays up until a tag is handled or the user cancels; Cancelar clears all
            // three mode flags, so the next tag is only read.
            sb = Snackbar.make(fab, "Acerque el equipo al tag", Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(Color.RED)
                    .setAction("Cancelar", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            escribir = false;
                            resetear = false;
                            resetear_original = false;
                        }
                    });
            // Write mode is armed only when the subclass's checkIfOK passes; otherwise the click
            // does nothing.
            fab.setOnClickListener((_v) -> {
                if(this.checkIfOK()) {
                    escribir = true;
                    sb.show();
                }
            });
        }
    }
    /**
     * Arms write mode directly, without the checkIfOK gate that the fab click uses.
     */
    public void writeCtoTag ()
    {
        escribir = true;
        sb.show();
    }
    //--------- Lecturas de TAG-----------------//
    private void setNfcTagId(String id ){
        nfcTagId = id;
    }
    public String getNfcTagId(){
        return nfcTagId;
    }

    /**
     * Verifies NFC and enables dispatch. Unsupported hardware gets a short notice. A disabled
     * adapter gets a lasting prompt whose action opens the NFC settings on API 16 and up, or the
     * wireless settings on older releases.
     */
    private void checkNfc(){
        try {
            nfcMger.verifyNFC();
            nfcMger.enableDispatch();
        } catch (NFCManager.NFCNotSupported nfcNotSupported) {
            Snackbar.make(fab,"NFC not soportado",  Snackbar.LENGTH_LONG ).show();
        } catch (NFCManager.NFCNotEnabled nfcNotEnabled) {
            final Snackbar sb = Snackbar.make(fab,"NFC no habilitado", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Habilitar", new View.OnClickListener() {
                        @Override public void onClick(View v)
                        {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                startActivity(intent);
                            }
                        }
                    })
                    .setActionTextColor(Color.RED);
            sb.show();
        }
    }

    @Override
    public void onResume(){
        // Dispatch is enabled here and disabled in onPause, so tag intents reach this activity
        // only while it is in the foreground.
        checkNfc();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the write prompt so it does not remain while the screen is paused.
        if(sb!=null && sb.isShown())
            sb.dismiss();
        nfcMger.disableDispatch();
    }

    @Override
    protected void onStop() {
        // Leaving the screen cancels a pending write, so a tag seen after returning is read, not
        // written.
        escribir = false;
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Intents without an action are ignored. Every tagged intent goes to the subclass's
        // nfcRead first, then through the operation below. Any exception, such as one raised when
        // the id extra is missing, is only printed.
        if (intent.getAction() != null) {
            nfcRead(intent);
            try {
                Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                setNfcTagId(readTagId(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)));
                if (resetear) {
                    leerEscribirTag(null, nfcTag, RESET);
                }else{
                    if (resetear_original){
                        leerEscribirTag(null, nfcTag, RESET_ORIGINAL);
                    }else{
                        if (escribir) {
                            leerEscribirTag(getText(), nfcTag, ESCRIBIR);
                            // The prompt closes as soon as the write thread starts, before the
                            // write has finished.
                            dismissDialog();
                        } else {
                            leerEscribirTag(null, nfcTag, LEER);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Masks each byte to its unsigned value and pads it to two hex digits, then uppercases the
     * result. For example, bytes {0x04, 0xA1} give "04" + "a1", which becomes "04A1". An empty
     * array gives "".
     */
    private String readTagId(byte[] myNFCID) {
        String s = new String();
        String tmp;
        for(int i = 0; i < myNFCID.length; i++) {
            tmp = Integer.toHexString(myNFCID[i] & 0xFF);
            if(tmp.length() == 1)
                tmp = "0" + tmp;
            s += tmp;
        }
        if(s.isEmpty())
            return "";
        return s.toUpperCase();
    }

    public void procesarTag(Tag nfcTag){
        leerEscribirTag(null, nfcTag, LEER);
    }
    /**
     * Realiza la lectura, o la escritura o resetea el TAG
     * @param data
     * @param nfcTag
     * @param operation
     */
    private synchronized void leerEscribirTag (final String data, final Tag nfcTag, final int operation){
        // The method returns once the thread has started, so tag I/O runs off the calling thread
        // and only the result handling is posted back through runOnUiThread.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // The result starts as a failure, so a write with null data is reported as failed.
                Resultado res = new Resultado();
                res.setSuccess(false);
                String miData="";
                switch (operation){
                    case ESCRIBIR:
                        if(data != null)
                            res = nfcMger.write(nfcTag, data.getBytes(charset), true);
                        break;
                    case LEER:
                        res = nfcMger.readData(nfcTag, true);
                        // Stored text counts as valid only when a '#' appears after position 0,
                        // and the part before it is kept. "ABC#xyz" yields "ABC", while "#ABC" or
                        // text without '#' marks the read failed and leaves miData empty.
                        if (res.getData().length >0 ){
                            String s = new String(res.getData(),charset);
                            if (s.indexOf("#")>0){
                                miData = s.substring(0, s.indexOf("#"));
                            }else
                                res.setSuccess(false);
                        }
                        break;
                    case RESET:
                        res = nfcMger.resetData(nfcTag, true);
                        break;
                    case RESET_ORIGINAL:
                        res = nfcMger.resetData(nfcTag, false);
                        break;

                }
                if(activity == null) return;

                final String finalMiData = miData;
                final Resultado finalRes = res;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String success = "";
                        String failure = "";
                        switch (operation) {
                            case ESCRIBIR:
                                success = "Se escribió el TAG!";
                                // The manager's error text is shown when it has one; otherwise a
                                // generic retry message is used.
                                failure = finalRes.getError().isEmpty() ? "al escribir el TAG, intente nuevamente" : finalRes.getError();
                                escribir = false;
                                // Only a successful write is forwarded through sendDataMQ.
                                if (finalRes.isSuccess())
                                    sendDataMQ(data);
                                break;
                            case LEER:
                                success = "Se leyó el TAG!";
                                // An empty extracted value, including the no-'#' case above,
                                // produces the "empty tag" failure text. Otherwise the value is
                                // handed to the subclass's textToView.
                                if (finalMiData.equals("")) {
                                    success="";
                                    failure = "al leer el TAG, se encuentra vacío";
                                }
                                else {
                                    textToView(finalMiData);
                                    failure = finalRes.getError().isEmpty() ? "al leer el TAG, intente nuevamente" : finalRes.getError();
                                }
                                break;
                            case RESET:
                                success = "Se reseteó el TAG!";
                                failure = finalRes.getError();
                                resetear = false;
                                break;
                            case RESET_ORIGINAL:
                                success = "Se reseteó el TAG!";
                                failure = finalRes.getError();
                                resetear_original = false;
                                break;
                        }
                        // Outcomes are shown only when a fab exists. Both kinds of message stay
                        // until their OK action, which only closes them, is tapped.
                        if(fab!=null) {
                            if (finalRes.isSuccess()) {
                                Snackbar.make(fab,
                                        success, Snackbar.LENGTH_INDEFINITE)
                                        .setAction("OK", new View.OnClickListener() {
                                            @Override public void onClick(View v) {}
                                        }).show();
                            } else {
                                Snackbar.make(fab,
                                        "Ocurrió un error " + failure, Snackbar.LENGTH_INDEFINITE)
                                        .setAction("OK", new View.OnClickListener() {
                                            @Override public void onClick(View v) {}
                                        })
                                        .setActionTextColor(Color.RED)
                                        .show();
                            }
                        }
                    }
                });
            }
        });
        th.start();
    }
    private void sendDataMQ(String tagData){
        // Only a DropTagActivity subclass gets its sendData called; for any other subclass this
        // does nothing.
        if (getChildActivity() instanceof DropTagActivity)
            ((DropTagActivity)getChildActivity()).sendData();
    }
    /**
     * Closes the pending-write prompt if it is showing; the write path in onNewIntent calls it.
     */
    public void dismissDialog()
    {
        if(sb!=null && sb.isShown())
            sb.dismiss();
    }
}
