/*
 * Startup screen that first makes sure the runtime permissions are granted and, on API 23 and up,
 * the system write-settings permission. It then schedules a 3500 ms task that opens the next
 * screen and closes this one. The task is scheduled from one of three places: onCreate when
 * everything is already granted, onRequestPermissionsResult after the permission dialog, or
 * onActivityResult after the user returns from the write-settings screen. Only the onCreate path
 * also plays the fade and slide animations. A denial shows a toast and closes the screen.
 */
package com.draritra.toolboxchile.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.utils.Funciones;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Splash extends AppCompatActivity {

    private Globales glob;
    private TextView tv;
    /**
     * Request codes that tell the permission dialog result (1) apart from the write-settings
     * screen result (2).
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 2;
    boolean permission = false;
    Context context;
    private final int SPLASH_SCREEN_DELAY = 3500;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        context = this;

        glob = (Globales) getApplicationContext();

        // When anything is missing, the request dialog is shown and false is returned, so nothing
        // more starts until onRequestPermissionsResult.
        permission = checkAndRequestPermissions();

        if (permission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkWriteSettingsPermission()) {
                    StartAnimations();
                }
            } else {
                StartAnimations();
            }
        }

    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer drops the pending task, so leaving before 3500 ms does not open the
        // next screen.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Both animations start together, and the task is scheduled 3500 ms after they begin.
     */
    private void StartAnimations() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
        anim.reset();
        LinearLayout l = (LinearLayout) findViewById(R.id.lin_lay);
        l.clearAnimation();
        l.startAnimation(anim);

        anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        ImageView iv = (ImageView) findViewById(R.id.splash_img);
        iv.clearAnimation();
        iv.startAnimation(anim);
        timer = new Timer();
        timer.schedule(task, SPLASH_SCREEN_DELAY);
    }



    /**
     * One task per activity instance; java.util.Timer accepts a given TimerTask for scheduling
     * only once. It runs on the Timer's thread.
     */
    private final TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Above API 28, any imei.txt in the Toolbox folder on external storage is deleted
            // first. The next screen then depends on glob.getIMEI(): "noexiste" opens
            // InputRUTActivity and any other value opens LivActivity. At API 28 and below,
            // LivActivity always opens.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                String path = Environment.getExternalStorageDirectory() + "/Toolbox/";
                File file = new File(path + "imei.txt");
                if (file.exists()) {
                    file.delete();
                }

                if (glob.getIMEI().equals("noexiste")) {
                    Splash.this.startActivity(new Intent().setClass(Splash.this, InputRUTActivity.class));
                } else {
                    Splash.this.startActivity(new Intent().setClass(Splash.this, LivActivity.class));
                }
            } else {
                Splash.this.startActivity(new Intent().setClass(Splash.this, LivActivity.class));
            }
            // Finishing the splash keeps back navigation from the next screen from returning here.
            Splash.this.finish();
        }
    };

    public boolean checkAndRequestPermissions() {
        int cPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int cCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int cFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int cReadStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int cWriteStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int pState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int cWriteSettings = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (cPhoneState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (cCoarseLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (cFineLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (cReadStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (cWriteStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (cCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (pState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        // WRITE_SETTINGS is requested this way only below API 23. From 23 on it goes through
        // checkWriteSettingsPermission and the system settings screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (cWriteSettings != PackageManager.PERMISSION_GRANTED)) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_SETTINGS);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean checkWriteSettingsPermission() {
        // When writing is not allowed, a dialog offers the system write-settings screen for this
        // package under code 2, and false is returned so the caller schedules nothing.
        // onActivityResult carries on from there.
        boolean result = Settings.System.canWrite(this);

        if (!result) {
            Funciones.makeAlert(this, "Importante", "Otorgar permisos adicionales", false).setPositiveButton(getString(R.string.action_accept), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
                }
            }).show();
        }

        return result;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS:
                // Only grantResults[0] decides. If the first requested permission was granted, the
                // flow continues whatever the other entries hold.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkWriteSettingsPermission()) {
                            timer = new Timer();
                            timer.schedule(task, SPLASH_SCREEN_DELAY);
                        }
                    } else {
                        timer = new Timer();
                        timer.schedule(task, SPLASH_SCREEN_DELAY);
                    }
                } else {
                    Toasty.info(this, "No se han concedido los permisos necesarios para ejecutar Toolbox", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other outcome, including a return from the settings screen with writing still not
        // allowed, shows the toast and closes the splash.
        if (requestCode == CODE_WRITE_SETTINGS_PERMISSION && Settings.System.canWrite(this)) {
            timer = new Timer();
            timer.schedule(task, SPLASH_SCREEN_DELAY);
        } else {
            Toasty.info(this, "No se han concedido los permisos necesarios para ejecutar Toolbox", Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
