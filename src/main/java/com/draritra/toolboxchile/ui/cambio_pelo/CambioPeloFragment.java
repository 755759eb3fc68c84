/*
 * Shows the details of a fiber strand change step and lets the user list available strands or move
 * on to the next step. The host activity passes a LivResponse in the arguments, and the fragment
 * hands it back to LivActivity when continuing. A CambioPeloViewModel loads the data, and LiveData
 * observers copy its values into the text views. The resource status and its message are stored in
 * two fields that the "available strands" button reads on each click. An options menu can cancel
 * the flow, open client data or open support, all by casting the host activity to LivActivity.
 */
package com.draritra.toolboxchile.ui.cambio_pelo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.utils.Funciones;

public class CambioPeloFragment extends Fragment{
    /**
     * Filled only by the observers in initObserves, so they hold the latest values the view model
     * has posted when the button is clicked.
     */
    private String ResourceInfo, MsgResourceInfo;
    CambioPeloViewModel viewModel;
    private Context mContext;
    private Activity activity;

    private RecyclerView listViewPelos, listViewFiberData;

    private TextView txtTipoNodo, txtDireccionCTO, txtCodigoCTO, txtPeloAsignado;
    private Button btnPelosDisponibles;
    private LivResponse livResponse;

    /**
     * A null bundle is replaced with an empty one, so getArguments() in onCreate is never null for
     * fragments made here.
     */
    public static Fragment newInstance(Bundle bundle) {
        Fragment fragment = new CambioPeloFragment();
        if (bundle == null) {
            bundle = new Bundle();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Stays null when the arguments have no "LivResponse" entry; that null flows into both
            // button handlers below.
            livResponse = (LivResponse) getArguments().get("LivResponse");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cambio_pelo, container, false);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // take part in the activity's menu.
        setHasOptionsMenu(true);

        activity = getActivity();
        mContext = getContext();
        viewModel = new CambioPeloViewModel(activity, mContext, true);

        listViewPelos = root.findViewById(R.id.list_pelos_disponibles);
        listViewFiberData = root.findViewById(R.id.lvPelos);

        txtTipoNodo = root.findViewById(R.id.txtTipoNodo);
        txtDireccionCTO = root.findViewById(R.id.txtDireccionCTO);
        txtCodigoCTO = root.findViewById(R.id.txtCodigoCTO);
        LinearLayout layout = root.findViewById(R.id.layoutPeloDisponible);
        txtPeloAsignado = root.findViewById(R.id.txtPeloAsignado);


        //PelosDisponibles
        btnPelosDisponibles = root.findViewById(R.id.btn_pelos_disponibles);
        // On "NOK" the user only gets the stored message as a toast; any other status asks the
        // view model for the available strands.
        btnPelosDisponibles.setOnClickListener(v -> {
            if (ResourceInfo.equals("NOK")){
                Toast.makeText(mContext, MsgResourceInfo, Toast.LENGTH_LONG).show();
            } else{
            // The first argument reports whether a LivResponse was received, not the response
            // itself.
            viewModel.getPelosDisponibles(livResponse != null, layout, listViewFiberData, listViewPelos);
            }
        });

        Button buttonContinuar = root.findViewById(R.id.continuarButton);
        // Hands the received LivResponse, possibly null, to the activity's next step, with null as
        // the second argument.
        buttonContinuar.setOnClickListener(v -> {
            ((LivActivity) activity).nextStep(livResponse, null);
        });

        initObserves();
        // Loads the fiber data into the same layout and list that the strands button also passes
        // to the view model.
        viewModel.getFiberData(layout, listViewFiberData,false);

        return root;
    }
    //************ Observe data from viewModel ************
    private void initObserves() {

        // Observing with the view lifecycle owner ties each observer to this view, so a recreated
        // view gets fresh observers.
        viewModel.getCodigoCto().observe(getViewLifecycleOwner(), s -> txtCodigoCTO.setText(s));
        viewModel.getTipoNodo().observe(getViewLifecycleOwner(), s -> txtTipoNodo.setText(s));
        viewModel.getFiberAssigned().observe(getViewLifecycleOwner(), s -> txtPeloAsignado.setText(s));
        viewModel.getAddressCto().observe(getViewLifecycleOwner(), s -> txtDireccionCTO.setText(s));

        // A "NOK" status only greys the button; it stays clickable, and the click handler decides
        // what to do.
        viewModel.getResourceInfo().observe(getViewLifecycleOwner(), s -> {
            if(s.equals("NOK")){
                btnPelosDisponibles.setBackgroundColor(Color.LTGRAY);
            }
            ResourceInfo = s;
        });
        viewModel.getMsgResourceInfo().observe(getViewLifecycleOwner(), s -> {
            MsgResourceInfo = s;
        });
    }

    //************ Menu Options ************
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cancel_flow, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_cancel_flow:
                // The dialog asks for confirmation first; accepting clears the stored flow data,
                // then restarts the flow from its start.
                Funciones.makeAlert(mContext, getString(R.string.title_aviso), getString(R.string.msg_confirm_cancel_flow), false)
                        .setPositiveButton(getString(R.string.action_accept), (dialog, which) -> {
                            ((LivActivity) activity).clearLivData();
                            ((LivActivity) activity).iniciarLiv();
                        })
                        .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Does nothing more, so the dialog just closes and the flow keeps
                                // its data.
                                return;
                            }
                        })
                        .show();
                break;
            case R.id.menu_info_client:
                ((LivActivity) activity).getDatosCliente();
                break;
            case R.id.menu_support:
                ((LivActivity) activity).openSupportDialog();
                break;
        }
        // Every branch breaks out here, so the result is whatever the superclass returns, even for
        // items handled above.
        return super.onOptionsItemSelected(item);
    }
}
