package com.draritra.toolboxchile.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draritra.toolboxchile.Globales;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzad;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The device side of the plant and NFC tests: the technician's phone with a GPS fix and NFC, the
 * map engine (Google Play services does not run under Robolectric: this map keeps the markers the
 * screen adds and hands back the info-window listener it registers) and an NTAG215 tag.
 */
final class PlantDevice {
    static final double LAT = -33.44;
    static final double LON = -70.65;

    private PlantDevice() {
    }

    static Globales setUp(String phone, String nfcProfile, double lat, double lon) {
        Globales glob = (Globales) RuntimeEnvironment.getApplication();
        glob.setIMEI("356938035643809");
        glob.setPhone(phone);
        glob.setToaNumber("TOA-" + phone);
        glob.setIdActivity("ACT-" + phone);
        glob.setNFCProfile(nfcProfile);
        glob.setCercoTagCto(500);
        glob.setTechnicianName("Juan Pérez Soto");
        glob.setTechnicianRUT("12.345.678-5");
        shadowOf(glob).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) glob.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        android.provider.Settings.Global.putString(glob.getContentResolver(), android.provider.Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, "0");
        shadowOf(glob.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(glob)).setEnabled(true);
        return glob;
    }

    /** A marker the screen put on the map. */
    static final class Pin {
        final MarkerOptions options;
        IObjectWrapper tag;
        zzx delegate;

        Pin(MarkerOptions options) {
            this.options = options;
        }
    }

    /** The map handed to onMapReady: markers land in pins, the info-window listener in listener[0]. */
    static GoogleMap map(List<Pin> pins, zzad[] listener) {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (m, a) -> ObjectWrapper.wrap("camera")));
        BitmapDescriptorFactory.zza(proxy(zzi.class, (m, a) -> ObjectWrapper.wrap("icon")));
        IUiSettingsDelegate ui = proxy(IUiSettingsDelegate.class, (m, a) -> null);
        return new GoogleMap(proxy(IGoogleMapDelegate.class, (m, a) -> {
            switch (m) {
                case "addMarker":
                    Pin pin = new Pin((MarkerOptions) a[0]);
                    pin.delegate = proxy(zzx.class, (mm, aa) -> {
                        if (aa != null && aa.length == 1 && aa[0] instanceof IObjectWrapper) pin.tag = (IObjectWrapper) aa[0];
                        return mm.equals("zzi") ? pin.options.getPosition() : mm.equals("zzh") ? pin.tag : null;
                    });
                    pins.add(pin);
                    return pin.delegate;
                case "clear":
                    pins.clear();
                    return null;
                case "setOnInfoWindowClickListener":
                    listener[0] = (zzad) a[0];
                    return null;
                case "getUiSettings":
                    return ui;
                default:
                    return null;
            }
        }));
    }

    /** The technician taps the info window of the first marker titled title. */
    static void tapInfoWindow(List<Pin> pins, zzad listener, String title) throws Exception {
        for (Pin pin : new ArrayList<>(pins)) {
            if (title.equals(pin.options.getTitle())) {
                listener.zzb(pin.delegate);
                return;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            Object r = answer.answer(m.getName(), a);
            Class<?> t = m.getReturnType();
            if (r == null && t.isPrimitive() && t != void.class) {
                return t == boolean.class ? (Object) false : t == float.class ? (Object) 0f : t == long.class ? (Object) 0L : (Object) 0;
            }
            return r;
        });
    }

    /**
     * An NTAG215 as the reader hands it (NfcA + MifareUltralight, NXP id): 135 pages; READ (0x30),
     * WRITE (0xA2, four bytes) and PWD_AUTH (0x1B) answered like the chip; any other frame gets no
     * answer, which the reader reports as a failed transceive.
     */
    static Tag ntag215(byte[] id, byte[][] pages) {
        INfcTag chip = proxy(INfcTag.class, (m, a) -> {
            switch (m) {
                case "isTagUpToDate":
                case "isPresent":
                    return true;
                case "transceive":
                    byte[] cmd = (byte[]) a[1];
                    if (cmd.length == 2 && cmd[0] == 0x30) {
                        byte[] out = new byte[16];
                        for (int i = 0; i < 16; i++) out[i] = pages[((cmd[1] & 0xFF) + i / 4) % pages.length][i % 4];
                        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, out);
                    }
                    if (cmd.length == 6 && cmd[0] == (byte) 0xA2) {
                        System.arraycopy(cmd, 2, pages[cmd[1] & 0xFF], 0, 4);
                        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, new byte[0]);
                    }
                    if (cmd.length == 5 && cmd[0] == 0x1B) {
                        boolean match = java.util.Arrays.equals(java.util.Arrays.copyOfRange(cmd, 1, 5), pages[133]);
                        return match ? new TransceiveResult(TransceiveResult.RESULT_SUCCESS, java.util.Arrays.copyOf(pages[134], 2))
                                : new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
                    }
                    return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
                default:
                    return null;
            }
        });
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        Bundle ultralight = new Bundle();
        ultralight.putBoolean("isulc", false);
        Tag tag = new Tag(id, new int[]{1, 9}, new Bundle[]{nfcA, ultralight}, 1, 1L, chip);
        // Robolectric's BasicTagTechnology.connect() only flips a flag; the reader's connect marks
        // the tag connected to the technology (MifareUltralight), which readPages/writePage check.
        tag.setConnectedTechnology(9);
        return tag;
    }

    /** A blank NTAG215: capability container in page 3, AUTH0 0xFF (no protection) in page 131. */
    static byte[][] blankPages(byte[] id) {
        byte[][] pages = new byte[135][4];
        System.arraycopy(id, 0, pages[0], 0, 3);
        pages[3] = new byte[]{(byte) 0xE1, 0x10, 0x3E, 0x00};
        pages[131] = new byte[]{0x04, 0x00, 0x00, (byte) 0xFF};
        pages[133] = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        return pages;
    }

    /** The intent the foreground dispatch delivers for a tag: the screen's PendingIntent plus the tag. */
    static Intent discovered(Activity screen, Tag tag) {
        // The technician brings the tag a moment after the screen's prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(screen);
        Intent intent = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent());
        return intent.setAction(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, tag.getId());
    }

    /** The text of the snackbar the screen shows, or null. */
    static String snackbar(Activity screen) {
        return find(screen.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
    }

    private static String find(View view, int id) {
        if (view.getId() == id && view instanceof TextView && view.isShown()) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                String found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
