package com.draritra.toolboxchile.ui.meu_customer.meu_map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.ui.liv.LivActivity;

/**
 * Ruta al cliente MEU: mapa con la ruta desde la posición del técnico hasta el cliente y la lista
 * de indicaciones del servicio de direcciones. El host debe ser LivActivity (posición del técnico
 * y avance del flujo). Args: "LivResponse", el paso actual del flujo.
 */
public class MeuMapFragment extends Fragment implements OnMapReadyCallback {

    private MeuMapViewModel viewModel;
    private MapView mapView;
    private Globales glob;
    private LivResponse livResponse;

    public static MeuMapFragment newInstance(Bundle args) {
        MeuMapFragment fragment = new MeuMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            livResponse = (LivResponse) getArguments().getSerializable("LivResponse");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_meu_map, container, false);
        glob = (Globales) requireActivity().getApplicationContext();
        viewModel = new MeuMapViewModel(requireActivity(), this, requireActivity(), glob, root);

        mapView = root.findViewById(R.id.mapMeu);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        RadioGroup rgMovilizacion = root.findViewById(R.id.rgMovilizacion);
        rgMovilizacion.setOnCheckedChangeListener((group, checkedId) -> {
            viewModel.setTipoMovilizacion(checkedId == R.id.rbMovilizacionPie ? "walking" : "driving");
            cargarRuta();
        });

        // Al llegar donde el cliente se avanza el flujo con el paso actual (o el último guardado).
        root.findViewById(R.id.btnMeuMapContinuar).setOnClickListener(v ->
                viewModel.nextStep(livResponse != null ? livResponse : viewModel.getLivResponse()));
        return root;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        viewModel.setMap(googleMap);
        cargarRuta();
    }

    /**
     * Route from the technician's last position to the customer's (order data in Globales). The
     * view model only redraws once its interval has passed.
     */
    private void cargarRuta() {
        String latCli = glob.getMeuCustomerLatCli();
        String lngCli = glob.getMeuCustomerLongCli();
        LivActivity activity = (LivActivity) requireActivity();
        LatLng cliente;
        try {
            cliente = new LatLng(Double.parseDouble(latCli), Double.parseDouble(lngCli));
        } catch (NullPointerException | NumberFormatException e) {
            Toast.makeText(activity, R.string.msg_sin_ubicacion_cliente, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            LatLng tecnico = new LatLng(Double.parseDouble(activity.getLatitude()), Double.parseDouble(activity.getLongitude()));
            viewModel.cargarData(tecnico, cliente);
        } catch (NullPointerException e) {
            Toast.makeText(activity, R.string.msg_esperando_ubicacion, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
