/*
 * Runs the route-orders task and the order-by-id task against the back end and checks what their
 * callbacks deliver. Each callback stores its data in a shared array and writes the code last,
 * while Await.until polls for the code. The route task gets the application and a user id. The
 * order task gets an activity, two ids and a flag.
 */
package com.draritra.toolboxchile.meu_customer.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.meu_customer.objects.OrderMeu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The route orders and an order's customer data, read by the fields and positions the screens use. */
@RunWith(RobolectricTestRunner.class)
public class MeuOrderTasksTest {

    @Test
    public void routeOrdersOfTheUserAreParsed() {
        Object[] result = new Object[2];
        new GetResourcesRouteActivitiesTask((code, data, message) -> {
            // Data is written before the code, so once the waiter sees a code the data is already
            // in place.
            result[1] = data;
            result[0] = code;
        }).execute(RuntimeEnvironment.getApplication(), "1001");
        Await.until(() -> result[0] != null);

        assertEquals("0", result[0]);
        // Two orders come back. The first has assignment type "ordenada" and is broadband; the
        // second is not broadband.
        List<OrderMeu> orders = (List<OrderMeu>) result[1];
        assertEquals(2, orders.size());
        assertEquals("PET-200301", orders.get(0).getPetitionNumber());
        assertEquals("ordenada", orders.get(0).getTypeAssigment());
        assertTrue(orders.get(0).isBroadBand());
        assertFalse(orders.get(1).isBroadBand());
    }

    @Test
    public void customerDataComesAsPhoneEmailNameRut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Object[] result = new Object[2];
        new GetOrderByIdTask(activity, (code, data, message) -> {
            // On code "0" the data is kept, otherwise the message. A failure therefore shows the
            // server's text in the assertion output.
            result[1] = code.equals("0") ? data : message;
            result[0] = code;
        }).execute("1001", "5001", true);
        Await.until(() -> result[0] != null);

        assertEquals("0", result[0]);
        // Customer data arrives as a list whose positions matter: phone, email, name, RUT.
        assertEquals(Arrays.asList("+56221234567", "cliente.uno@correo.example", "Ana Morales Díaz", "15.678.901-2"),
                result[1]);
    }
}
