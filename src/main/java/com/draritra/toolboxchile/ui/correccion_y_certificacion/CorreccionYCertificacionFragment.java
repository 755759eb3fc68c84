/*
 * Fragment for the correction and certification screen. On creation it gets a ViewModel scoped to
 * itself and calls its init with the context, which resets the shared hada id and signal name in
 * the application object. When the view is created it inflates its layout, sets the tab layout to
 * fill mode, and stores references to the pager, scroll area, buttons and content containers. The
 * views are only looked up here; no adapters or listeners are attached in this class.
 */
package com.draritra.toolboxchile.ui.correccion_y_certificacion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.draritra.toolboxchile.R;

public class CorreccionYCertificacionFragment extends Fragment {

    /**
     * Scoped to this fragment through ViewModelProvider(this), so the same instance is returned
     * after a configuration change.
     */
    private CorreccionYCertificacionViewModel viewModel;
    private TabLayout tab_layout_iptv;
    private ViewPager mViewPager;

    /**
     * Holds a layout resource id, not an inflated view.
     */
    private int botonSignal = R.layout.button_signalname;
    private TextView txt_hadaDisplayName;
    private ScrollView scrollViewIptv;
    private LinearLayout contenido_certificacion_scroll;
    private Button btn_cancelar_interactivo, btn_next_signal;
    private LinearLayout Contenido, contentlayout;
    private CoordinatorLayout layout_interactivo;
    private LinearLayout layout_include_diagnostics;

    public static CorreccionYCertificacionFragment newInstance() {
        return new CorreccionYCertificacionFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(CorreccionYCertificacionViewModel.class);
        // This runs on every onCreate, including after recreation, so the retained ViewModel is
        // initialised again and the global values are reset each time.
        viewModel.init(getContext());
    }

    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.correccion_y_certificacion_fragment, container, false);
        tab_layout_iptv = view.findViewById(R.id.tab_layout_iptv);
        // GRAVITY_FILL spreads the tabs across the full width of the tab layout.
        tab_layout_iptv.setTabGravity(TabLayout.GRAVITY_FILL);
        mViewPager = view.findViewById(R.id.vp_container_iptv);
        txt_hadaDisplayName = view.findViewById(R.id.txt_hadaDisplayName);
        scrollViewIptv = view.findViewById(R.id.scrollViewIptv);
        contenido_certificacion_scroll = view.findViewById(R.id.contenido_certificacion_scroll);

        btn_cancelar_interactivo = view.findViewById(R.id.btn_cancelar_interactivo);
        btn_next_signal = view.findViewById(R.id.btn_next_signal);

        Contenido = view.findViewById(R.id.contenido_topologica1);
        contentlayout = view.findViewById(R.id.content_iptv_signals);
        layout_interactivo = view.findViewById(R.id.layout_interactivo);

        layout_include_diagnostics = view.findViewById(R.id.layout_include_diagnostics);
        return view;
    }

}
