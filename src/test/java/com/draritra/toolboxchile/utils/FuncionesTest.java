package com.draritra.toolboxchile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device checks of every screen's GPS timer, the counts read from service replies and the distance between two places. */
@RunWith(RobolectricTestRunner.class)
public class FuncionesTest {

    /** A phone whose developer options were never touched has no such setting at all. */
    @Test
    public void developerModeIsOffUntilItIsSwitchedOn() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, null);
        assertFalse(Funciones.checkDevMode(app));
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, "1");
        assertTrue(Funciones.checkDevMode(app));
    }

    @Test
    public void aCountWithADecimalPartKeepsItsWholePart() {
        assertEquals(2, Funciones.stringToInt("2.0"));
    }

    /** Rounding can take the cosine of a zero angle just above one. */
    @Test
    public void aPointIsNoDistanceFromItself() {
        assertEquals(0, Funciones.distance(-18.72, -70.3, -18.72, -70.3), 0);
    }
}
