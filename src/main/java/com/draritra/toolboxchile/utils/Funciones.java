/*
 * Static helpers shared across the app for image encoding and resizing, themed dialog and snackbar
 * builders, device, Wi-Fi, GPS and developer-mode checks, distance and signal math, and file,
 * cache and log handling. Most dialog helpers cast the application context to Globales and read
 * its dark-theme flag, so they only work inside this app's process. Two pieces of static state
 * link methods: startConnectionTimeoutTimer stores a Handler and Runnable that
 * stopConnectionTimeoutTimer later cancels, and areThereMockPermissionApps rebuilds the
 * noMockPermission list that callers read afterwards. Everything else is stateless and can be
 * called in any order.
 */
package com.draritra.toolboxchile.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.material.snackbar.Snackbar;
import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.GridButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Funciones {
    public static final String SERVER = "QA";
    //--------------------Variables----------------------------//
    public static String[] fragments = {
            "home",
            "tarjetaabonado",
    };

    /**
     * Seven or eight digits, a hyphen, then one digit or k/K; with matches() the whole string must
     * fit, so "12345678-5" passes while a dotted "12.345.678-5" or a missing hyphen fails, and the
     * verifier digit itself is never computed.
     */
    private static final String PATTERN_RUT = "([0-9]{7,8})-([kK0-9]{1})";
    /**
     * Local part of letters, digits, underscore, hyphen or plus, optionally dot-separated; domain
     * labels separated by dots; the final label must be at least two letters.
     */
    private static final String PATTERN_EMAIL = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Global flag that the rest of the app can read and write; nothing in this class changes it.
     */
    public static Boolean checklistSeguridad = false;

    //-----Constantes----
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;

    //--------LISTA DE NOMBRES DE APPS QUE SIRVEN PARA HACER MOCK LOCATION
    public static ArrayList<String> blacklistMockPermission = new ArrayList<>(Arrays.asList(
            "com.lexa.fakegps",
            "com.fly.gps",
            "com.incorporateapps.fakegps.fre",
            "com.kfn.fakegpsfree",
            "com.game.flygps",
            "com.fakegps.mock",
            "es.excellentapps.fakegpsgo",
            "com.blogspot.newapphorizons.fakegps",
            "com.incorporateapps.fakegps",
            "com.pe.fakegps",
            "com.dixuny.fakegpsjoystick",
            "com.kfn.fakegpsfree",
            "cl.datacomputer.alejandrob.gogps",
            "com.lexa.fakegpsdonate",
            "rah.fakegps.withjoystick",
            "com.usefullapps.fakegpslocationpro",
            "com.rosteam.gpsemulator",
            "com.fakegps.joystick",
            "com.evezzon.fakegps",
            "com.kfn.fakegpslocation",
            "fakegps.kc.creations",
            "com.orsanstudio.apps.maps.fakegps",
            "com.lkr.fakelocation",
            "com.prime.studio.apps.fake.gps.location",
            "org.dragonlab.joystick",
            "mappstreet.com.fakegpslocation",
            "tk.kureksofts.fakegps",
            "br.com.amicompanyiii.pokemongofakegpss",
            "com.selahaddinerdogan.fakegpssocial",
            "br.com.amicompanyiii.pokemongofakegpss",
            "com.forgottenprojects.mocklocations",
            "com.location.test",
            "com.selahaddinerdogan.fakegpswalk",
            "com.kristo.fakegpspro",
            "ru.gavrikov.mocklocations",
            "mini.flygps.pokemongo.app.solis.com.flyjostyck",
            "pt.com.turnersark.fakegps",
            "jp.netart.armoving",
            "com.mobidev.mockfakelocation",
            "com.etther.mostt.gpsflylocation",
            "com.idans.locationfaker",
            "com.app.wayo",
            "fr.dvilleneuve.lockito",
            "fake.gps.withjoystick",
            "aircloudteam.fake.gps",
            "com.divi.fakeGPS",
            "com.tistory.maxxgreen.app.virtuallocation",
            "com.lovestyle.mapwalker.android",
            "com.besttoolapp.freefakegps",
            "com.neshognesons.universalremotecontrol",
            "com.mustafaazad.fakegpsforpokemongo",
            "com.snapgps.fakegps",
            "pc.com.turnersark.fakegpslocations",
            "com.project.jp.fakegpsgo",
            "com.fakegps.mockfakelocation",
            "rah.fakegps.joystick",
            "a1brains.com.fakegps",
            "com.gstavrinos.fake_gps_movement",
            "gp.com.turnersark.fakegpspro",
            "com.marlon.floating.fake.location",
            "com.fakegpslocation.mockgps",
            "com.mobidev.fakegpss",
            "com.shadowtech.apps.maps.fakegps",
            "vn.pokemap.gyms2",
            "com.shadowtech.apps.maps.fakegps",
            "com.hardust.fakegpslocationtips"
    ));


    //--------------------WEB SERVICES--------------------------------//
    public static String CAPSULA_URL = "http://capsulas.example/toolbox/soap/v0.00.cert/doc/capsulas.php";
    /**
     * Filled by areThereMockPermissionApps with the labels of detected apps; each call replaces
     * the list, so read it only after that call returns.
     */
    public static ArrayList<String> noMockPermission = new ArrayList<>();

    /**
     * Shared mutable flag; this class never reads or writes it.
     */
    public static Boolean webservicesInicio = false;
    /**
     * Handler and task of the pending connection timeout; only the latest pair is kept, so
     * stopConnectionTimeoutTimer can cancel only the most recent timer.
     */
    private static Handler timeoutHandler;
    private static Runnable timeoutRunnable;

    /**
     * Double-brace initialisation builds an anonymous HashMap subclass; its keys match the
     * SOPORTE, TOA and RUTA labels in BtnToolbox, so lookups by those constants find these
     * buttons.
     */
    public static Map<String, GridButton> gridButtons = new HashMap<String, GridButton>() {{
        put("Soporte", new GridButton(R.drawable.ic_info_outline, "Soporte", 0, true));
        put("TOA", new GridButton(R.drawable.ic_toa, "TOA", 0, true));
        put("Ruta", new GridButton(R.drawable.ic_ruta, "Ruta", 0, true));
    }};

    /**
     * JPEG-encodes the bitmap and lowers quality until the output fits in 500 KB; null input gives
     * an empty string rather than an exception.
     */
    public static String encodeTobase64(Bitmap image) {
        if (image == null) return "";
        String imageEncoded;
        int quality = 50;
        ByteArrayOutputStream baos;
        // Attempts run at quality 50, 40, 30 and 20: after the attempt at 20, quality drops to 10
        // and the quality > 10 test ends the loop, so an image still over 500 KB is returned at
        // quality 20 anyway.
        do {
            // A fresh stream per attempt, so each pass measures only that attempt's bytes rather
            // than appending to earlier ones.
            baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
        } while (quality > 10 && baos.size() > 500 * 1024);

        byte[] b = baos.toByteArray();
        imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imageEncoded;
    }

    /**
     * PNG at quality 100 (PNG is lossless, so the quality value has no effect); unlike
     * encodeTobase64 there is no null check and no size limit.
     */
    public static String encodeTobase64_2(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);

        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Overload for raw bytes; null gives "" to match the Bitmap version.
     */
    public static String encodeTobase64(byte[] image) {
        if (image == null) return "";
        return Base64.encodeToString(image, Base64.DEFAULT);
    }

    public static byte[] decodeTobase64(String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    /**
     * Single JPEG pass at the given quality (0–100), no size loop.
     */
    public static byte[] imageCompress(Bitmap image, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns the
        // compressed data.
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return baos.toByteArray();
    }

    public static String getDateTime() {
        // Uses the device's default locale because no Locale is passed.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * A null or empty format falls back to "dd/MM/yyyy", e.g. "05/03/2024"-style output; otherwise
     * the caller's pattern is used with the default locale.
     */
    public static String getCurrentDate(String format) {
        String pattern = "dd/MM/yyyy";
        if (format != null && !format.isEmpty()) pattern = format;
        return new java.text.SimpleDateFormat(pattern, Locale.getDefault()).format(new java.util.Date((new java.util.Date().getTime())));
    }

    /**
     * Decodes a file no larger than needed, then scales it so it fits reqWidth x reqHeight while
     * keeping its aspect ratio.
     */
    public static Bitmap decodeSampledBitmap(String filename, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the image dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // For a 4000x3000 file and an 800x800 target, widthScale is 5.0 and heightScale is 3.75.
        float widthScale = (float) options.outWidth / reqWidth;
        float heightScale = (float) options.outHeight / reqHeight;

        int scale;
        // The larger ratio is the limiting side; the other target side is recomputed from it. In
        // the example scale is 5 and reqHeight becomes round(3000 / 5) = 600, so the aspect ratio
        // is kept.
        if (widthScale > heightScale) {
            scale = (int) widthScale;
            reqHeight = Math.round(options.outHeight / widthScale);
        } else {
            scale = (int) heightScale;
            reqWidth = Math.round(options.outWidth / heightScale);
        }

        // inSampleSize is rounded down to a power of two, here pow2Floor(5) = 4, so the file is
        // decoded at 1000x750 before the exact rescale to 800x600.
        options.inSampleSize = pow2Floor(scale);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
        bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
        return bitmap;
    }

    /**
     * Walks every installed package looking for one fixed package name.
     */
    public static boolean isToolboxInstalled(Context context) {
        boolean isToolboxInstalled = false;
        List<ApplicationInfo> packages =
                context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            // Si es la app actual, se obvia
            if (packageInfo.packageName.equals(context.getPackageName())) continue;
            if (packageInfo.packageName.equals("cl.inexcell.sistemadegestion")) {
                isToolboxInstalled = true;
                break;
            }
        }

        return isToolboxInstalled;
    }

    /**
     * Turns the three placeholder tokens into HTML bold-open, bold-close and line-break tags; any
     * other text is left untouched.
     */
    public static String replaceSpecialChars(String original) {
        return original
                .replace("#_b_#", "<b>")
                .replace("#_fb_#", "</b>")
                .replace("#_nl_#", "<br/>");
    }

    /**
     * Largest power of two that is not above n. Java masks int shift distances to their low five
     * bits, so for n = 5 (29 leading zeros) the shift is -30 & 31 = 2, giving 4; for n = 1 the
     * shift is -32 & 31 = 0, giving 1; for n = 0 the shift is 31, giving Integer.MIN_VALUE.
     */
    public static int pow2Floor(int n) {
        return 1 << -(Integer.numberOfLeadingZeros(n) + 1);
    }

    /**
     * Builder with the message and an "Aceptar" button that only dismisses; uses the Holo themes,
     * unlike the other builders, which use the device-default themes. The caller must still call
     * create() or show().
     */
    public static AlertDialog.Builder makeResultAlert(Context context, String activityMessage, Boolean outsideCancel) {
        // Throws ClassCastException if the application object is not Globales.
        int theme = ((Globales) context.getApplicationContext()).isDarkTheme() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT;
        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(context, theme);
        messageDialogBuilder.setMessage(activityMessage);
        messageDialogBuilder.setCancelable(outsideCancel);
        messageDialogBuilder.setPositiveButton("Aceptar", (messageDialog, positiveButtonID) -> messageDialog.dismiss());

        return messageDialogBuilder;
    }

    /**
     * Builds a dialog around the caller's view (for example a progress layout) with no buttons, so
     * the caller must dismiss it or allow cancelling.
     */
    public static AlertDialog.Builder makeWaitAlert(Context context, View activityMessage, Boolean outsideCancel) {
        int theme = ((Globales) context.getApplicationContext()).isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        AlertDialog.Builder messageDialogBuilder = new CustomAlertDialogBuilder(context, theme);
        messageDialogBuilder
                .setView(activityMessage)
                .setCancelable(outsideCancel);

        return messageDialogBuilder;
    }

    /**
     * Same scan as isToolboxInstalled, but for a different fixed package name.
     */
    public static boolean wifidesignInstalled(Context context) {
        boolean isWifiDesignInstalled = false;
        List<ApplicationInfo> packages =
                context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            // Si es la app actual, se obvia
            if (packageInfo.packageName.equals(context.getPackageName())) continue;
            if (packageInfo.packageName.equals("com.example.simpledata.wifidesign")) {
                isWifiDesignInstalled = true;
                break;
            }
        }

        return isWifiDesignInstalled;
    }

    /**
     * Downloads the URL with a GET request into the "Explorador" folder on external storage and
     * returns the saved file, or null when an IOException occurs.
     */
    public static File Update(String fileUrl) {
        File file;
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.connect();

            // The file name is the last path segment: a URL ending in "/dir/app.apk" saves
            // "app.apk". String.split drops trailing empty strings, so a URL ending in "/dir/"
            // saves "dir", and a query string stays in the name.
            String[] segments = fileUrl.split("/");
            String path = Environment.getExternalStorageDirectory() + "/Explorador/";

            file = new File(path);
            // Creates the folder if missing; the return value is ignored, so a failure shows up
            // later when FileOutputStream throws.
            file.mkdirs();
            File outputFile = new File(file, segments[segments.length - 1]);
            FileOutputStream fos = new FileOutputStream(outputFile);

            InputStream is = c.getInputStream();

            byte[] buffer = new byte[1024];
            int len1;
            // Copies in 1 KB chunks until read() returns -1 at end of stream.
            while ((len1 = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len1);
            }
            fos.close();
            is.close();
            return outputFile;

        } catch (IOException e) {
            // Any I/O failure, including connection or write errors, ends here and yields null.
            file = null;
        }
        return file;
    }

    /**
     * Crea un AlertDialog.
     *
     * @param context  Contexto dónde está el AlertDialog
     * @param alertMsg Mensaje del AlertDialog
     * @return builder Objeto AlertDialog contruido
     */
    public static AlertDialog.Builder makeErrorAlert(final Context context, String alertMsg, Boolean outsideCancel) {
        int theme = ((Globales) context.getApplicationContext()).isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(context, theme);
        messageDialogBuilder.setTitle("Error");
        messageDialogBuilder.setMessage(alertMsg);
        messageDialogBuilder.setCancelable(outsideCancel);
        messageDialogBuilder.setPositiveButton("Aceptar", (messageDialog, s) -> messageDialog.dismiss());

        return messageDialogBuilder;
    }

    /**
     * Same content as makeErrorAlert but built with CustomAlertDialogBuilder instead of the plain
     * AlertDialog.Builder.
     */
    public static AlertDialog.Builder permissionForumDate(final Context context, String alertMsg, Boolean outsideCancel) {
        int theme = ((Globales) context.getApplicationContext()).isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        AlertDialog.Builder messageDialogBuilder = new CustomAlertDialogBuilder(context, theme);
        messageDialogBuilder.setTitle("Error");
        messageDialogBuilder.setMessage(alertMsg);
        messageDialogBuilder.setCancelable(outsideCancel);
        messageDialogBuilder.setPositiveButton("Aceptar", (messageDialog, s) -> messageDialog.dismiss());

        return messageDialogBuilder;
    }


    /**
     * Crea un AlertDialog.
     *
     * @param context  Contexto dónde está el AlertDialog
     * @param alertMsg Mensaje del AlertDialog
     * @return builder Objeto AlertDialog contruido
     */
    public static AlertDialog.Builder makeAlert(final Context context, String title, String alertMsg, Boolean outsideCancel) {
        int theme = ((Globales) context.getApplicationContext()).isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(context, theme);
        // Null title or message is skipped, and no button is added; the caller attaches its own
        // buttons.
        if (title != null) messageDialogBuilder.setTitle(title);
        if (alertMsg != null) messageDialogBuilder.setMessage(alertMsg);
        messageDialogBuilder.setCancelable(outsideCancel);

        return messageDialogBuilder;
    }

    /**
     * Resource-id overload; an id of 0 means "no title" or "no message".
     */
    public static AlertDialog.Builder makeAlert(final Context context, int title, int alertMsg, Boolean outsideCancel) {
        int theme = ((Globales) context.getApplicationContext()).isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(context, theme);
        if (title != 0) messageDialogBuilder.setTitle(title);
        if (alertMsg != 0) messageDialogBuilder.setMessage(alertMsg);
        messageDialogBuilder.setCancelable(outsideCancel);

        return messageDialogBuilder;
    }

    /**
     * The button calls onBackPressed before dismissing, so the context must be an Activity or the
     * cast fails when the button is tapped.
     */
    public static AlertDialog.Builder makeErrorExitAlert(final Context context, String alertMsg, Boolean outsideCancel) {
        int theme = ((Globales) context.getApplicationContext()).isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(context, theme);
        messageDialogBuilder.setTitle("Error");
        messageDialogBuilder.setMessage(alertMsg);
        messageDialogBuilder.setCancelable(outsideCancel);
        messageDialogBuilder.setPositiveButton("Aceptar", (messageDialog, s) -> {
            ((Activity) context).onBackPressed();
            messageDialog.dismiss();
        });

        return messageDialogBuilder;
    }

    /**
     * Elimina las variables guardadas con Hawk
     *
     * @param tags tags con los nombres variables a eliminar
     */
    public static void deleteStoredTags(String... tags) {
        // Each tag is deleted on its own; Hawk must already be initialised by the app.
        for (String t : tags)
            Hawk.delete(t);
    }

    /**
     * Valida un correo electrónico
     *
     * @param email correo a validar
     * @return true si es un correo electrónico válido, false en caso contrario
     */
    public static boolean validateEmail(String email) {
        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(PATTERN_EMAIL);
        // Pattern.matcher throws NullPointerException for a null email.
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Valida un RUT
     *
     * @param rut rut a validar
     * @return true si es un RUT válido, false en caso contrario
     */
    public static boolean validateRut(String rut) {
        Pattern pattern = Pattern.compile(PATTERN_RUT);
        Matcher matcher = pattern.matcher(rut);
        return matcher.matches();
    }

    /**
     * Two-pass decode: the first pass fills only outWidth and outHeight (the returned bitmap is
     * null), the second decodes at the computed sample size. The result is at least the requested
     * size when the source allows it, not an exact resize.
     */
    public static Bitmap resizeBitmap(byte[] bytes, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inPurgeable = true;
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return bitmap;
    }

    /**
     * Redimensiona una imagen
     *
     * @param rawImagePath ruta de la imagen a redimensionar
     * @param width        ancho al cual redimensionar la imagen
     * @param height       alto al cual redimensionar la imagen
     * @return Bitmap redimensionada
     */
    public static Bitmap resizeBitmap(String rawImagePath, int width, int height) {
        // Stretches to exactly width x height, ignoring aspect ratio, with filtering off.
        Bitmap rawBitmap = BitmapFactory.decodeFile(rawImagePath);
        return Bitmap.createScaledBitmap(rawBitmap, width, height, false);
    }

    /**
     * Redimensiona una imagen según su orientación
     *
     * @param bitmap imagen a redimensionar
     * @return Bitmap redimensionada
     */
    public static Bitmap resizeBitmap(Bitmap bitmap) {
        try {
            switch (getPictureOrientation(bitmap)) {
                case SQUARE:
                    return Bitmap.createScaledBitmap(bitmap, DEFAULT_HEIGHT, DEFAULT_HEIGHT, false);
                case PORTRAIT:
                    return Bitmap.createScaledBitmap(bitmap, DEFAULT_HEIGHT, DEFAULT_WIDTH, false);
                case LANDSCAPE:
                    return Bitmap.createScaledBitmap(bitmap, DEFAULT_WIDTH, DEFAULT_HEIGHT, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Obtiene el valor en el cual se dimensionará la imagen
     *
     * @param options   opciones para la imagen en bytes
     * @param reqWidth  ancho de la imagen
     * @param reqHeight alto de la imagen
     * @return inSampleSize entero con el valor en el cuál se redimensionará la imagen
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // An image already within the requested size keeps sample size 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Obtiene la orientación de la imagen
     *
     * @param bitmap bitmap a validar
     * @return PictureOrientation enum con la orientación de la imagen
     */
    public static PictureOrientation getPictureOrientation(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Portrait is the default, so it covers every case where height exceeds width.
        PictureOrientation orientatation = PictureOrientation.PORTRAIT;
        if (w > h) {
            orientatation = PictureOrientation.LANDSCAPE;
        } else if (w == h) {
            orientatation = PictureOrientation.SQUARE;
        }
        return orientatation;
    }

    /**
     * Convierte un Vector Drawable a BitMap para usar en un Marker
     *
     * @param vectorResId ID del recurso del vector drawable
     * @return Bitmap con el marcador dibujado en él
     */
    public static BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = context.getDrawable(vectorResId);
        int h = ((int) (42 * context.getResources().getDisplayMetrics().density));
        int w = ((int) (42 * context.getResources().getDisplayMetrics().density));
        vectorDrawable.setBounds(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    /**
     * Devuelve la distancia entre dos puntos
     *
     * @param lat1 latitud del punto 1
     * @param lon1 longitud del punto 1
     * @param lat2 latitud del punto 2
     * @param lon2 longitud del punto 2
     * @return La distancia entre los dos puntos en metros
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Spherical law of cosines: the central angle comes from the cosine of the arc between the
        // two points.
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Rounding can push the cosine slightly above 1 for identical points, where acos would
        // return NaN; clamping gives 0 instead.
        dist = Math.acos(Math.min(dist, 1));
        dist = rad2deg(dist);
        // The arc in degrees becomes 69.09 miles per degree, then 1.609344 km per mile, then
        // metres; one degree of arc is about 111,190 m.
        dist = dist * 69.09 * 1.609344 * 1000;
        return (dist);
    }

    /**
     * Rounds half-up to two decimals; new BigDecimal(float) uses the float's exact binary value,
     * so a value that prints as x.xx5 can still round down.
     */
    public static double roundSize(float value) {
        BigDecimal bigDecimal = new BigDecimal(value).setScale(2, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }

    /**
     * Covierte de grados decimales a radianes
     *
     * @param deg grados de la conversión
     * @return Valor en radián
     */
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * Convierte de radianes a grados decimales
     *
     * @param rad rad de la conversión
     * @return Valor en grados decimales
     */
    private static double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    /**
     * Multiplies by 180/π; gives the same result as rad2deg.
     */
    public static double radiansToDegrees(double valueInRadians) {
        return valueInRadians * 57.29577951308232;
    }

    /**
     * Accepts an optional minus sign, digits and an optional fraction, parses the value as a
     * double and truncates toward zero: "3.9" gives 3, "-3.9" gives -3. Null, empty, "+5", " 5" or
     * "1e3" give 0, and values beyond int range saturate, e.g. "99999999999" gives 2147483647.
     */
    public static int stringToInt(String s) {
        return (s != null && !s.isEmpty() && s.matches("-?\\d+(\\.\\d+)?")) ? (int) Double.parseDouble(s) : 0;
    }

    /**
     * Schedules a timeout after `timeout` milliseconds that closes the progress dialog and shows a
     * red snackbar with a retry-style action. new Handler() binds to the calling thread's Looper,
     * so call it from the main thread or another Looper thread.
     */
    public static void startConnectionTimeoutTimer(Context context, int timeout, ProgressDialog progress, View view, int btnTitle, View.OnClickListener listener) {
        // Iniciar alerta de timeout
        timeoutHandler = new Handler();
        // Replaces any earlier runnable in the static field, so an earlier timer still fires but
        // can no longer be cancelled.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }

                showSnackbarAlert(context, view, R.string.error_timeout,
                        Snackbar.LENGTH_INDEFINITE, android.R.color.holo_red_dark, btnTitle,
                        listener);
            }
        };

        timeoutHandler.postDelayed(timeoutRunnable, timeout);
    }

    /**
     * backgroundColor is a color resource id, resolved through ContextCompat.
     */
    public static void showSnackbarAlert(Context context, View view, int message, int duration, int backgroundColor, int btnTitle, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(view, message, duration);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, backgroundColor));

        // An action button is added only for indefinite or long snackbars with a non-null
        // listener; short snackbars never get one.
        if (duration == Snackbar.LENGTH_INDEFINITE || duration == Snackbar.LENGTH_LONG) {
            if (listener != null) {
                snackbar.setActionTextColor(ContextCompat.getColor(context, android.R.color.white));
                snackbar.setAction(btnTitle, listener);
            }
        }

        snackbar.show();
    }

    /**
     * Deletes the cache directory recursively; any exception is swallowed and the method reports
     * nothing.
     */
    public static void clearCache(Context context) {
        try {
            deleteDir(context.getCacheDir());
        } catch (Exception ignore) {
        }
    }

    /**
     * Depth-first: children are deleted before their parent. The first failure returns false and
     * leaves the remaining entries in place. A null or missing path returns false. If list()
     * returns null, the loop throws and clearCache absorbs it.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Gira una imagen con respecto a un ángulo dado
     *
     * @param source imagen a rotar
     * @param angle  ángulo con el cuál rotar la imagen
     * @return imagen rotada
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Divides the byte count by 1024 for "KB" and by 1024² for "MB"; any other unit returns bytes.
     * For example, 1,572,864 bytes in "MB" is 1.5. A null unit throws in the string switch.
     */
    public static float calculateImageSize(byte[] bytes, String unit) {
        float size = bytes.length;

        switch (unit) {
            case "KB":
                size = (size / 1024);
                break;
            case "MB":
                size = ((size / 1024) / 1024);
                break;
        }

        return size;
    }

    /**
     * Population standard deviation (divides by n, not n - 1): for 2,4,4,4,5,5,7,9 the mean is 5,
     * the variance 4 and the result 2. An empty array gives NaN from 0/0.
     */
    public static double standarDeviation(double[] arr) {
        int n = arr.length;

        double sum = 0;
        double readingAverage;
        for (double v : arr)
            sum += v;

        readingAverage = (sum / n);
        double sumOfSquare = 0;
        for (double v : arr) {
            sumOfSquare += Math.pow((v - readingAverage), 2);
        }
        double variance = (sumOfSquare / n);

        return Math.sqrt(variance);
    }

    /**
     * Arithmetic mean; an empty array gives NaN.
     */
    public static double mean(double[] arr) {
        int n = arr.length;

        double sum = 0;
        for (double v : arr) {
            sum += v;
        }

        return (sum / n);
    }

    /**
     * Appends one line to heatmap_log.txt in the "WifiDesign Logs" folder on external storage;
     * nuevoLog = true wipes an existing file first.
     */
    public static void appendHeatmapLog(boolean nuevoLog, String texto) {
        File logDir = new File(Environment.getExternalStorageDirectory() + "/WifiDesign Logs/");
        logDir.mkdirs();

        File logFile = new File(logDir, "heatmap_log.txt");

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // nuevoLog matters only when the file already exists; a new file starts empty either
            // way.
            if (nuevoLog) {
                logFile.delete();
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // Opened in append mode and closed on each call, so every line is flushed immediately.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(texto);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether any installed app both requests ACCESS_MOCK_LOCATION and is on
     * blacklistMockPermission; matching app labels are collected into noMockPermission.
     */
    public static boolean areThereMockPermissionApps(Context context) {
        int count = 0;

        try {
            // Reset first so labels from an earlier call never remain.
            noMockPermission = new ArrayList<>();
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packlist = pm.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : packlist) {
                PackageInfo packageInfo2 = pm.getPackageInfo(packageInfo.packageName, PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = packageInfo2.requestedPermissions;
                if (requestedPermissions == null) continue;

                for (int i = 0; i < requestedPermissions.length; i++) {
                    // This app is excluded even if it requests the permission. A blacklisted app
                    // that does not request the permission is not counted.
                    if (requestedPermissions[i].equals("android.permission.ACCESS_MOCK_LOCATION") && !packageInfo.packageName.equals(context.getPackageName())) {
                        boolean isNoMockPermissionApp = false;
                        for (int j = 0; j < blacklistMockPermission.size(); j++) {
                            if (blacklistMockPermission.get(j).equals(packageInfo.packageName)) {
                                isNoMockPermissionApp = true;
                                // Stopping at the first match means duplicate entries in the
                                // blacklist never count one app twice.
                                break;
                            }
                        }
                        if (isNoMockPermissionApp) {
                            count++;
                            // Uses the app label, falling back to the package name.
                            noMockPermission.add(pm.getApplicationLabel(packageInfo) != null ? pm.getApplicationLabel(packageInfo).toString() : packageInfo.packageName);
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }

        return count > 0;
    }

    public static boolean checkDevMode(Context context) {
        // Starts as true, so a failure reading the setting reports developer mode as enabled.
        boolean devEnabled = true;
        try {
            // Only the string "1" counts as enabled; a missing setting (null) gives false.
            devEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ?
                    "1".equalsIgnoreCase(Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)) : // Developer Options is CHECKED for API >= 17
                    "1".equalsIgnoreCase(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED));  // Developer Options is CHECKED
        } catch (Exception ignore) {
        }
        return devEnabled;
    }

    /**
     * Checks only the GPS provider; network-based location is not considered.
     */
    public static boolean checkPowerGps(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Uses the stored user id unless it equals the sentinel "noexiste", in which case the
     * per-install UUID from getUUID is used.
     */
    public static String getDeviceId(Context context) {
        Globales globals = ((Globales) context.getApplicationContext());
        String userId = globals.getUserIdMeu();
        String deviceId = "";

        if (userId.equals("noexiste")) {
            deviceId = Funciones.getUUID(context);
        } else {
            deviceId = globals.getUserIdMeu();
        }

        return deviceId;
    }

    public static String getWifiFreq(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String freq = "";
        if (wifiManager != null) {
            // Below 2500 MHz is treated as 2.4 GHz (e.g. 2437 gives "2.4"); anything else, e.g.
            // 5180, gives "5".
            if (wifiInfo.getFrequency() < 2500) {
                freq = "2.4";
            } else {
                freq = "5";
            }
        } else {
            freq = "";
        }

        return freq;
    }

    public static String getDeviceIMEI(Context context) {
        TelephonyManager telephonyManager;
        String ID = "";
        telephonyManager = (TelephonyManager) context.getSystemService(ContextWrapper.TELEPHONY_SERVICE);
        Globales globales = ((Globales) context.getApplicationContext());

        // Above API 28 the value held by Globales is returned; on API 28 or lower it is read from
        // TelephonyManager, which needs the phone-state permission.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            ID = globales.getIMEI();
        } else {
            if (telephonyManager != null) {
                ID = telephonyManager.getDeviceId();
            }
        }

        return ID;
    }

    /**
     * synchronized so two concurrent first calls cannot generate and store different ids. The id
     * is created once and persisted in a private preferences file, so it stays the same until the
     * app data is cleared.
     */
    public synchronized static String getUUID(Context context) {
        String uniqueID;
        final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(PREF_UNIQUE_ID, uniqueID);
            // commit() writes synchronously, so the id is on disk before it is returned.
            editor.commit();
        }

        return uniqueID;
    }

    /**
     * Safe to call before any timer was started; it removes only the pending runnable, not a
     * snackbar that is already showing.
     */
    public static void stopConnectionTimeoutTimer() {
        if (timeoutHandler != null && timeoutRunnable != null) timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    public static String getMessageFromResource(Context context, int message) {
        return context.getString(message);
    }

    public static int pxFromDp(final Context context, final float dp) {
        // Truncates rather than rounds: 10 dp at density 2.625 is 26.25, which gives 26 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Great-circle distance in metres by the haversine formula on a sphere of radius 6,371,000 m;
     * one degree of latitude at equal longitude gives about 111,195 m.
     */
    public static double vincentyGreatCircleDistance(double lat1, double lon1, double lat2, double lon2) {
        double EARTH_RADIUS = 6371000;

        double deltaLatitude = Math.toRadians(lat1 - lat2);
        double deltaLongitude = Math.toRadians(lon1 - lon2);
        double a = Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(deltaLongitude / 2) * Math.sin(deltaLongitude / 2);
        double c = 2 * Math.asin(Math.sqrt(a));

        return EARTH_RADIUS * c;
    }

    /**
     * Planar Euclidean distance; note the parameter order x1, x2, y1, y2. For example, (0, 3, 0,
     * 4) gives 5.
     */
    public static double distance(float x1, float x2, float y1, float y2) {
        double x = Math.pow((x1 - x2), 2);
        double y = Math.pow((y1 - y2), 2);
        return Math.sqrt(x + y);
    }

    /**
     * Maps rssi linearly onto 0..numLevels-1 with integer division. With rssi -70, 5 levels, low
     * -100 and max -55: (30 × 4) / 45 = 2. Values at or below low give 0; values at or above max
     * give 4.
     */
    public static int calculateSignalLevel(int rssi, int numLevels, int currentLowSignal, int maxSignal) {
        if (rssi <= currentLowSignal) {
            return 0;
        } else if (rssi >= maxSignal) {
            return numLevels - 1;
        } else {
            int inputRange = (maxSignal - currentLowSignal);
            int outputRange = (numLevels - 1);
            return (rssi - currentLowSignal) * outputRange / inputRange;
        }
    }

    public static void setMaxLength(EditText editText, int maxLength) {
        // Replaces every existing input filter on the field, not just a previous length limit.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Indeterminate progress dialog that cannot be cancelled by the user, with colors chosen by
     * the Globales dark-theme flag; the caller must show and dismiss it.
     */
    public static MaterialDialog createProgressDialog(Context context, String text) {
        int contentColor = ((Globales) context.getApplicationContext()).isDarkTheme() ? ContextCompat.getColor(context, android.R.color.white) : ContextCompat.getColor(context, android.R.color.black);
        int background = ((Globales) context.getApplicationContext()).isDarkTheme() ? ContextCompat.getColor(context, R.color.colorPrimaryOutside) : ContextCompat.getColor(context, android.R.color.white);
        int widget = ((Globales) context.getApplicationContext()).isDarkTheme() ? ContextCompat.getColor(context, android.R.color.white) : ContextCompat.getColor(context, R.color.colorPrimary);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .content(text)
                .contentColor(contentColor)
                .progress(true, 0).cancelable(false).backgroundColor(background)
                .widgetColor(widget);
        return builder.build();
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && inputMethodManager.isActive()) {
            // With no focused view there is no window token to hide the keyboard from, so it
            // returns early.
            if (activity.getCurrentFocus() == null) {
                return;
            }
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Works even when nothing has focus, as long as the given view is attached to a window.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm  = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    public static int getBatteryPercentage(Context context) {
        // Registering a null receiver just returns the sticky battery intent without subscribing
        // to updates.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Level 45 on scale 100 gives 45. If the intent is missing, both values are -1 and the
        // result is 100.
        return (int) (((float) level / (float) scale) * 100.0f);
    }

    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive prefix test: if the model already starts with the manufacturer, only the
        // model is shown, to avoid repeating the manufacturer name.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static boolean is5GhzSupported(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.is5GHzBandSupported();
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word, leaving the other characters
     * as they are: "galaxy s9" becomes "Galaxy S9", and "1abc" becomes "1Abc" because leading
     * non-letters do not clear the flag.
     */
    private static String capitalize(String s)
    {
        if (TextUtils.isEmpty(s)) return s;

        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();

        for (char c : arr)
        {
            if (capitalizeNext && Character.isLetter(c))
            {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            }
            else if (Character.isWhitespace(c))
            {
                capitalizeNext = true;
            }

            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * True only when storage is both removable and mounted; built-in emulated storage returns
     * false.
     */
    private static boolean isExternalMemoryAvailable()
    {
        boolean isExternalMemoryAvailable = false;

        boolean isRemovable = Environment.isExternalStorageRemovable();
        boolean storageState = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (isRemovable && storageState) {
            isExternalMemoryAvailable = true;
        }

        return isExternalMemoryAvailable;
    }

    /**
     * Returns the primary ABI (on Lollipop and later) followed by the raw lines of /proc/cpuinfo;
     * a read error keeps whatever text was gathered so far.
     */
    public static String getInfo()
    {
        StringBuilder text = new StringBuilder();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            text.append("abi: ").append(Build.SUPPORTED_ABIS[0]).append("\n\n");
        }

        File file = new File("/proc/cpuinfo");

        if (file.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String aBuffer = "";

                while ((aBuffer = br.readLine()) != null) {
                    text.append(aBuffer + "\n");
                }

                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return text.toString();
    }

    public static int getSignalQuality(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // -127 dBm is returned when no WifiManager is available.
        int RSSI = -127;

        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            RSSI = wifiInfo.getRssi();
        }

        return RSSI;
    }

    public static AlertDialog.Builder makeAlertPositive(Context context, String title, String alertMsg, Boolean outsideCancel, boolean isHtml) {
        int theme = ((Globales) context.getApplicationContext()).isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(context, theme);
        if (title != null) messageDialogBuilder.setTitle(title);
        // With isHtml, the message is parsed as HTML, e.g. text from replaceSpecialChars;
        // otherwise it is shown literally.
        if (alertMsg != null) messageDialogBuilder.setMessage(isHtml ? Html.fromHtml(alertMsg) : alertMsg);
        messageDialogBuilder.setCancelable(outsideCancel);
        messageDialogBuilder.setPositiveButton(context.getString(R.string.action_accept), (messageDialog, s) -> messageDialog.dismiss());

        return messageDialogBuilder;
    }

    public static boolean isWifi5ghz(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // The connection frequency is read only on Lollipop and later; older versions always
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return wifiInfo.getFrequency() >= 2500;
        }

        return true;
    }

    /**
     * Converts a frequency in MHz to a Wi-Fi channel: 2412 gives (2412 - 2407) / 5 = 1, 2437 gives
     * 6, and a 5 GHz value such as 5180 gives 5180/5 - 1000 = 36.
     */
    public static int getWifiChannel(int freq)
    {
        if (freq == 2484) { // channel 14 is a one-off
            return 14;
        }

        if (freq < 2484) {
            return (freq - 2407) / 5;
        }

        return ( freq / 5 ) - 1000;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Uses the legacy per-type NetworkInfo API and reports only whether Wi-Fi is connected,
        // not whether the internet is reachable.
        return mWifi.isConnected();
    }

    public static String intColorToHex(Context context, int color)
    {
        // The mask drops the alpha byte: 0xFF3F51B5 becomes "#3F51B5".
        return String.format( "#%06X", (0xFFFFFF & ContextCompat.getColor(context, color)));
    }

    public static TextView makeTextView(Context context, String message, int orientation) {
        TextView tv = new TextView(context);

        // Horizontal gets wrap-content width, vertical gets full width; any other value leaves the
        // layout params unset.
        if (orientation == LinearLayout.HORIZONTAL) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp);
        }

        if (orientation == LinearLayout.VERTICAL) {
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(lp2);
        }

        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setText(message);

        return tv;
    }

    /**
     * Compares fully qualified class names; on recent Android versions getRunningServices reports
     * only the caller's own services.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accepts only a JSON object, so an array such as "[1,2]" returns false.
     */
    public static boolean isValidJson(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Button label constants; SOPORTE, TOA and RUTA match the keys of gridButtons.
     */
    public static class BtnToolbox {
        public static final String CENTRAL_VIRTUAL = "Central Virtual";
        public static final String WIFIDESIGN = "WifiDesign";
        public static final String SOPORTE = "Soporte";
        public static final String TOPO = "Vista Topologica";
        public static final String FORMULARIOS = "Formularios";
        public static final String TOA = "TOA";
        public static final String RUTA = "Ruta";
        public static final String PLANTAS_EXTERNAS = "Plantas Externas";
        public static final String CAJA_TERMINAL = "Caja Terminal";
        public static final String PLANTA_INTERNA = "Planta Interna";
        public static final String AVERIA = "Localizar Averia";
        public static final String SERV_TELEVISION = "Servicio Televisión";
        public static final String MODULO_LIV = "Modulo LIV";
        public static final String CAJA_TERMINAL_OPTICA = "Caja Terminal Óptica";
        public static final String CERTIFICAR = "Certificar";
        public static final String DIAG_EXPRESS = "Diagnóstico Express";
    }

    /** Closes the stream, if there is one; a failure to close is only logged. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
