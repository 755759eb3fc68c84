/*
 * Shows a summary of the Wi-Fi heat-map points stored under one measurement name and petition,
 * then uploads them and moves the guided flow on. newInstance packs the flow values into
 * arguments, onCreate unpacks them into fields, and onCreateView loads the stored rows through
 * populatePoints, which fills the list, the JSON payload and the picture string. The send button
 * runs sendPoints, whose SaveHeatMapTask result leads to instructionsFlowSteps. That step deletes
 * the stored records and hands the next screen to the hosting LivActivity. Every dialog, progress
 * and navigation call casts the context to LivActivity, so the fragment must be hosted there.
 */
package com.draritra.toolboxchile.ui.heat_map;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.liv.LivUtil;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.liv.model.SendPossibleAnswer;
import com.draritra.toolboxchile.liv.task.InstructionsFlowStepTask;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.ui.liv.EndFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.ui.liv.LivViewModel;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.wifidesign.adapter.PointResumeAdapter;
import com.draritra.toolboxchile.wifidesign.objects.PointBitmap;
import com.draritra.toolboxchile.wifidesign.task.SaveHeatMapTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PointsResumeFragment extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;

    private Context mContext;

    private ImageView image;

    private Fragment fragment;

    private Globales globales;

    private String points_name = "";
    private String petition = "";
    private String idActivity = "";
    private String idOrder = "0";
    private String idUser = "";
    private String type;
    private String IMEI = "";
    private String longitud = "";
    private String latitud = "";
    private String alreadySent = "";
    private String rssimin24 = "";
    private String rssimin50 = "";
    private String rssimax24 = "";
    private String rssimax50 = "";
    private String imgStr = "";
    private String imgLabelStr = "";
    private String medicionName;

    private JSONObject parent;

    private MQRequestMovistar MQ;

    /**
     * Bundle keys used only when rebuilding HeatMapFragment from the exit button.
     */
    String key_idActivity = "idActivity";
    String key_toaPetitionNumber = "toaPetitionNumber";
    String key_idUser = "idUser";
    String key_IMEI = "IMEI";
    String key_longitud = "longitud";
    String key_latitud = "latitud";
    String key_RSSI_Minimo_24Ghz = "RSSI_Minimo_24Ghz";
    String key_RSSI_Maximo_24Ghz = "RSSI_Maximo_24Ghz";
    String key_RSSI_Minimo_50Ghz = "RSSI_Minimo_50Ghz";
    String key_RSSI_Maximo_50Ghz = "RSSI_Maximo_50Ghz";
    String liv_response = "LivResponse";
    String key_name = "name";

    /**
     * Adapter rows built by populatePoints: index 0 holds the measurement's mts and material,
     * index 1 is an empty PointBitmap, and stored points follow. Three stored rows therefore give
     * five entries.
     */
    private ArrayList<PointBitmap> points;

    ContentResolver mContentResolver;

    /**
     * Indexed directly by a point's signal level, so only levels 0 to 4 get a heatmap color. A
     * level of 5 throws, and that point's JSON entry is skipped by the inner catch in
     * populatePoints.
     */
    private static final String[] colors = {
            "#F44336", "#FFEB3B", "#FFEB3B", "#FFEB3B", "#009688"
    };

    private Button btnSendPoints, exit;

    private LivResponse livResponse;

    private String btnValue;

    /**
     * Both keep "0" unless overwritten: routerCoord comes from arguments, and idMotivo comes from
     * the last cursor row read.
     */
    private String routerCoord = "0";
    private String idMotivo = "0";

    public PointsResumeFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the flow values into the argument Bundle so they survive fragment recreation. The
     * alreadySent flag is stored under "bool" and the petition under "toaPetitionNumber", and
     * onCreate reads the same keys back.
     */
    public static PointsResumeFragment newInstance(String points_name, String idActivity, String idOrder, String idUser, String IMEI, String longitud, String latitud, String alreadySent, String petition, String rssimin24, String rssimin50, String rssimax24, String rssimax50, LivResponse livResponse, String routerCoord, String type) {
        PointsResumeFragment fragment = new PointsResumeFragment();
        Bundle args = new Bundle();
        args.putString("points_name", points_name);
        args.putString("idActivity", idActivity);
        args.putString("idOrder", idOrder);
        args.putString("idUser", idUser);
        args.putString("IMEI", IMEI);
        args.putString("longitud", longitud);
        args.putString("latitud", latitud);
        args.putString("bool", alreadySent);
        args.putString("toaPetitionNumber", petition);
        args.putString("RSSI_Minimo_24Ghz", rssimin24);
        args.putString("RSSI_Maximo_24Ghz", rssimax24);
        args.putString("RSSI_Minimo_50Ghz", rssimin50);
        args.putString("RSSI_Maximo_50Ghz", rssimax50);
        args.putSerializable("LivResponse", livResponse);
        args.putString("routerCoord", routerCoord);
        args.putString("type", type);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its initializer, for example idOrder "0" and
        // alreadySent "".
        if (getArguments() != null) {
            points_name = getArguments().getString(("points_name"));
            idActivity = getArguments().getString("idActivity");
            idOrder = getArguments().getString("idOrder");
            idUser = getArguments().getString("idUser");
            IMEI = getArguments().getString("IMEI");
            longitud = getArguments().getString("longitud");
            latitud = getArguments().getString("latitud");
            alreadySent = getArguments().getString("bool");
            petition = getArguments().getString("toaPetitionNumber");
            rssimin24 = getArguments().getString("RSSI_Minimo_24Ghz");
            rssimax24 = getArguments().getString("RSSI_Maximo_24Ghz");
            rssimin50 = getArguments().getString("RSSI_Minimo_50Ghz");
            rssimax50 = getArguments().getString("RSSI_Maximo_50Ghz");
            livResponse = (LivResponse) getArguments().get("LivResponse");
            // newInstance stores the measurement name as "points_name".
            medicionName = getArguments().getString("points_name");
            routerCoord = getArguments().getString("routerCoord");
            type = getArguments().getString("type");
        }

        fragment = this;

        mContext = getContext();

        // The application object is cast directly, so the app must be registered as Globales.
        globales = (Globales) mContext.getApplicationContext();

        mContentResolver = mContext.getContentResolver();
        points = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_points_resume, container, false);

        mContext = getContext();

        setHasOptionsMenu(true);

        recyclerView = view.findViewById(R.id.rvHistoricoHPNA);
        image = view.findViewById(R.id.image);
        btnSendPoints = view.findViewById(R.id.btnPoints);

        exit = view.findViewById(R.id.exit);
        exit.setOnClickListener(this);
        btnSendPoints.setOnClickListener(this);
        btnSendPoints.setEnabled(true);


        // A value of "1" marks the points as sent before: the button is relabelled for resending
        // and the exit button stays visible. Any other value hides exit, so leaving requires a
        // successful send.
        if (alreadySent.equals("1")) {
            btnSendPoints.setText(getResources().getString(R.string.action_resend));

        } else {
            exit.setVisibility(View.GONE);
        }

        // Runs after the views are looked up, because populatePoints writes into image and
        // recyclerView.
        populatePoints();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before any send completes, because instructionsFlowSteps submits btnValue as
        // the chosen answer.
        initResponseOptionsView(livResponse.getSendPossibleAnswer());
    }

    /**
     * Takes the first possible answer as the only one this screen ever submits. The list must
     * therefore contain at least one element.
     */
    private void initResponseOptionsView (@NonNull List<SendPossibleAnswer> responseOptions) {
        btnValue = responseOptions.get(0).getValue();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cancel_flow, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Confirming the cancel dialog clears the flow data held by LivActivity and restarts
            // the flow from its start.
            case R.id.menu_cancel_flow: {
                Funciones.makeAlert(mContext, getString(R.string.title_aviso), getString(R.string.msg_confirm_cancel_flow), false)
                        .setPositiveButton(getString(R.string.action_accept), (dialogInterface, i) -> {
                            ((LivActivity) mContext).clearLivData();
                            ((LivActivity) mContext).iniciarLiv();
                        })
                        .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                break;
            }
            case R.id.menu_info_client: {
                ((LivActivity) mContext).getDatosCliente();
                break;
            }
            case R.id.menu_support: {
                ((LivActivity) mContext).openSupportDialog();
                break;
            }
        }
        // Returns the superclass result even for the handled items rather than true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnPoints) {

            // Offline, the alert's accept button also navigates back, so nothing is queued for
            // later.
            if (!LivViewModel.isNetworkActive()) {
                Funciones.makeAlert(mContext, getString(R.string.title_aviso), getString(R.string.msg_no_internet_enviar_datos), true)
                        .setPositiveButton(getString(R.string.action_accept), (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            getActivity().onBackPressed();
                        })
                        .show();

            } else {
                sendPoints();
            }

        }

        // Checked independently of btnPoints. It reopens HeatMapFragment with the current
        // measurement values and resetData false, and replace discards this summary.
        if (v.getId() == R.id.exit) {


            Fragment fragment = HeatMapFragment.newInstance(null);
            Bundle bundle = new Bundle();
            bundle.putString(key_idActivity, idActivity);
            bundle.putString(key_toaPetitionNumber, petition);
            bundle.putString(key_idUser, idUser);
            bundle.putString(key_IMEI, IMEI);
            bundle.putString(key_latitud, latitud);
            bundle.putString(key_longitud, longitud);
            bundle.putString(key_RSSI_Maximo_24Ghz, rssimax24);
            bundle.putString(key_RSSI_Maximo_50Ghz, rssimax50);
            bundle.putString(key_RSSI_Minimo_24Ghz, rssimin24);
            bundle.putString(key_RSSI_Minimo_50Ghz, rssimin50);
            bundle.putSerializable(liv_response, livResponse);
            bundle.putString(key_name, medicionName);

            bundle.putBoolean("resetData", false);

            fragment.setArguments(bundle);

            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_place, fragment).commit();
        }

    }


    /**
     * Rows are filtered by exact NAME and petition and sorted by rssi ascending. The picture,
     * picture labels and id_motivo are overwritten on every row, so the last row in that order
     * supplies them.
     */
    public void populatePoints() {
        int i = 0;
        Cursor c = getActivity().getContentResolver().query(Contract.Record.CONTENT_URI,
                null,
                "NAME = ? AND petition = ? ",
                new String[]{String.valueOf(points_name), String.valueOf(petition)},
                "rssi ASC "
        );

        try {

            PointBitmap nullPoint = new PointBitmap();
            PointBitmap firstPoint = new PointBitmap();

            parent = new JSONObject();


            // If the cursor is empty, points stays empty and sendPoints later returns without
            // sending.
            while (c.moveToNext()) {

                JSONObject pointJson = new JSONObject();

                PointBitmap pb = new PointBitmap();

                pb.setNumber_of_point(c.getString(c.getColumnIndex("pointnumber")));
                // Parsed outside the inner try, so a non-numeric rssi, level, x or y aborts the
                // whole loop. The finally block still closes the cursor.
                pb.setRssi(Integer.parseInt(c.getString(c.getColumnIndex("rssi"))));
                pb.setLevel(Integer.parseInt(c.getString(c.getColumnIndex("level"))));
                pb.setTouchX(Float.parseFloat(c.getString(c.getColumnIndex("x"))));
                pb.setTouchY(Float.parseFloat(c.getString(c.getColumnIndex("y"))));
                pb.setZone(c.getString(c.getColumnIndex("zone")));

                imgStr = (c.getString(c.getColumnIndex("picture")));
                imgLabelStr = (c.getString(c.getColumnIndex("pictureLabels")));
                idMotivo = (c.getString(c.getColumnIndex("id_motivo")));

                // The first row also carries measurement-wide values: mts goes into
                // number_of_point and material into zone of the header entry. The empty entry that
                // follows gives the adapter a slot before the real points.
                if (i == 0) {
                    firstPoint.setNumber_of_point(c.getString(c.getColumnIndex("mts")));
                    firstPoint.setZone(c.getString(c.getColumnIndex("material")));
                    points.add(firstPoint);
                    //Add null point
                    points.add(nullPoint);
                }

                points.add(pb);


                try {

                    pointJson.put("Number", (c.getString(c.getColumnIndex("pointnumber"))));
                    pointJson.put("RSSI", Integer.valueOf((c.getString(c.getColumnIndex("rssi")))));
                    pointJson.put("signalLevel", Integer.valueOf((c.getString(c.getColumnIndex("level")))));
                    // The zone text is URL-encoded as UTF-8 before going into the JSON, so a zone
                    // like "Sala 2" is stored as "Sala+2".
                    pointJson.put("Zona", URLEncoder.encode((c.getString(c.getColumnIndex("zone"))), "utf-8"));
                    pointJson.put("signalHeatmap", colors[Integer.parseInt(c.getString(c.getColumnIndex("level")))]);

                    // Keys are the loop counter, "0", "1" and so on, so accumulate never meets an
                    // existing key and acts as a put. If any put above throws, the point is still
                    // in points but missing from parent.
                    parent.accumulate(String.valueOf(i), pointJson);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                ++i;

            }

        } finally {
            c.close();
        }

        // StringToBitMap yields null when decoding fails, which leaves the ImageView with no
        // bitmap.
        image.setImageBitmap(
                StringToBitMap(
                        imgStr)
        );

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        PointResumeAdapter pointResumeAdapter = new PointResumeAdapter(points, mContext);

        recyclerView.setAdapter(pointResumeAdapter);

    }

    /**
     * The guard covers a query that found no rows. Otherwise points.get(0) is the header entry
     * built in populatePoints, so its number_of_point and zone carry mts and material.
     */
    private void sendPoints() {
        if (points.isEmpty()) {
            return;
        }
        ((LivActivity) mContext).showProgressDialog(mContext.getString(R.string.msg_sending_data));

        ((LivActivity) requireActivity()).setTimeout(true);
        // The picture is decoded from Base64 and then re-encoded with Funciones.encodeTobase64_2
        // before upload. The empty string and the labels, router coordinates, type and idMotivo
        // are passed positionally, so argument order must match SaveHeatMapTask.
        SaveHeatMapTask saveHeatMapTask = new SaveHeatMapTask(mContext,
                idUser,
                String.valueOf(idOrder),
                points_name,
                points.get(0).getNumber_of_point(),
                points.get(0).getZone(),
                parent.toString(),
                Funciones.encodeTobase64_2(StringToBitMap(imgStr)),
                latitud,
                longitud,
                "",
                imgLabelStr,
                routerCoord,
                type,
                idMotivo);

        // Result "0" continues the flow. Result "1" only shows a dialog when the activity's
        // isTimeout check for this fragment passes and the progress dialog is still visible;
        // otherwise it is ignored. Any other code clears the timeout and shows the message.
        saveHeatMapTask.execute((result, data, message) -> {
            switch (result) {
                case "0":
                    ((LivActivity) requireActivity()).setTimeout(false);
                    ((LivActivity) requireActivity()).dismissProgressDialog();
                    instructionsFlowSteps();
                    break;
                case "1":
                    if (((LivActivity) requireActivity()).isTimeout(fragment) && ((LivActivity) requireActivity()).getProgressDialog().isShowing()) {
                        ((LivActivity) requireActivity()).setTimeout(false);
                        ((LivActivity) requireActivity()).dismissProgressDialog();
                        Funciones.makeAlert(requireActivity(),
                                requireActivity().getString(R.string.title_aviso),
                                message, false)
                                .setPositiveButton(requireActivity().getString(R.string.action_retry), (dialogInterface, i) -> sendPoints())
                                .setNegativeButton(requireActivity().getString(R.string.action_accept), (dialogInterface, i) -> {
                                }).show();
                    }
                    break;
                default:
                    ((LivActivity) requireActivity()).setTimeout(false);
                    ((LivActivity) requireActivity()).dismissProgressDialog();
                    Funciones.makeAlert(mContext,
                            getString(R.string.title_aviso),
                            message, false)
                            .setPositiveButton(getResources().getString(R.string.action_accept), null)
                            .show();
                    break;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Decodes with Base64.DEFAULT and returns whatever BitmapFactory produces. Any exception from
     * decoding yields null instead of propagating, and BitmapFactory also returns null for bytes
     * that are not an image.
     */
    public Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * Submits btnValue as the answer to the current step, together with ids from livResponse and
     * the activity's current coordinates. The callback then decides the next screen.
     */
    private void instructionsFlowSteps() {
        ((LivActivity) mContext).showProgressDialog("Continuando...");
        InstructionsFlowStepTask instructionsFlowStepTask = new InstructionsFlowStepTask((result, data, message) -> {
            switch (result) {
                case "0":
                    // Stored records are deleted only after the step succeeds, so a failed step
                    // leaves them in place for a retry. The delete passes no selection, so it is
                    // not limited to this measurement's rows.
                    deleteData();
                    ((LivActivity) mContext).dismissProgressDialog();
                    LivResponse livResponse = (LivResponse) data;
                    // Type 0 goes to EndFragment, and types 1 to 3 go to the fragment chosen by
                    // LivUtil. Any other type only dismisses the progress dialog and stays on this
                    // screen.
                    switch (livResponse.getTipoId()) {
                        case 0:
                            Bundle b = new Bundle();
                            b.putSerializable("LivResponse", livResponse);
                            ((LivActivity) mContext).selectFragment(EndFragment.newInstance(b), false);
                            break;
                        case 1:
                        case 2:
                        case 3:
                            Bundle bFragment = new Bundle();
                            bFragment.putSerializable("LivResponse", livResponse);
                            ((LivActivity) mContext).selectFragment(LivUtil.getLivFragment(livResponse), false);
                            break;
                    }
                    break;
                case "1":
                    // Like the send callback, the retry dialog only appears while the timeout
                    // check passes and the progress dialog is showing.
                    if (((LivActivity) requireActivity()).isTimeout(fragment) && ((LivActivity) requireActivity()).getProgressDialog().isShowing()) {
                        ((LivActivity) mContext).dismissProgressDialog();
                        Funciones.makeAlert(mContext, "Atención", message, false)
                                .setPositiveButton(mContext.getString(R.string.action_retry), (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    instructionsFlowSteps();
                                })
                                .create()
                                .show();
                    }
                    break;
                // Code "2" always clears the timeout and offers retry, here on the negative
                // button.
                case "2":
                    ((LivActivity) mContext).setTimeout(false);
                    ((LivActivity) mContext).dismissProgressDialog();
                    Funciones.makeAlert(mContext, "Atención", message, false)
                            .setNegativeButton(mContext.getString(R.string.action_retry), (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                instructionsFlowSteps();
                            })
                            .create()
                            .show();
                    break;
                // Code "-1" ends the flow: accepting clears LivActivity's data and restarts it, as
                // the cancel menu does.
                case "-1":
                    ((LivActivity) mContext).dismissProgressDialog();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelando actividad
                            ((LivActivity) mContext).clearLivData();
                            ((LivActivity) mContext).iniciarLiv();
                        }
                    });
                    builder.show();
                    break;
            }
        });
        // Argument order must match InstructionsFlowStepTask.execute. The empty string and nulls
        // fill positions this step does not use.
        instructionsFlowStepTask.execute(mContext,
                idUser,
                livResponse.getIdWorkflowEvent(),
                livResponse.getIdLiv().toString(),
                livResponse.getIdLivDetail().toString(),
                btnValue,
                "",
                null,
                livResponse.getSendRequestType(),
                String.valueOf(((LivActivity) mContext).getLatitude()),
                String.valueOf(((LivActivity) mContext).getLongitude()),
                livResponse.getIdFlow(),
                null,
                livResponse.getTipoContentFormId(),
                ((LivActivity) mContext).getHeaderId());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the toolbar title on every resume, so returning from another screen restores the
        // heat-map title.
        initToolbar();
    }

    private void initToolbar () {
        ((LivActivity) mContext).setToolbarTitle(getString(R.string.title_heatmap));
    }

    private void deleteData () {
        // Passes null selection and arguments, so every row under Contract.Record.CONTENT_URI is
        // targeted, not just those shown here.
        mContext.getContentResolver().delete(Contract.Record.CONTENT_URI, null, null);
    }
}
