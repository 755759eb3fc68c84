/*
 * Sends a RUT through GetIMEITask and waits for its callback. A known RUT gives code "0" and
 * stores the technician's IMEI in Globales. An unknown RUT gives code "2" with the server's
 * message and stores "noexiste" as the IMEI.
 */
package com.draritra.toolboxchile.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Registration's request: the RUT goes over the broker to the back-end stand-in, which answers the IMEI. */
@RunWith(RobolectricTestRunner.class)
public class GetIMEITaskTest {

    private String[] send(String rut) {
        Globales glob = (Globales) RuntimeEnvironment.getApplication();
        String[] result = new String[2];
        // The message is written before the code, so once the waiter sees the code the message is
        // in place.
        new GetIMEITask(glob, "a1b2c3d4", (code, data, message) -> {
            result[1] = message;
            result[0] = code;
        }).execute(rut);
        Await.until(() -> result[0] != null);
        return result;
    }

    @Test
    public void knownRutStoresTheTechniciansImei() {
        String[] result = send("12.345.678-5");
        assertEquals("0", result[0]);
        assertEquals("356938035643809", ((Globales) RuntimeEnvironment.getApplication()).getIMEI());
    }

    @Test
    public void unknownRutIsRefusedWithTheServersMessage() {
        String[] result = send("9.999.999-9");
        assertEquals("2", result[0]);
        assertTrue(result[1], result[1].contains("no está registrado"));
        // A refused RUT still sets the IMEI, to "noexiste".
        assertEquals("noexiste", ((Globales) RuntimeEnvironment.getApplication()).getIMEI());
    }
}
