/*
 * Runs one form step of the LIV workflow hosted by LivActivity, collecting a size in metres, a
 * material and a plant, then saving them as a heatmap header. onCreate reads the user, order and
 * coordinates from Globales and LivActivity and takes the LivResponse argument. onViewCreated
 * stores the first answer value and requests the plant list, which fills the plant spinner when it
 * returns. The Next button validates the three inputs and starts SaveHeatmapHeaderTask. On
 * success, InstructionsFlowStepTask fetches the next step, and its tipoId decides which fragment
 * LivActivity shows next.
 */
package com.draritra.toolboxchile.ui.heatmap_plant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.liv.LivUtil;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.liv.model.SendPossibleAnswer;
import com.draritra.toolboxchile.liv.task.InstructionsFlowStepTask;
import com.draritra.toolboxchile.ui.liv.EndFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.wifidesign.objects.PlantaInfo;
import com.draritra.toolboxchile.wifidesign.task.GetPlantasDisponiblesTask;
import com.draritra.toolboxchile.wifidesign.task.SaveHeatmapHeaderTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener, so the Next button's clicks go to onClick below.
 */
public class HeatmapPlantFragment extends Fragment implements View.OnClickListener {

    private Button btnNext;
    private TextInputEditText etMetros;
    private Spinner spnMaterial;
    private Spinner spnPlantas;

    private Context mContext;
    private Activity activity;


    private String idUser;
    private String idOrder;
    private String latitud;
    private String longitud;

    private Globales globales;
    private LivResponse livResponse;
    /**
     * Holds the value of the first possible answer; instructionsFlowSteps sends it as the chosen
     * answer.
     */
    private String btnValue;

    /**
     * Stays null until GetPlantasDisponiblesTask returns code "0"; loadPlantas copes with null
     * through its catch block.
     */
    private PlantaInfo plantaInfo;

    public HeatmapPlantFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle must carry a LivResponse under the key "LivResponse"; without it, livResponse
     * stays null and onViewCreated throws when it reads the answers.
     */
    public static HeatmapPlantFragment newInstance(Bundle bundle) {
        HeatmapPlantFragment fragment = new HeatmapPlantFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is cast to LivActivity throughout, so hosting this fragment in any
        // other activity fails with ClassCastException.
        mContext = getActivity();
        globales = (Globales) mContext.getApplicationContext();
        idUser = globales.getUserIdMeu();
        idOrder = globales.getWifiInternalOrder();

        // Coordinates are captured once here as strings and used by saveData, while
        // instructionsFlowSteps reads fresh values from LivActivity.
        latitud = String.valueOf(((LivActivity) mContext).getLatitude());
        longitud = String.valueOf(((LivActivity) mContext).getLongitude());

        if (getArguments() != null) {
            livResponse = (LivResponse) getArguments().get("LivResponse");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_heatmap_plant, container, false);
        // Without this call, onCreateOptionsMenu is not invoked and the cancel, client and support
        // items never appear.
        setHasOptionsMenu(true);
        activity = requireActivity();
        initView(v);
        return v;
    }

    private void initView(View v) {
        etMetros = v.findViewById(R.id.etMts);
        spnMaterial = v.findViewById(R.id.spnMaterial);
        setUpMaterialSpinner();
        spnPlantas = v.findViewById(R.id.spnPlanta);
        btnNext = v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
    }

    private void setUpMaterialSpinner() {
        // The material spinner gets an adapter only when a stored list exists; otherwise it shows
        // nothing and no material can pass validation.
        if (!globales.getWifiDesignMaterialList().isEmpty()) {
            List<String> spinnerArray = new ArrayList<>();
            // The placeholder sits at position 0, which onClick's position check treats as no
            // selection; for example, two materials "A" and "B" give ["Tipo de material", "A",
            // "B"].
            spinnerArray.add("Tipo de material");
            try {
                JSONArray jsonArray = new JSONArray(globales.getWifiDesignMaterialList());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    String nombre = json.getString("materialName");
                    spinnerArray.add(nombre);
                }
            } catch (JSONException ignored) {
            }
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, spinnerArray);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnMaterial.setAdapter(spinnerAdapter);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must run after onCreate has set livResponse; the answer value is stored before the
        // plant request so it is ready for the save flow.
        initResponseOptionsView(livResponse.getSendPossibleAnswer());
        getPlantas();

        ((LivActivity) mContext).setToolbarTitle("Datos de planta");
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cancel_flow, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every branch falls through to the super call's return value; the cancel item restarts
        // the flow only after the user confirms.
        switch (item.getItemId()) {
            case R.id.menu_cancel_flow:
                Funciones.makeAlert(mContext, getString(R.string.title_aviso), getString(R.string.msg_confirm_cancel_flow), false)
                        .setPositiveButton(getString(R.string.action_accept), (dialog, which) -> {
                            ((LivActivity) activity).clearLivData();
                            ((LivActivity) activity).iniciarLiv();
                        })
                        .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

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
        return super.onOptionsItemSelected(item);
    }

    private void initResponseOptionsView(List<SendPossibleAnswer> sendPossibleAnswers) {
        // Only the first answer is used; an empty list throws IndexOutOfBoundsException here.
        btnValue = sendPossibleAnswers.get(0).getValue();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnNext) {
            String metros = etMetros.getText().toString().trim();
            String material = String.valueOf(spnMaterial.getSelectedItem());
            // The plant's display name, not an id, is what gets saved.
            String plantas = String.valueOf(spnPlantas.getSelectedItem());

            // Any value starting with "0" is rejected, so "0", "05" and "0.5" all fail, while "12"
            // passes.
            if (metros.isEmpty() || metros.startsWith("0")) {
                Toast.makeText(mContext, getString(R.string.msg_ingresar_mts), Toast.LENGTH_LONG).show();
            } else if (spnMaterial.getSelectedItemPosition() <= 0) {
                Toast.makeText(mContext, getString(R.string.msg_seleccionar_material), Toast.LENGTH_LONG).show();
            } else if (spnPlantas.getSelectedItemPosition() <= 0) {
                Toast.makeText(mContext, getString(R.string.msg_seleccionar_planta), Toast.LENGTH_LONG).show();
            } else {
                saveData(metros, material, plantas);
            }
        }
    }

    private void getPlantas() {
        // Code "0" means success and the response is a PlantaInfo; any other code shows the
        // message with a retry that repeats the whole request.
        new GetPlantasDisponiblesTask(mContext, idUser, idOrder).execute((codigo, response, mensaje) -> {
            if ("0".equals(codigo)) {
                plantaInfo = (PlantaInfo) response;
            } else {
                Funciones.makeAlert(mContext, getString(R.string.title_aviso), mensaje, false)
                        .setPositiveButton(getResources().getString(R.string.action_retry), (dialog, which) -> getPlantas())
                        .setNegativeButton(getString(R.string.action_cancel), null)
                        .show();
            }
            // This runs for both outcomes, so after a first failure the spinner still shows its
            // placeholder; plantaInfo keeps whatever value it held before.
            loadPlantas();
        });
    }

    private void loadPlantas() {
        ArrayList<String> spinnerArray = new ArrayList<>();
        spinnerArray.add(getString(R.string.title_seleccione_planta));
        try {
            // Names are added in order, so spinner position i+1 is plant i; a null plantaInfo or
            // plant list throws, is caught, and leaves only the placeholder.
            for (int i = 0; i < plantaInfo.getPlantas().size(); i++) {
                spinnerArray.add(plantaInfo.getPlantas().get(i).getName());
            }
        } catch (Exception ignored) {

        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, spinnerArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPlantas.setAdapter(spinnerAdapter);
    }

    private void saveData(String metros, String material, String planta) {
        // This uses the coordinates captured in onCreate, not the current location.
        new SaveHeatmapHeaderTask(mContext, idOrder, planta, metros, material, latitud, longitud, idUser)
                .execute((codigo, response, mensaje) -> {
                    // Code "0" moves to the next workflow step, "1" offers a retry with the same
                    // values, and any other code shows the message with a plain accept button.
                    if (codigo.equals("0")) {
                        instructionsFlowSteps();
                    } else if (codigo.equals("1")) {
                        Funciones.makeAlert(mContext, "Atención", mensaje, false)
                                .setPositiveButton(mContext.getString(R.string.action_retry), (dialog, which) -> {
                                    dialog.dismiss();
                                    // Each retry builds a new task with the same arguments.
                                    saveData(metros, material, planta);
                                }).create()
                                .show();
                    } else {
                        Funciones.makeAlert(mContext, getString(R.string.title_aviso), mensaje, false)
                                .setPositiveButton(getString(R.string.action_accept), null)
                                .show();
                    }
                });
    }

    private void instructionsFlowSteps() {
        // The request sends btnValue as the answer, the current coordinates and LivActivity's
        // header id; the result code picks one of four handlers below, and any other code is
        // ignored.
        new InstructionsFlowStepTask((codigo, response, mensaje) -> {
            switch (codigo) {
                case "0":
                    LivResponse livResponse = (LivResponse) response;
                    // tipoId 0 ends the flow with EndFragment, 1 to 3 go to the fragment chosen by
                    // LivUtil, and any other value leaves the screen unchanged.
                    switch (livResponse.getTipoId()) {
                        case 0:
                            Bundle bundleEndFragment = new Bundle();
                            bundleEndFragment.putSerializable("LivResponse", livResponse);
                            ((LivActivity) mContext).selectFragment(EndFragment.newInstance(bundleEndFragment), false);
                            break;
                        case 1:
                        case 2:
                        case 3:
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("LivResponse", livResponse);
                            ((LivActivity) mContext).selectFragment(LivUtil.getLivFragment(livResponse), false);
                            break;
                    }
                    break;
                case "1":
                    // The retry alert appears only while the progress dialog is showing; otherwise
                    // code "1" is dropped without feedback.
                    if (((LivActivity) mContext).getProgressDialog().isShowing()) {
                        ((LivActivity) mContext).dismissProgressDialog();
                        Funciones.makeAlert(mContext, "Atención",
                                mensaje, false)
                                .setNegativeButton(mContext.getString(R.string.action_retry), (dialog, which) -> {
                                    dialog.dismiss();
                                    instructionsFlowSteps();
                                }).create()
                                .show();
                    }
                    break;
                // The timeout flag is reset and the progress dialog dismissed before the retry
                // alert is offered.
                case "2":
                    ((LivActivity) mContext).setTimeout(false);
                    ((LivActivity) mContext).dismissProgressDialog();
                    Funciones.makeAlert(mContext, "Atención",
                            mensaje, false)
                            .setNegativeButton(mContext.getString(R.string.action_retry), (dialog, which) -> {
                                dialog.dismiss();
                                instructionsFlowSteps();
                            }).create()
                            .show();
                    break;
                case "-1":
                    // Accepting clears the LIV data and restarts the flow, just like a confirmed
                    // cancel from the menu.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(mensaje);
                    builder.setPositiveButton(R.string.action_accept, (dialog, which) -> {
                        ((LivActivity) mContext).clearLivData();
                        ((LivActivity) mContext).iniciarLiv();
                    });
                    builder.show();
                    break;
            }
        }).execute(mContext, idUser, livResponse.getIdWorkflowEvent(), livResponse.getIdLiv().toString(),
                livResponse.getIdLivDetail().toString(), btnValue, "", null, livResponse.getSendRequestType(),
                String.valueOf(((LivActivity) mContext).getLatitude()), String.valueOf(((LivActivity) mContext).getLongitude()),
                livResponse.getIdFlow(), null, livResponse.getTipoContentFormId(),
                ((LivActivity) mContext).getHeaderId());
    }
}
