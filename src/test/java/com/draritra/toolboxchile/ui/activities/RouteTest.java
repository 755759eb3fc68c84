/*
 * Runs the route screen against the contingency status service: before each test the status is
 * requested, its flag is stored in Hawk under "Contingency", and RutaActivity is opened and waited
 * on until its petition list has an adapter. Tests tap the ExpandableListView through its own
 * click path and check which fragment sits in R.id.container, idling the main looper first. The
 * suspend test changes a petition's state, and that change outlasts the test, so it ends by
 * putting the petition back to pending with ChangeContingencyPetitionStatusTask.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;
import com.draritra.toolboxchile.objects.Header;
import com.draritra.toolboxchile.objects.ToaPetitionItem;
import com.draritra.toolboxchile.tasks.ChangeContingencyPetitionStatusTask;
import com.draritra.toolboxchile.tasks.GetContingencyStatusTask;
import com.draritra.toolboxchile.ui.fragments.SuspendPetitionFormularyFragment;
import com.draritra.toolboxchile.ui.fragments.ToaPetitionDetailsFragment;
import com.draritra.toolboxchile.ui.fragments.ToaPetitionsListFragment;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The route/contingency list and details, and suspending a contingency petition. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    /**
     * Opened in openRoute and shared by every test method.
     */
    private RutaActivity ruta;
    /**
     * Reassigned in suspendsTheOpenedPetition, because the list screen is rebuilt after the reload
     * and the old view no longer shows the new groups.
     */
    private ExpandableListView list;

    /** The contingency check of the main screen, then Ruta from the menu. */
    @Before
    public void openRoute() {
        Globales glob = (Globales) RuntimeEnvironment.getApplication();
        glob.setIMEI("356938035643809");
        // Slot 0 holds the result code and slot 1 the data; an array is used because the callback
        // lambda can only capture effectively final locals.
        Object[] status = new Object[2];
        new GetContingencyStatusTask(glob, (code, data, message) -> {
            // The data is stored before the code, so by the time the wait sees a non-null code the
            // data is already there.
            status[1] = data;
            status[0] = code;
        }).execute();
        Await.until(() -> status[0] != null);
        assertEquals("0", status[0]);
        // Boolean.parseBoolean gives false for anything but "true" in any case; the flag is stored
        // before the screen is opened, which the "Contingencia" title check depends on.
        Hawk.put("Contingency", Boolean.parseBoolean(status[1].toString()));

        ruta = (RutaActivity) StartApp.open(new Intent(glob, RutaActivity.class));
        list = ruta.findViewById(R.id.elv_toa_petitions);
        Await.until(() -> list.getExpandableListAdapter() != null);
    }

    /** The route screens opened are finished with the test. */
    @After
    public void leave() {
        StartApp.close();
    }

    private Fragment shown() {
        // Idling first lets pending fragment transactions commit, otherwise the lookup could still
        // return the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return ruta.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps child i of the group titled title (the expandable list's own click path). */
    private ToaPetitionItem tap(String title, int child) {
        // Groups are matched by title and the first match wins, so the test does not depend on the
        // order of the groups.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            if (((Header) list.getExpandableListAdapter().getGroup(g)).getTitle().equals(title)) {
                // Expanding is needed because flat positions count only the children of expanded
                // groups; for a collapsed group getFlatListPosition gives no usable position.
                list.expandGroup(g);
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, child)), 0);
                // The child comes from the adapter whether or not the screen accepted the click,
                // so a refused tap still returns an item.
                return (ToaPetitionItem) list.getExpandableListAdapter().getChild(g, child);
            }
        }
        throw new AssertionError("no group " + title);
    }

    @Test
    public void listsPetitionsByStateAndOpensTheOldestPending() {
        assertEquals("Contingencia", ruta.getSupportActionBar().getTitle());
        assertEquals("Juan Pérez Soto", ((TextView) ruta.findViewById(R.id.tv_technician_name)).getText().toString());
        assertEquals("Lista de peticiones (4)", ((TextView) ruta.findViewById(R.id.tv_petitions_title)).getText().toString());
        assertEquals("Pendientes", ((Header) list.getExpandableListAdapter().getGroup(0)).getTitle());

        // In contingency only the oldest pending petition may be opened.
        tap("Pendientes", 1);
        // Child 1 is not the oldest pending petition, so the screen refuses it with a toast and
        // opens nothing.
        assertEquals("Debe realizar las actividades en orden cronológico", ShadowToast.getTextOfLatestToast());
        assertEquals("INC000012345", tap("Pendientes", 0).getPetitionNumber());
        // The details fragment replaces the list only after the transaction runs, hence the wait.
        Await.until(() -> shown() instanceof ToaPetitionDetailsFragment);
        RecyclerView details = shown().getView().findViewById(R.id.rv_petition_details);
        boolean customer = false;
        // Only rows already laid out count as children of the RecyclerView, so the customer row
        // must be among those shown first.
        for (int i = 0; i < details.getChildCount(); i++) {
            View row = details.getChildAt(i);
            customer |= ((TextView) row.findViewById(R.id.tv_title)).getText().toString().equals("Cliente:")
                    && ((TextView) row.findViewById(R.id.tv_value)).getText().toString().equals("María González");
        }
        assertTrue(customer);

        // Back from the details shows the list again; back from the list closes the screen.
        ruta.onBackPressed();
        Await.until(() -> shown() instanceof ToaPetitionsListFragment);
        ruta.onBackPressed();
        assertTrue(ruta.isFinishing());
    }

    @Test
    public void aRecreatedRouteKeepsItsOneList() {
        // A second RutaActivity with the same intent is built and then recreated as on a
        // configuration change; one back-stack entry means the list fragment was restored once and
        // not added again.
        ActivityController<RutaActivity> screen = Robolectric.buildActivity(RutaActivity.class, ruta.getIntent()).setup().recreate();
        assertEquals(1, screen.get().getSupportFragmentManager().getBackStackEntryCount());
        // This controller is separate from the one opened in openRoute, so it is taken down here.
        screen.pause().stop().destroy();
    }

    @Test
    public void suspendsTheOpenedPetition() {
        ToaPetitionItem petition = tap("Pendientes", 0);
        Await.until(() -> shown() instanceof ToaPetitionDetailsFragment);
        shown().getView().findViewById(R.id.btn_suspend_petition).performClick();
        Fragment form = shown();
        assertTrue(form instanceof SuspendPetitionFormularyFragment);
        View send = form.getView().findViewById(R.id.btn_suspend_activity);
        // Sending stays disabled until a reason is chosen.
        assertFalse(send.isEnabled());
        ((Spinner) form.getView().findViewById(R.id.sp_reason)).setSelection(2);
        // The spinner's selection reaches the screen's listener only through the main looper, so
        // it is idled before checking the button.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(send.isEnabled());

        send.performClick();
        // String.valueOf keeps the check from failing with a NullPointerException while no toast
        // has been shown yet.
        Await.until(() -> "Estado actualizado correctamente".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Back at the list, reloaded: the petition is now suspended.
        Await.until(() -> shown() != form && (list = ruta.findViewById(R.id.elv_toa_petitions)).getExpandableListAdapter() != null
                && ((Header) list.getExpandableListAdapter().getGroup(1)).getTitle().equals("Suspendidas"));
        // Group 1 is now "Suspendidas", and its first child has to be the petition just suspended.
        assertEquals(petition.getIdActivity(), ((ToaPetitionItem) list.getExpandableListAdapter().getChild(1, 0)).getIdActivity());

        // Back to pending for the next run, through the same status request.
        String[] code = new String[1];
        // Status "1" for this activity id; the wait needs only some code back and does not check
        // its value.
        new ChangeContingencyPetitionStatusTask(ruta, (c, data, message) -> code[0] = c).execute(petition.getIdActivity(), "1");
        Await.until(() -> code[0] != null);
    }
}
