/*
 * Checks that starting the application builds Hawk and ViewPump and stores the router address, and
 * that the IMEI, defaulting to noexiste, round-trips without appearing in the tch_shared_prefs
 * file.
 */
package com.draritra.toolboxchile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.orhanobut.hawk.Hawk;

import io.github.inflationx.viewpump.ViewPump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalesTest {

    @Test
    public void applicationStartsWithItsStoresReady() {
        Globales glob = (Globales) RuntimeEnvironment.getApplication();
        assertTrue(Hawk.isBuilt());
        assertNotNull(ViewPump.get());
        assertEquals(glob.getString(R.string.url_router_iptv), Hawk.get("LocalDeviceAddress"));

        assertEquals("noexiste", glob.getIMEI());
        glob.setIMEI("356938035643809");
        assertEquals("356938035643809", glob.getIMEI());
        SharedPreferences raw = glob.getSharedPreferences("tch_shared_prefs", Context.MODE_PRIVATE);
        // Neither the key imei nor the value itself may appear in those preferences, so setIMEI
        // must keep it elsewhere or in another form.
        assertFalse(raw.contains("imei"));
        assertFalse(raw.getAll().toString().contains("356938035643809"));
    }
}
