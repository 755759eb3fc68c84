/*
 * Recommendation step that shows an animated image from a URL in Globales and, on next, a dialog
 * offering a repeater recommendation or none. Repeater opens HeatMapFragment with the same
 * LivResponse and measurement name, without resetting data. None replaces the current screen with
 * PointsResumeFragment, passing device ids, location and RSSI thresholds. The host activity must
 * be LivActivity, because menu, toolbar and navigation actions cast the context to it.
 */
package com.draritra.toolboxchile.ui.heat_map.recomendation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.ui.heat_map.HeatMapFragment;
import com.draritra.toolboxchile.ui.heat_map.PointsResumeFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.utils.Funciones;

public class Recomendation2Fragment extends Fragment implements View.OnClickListener {

    private Context mContext;

    private Globales globales;

    /**
     * Read once in onCreate from the device, and passed to PointsResumeFragment on the none path.
     */
    private String idUser;
    private String IMEI;

    private String nombreMedicion;
    private String idOrden;

    /**
     * Never changed here, so the none path always sends "0" as the router coordinate.
     */
    private String routerCoord = "0";

    //Components
    private ImageView imageView;
    private Button btnNext;

    private LivResponse livResponse;


    /**
     * Marks the repeater choice in nextStep; any other value leads to the points summary.
     */
    private static final String MAP = "MAPA";

    /**
     * The given bundle itself becomes the arguments, so its keys "LivResponse", "nombreMedicion"
     * and "idOrden" are read in onCreate; null gives empty arguments.
     */
    public static Recomendation2Fragment newInstance(Bundle data) {
        Recomendation2Fragment fragment = new Recomendation2Fragment();
        Bundle args = new Bundle();
        if(data != null) {
            args = data;
        } else {
            args = new Bundle();
        }

        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Holds the activity, which later code casts to LivActivity.
        mContext = getActivity();

        globales = (Globales) mContext.getApplicationContext();

        idUser = Funciones.getDeviceId(mContext);
        IMEI = Funciones.getDeviceIMEI(mContext);

        if(getArguments() != null) {
            livResponse = (LivResponse)getArguments().get("LivResponse");
            nombreMedicion = getArguments().getString("nombreMedicion");
            idOrden = getArguments().getString("idOrden");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wifidesign_fragment_recomendacion_2, container, false);

        initView(view);

        return view;
    }

    private void initView(View view) {
        imageView = (ImageView)view.findViewById(R.id.ivRecomendation);
        btnNext = (Button) view.findViewById(R.id.btnRecomendationNext);
        btnNext.setOnClickListener(this);

        loadGif();
    }

    private void loadGif() {
        // A spinning progress drawable shows while Glide loads the image from
        // globales.getRepetidorRecGif().
        CircularProgressDrawable progressDrawable = new CircularProgressDrawable(mContext);
        progressDrawable.setStrokeWidth(5f);
        progressDrawable.setCenterRadius(30f);
        progressDrawable.start();

        Glide.with(mContext)
                .load(globales.getRepetidorRecGif())
                .fitCenter()
                .placeholder(progressDrawable)
                .into(imageView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cancel_flow, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_cancel_flow:
                // Asks for confirmation; accept clears the collected data and restarts the flow in
                // LivActivity, while cancel only closes the alert.
                Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                        getString(R.string.msg_confirm_cancel_flow), false)
                        .setPositiveButton(getString(R.string.action_accept), (dialog, which) -> {
                            ((LivActivity)mContext).clearLivData();
                            ((LivActivity)mContext).iniciarLiv();
                        })
                        .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show();
                break;

            case R.id.menu_info_client:
                ((LivActivity)mContext).getDatosCliente();
                break;

            case R.id.menu_support:
                ((LivActivity)mContext).openSupportDialog();
                break;
        }
        // Every item, handled or not, still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on each resume so it is restored when the user comes back to this
        // screen.
        initToolbar();
    }

    private void initToolbar() {
        ((LivActivity)mContext).setToolbarTitle(
                getString(R.string.title_recomendacion)
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRecomendationNext:
                showOptions();
                break;
        }
    }

    private void showOptions() {
        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.dialog_recomendation_options);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RadioButton rbRouter = (RadioButton)dialog.findViewById(R.id.rbRecomendacionRouter);
        RadioButton rbRep = (RadioButton)dialog.findViewById(R.id.rbRecomendacionRep);
        RadioButton rbNone = (RadioButton)dialog.findViewById(R.id.rbRecomendacionNone);
        // The router option is hidden, so only the repeater and none options can be chosen.
        rbRouter.setVisibility(View.GONE);

        Button btnCancel = (Button) dialog.findViewById(R.id.btnRecOptionsCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Button btnAcceptOption = (Button) dialog.findViewById(R.id.btnRecOptionsAccept);
        btnAcceptOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeater maps to MAP and none to an empty string; with no option chosen a toast
                // is shown and nothing else happens.
                if (rbRep.isChecked()) {
                    nextStep(MAP);
                } else if (rbNone.isChecked()) {
                    nextStep("");
                } else {
                    Toast.makeText(mContext, getString(R.string.msg_debe_seleccionar_opcion), Toast.LENGTH_LONG).show();
                }
                // The dialog closes in every case, including when no option was chosen.
                dialog.cancel();
            }
        });

        dialog.show();
    }

    private void nextStep(String option) {
        // The heat map reuses the current LivResponse and name, and resetData false keeps its
        // existing data.
        if(option.equals(MAP)) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("LivResponse", livResponse);
            bundle.putString("name", nombreMedicion);
            bundle.putBoolean("resetData", false);
            ((LivActivity)mContext).selectFragment(HeatMapFragment.newInstance(bundle), false);
        } else {
            // Replaces the content of fragment_place directly. Location comes from LivActivity,
            // and the RSSI minimums and maximums for both bands come from Globales.
            FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
            fm.replace(R.id.fragment_place, PointsResumeFragment.newInstance(
                    nombreMedicion, idOrden,
                    idOrden, idUser, IMEI, String.valueOf(((LivActivity) mContext).getLongitude()),
                    String.valueOf(((LivActivity) mContext).getLatitude()), "0",
                    idOrden, globales.getRssiMin24(), globales.getRssiMin5(),
                    globales.getRssiMax24(), globales.getRssiMax5(), livResponse, routerCoord, "")).commit();
        }
    }
}
