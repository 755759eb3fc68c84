package com.draritra.toolboxchile.ui.meu_customer.meu_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The route map's directions to the customer (directions stand-in) through MeuMapFragment's view model. */
@RunWith(RobolectricTestRunner.class)
public class MeuMapViewModelTest {
    private Globales glob;
    private View root;
    private MeuMapViewModel viewModel;

    /** The map renderer is a device part: every call accepted, interfaces answered by more of the same. */
    private static Object renderer(Class<?> type) {
        InvocationHandler handler = (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            if (r.isInterface()) return renderer(r);
            if (r == boolean.class) return false;
            if (r.isPrimitive() && r != void.class) return 0;
            return method.getName().equals("toString") ? type.getName() : null;
        };
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /** The device's map, its factories set up as MapsInitializer does on a device. */
    public static GoogleMap deviceMap() throws Exception {
        for (Method m : BitmapDescriptorFactory.class.getMethods()) {
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface()) m.invoke(null, renderer(m.getParameterTypes()[0]));
        }
        return new GoogleMap((IGoogleMapDelegate) renderer(IGoogleMapDelegate.class));
    }

    @Before
    public void mapScreen() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the download runs before the looper idles
        GoogleMap map = deviceMap();
        glob = (Globales) StartApp.device(); // developer options off: no LIV gate dialog over the screen
        LivActivity activity = (LivActivity) StartApp.open(new Intent(glob, LivActivity.class));
        root = LayoutInflater.from(activity).inflate(R.layout.fragment_meu_map, null);
        viewModel = new MeuMapViewModel(activity, null, activity, glob, root);
        viewModel.setMap(map);
    }

    /** The screen leaves the foreground: its GPS check timer stops with the test. */
    @After
    public void closeScreen() {
        StartApp.close();
    }

    private List<String> instructions() {
        RecyclerView list = root.findViewById(R.id.rvInstructions);
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            texts.add(((TextView) row.itemView.findViewById(R.id.tvInstruccion)).getText().toString());
        }
        return texts;
    }

    @Test
    public void routeToTheCustomerListsItsDirections() {
        // Technician in Santiago centre, the customer of order 5001 (meu_orders.json) to the north-west.
        viewModel.cargarData(new LatLng(-33.4569, -70.6483), new LatLng(-33.4489, -70.6693));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Dirígete al norte", "Gira a la izquierda hacia el oeste\n\nEl destino está al final del tramo"), instructions());
    }

    @Test
    public void aRefusedRequestListsNothing() {
        glob.setGoogleMapsApiKey("");
        viewModel.cargarData(new LatLng(-33.4569, -70.6483), new LatLng(-33.4489, -70.6693));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((RecyclerView) root.findViewById(R.id.rvInstructions)).getAdapter());
    }
}
