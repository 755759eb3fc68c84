/*
 * Checks the channel graph screen by seeding Robolectric's Wi-Fi manager with scan results,
 * copying them into the "data" extra and building the activity through its lifecycle. Each band
 * has its own bar chart, and each network becomes one data set: its label is the channel, its
 * single bar's height is the level without its sign, and the value drawn over the bar is the SSID.
 * The bar helper folds those three into one "channel:height:label" string, so each assertion
 * checks a whole bar at once.
 */
package com.draritra.toolboxchile.ui.seleccion_canal.grafica_canal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import androidx.appcompat.app.AppCompatActivity;

import com.draritra.toolboxchile.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;

/** The channel screen's graph: the device's Wi-Fi scan results, opened as the channel screen's "graph" menu item opens it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelGraphActivityTest {

    /**
     * Results go through WifiManager and reach the activity as the parcelled "data" list; setup()
     * then runs create, start and resume, so the charts are filled before the test reads them.
     */
    private AppCompatActivity open(ScanResult... results) {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(results));
        Intent intent = new Intent(app, ChannelGraphActivity.class)
                .putParcelableArrayListExtra("data", new ArrayList<>(wifi.getScanResults()));
        return Robolectric.buildActivity(ChannelGraphActivity.class, intent).setup().get();
    }

    /** A data set's channel, height and the label drawn over its bar (the chart passes the set's index). */
    private static String bar(BarData data, int index) {
        // Only entry 0 is read, as each set is expected to hold one bar; the int cast drops any
        // fraction, so a level of -48 drawn upward reads "48".
        IBarDataSet set = data.getDataSets().get(index);
        return set.getLabel() + ":" + (int) set.getEntryForIndex(0).getY() + ":"
                + set.getValueFormatter().getFormattedValue(0, set.getEntryForIndex(0), index, null);
    }

    @Test
    public void drawsEachNetworkOnItsBandsChartByChannel() {
        // The results are in neither band nor channel order: channel 11 (2462 MHz) first, then
        // channel 1 (2412 MHz) and channel 36 (5180 MHz). Passing therefore shows the screen
        // splits by band and sorts by channel on its own.
        AppCompatActivity activity = open(
                ShadowScanResult.newInstance("Vecino", "aa:bb:cc:00:00:02", "[WPA2]", -71, 2462),
                ShadowScanResult.newInstance("Casa", "aa:bb:cc:00:00:01", "[WPA2]", -48, 2412),
                ShadowScanResult.newInstance("Casa-5G", "aa:bb:cc:00:00:03", "[WPA2]", -60, 5180));
        assertEquals("Recomendación de canal", activity.getSupportActionBar().getTitle().toString());

        BarData band24 = ((BarChart) activity.findViewById(R.id.barChart24)).getData();
        assertEquals(2, band24.getDataSets().size());
        // Sorted by channel, the level drawn upward, the SSID over its bar.
        assertEquals("1:48:Casa", bar(band24, 0));
        assertEquals("11:71:Vecino", bar(band24, 1));

        // Only the 5180 MHz result reaches the 5 GHz chart.
        BarData band5 = ((BarChart) activity.findViewById(R.id.barChart5)).getData();
        assertEquals(1, band5.getDataSets().size());
        assertEquals("36:60:Casa-5G", bar(band5, 0));
    }

    @Test
    public void aBandWithoutNetworksKeepsItsChartEmpty() {
        // 2437 MHz is channel 6; with nothing in the 5 GHz band that chart never gets data, so
        // getData() stays null rather than empty.
        AppCompatActivity activity = open(ShadowScanResult.newInstance("Casa", "aa:bb:cc:00:00:01", "[WPA2]", -48, 2437));
        assertEquals("6:48:Casa", bar(((BarChart) activity.findViewById(R.id.barChart24)).getData(), 0));
        assertNull(((BarChart) activity.findViewById(R.id.barChart5)).getData());
    }
}
