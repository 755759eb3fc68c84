/*
 * Robolectric tests for CambioPeloActivity, which shows the optical terminal box of the order's
 * line and its fibres. open prepares Globales for a phone line and waits until the box's code is
 * shown. changeToAFreeFibre then goes from the DROP tag intent, through the list of free fibres
 * per terminal and the change dialog, to the box being read again. aBoxWithoutFreeFibres checks
 * the notice for a box that has no free fibre.
 */
package com.draritra.toolboxchile.ui.cambio_pelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.ui.activities.DropTagActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The optical terminal box of the order's line, its fibres, and a change to a free fibre. */
@RunWith(RobolectricTestRunner.class)
public class CambioPeloActivityTest {

    /** As the menu's "Caja Terminal Óptica" opens it, for the order of this line. */
    private static CambioPeloActivity open(String phone) {
        // The order's values are derived from the phone, for example 226001001 gives TOA-226001001
        // and ACT-226001001, so each line has its own order.
        Globales glob = (Globales) RuntimeEnvironment.getApplication();
        glob.setIMEI("356938035643809");
        glob.setPhone(phone);
        glob.setToaNumber("TOA-" + phone);
        glob.setIdActivity("ACT-" + phone);
        // Fine location is granted ahead of time, so setup does not stop for a permission request.
        shadowOf(glob).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(glob, CambioPeloActivity.class).putExtra("comuna", "Santiago")
                .putExtra("calle", "Av. Libertador B. O'Higgins 1200").putExtra("piso", "").putExtra("dpto", "")
                .putExtra("estadoComercial", "ACTIVO");
        CambioPeloActivity screen = Robolectric.buildActivity(CambioPeloActivity.class, intent).setup().get();
        // The box's code appears once the box has loaded, which means the screen is ready.
        Await.until(() -> !text(screen, R.id.txtCodigoCTO).isEmpty());
        return screen;
    }

    private static String text(CambioPeloActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void changeToAFreeFibre() {
        CambioPeloActivity screen = open("226001001");
        String before = text(screen, R.id.txtPeloAsignado);
        // The line's own fibres load separately from the box code.
        Await.until(() -> ((RecyclerView) screen.findViewById(R.id.lvPelos)).getChildCount() > 0);

        // The DROP tag screen gets the box's data.
        screen.findViewById(R.id.btn_cto).performClick();
        Intent drop = shadowOf(screen).getNextStartedActivity();
        assertEquals(DropTagActivity.class.getName(), drop.getComponent().getClassName());
        assertEquals(text(screen, R.id.txtCodigoCTO), drop.getStringExtra("ctoEquipmentCode"));

        // Free fibres per terminal; the first one is picked, damaged fibre as the cause.
        screen.findViewById(R.id.btn_pelos_disponibles).performClick();
        RecyclerView terminals = screen.findViewById(R.id.list_pelos_disponibles);
        Await.until(() -> terminals.getChildCount() > 0
                && ((RecyclerView) terminals.getChildAt(0).findViewById(R.id.lvPelos)).getChildCount() > 0);
        String cto = ((TextView) terminals.getChildAt(0).findViewById(R.id.txtCodigoCTO)).getText().toString();
        View fibre = ((ViewGroup) terminals.getChildAt(0).findViewById(R.id.lvPelos)).getChildAt(0);
        // Non-digits are stripped from the label, so only the fibre number is compared with the
        // dialog and result texts.
        String pelo = ((TextView) fibre.findViewById(R.id.txtPeloDisp)).getText().toString().replaceAll("\\D", "");
        fibre.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Cambiando el pelo " + before + " al pelo " + pelo + " del equipment code: " + cto,
                ((TextView) dialog.findViewById(R.id.txtTitle_cdcp)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.tipo_defecto_cdcp)).setSelection(1);
        // Idling lets the spinner's selection reach the dialog before Aceptar is pressed.
        ShadowLooper.idleMainLooper();
        dialog.findViewById(R.id.btn_aceptar_cscp).performClick();
        TextView result = dialog.findViewById(R.id.resultado_cdcp);
        Await.until(() -> result.getVisibility() == View.VISIBLE);
        assertEquals("Servicio 226001001 cambiado del pelo " + before + " al pelo " + pelo + " de la CTO " + cto,
                result.getText().toString());

        // The box is read again: the line is on its new fibre.
        Await.until(() -> text(screen, R.id.txtPeloAsignado).equals(pelo) && text(screen, R.id.txtCodigoCTO).equals(cto));
    }

    @Test
    public void aBoxWithoutFreeFibres() {
        CambioPeloActivity screen = open("226001002");
        screen.findViewById(R.id.btn_pelos_disponibles).performClick();
        assertTrue(ShadowToast.showedToast("La CTO EC-0103 no tiene pelos libres para el cambio"));
    }
}
