/*
 * Shows and edits a CTO record, tagging it with a QR code and writing it to an NFC tag, with
 * lifecycle and NFC hooks supplied to the NfcActivityBase base class. The form is filled either
 * from the launching intent's extras or from a tag payload parsed in textToView. checkIfOK saves
 * only after a QR code is captured and the device's GPS position lies within the configured fence
 * around the CTO coordinates. saveQRCode runs SaveQRCodeTask, and an "OK" result hands over to the
 * base class's writeCtoTag. getText builds the pipe-separated payload that textToView splits back
 * apart. A shared StatusTracker and the static ctoActivity and DropTagActivity.dropActivity
 * references coordinate this screen with the drop tag screen.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.MyLocationListener;
import com.draritra.toolboxchile.tasks.SaveQRCodeTask;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.StatusTracker;

import java.util.regex.Pattern;

public class CtoTagActivity extends NfcActivityBase {
    private static final String TAG = "CtoActivityTag";
    private TextView txtTitleNfc;
    private EditText txtCalleCto;
    private EditText txtNumeroCto;
    private TextView txtCodigoCto;
    private TextView txtCtoCto;
    private TextView txtOLTCto;
    private TextView txtPONCto;
    private String cto_lat;
    private String cto_long;
    private LinearLayout form_cto;
    private String siteCode;
    private String siteRegionCode;
    private String cableCode;
    private String equipmentType;
    private ImageButton btn_captureQR;
    private EditText codigo_qr;
    private TabLayout tab_layout;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance, so
     * destroying an older instance never wipes a newer one's reference.
     */
    public static Activity ctoActivity;
    private Globales globales;
    private MyLocationListener gps;

    /**
     * Singleton shared with other screens; statuses are keyed by a name, here TAG on pause and
     * "DropActivity" on create.
     */
    private StatusTracker mStatusTracker = StatusTracker.getInstance();
    /**
     * Raw tag payload last shown in the form; empty until extras or a tag supply one.
     */
    private String scanData = "";
    private Context mContext;
    private FloatingActionButton save_cto;
    /**
     * Extra key under which the raw payload travels between this screen and DropTagActivity.
     */
    public static final String NFC_DATA = "NFC_DATA";

    /** Called when the activity is first created. */
    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        Toolbar toolbar = findViewById( R.id.nfcToolbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setDisplayShowTitleEnabled( false );
        getSupportActionBar().setHomeButtonEnabled( true );

        globales = (Globales) getApplicationContext();
        mContext = this;
        Tag tag = null;
        ctoActivity = this;

        // If the drop screen recorded itself as paused and its instance still exists, it is
        // finished, so this screen replaces it.
        String status = mStatusTracker.getStatus( "DropActivity" );

        if ( !status.isEmpty() &&  status.equals( "Paused" ) && DropTagActivity.dropActivity != null ){
            DropTagActivity.dropActivity.finish();
        }

        txtTitleNfc = findViewById( R.id.txtTitleNfc );
        txtTitleNfc.setTextSize( 20 );
        txtTitleNfc.setTypeface( Typeface.DEFAULT );
        txtTitleNfc.setText( "Tag CTO" );

        form_cto = findViewById( R.id.form_cto );
        form_cto.setVisibility( View.VISIBLE );

        txtCtoCto = findViewById( R.id.txtCtoCto );
        txtCodigoCto = findViewById( R.id.txtCodigoCto );
        txtOLTCto = findViewById( R.id.txtOLTCto );
        txtPONCto = findViewById( R.id.txtPONCto );

        txtCalleCto = findViewById( R.id.txtCalleCto );
        txtNumeroCto = findViewById( R.id.txtNumeroCto );

        codigo_qr = findViewById( R.id.etCodigoQR );

        // Every extra defaults to "", so a missing key yields an empty field rather than null.
        Bundle params = getIntent().getExtras();
        if ( params != null ){
            scanData = params.getString( NFC_DATA, "" );

            txtCtoCto.setText( params.getString( "cto_id", "" ) );
            txtCodigoCto.setText( params.getString( "cto_codigo", "" ) );
            txtOLTCto.setText( params.getString( "cto_olt", "" ) );
            txtPONCto.setText( params.getString( "cto_pon", "" ) );
            siteRegionCode = params.getString( "siteRegionCode", "" );
            siteCode = params.getString( "eq_co_code" , "" );
            cableCode = params.getString( "cableCode", "" );
            equipmentType = params.getString( "equipmenType", "" );
            // The placeholder "Sin informacion" for street and number is shown as empty, leaving
            // the field for the user to fill in.
            txtCalleCto.setText( ( ( params.getString( "cto_calle", "" ).equals( "Sin informacion" ) )? "" : params.getString( "cto_calle", "" ) ) );
            txtNumeroCto.setText( ( ( params.getString( "cto_num", "" ).equals( "Sin informacion" ) )? "" : params.getString( "cto_num", "" ) ) );
            cto_lat = params.getString( "cto_lat", "" );
            cto_long = params.getString( "cto_long", "" );
            codigo_qr.setText( params.getString( "cto_qr", "" ) );

            // Present when the activity was started by an NFC dispatch; the tag is processed only
            // after the form views are bound.
            tag = getIntent().getParcelableExtra( NfcAdapter.EXTRA_TAG );
        }

        // The save button stays visible only for NFC profile "1".
        if (!globales.getNFCProfile().equals("1")) {
            getFabView().setVisibility( View.GONE );
        }

        // scanData is cleared before processing so the payload from extras does not stand in for
        // the tag just read.
        if ( tag != null ){
            scanData = "";
            procesarTag( tag );
        }



        // The scan result comes back through onActivityResult, which writes it into codigo_qr.
        btn_captureQR = findViewById( R.id.btn_captureQR );
        btn_captureQR.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callZXing( v );
                    }
                }
        );
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read back by the drop screen's own tracker check, as this screen does with
        // "DropActivity" in onCreate.
        mStatusTracker.setStatus( TAG, "Paused" );
    }

    /**
     * Left empty; this screen reacts to tags through procesarTag and textToView instead.
     */
    @Override
    protected void nfcRead( Intent intent ){
    }

    @Override
    protected boolean checkIfOK(){

        String qr = codigo_qr.getText().toString().trim();
        String oltId = txtOLTCto.getText().toString().trim();
        String ponId = txtPONCto.getText().toString().trim();
        String eq_address = txtCalleCto.getText().toString().trim();
        String eq_add_number = txtNumeroCto.getText().toString().trim();
        // Street and number are joined with ", "; for example street "Los Olmos" with an empty
        // number gives "Los Olmos, ", and two empty fields give ", ", which becomes "?".
        String eq_cust_add = ( (eq_address.equals("")) ? "": eq_address ) + ", " + ( (eq_add_number.equals("")) ? "": eq_add_number );
        if (eq_cust_add.equals(", ")){
            eq_cust_add = "?";
        }
        String cto_id = txtCtoCto.getText().toString().trim();
        String cto_codigo = txtCodigoCto.getText().toString().trim();

        boolean cancel = false;
        Animation shake = AnimationUtils.loadAnimation( this, R.anim.temblor );

        // Without a QR code nothing is saved; the field shows an error and shakes.
        if ( qr.isEmpty() ) {
            codigo_qr.requestFocus();
            codigo_qr.setError( "Capture el código QR" );
            codigo_qr.startAnimation( shake );
        }else{

            // cto_lat and cto_long must hold numeric text here, since parseDouble throws on empty
            // or non-numeric strings.
            gps = new MyLocationListener( mContext );
            double currentLatitude = gps.getLatitude();
            double currentLongitude = gps.getLongitude();
            double distInMetro;
            distInMetro = Funciones.vincentyGreatCircleDistance( currentLatitude, currentLongitude, Double.parseDouble( cto_lat ), Double.parseDouble( cto_long ) );
            // The Vincenty distance in metres is compared with the fence radius held in Globales;
            // a position exactly on the radius still passes.
            if( distInMetro <= globales.getCercoTagCto() ){

                // Longitude is passed before latitude, matching saveQRCode's parameter order.
                saveQRCode( String.valueOf( currentLongitude ),
                        String.valueOf( currentLatitude ),
                        oltId, ponId, eq_cust_add, cto_long, cto_lat, siteRegionCode,
                        siteCode, cableCode, cto_id, equipmentType, cto_codigo, qr
                );
            }else{
                Funciones.makeAlert( mContext, "Fuera del cerco", "Para grabar el Tag necesita estar dentro de un radio de 500 metros de la CTO", true ).show();
            }
        }

        return cancel;
    }

    private void saveQRCode( String longitud, String latitud, String cto_idOLT, String cto_idPon,
                             String eq_cust_add, String eq_long, String eq_lat, String siteRegionCode,
                             String siteCode, String cableCode, String cto_id, String equipmentType,
                             String cto_codigo, String qrCode ){

        // The non-cancelable dialog blocks input until the task's callback dismisses it.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage( "Guardando código QR" );
        dialog.show();

        new SaveQRCodeTask(
                this,
                longitud,
                latitud,
                cto_idOLT,
                cto_idPon,
                eq_cust_add,
                eq_long, eq_lat,
                siteRegionCode,
                siteCode,
                cableCode,
                cto_id,
                equipmentType,
                cto_codigo,
                qrCode,
                (resultCode, payload, message) -> {

                    if ( dialog.isShowing() ) dialog.dismiss();

                    // "OK" writes the tag, and "-1" offers a retry. "NOK" and any other code show
                    // the server message as an error.
                    switch ( resultCode ) {
                        case "OK" :
                            // Only after the server accepts the QR code is the tag written,
                            // through the base class.
                            super.writeCtoTag();
                            break;
                        case "NOK" :
                            Funciones.makeErrorAlert( mContext, message, true ).show();
                            break;
                        case "-1" :
                            Funciones.makeAlert(mContext,
                                    "Atención",
                                    message,
                                    false)
                                    .setPositiveButton(
                                            getString(R.string.action_retry),
                                            (dialog1, which) -> {
                                                dialog1.dismiss();
                                                // A retry repeats the whole call with the same
                                                // arguments, so a new progress dialog and a new task
                                                // are created.
                                                saveQRCode(
                                                        longitud, latitud, cto_idOLT, cto_idPon,
                                                        eq_cust_add, eq_long, eq_lat, siteRegionCode,
                                                        siteCode, cableCode, cto_id, equipmentType,
                                                        cto_codigo, qrCode
                                                );
                                            })
                                    .setNegativeButton(
                                            getString(R.string.action_close),
                                            (dialog12, which) -> {
                                                dialog12.dismiss();
                                            })
                                    .create().show();
                            break;
                        default:
                            Funciones.makeErrorAlert( mContext, message, true ).show();
                    }
                }
        ).execute();
    }

    @Override
    protected FloatingActionButton getFabView() {
        // Also stores the button in save_cto, which showSnack uses as its anchor, so this must run
        // before any snackbar is shown.
        save_cto = findViewById( R.id.fab );
        return save_cto;
    }

    @Override
    protected Button getButtonDropView(){
        // This screen has no drop button.
        return null;
    }

    @Override
    protected void showSnack( String mensaje, boolean control, int conta ) {
        // control and conta are not used; the snackbar stays until its "OK" action, whose empty
        // listener simply lets the click dismiss it.
        Snackbar snackbar = Snackbar
                .make( save_cto, mensaje, Snackbar.LENGTH_INDEFINITE )
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                })
                .setActionTextColor( Color.RED );
        snackbar.show();
    }

    @Override
    protected String getText( ){

        // Field order here is the order textToView reads back by index: id, code, OLT, PON,
        // street, number, QR, lat, long, region, site, cable, equipment type. For example, id "12"
        // and code "A7" begin the string "12|A7|...".
        String datos = String.format( "%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
                txtCtoCto.getText().toString(),
                txtCodigoCto.getText().toString(),
                txtOLTCto.getText().toString(),
                txtPONCto.getText().toString(),
                txtCalleCto.getText().toString(),
                txtNumeroCto.getText().toString(),
                codigo_qr.getText().toString(),
                cto_lat,
                cto_long,
                siteRegionCode,
                siteCode,
                cableCode,
                equipmentType + "#    "
        );
        if ( datos != null ){
            datos.replace( "#", "" );
        }
        return datos;
    }

    @Override
    protected boolean dispach ( ){
        return true;
    }

    @Override
    protected void textToView(String scan){

        scanData = scan;

        // Pattern.quote is needed because split takes a regex and a bare "|" would match the empty
        // string. Java's split also drops trailing empty strings, so "a|b||" yields only two
        // fields.
        String[] fields = scanData.trim().split( Pattern.quote( "|" ) );

        // Twelve or more fields are read as a CTO payload; the thirteenth, the equipment type, is
        // optional and read through fieldAt.
        if ( fields.length > 11 ) {

            txtCtoCto.setText( fields[ 0 ] );
            txtCodigoCto.setText( fields[ 1 ] );
            txtOLTCto.setText( fields[ 2 ] );
            txtPONCto.setText( fields[ 3 ] );
            txtCalleCto.setText( fields[ 4 ] );
            txtNumeroCto.setText( fields[ 5 ] );
            codigo_qr.setText( fields[ 6 ] );
            cto_lat = fields[ 7 ];
            cto_long = fields[ 8 ];
            siteRegionCode = fields[ 9 ];
            siteCode = fields[ 10 ];
            cableCode = fields[ 11 ];
            equipmentType = fieldAt( fields, 12 );

        }else{
            /* No puede ser este Tag */
            startActivity(
                    new Intent( CtoTagActivity.this, DropTagActivity.class ).putExtra( NFC_DATA, scanData ).putExtra( "phone_number", fieldAt( fields, 0 ) )
                            .putExtra( "distancia_drop", fieldAt( fields, 1 ) )
                            .putExtra( "calle", fieldAt( fields, 2 ) )
                            .putExtra( "comuna", fieldAt( fields, 3 ) )
                            .putExtra( "piso", fieldAt( fields, 4 ) )
                            .putExtra( "dpto", fieldAt( fields, 5 ) )
                            .putExtra( "puerto_drop", fieldAt( fields, 6 ) )
                            .putExtra( "fiberAssigned", fieldAt( fields, 7 ) )
                            .putExtra( "ctoEquipmentCode", fieldAt( fields, 8 ) )
                            .putExtra( "isTagRead", true )
            );
            finish();
        }

    }

    private static String fieldAt( String[] fields, int index ){
        // Out-of-range indexes give "" instead of throwing; for a three-field array, index 5
        // returns "".
        return ( index >= 0 && index < fields.length ) ? fields[ index ] : "";
    }

    public void callZXing( View v ){
        // Scans every barcode format with camera 0, with no beep and with the barcode image kept.
        // The result arrives in onActivityResult.
        IntentIntegrator scanIntegrator = new IntentIntegrator( this );
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        scanIntegrator.setPrompt("Escaneando...");
        scanIntegrator.setCameraId( 0 );
        scanIntegrator.setBeepEnabled( false );
        scanIntegrator.setBarcodeImageEnabled( true );
        scanIntegrator.initiateScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mStatusTracker.clear();
        if (ctoActivity == this)
            ctoActivity = null;
    }

    @Override
    protected Activity getChildActivity(){
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for requests that did not come from the scanner; those
        // go to the superclass.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();
            // Null contents mean the user backed out of the scanner, so the current QR field is
            // left unchanged.
            if( scanContent == null ) {
                Toast.makeText( this, "Escaneo Cancelado", Toast.LENGTH_LONG ).show();
            }else{
                codigo_qr.setText( scanContent );
            }
        }else{
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
