package com.draritra.toolboxchile.ui.main;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.MyLocationListener;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.meu_customer.gps.SendCoordsService;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.utils.Funciones;

/**
 * Holds the Activity that all fragment swaps, content queries and coordinate-service calls go
 * through.
 */
public class MainViewModel extends ViewModel {
    private Activity activity;
    private Context mContext;
    private Globales glob;
    private String IMEI;
    private MyLocationListener mL;

    /**
     * The context must be an Activity whose application object is a Globales, or the casts throw
     * ClassCastException. The location listener is built here, so getLatitude and getLongitude
     * rely on the constructor having run.
     */
    MainViewModel(Context context) {
        this.mContext = context;

        activity = (Activity) context;
        glob = (Globales) context.getApplicationContext();
        IMEI = Funciones.getDeviceIMEI(context);

        initLocationListener();
    }

    /**
     * Swaps whatever sits in fragment_place. With addToBackStack true the transaction goes on the back
     * stack as "Toolbox", so Back restores the previous fragment. With false the previous fragment
     * is discarded. The context must be an AppCompatActivity.
     */
    public void selectFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fragTra = ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction();
        if (addToBackStack)
            fragTra.addToBackStack("Toolbox");

        ((AppCompatActivity) mContext).getSupportActionBar().show();
        fragTra.replace(R.id.fragment_place, fragment).commit();
    }

    /**
     * Reads in two steps: the newest Liv row id, then the newest detail row whose id_liv_app
     * equals it. Returns null when the Liv table has no rows, or the newest has no detail row.
     */
    public LivResponse getLivResponse() {
        LivResponse livResponse = null;

        // Obtenemos el LIV apps primero
        ContentResolver contentResolver = activity.getContentResolver();
        Cursor cursorLiv = contentResolver.query(Contract.Liv.CONTENT_URI, new String[]{BaseColumns._ID},  // Select the row id Column
                null, // Return all rows
                null,
                BaseColumns._ID + " DESC LIMIT 1"); // El último registro que insertamos

        cursorLiv.moveToFirst();

        if (cursorLiv.getCount() > 0) {
            // Debemos obtener el LIV Details desde el Liv local
            long idLivApp = cursorLiv.getInt(cursorLiv.getColumnIndex(BaseColumns._ID));

            // Recuperamos el LIV Details desde la BBDD
            Cursor cursorLivDetails = contentResolver.query(Contract.LivDetail.CONTENT_URI,
                    new String[]{"response"},  // Select the LIV Json column
                    "id_liv_app = ?",
                    new String[]{String.valueOf(idLivApp)},
                    BaseColumns._ID + " DESC LIMIT 1"); // El último registro que insertamos

            // A Liv row without a detail row yet gives a null JSON string.
            String livResponseJson = cursorLivDetails.moveToFirst() ? cursorLivDetails.getString(cursorLivDetails.getColumnIndex("response")) : null;

            Gson gson = new Gson();
            // Gson maps the stored JSON onto LivResponse. A null JSON string gives a null result.
            livResponse  = gson.fromJson(livResponseJson, LivResponse.class);

            return livResponse;
        } else {
            return livResponse;
        }
    }

    public void initLocationListener() {
        mL = new MyLocationListener(mContext);
    }

    /**
     * Formats the listener's current location with String.valueOf, so a latitude of -33.5 becomes
     * "-33.5".
     */
    public String getLatitude() {
        return String.valueOf(mL.location.getLatitude());
    }

    public String getLongitude() {
        return String.valueOf(mL.location.getLongitude());
    }

    /**
     * Starts SendCoordsService only when it is not already running, so repeated calls never start
     * it twice. The instance is created only to obtain its class. The active flag is set before
     * the service starts.
     */
    public void iniciarGeoReferenciacion() {
        SendCoordsService service = new SendCoordsService();
        Intent intent = new Intent(mContext, service.getClass());

        if (!Funciones.isMyServiceRunning(mContext, service.getClass())) {
            glob.setMeuCustomerActive(true);
            mContext.startService(intent);
        }
    }

    /**
     * Mirrors iniciarGeoReferenciacion. It acts only when the service is running, clearing the
     * active flag and then stopping it.
     */
    public void detenerGeoReferenciacion() {
        SendCoordsService service = new SendCoordsService();
        Intent intent = new Intent(mContext, service.getClass());

        if (Funciones.isMyServiceRunning(mContext, service.getClass())) {
            glob.setMeuCustomerActive(false);
            mContext.stopService(intent);
        }
    }

    /**
     * Follows the same lookup as getLivResponse but has no empty-table branch. It assumes at least
     * one Liv row and a matching detail row.
     */
    private LivResponse getLastLivResponse() {
        // Obtenemos el LIV apps primero
        ContentResolver contentResolver = activity.getContentResolver();
        Cursor cursorLiv = contentResolver.query(Contract.Liv.CONTENT_URI, new String[]{BaseColumns._ID},  // Select the row id Column
                null, // Return all rows
                null,
                BaseColumns._ID + " DESC LIMIT 1"); // El último registro que insertamos

        cursorLiv.moveToFirst();

        // Debemos obtener el LIV Details desde el Liv local
        long idLivApp = cursorLiv.getInt(cursorLiv.getColumnIndex(BaseColumns._ID));

        // Recuperamos el LIV Details desde la BBDD
        Cursor cursorLivDetails = contentResolver.query(Contract.LivDetail.CONTENT_URI,
                new String[]{"response"},  // Select the LIV Json column
                "id_liv_app = ?",
                new String[]{String.valueOf(idLivApp)},
                BaseColumns._ID + " DESC LIMIT 1"); // El último registro que insertamos

        cursorLivDetails.moveToFirst();

        String livResponseJson = cursorLivDetails.getString(cursorLivDetails.getColumnIndex("response"));

        Gson gson = new Gson();
        LivResponse livResponse = gson.fromJson(livResponseJson, LivResponse.class);

        cursorLivDetails.close();
        return livResponse;
    }
}
