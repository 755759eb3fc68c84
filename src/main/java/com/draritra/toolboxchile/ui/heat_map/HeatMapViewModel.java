/*
 * Supplies the heat-map screen with helpers it calls step by step: environment checks (location
 * providers, runtime permissions, Wi-Fi link, band and configured network), drawing of marker,
 * blurred heat-spot and zone-label bitmaps, and content-provider access to saved records. Saved
 * points and zone labels share one record table. Rows named "ZoNaS" carry the zone labels, and
 * every other row is one measured point with its marker bitmap stored as a blob. Signal
 * thresholds, minimum point spacing and network names are read from the Globales application
 * object, so each check that reads them needs a context whose application is Globales. The only
 * shared state is the static colour table used for heat spots.
 */
package com.draritra.toolboxchile.ui.heat_map;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.wifidesign.objects.PointBitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class HeatMapViewModel extends ViewModel {

    // Colores para el MAePA DE CALOR
    private static final int[] colors = new int[]{
            // Rojo
            Color.rgb(244, 67, 54),
            // Amarillo
            Color.rgb(255, 235, 59),
            // Amarillo
            Color.rgb(255, 235, 59),
            // Amarillo
            Color.rgb(255, 235, 59),
            // Verde
            Color.rgb(0, 150, 136)
    };



    ////////////  FUNCIONES PARA VALIDACIÓN DE ERRORES  ///////////////////

    public void locationEnabled(Context mContext){
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // A provider query that throws is logged and counted as disabled, so the prompt appears
        // only when neither GPS nor network location could be confirmed on.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!gps_enabled && !network_enabled) {
            // Accepting opens the system location settings. Nothing here checks the providers
            // again afterwards, so the caller must call this again to learn the new state.
            Funciones.makeAlert(mContext,null, mContext.getResources().getString(R.string.active_location), false)
                    .setPositiveButton(mContext.getResources().getString(R.string.action_accept), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            })
                    .show();
        }
    }

    /**
     * Requests, in one batch, only those of the seven permissions that are not yet granted, and
     * then returns false so the caller waits for the permission result instead of proceeding. It
     * returns true only when all seven are already granted.
     */
    public boolean checkAndRequestPermissions(Activity activity, Context mContext) {
        int READ_PHONE_STATE = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
        int COARSE_LOCATION = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        int FINE_LOCATION = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        int READ_STORAGE = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        int WRITE_STORAGE = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int CAMERA_PERMISSION = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        int WIFI_STATE = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_WIFI_STATE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (READ_PHONE_STATE != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);

        if (COARSE_LOCATION != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (FINE_LOCATION != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (READ_STORAGE != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (WRITE_STORAGE != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (CAMERA_PERMISSION != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.CAMERA);

        if (WIFI_STATE != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);

        if (!listPermissionsNeeded.isEmpty()) {
            // REQUEST_ID_MULTIPLE_PERMISSIONS is what the activity's permission-result callback must match.
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), HeatMapFragment.REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    public void deleteData(Activity activity){
        // No selection is passed, so every row is deleted, both the point rows and the "ZoNaS"
        // label row.
        activity.getContentResolver().delete(Contract.Record.CONTENT_URI, null, null);
    }

    ////////////  FUNCIONES PARA CREAR IMAGENES Y LUEGO CONVERTIR A BITMAP  ///////////////////

    public Bitmap createImageRounded(int bitmapWidth, int bitmapHeight,
                                     String text, int level, int rssi) {

        // Layout is in fixed pixels around the bitmap centre and is not scaled by density: a grey
        // disc of radius 20, the label 6 px below centre in white, "LEVEL" 24 px above centre in
        // white and "RSSI" 55 px below centre in black. With a 100 px tall bitmap the RSSI
        // baseline falls at y=105 and is cut off, so the bitmap needs more than about 110 px of
        // height.
        Bitmap lbmpImage = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(lbmpImage);



        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.GRAY);

        canvas.drawCircle(lbmpImage.getWidth()/2, lbmpImage.getHeight()/2, 20, mPaint);


        Paint mPaint2 = new Paint();
        mPaint2.setColor(Color.WHITE);
        mPaint2.setTextSize(18);
        mPaint2.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(text, lbmpImage.getWidth()/2, lbmpImage.getHeight()/2+6, mPaint2);


        Paint mPaint3 = new Paint();
        mPaint3.setColor(Color.BLACK);
        mPaint3.setTextSize(26);
        mPaint3.setTextAlign(Paint.Align.CENTER);

        canvas.drawText("RSSI: "+rssi, lbmpImage.getWidth()/2, lbmpImage.getHeight()/2+55, mPaint3);

        Paint mPaint4 = new Paint();

        mPaint4.setColor(Color.WHITE);
        mPaint4.setTextSize(22);
        mPaint4.setTextAlign(Paint.Align.CENTER);

        canvas.drawText("LEVEL: "+level, lbmpImage.getWidth()/2, lbmpImage.getHeight()/2-24, mPaint4);

        return lbmpImage;
    }


    public Bitmap createImageBlur(Context mContext, int bitmapWidth, int bitmapHeight,
                                  float canvasX, float canvasY, float radio, int color) {

        // Draws one translucent circle on an otherwise transparent scratch bitmap and returns a
        // blurred copy of it, not the scratch bitmap itself.
        Bitmap lbmpImage = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(lbmpImage);

        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        // The colour index picks from the static table: 0 is red, 1 to 3 are the same yellow and 4
        // is teal green. Any value outside 0..4 throws ArrayIndexOutOfBoundsException.
        mPaint.setColor(colors[color]);
        // setAlpha must follow setColor, because setColor replaces the alpha with the colour's own
        // opaque alpha. An alpha of 100 out of 255 leaves the spot about 39% opaque, so
        // overlapping spots blend.
        mPaint.setAlpha(100);
        canvas.drawCircle(canvasX, canvasY, radio, mPaint);

        // A RenderScript context is created and destroyed on every call, so each spot pays that
        // setup cost but leaves no context behind.
        RenderScript rs = RenderScript.create(mContext, RenderScript.ContextType.NORMAL);

        Bitmap outputBitmap = Bitmap.createBitmap(lbmpImage.getWidth(), lbmpImage.getHeight(), lbmpImage.getConfig());
        Allocation mInAllocation = Allocation.createFromBitmap(rs, lbmpImage);
        Allocation mOutAllocation = Allocation.createTyped(rs, mInAllocation.getType());

        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // 25 is the largest radius ScriptIntrinsicBlur accepts. The blur spreads colour up to 25
        // px past the circle, and that spread is clipped when the circle sits near the bitmap
        // edge.
        theIntrinsic.setRadius(25.0f);
        theIntrinsic.setInput(mInAllocation);
        theIntrinsic.forEach(mOutAllocation);
        mOutAllocation.copyTo(outputBitmap);

        rs.destroy();
        return outputBitmap;
    }


    public String bitMapToString(Bitmap bitmap){
        ByteArrayOutputStream baos=new  ByteArrayOutputStream();

        // PNG is lossless and ignores the quality argument, so the bytes match those from
        // bitmapToBytes. Base64.DEFAULT inserts line breaks into long output.
        bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
        byte [] b=baos.toByteArray();

        return Base64.encodeToString(b, Base64.DEFAULT);

    }


    ////////////  FUNCIONES PARA CREAR ZONAS Y LUEGO CONVERTIRLAS EN BITMAP  ///////////////////

    public Bitmap createZona(int bitmapWidth, int bitmapHeight, String text) {
        // Fills the whole bitmap with a blue rounded rectangle (corner radius 10, alpha 200 of
        // 255) and centres the text in white, with its baseline 6 px below the middle.
        Bitmap lbmpImage = Bitmap.createBitmap(bitmapWidth, bitmapHeight,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(lbmpImage);

        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLUE);
        mPaint.setAlpha(200);
        RectF rectF = new RectF(0,0,bitmapWidth+0, bitmapHeight+0);
        canvas.drawRoundRect(rectF, 10, 10, mPaint);

        Paint mPaint2 = new Paint();
        mPaint2.setColor(Color.WHITE);
        mPaint2.setTextSize(26);
        mPaint2.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(text, bitmapWidth/2, bitmapHeight/2+6, mPaint2);

        return lbmpImage;
    }


    //////////////// FUNCIONES PARA MOSTRAR ALGUNOS DIALOGOS EN LA PANTALLA //////////////////

    public void showRestrictionDialog(Context context, String message) {
        // The dialog ignores Back and taps outside it, so the accept button is the only way to
        // close it.
        final Dialog dialog = new Dialog(context);

        // requestWindowFeature has to be called before setContentView, which is why the title is
        // removed first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_heatmap_validacion);
        dialog.setCancelable(false); // Evitar que se cierre con "Atrás"
        dialog.setCanceledOnTouchOutside(false); // Evitar que se cierre al tocar fuera
        // The window layout is set after the content so the dialog spans the full width and is
        // only as tall as its content.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        Button btnAccept = dialog.findViewById(R.id.btnAccept);
        tvMessage.setText(message);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds the same non-cancellable dialog as showRestrictionDialog with an added animated
     * image. The shown dialog is returned so the caller can also dismiss it from code.
     */
    public Dialog showInstructionDialog(Context context, String message, String gifUrl) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_heatmap_instructions);

        dialog.setCancelable(false); // Evitar que se cierre con "Atrás"
        dialog.setCanceledOnTouchOutside(false); // Evitar que se cierre al tocar fuera

        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        ImageView ivIcon = dialog.findViewById(R.id.ivIcon);
        loadGif(context, ivIcon, gifUrl); // Cargar imagen
        TextView tvMessage = dialog.findViewById(R.id.tvMessage);
        Button btnAccept = dialog.findViewById(R.id.btnAccept);

        tvMessage.setText(message);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    /**
     * Glide loads the image asynchronously into the view and shows the progress ring until it
     * arrives.
     */
    private void loadGif(Context context, ImageView imageView, String url) {


        // Crear un indicador de carga personalizado
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        // The ring is started here because a CircularProgressDrawable does not animate until start
        // is called.
        circularProgressDrawable.start();

        Glide.with(context)
                .load(url) // URL del GIF
                .fitCenter()
                .placeholder(circularProgressDrawable) // Indicador de carga mientras la imagen se descarga
                .into(imageView);
    }


    //////////////// FUNCIONES PARA OBTENER DATOS DEL WIFI E IMPRIMIR LOGS //////////////////

    public void writeLog(boolean complete, String msg){
        Funciones.appendHeatmapLog(complete, msg);
    }

    /**
     * getFrequency reports MHz. 2.4 GHz channels lie below 2500 and 5 GHz channels above it, so
     * 2437 gives false and 5180 gives true. Unlike getFrecuency, this method has no exception
     * guard.
     */
    public boolean isGHz5(Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int freq = wifiInfo.getFrequency();
        return freq > 2500;
    }

    /**
     * Returns the current Wi-Fi frequency in MHz, or 0 when reading it throws, so callers get 0
     * when the frequency is unknown.
     */
    public int getFrecuency(Context mContext) {
        try {
            WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            return wifiInfo.getFrequency();

        } catch (Exception e) {
            return 0;
        }
    }





    //////////// FUNCIONES PARA VALIDAR DATOS DEL USUARIO //////////////////////

    public boolean isWifiConnected(Context mContext) {
        ConnectivityManager connManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return mWifi.isConnected();
    }

    public boolean checkFor5GhzWifi(Context mContext) {
        // Returns false only when the device supports 5 GHz but the current link is not on 5 GHz.
        // Devices without 5 GHz support always pass.
        return !Funciones.is5GhzSupported(mContext) || Funciones.isWifi5ghz(mContext);
    }


    /**
     * Accepts a first measurement only if its RSSI reaches the configured minimum for the current
     * band, with the bound inclusive. With a minimum of -70, an rssi of -70 passes and -71 fails.
     */
    public boolean checkFirsPoint(Context mContext, int rssi){

        boolean band= false;

        Globales global = (Globales) mContext.getApplicationContext();
        // Both thresholds are parsed even though only one is used, so a non-numeric value in
        // either setting throws NumberFormatException out of this method.
        int rssiMin5Ghz = Integer.parseInt(global.getRssiMinRouter5Ghz());
        int rssiMin24Ghz = Integer.parseInt(global.getRssiMinRouter24Ghz());


        if(Funciones.isWifi5ghz(mContext)){

            if(rssi<rssiMin5Ghz ){
                band = false;
            }else band = true;

        }else{

            if(rssi<rssiMin24Ghz){
                band = false;
            }else band = true;
        }

        return band;
    }

    /**
     * Rejects a new touch if any saved point lies closer than the minimum on both axes at once,
     * which tests a rectangle rather than a circle. With minimums of 50 and 50 and a saved point
     * at (100,100), a touch at (130,140) is rejected, but (130,160) is accepted because dy is 60.
     * An empty list always returns true.
     */
    public boolean checkClosePoint(Context mContext, List<PointBitmap> pointBitmapList, float x, float y){

        Globales global = (Globales) mContext.getApplicationContext();
        float minimumx = Float.parseFloat(global.getMinimumX());
        float minimumy = Float.parseFloat(global.getMinimumY());

        for (int i = 0; i< pointBitmapList.size(); i++){

            float x2 = pointBitmapList.get(i).getTouchX();
            float y2 = pointBitmapList.get(i).getTouchY();

            float difx= x2-x;
            float dify= y2-y;

            // The differences are made absolute, and since the test is strict, a point exactly at
            // the minimum distance counts as far enough.
            if(difx<0) difx=-1*difx;
            if(dify<0) dify=-1*dify;

            if(difx<minimumx && dify<minimumy){
                return false;
            }
        }
        return true;
    }

    ///////////////// FUNCIONES PARA ACCEDER A VALIDAR DATOS PREVIOS EN LA BASE DE DATOS //////////////////////

    public boolean checkForPreviousData(Context mContext ){

        boolean exists = false;

        try {

            ContentResolver cr =  mContext.getContentResolver();

            // The LIMIT clause is passed in the sort-order argument, so at most one row is
            // fetched. A count above zero means any row exists, whether it is a point row or a
            // label row.
            Cursor cursor = cr.query(Contract.Record.CONTENT_URI,
                    null,
                    null,
                    null,
                    "id_record DESC LIMIT 1");

            if ( cursor.getCount() > 0) {
                exists  = true;
            }

            cursor.close();
            return exists;
        }catch (Exception e){
            // A failed query is logged and reported as "no data".
            e.printStackTrace();
        }

        return exists;
    }

    /**
     * Rebuilds the point list from the stored rows and then deletes those rows, so a second call
     * returns an empty list unless points were saved in between. The "ZoNaS" label row is skipped
     * and kept.
     */
    public ArrayList<PointBitmap> getPreviousData(Context mContext ){

        ArrayList<PointBitmap> pointBitmapList = new ArrayList<>();

        try {
            ContentResolver cr =  mContext.getContentResolver();

            String[] projection = null;

            Cursor cursor = cr.query(Contract.Record.CONTENT_URI,
                    projection,
                    null,
                    null,
                    null);

            if ( cursor.getCount() > 0)
            {

                PointBitmap pointBitmap;

                while (cursor.moveToNext())
                {
                    pointBitmap = new PointBitmap();

                    String recordName = cursor.getString(cursor.getColumnIndex("NAME"));
                    if(!recordName.equals("ZoNaS")){

                        // The marker bitmap is rebuilt from the stored blob through
                        // getImageFromBytes.
                        pointBitmap.setBmNumber(
                                getImageFromBytes(
                                        cursor.getBlob(
                                                cursor.getColumnIndex("point_bitmap"))));
                        // Coordinates and numbers are stored as text and parsed here. A malformed
                        // value throws, which ends the loop and keeps the points read so far.
                        pointBitmap.setTouchX(Float.parseFloat(cursor.getString(cursor.getColumnIndex("x"))));
                        pointBitmap.setTouchY(Float.parseFloat(cursor.getString(cursor.getColumnIndex("y"))));
                        // Radius and frequency are not restored and start at 0.
                        pointBitmap.setRadius(0);
                        pointBitmap.setLevel(Integer.parseInt(cursor.getString(cursor.getColumnIndex("level"))));
                        pointBitmap.setDistance(cursor.getString(cursor.getColumnIndex("distance")));
                        pointBitmap.setRssi(Integer.parseInt(cursor.getString(cursor.getColumnIndex("rssi"))));
                        pointBitmap.setFrequency(0);
                        pointBitmap.setNumber_of_point(cursor.getString(cursor.getColumnIndex("pointnumber")));

                        pointBitmapList.add(pointBitmap);

                    }
                }
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        // The delete runs after the try block, so stored points are removed even when reading
        // failed partway.
        mContext.getContentResolver().delete(Contract.Record.CONTENT_URI, "NAME <> 'ZoNaS'", null);
        return pointBitmapList;
    }

    public byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    private Bitmap getImageFromBytes(byte[] byteArray) {
        // decodeByteArray returns null for bytes it cannot decode.
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    /**
     * Returns the "zone" column of the first "ZoNaS" row, or an empty string when there is no such
     * row or the query fails.
     */
    public String getPreviousLabels(Context mContext ){

        String labels = "";
        try {
            ContentResolver cr =  mContext.getContentResolver();

            String selection = "NAME = 'ZoNaS'";
            String[] projection = null;

            Cursor cursor = cr.query(Contract.Record.CONTENT_URI,
                    projection,
                    selection,
                    null,
                    null);

            if ( cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                labels = cursor.getString(cursor.getColumnIndex("zone"));
            }

            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return labels;
    }



    //////////////// FUNCIONES PARA COMPARAR LA RED CONECTADA CON LA CONFIGURADA //////////////////////

    public boolean checkForCorrectNetwork(Context mContext, String nameNetwork ){

        // With no network names configured, any network is accepted. If a 5 GHz name is set, only
        // that name is compared and the 2.4 GHz name is ignored; otherwise the 2.4 GHz name is
        // required. The match is exact and case-sensitive, so with a 5 GHz name "Lab5" and a 2.4
        // GHz name "Lab", "Lab" is rejected.
        Globales global = (Globales) mContext.getApplicationContext();
        boolean isCorrectNetwork = false;

        if(global.getHeatmapNetwork24Name().isEmpty() && global.getHeatmapNetwork5Name().isEmpty()){
            isCorrectNetwork= true;
        }else if(!global.getHeatmapNetwork5Name().isEmpty()){
            if(nameNetwork.equals(global.getHeatmapNetwork5Name())) isCorrectNetwork= true;
        }else{
            if(nameNetwork.equals(global.getHeatmapNetwork24Name())) isCorrectNetwork= true;
        }

        return isCorrectNetwork;
    }



}
