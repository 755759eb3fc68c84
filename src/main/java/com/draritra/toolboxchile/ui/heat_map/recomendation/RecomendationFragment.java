/*
 * Builds the Wi-Fi placement recommendation step of the measurement flow and records which option
 * the technician picked. onViewCreated reads the stored measurement rows for this measurement name
 * and order, sends their positions, levels, distances and RSSI to GetRecomendationTask, and turns
 * the JSON reply into one RecomendationData per page of a tabbed ViewPager. The Next button opens
 * an options dialog. Its choice is saved through SaveRecomendationTask. When a device was chosen,
 * the heat-map points are then uploaded with SaveHeatMapTask, local records are deleted and the
 * flow moves on to HeatMapFragment. Otherwise it goes to PointsResumeFragment. Grid views and
 * point-bitmap JSON objects are handed in from outside through public setters and must be set
 * before the save runs.
 */
package com.draritra.toolboxchile.ui.heat_map.recomendation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.ui.heat_map.HeatMapFragment;
import com.draritra.toolboxchile.ui.heat_map.PixelGridView;
import com.draritra.toolboxchile.ui.heat_map.PointsResumeFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.wifidesign.adapter.RecomendationWifiPageAdapter;
import com.draritra.toolboxchile.wifidesign.objects.Motivos;
import com.draritra.toolboxchile.wifidesign.objects.PointBitmap;
import com.draritra.toolboxchile.wifidesign.objects.RecomendationData;
import com.draritra.toolboxchile.wifidesign.objects.RecomendationPoints;
import com.draritra.toolboxchile.wifidesign.objects.WeakPoints;
import com.draritra.toolboxchile.wifidesign.task.GetRecomendationTask;
import com.draritra.toolboxchile.wifidesign.task.SaveHeatMapTask;
import com.draritra.toolboxchile.wifidesign.task.SaveRecomendationTask;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the Next button. It assumes the hosting activity is a
 * LivActivity, because toolbar, menu actions, navigation, location and the page adapter's fragment
 * manager are all reached through that cast.
 */
public class RecomendationFragment extends Fragment implements View.OnClickListener {

    // Router Data
    private PixelGridView gridViewRouter;
    /**
     * Repeater grid views, supplied through the setters. saveRecomendacion converts their point
     * bitmaps to strings, and only does so when there is a router plan.
     */
    private PixelGridView gridViewRepWifi;
    private PixelGridView gridViewRepCable;
    /**
     * JSON descriptions of the points on each page, set from outside. saveRecomendacion calls
     * toString() on each one needed by the current mode, so they must be non-null before a save.
     */
    private JSONObject pointBitmapRouter;
    private JSONObject pointBitmapRepWifi;
    private JSONObject pointBitmapRepCable;

    private RecomendationWifiPageAdapter mAdapter;

    /**
     * Flattened touch coordinates as x,y pairs, twice as long as the other arrays. The four arrays
     * below are parallel and indexed by cursor row in ascending RSSI order.
     */
    private float points[];
    private float distances[];
    private int[] levels;
    private int rssi[];
    private int positions[];

    private Context mContext;
    private Globales globales;
    private LivResponse livResponse;
    private String idOrden;
    private String idUser;
    private String IMEI;
    private String nombreMedicion;
    private Fragment fragment;

    private Button btnSiguiente;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView tvTitle;
    private ArrayList<RecomendationData> mData = new ArrayList<>();

    /**
     * Passed as-is to the page adapter.
     */
    private String data;
    private String type;
    /**
     * The default is overwritten in onCreate by Bundle.getString, which yields null when the key
     * is absent.
     */
    private String routerCoord = "0";
    private boolean isRouterPlant;
    /**
     * Index in the RSSI-sorted arrays of the last row whose zone contains the hm_btn03 string. It
     * stays null when no row matches.
     */
    private String routerPosition;

    //Enviar puntos
    private String idMotivo = "0";
    /**
     * Overwritten for every cursor row in populatePoints, so after it runs these hold the last
     * row's values, which is the row with the highest RSSI.
     */
    private String imgStr = "", imgLabelStr = "";
    /**
     * parentMed is rebuilt by each populatePoints call and keyed by row index.
     */
    private JSONObject parent, parentMed;
    /**
     * Like imgStr, this ends up holding the last row's id_motivo and is sent with the heat map.
     */
    private String idMotivoPoint = "0";
    /**
     * Set only after at least one recommendation was parsed. When false, Accept skips saving and
     * goes straight to the points summary.
     */
    private boolean isRecomendationShow = false;
    //puntos
    private ArrayList<Motivos> mMotivos = new ArrayList<>();
    /**
     * Appended to by populatePoints. When rows exist, the list starts with a header entry (mts,
     * material) followed by an empty body entry, then one entry per point.
     */
    private ArrayList<PointBitmap> mPoints = new ArrayList<>();

    private RecomendationViewModel viewModel;

    /**
     * Selection keys compared case-insensitively in saveRecomendacion. MAP also marks that the
     * heat map must be uploaded and opened next.
     */
    private static final String REP_CABLE = "REPETIDOR_CABLE";
    private static final String ROUTER = "ROUTER";
    private static final String REP_WIFI = "REPETIDOR_WIFI";
    private static final String MAP = "MAPA";

    /**
     * Indexed by signal level in populatePoints. Level 0 takes the first entry, levels 1–3 share
     * the same entry and level 4 takes the last. Any other level throws and is caught, so that
     * point is left out of the JSON.
     */
    private static final String[] colors = new String[]{"#F44336", "#FFEB3B", "#FFEB3B", "#FFEB3B", "#009688"};

    public RecomendationFragment() {
    }

    /**
     * A null bundle is replaced by an empty one, so getArguments() is never null for instances
     * made here.
     */
    public static RecomendationFragment newInstance(Bundle args) {
        RecomendationFragment fragment = new RecomendationFragment();
        args = (args == null) ? (new Bundle()) : args;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Caches the activity context, the Globales application object and device identifiers used by
     * every task, then reads the flow arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        globales = (Globales) getActivity().getApplicationContext();

        fragment = this;
        idUser = Funciones.getDeviceId(mContext);
        IMEI = Funciones.getDeviceIMEI(mContext);
        viewModel = new RecomendationViewModel(mContext);

        if (getArguments() != null) {
            // Read with get() and cast because it is stored as Serializable by the previous step.
            livResponse = (LivResponse) getArguments().get("LivResponse");
            data = getArguments().getString("data");
            nombreMedicion = getArguments().getString("nombreMedicion");
            idOrden = getArguments().getString("idOrden");
            // Defaults to false when absent, which selects the repeater-only mode everywhere
            // below.
            isRouterPlant = getArguments().getBoolean("isRouterPlant");
            routerCoord = getArguments().getString("routerCoord");
            type = getArguments().getString("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recomendation, container, false);
        // Enables the cancel-flow menu built in onCreateOptionsMenu.
        setHasOptionsMenu(true);

        initView(view);

        return view;
    }

    private void initView(View view) {
        tvTitle = view.findViewById(R.id.tvRecomendationTitle);
        btnSiguiente = view.findViewById(R.id.btnRecomendationNext);
        btnSiguiente.setOnClickListener(this);
        tabLayout = view.findViewById(R.id.tlRecomendation);
        viewPager = view.findViewById(R.id.vpRecomendation);
        // Without a router plan the title switches to the repeater message, matching the single
        // page that readRecomendationData adds.
        if (!isRouterPlant) {
            tvTitle.setText(getString(R.string.title_recomendacion_msg_rep));
        }
    }

    private void initTab() {
        // Called only after recommendations are parsed, so the adapter is built from a filled
        // mData.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorPrimary));
        final ColorStateList colorStateList = ColorStateList.valueOf(Color.BLACK);
        tabLayout.setTabTextColors(colorStateList);

        // Receives this fragment so pages can call back into it, and uses the activity's fragment
        // manager, not the child one.
        mAdapter = new RecomendationWifiPageAdapter(((LivActivity) mContext).getSupportFragmentManager(), mData, data, nombreMedicion, idOrden, this);
        viewPager.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // With a router plan mData holds Router, RepetidorWifi and RepetidorCableado in that
        // order, and the pager opens on index 1.
        if (isRouterPlant) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The request starts only after the views exist, because its success path calls initTab on
        // tabLayout and viewPager.
        getRecomendations();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume so the shared activity toolbar shows this step's title again
        // after returning.
        initToolbar();
    }

    private void initToolbar() {
        ((LivActivity) mContext).setToolbarTitle(getString(R.string.title_recomendacion));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cancel_flow, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_info_client:
                ((LivActivity) mContext).getDatosCliente();
                break;
            case R.id.menu_support:
                ((LivActivity) mContext).openSupportDialog();
                break;
            // Confirming clears the collected LIV data and restarts the flow from its beginning.
            // Declining does nothing.
            case R.id.menu_cancel_flow:
                Funciones.makeAlert(mContext, getString(R.string.title_aviso), getString(R.string.msg_confirm_cancel_flow), false)
                        .setPositiveButton(getString(R.string.action_accept), (dialog, which) -> {
                            ((LivActivity) mContext).clearLivData();
                            ((LivActivity) mContext).iniciarLiv();
                        })
                        .setNegativeButton(getString(R.string.action_cancel), (dialog, which) -> {
                        })
                        .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRecomendationNext:
                showOptions();
                break;
        }
    }

    /**
     * Collects the stored points, then requests recommendations. On any result other than "0" it
     * shows the task's message with a retry that re-reads the points and sends again.
     */
    private void getRecomendations() {
        obtenerPuntos();
        // The router row index is sent only with a router plan. Otherwise "-1" is sent, so a null
        // routerPosition reaches the task only when there is a router plan but no row matched.
        GetRecomendationTask task = new GetRecomendationTask(mContext, idUser, points, levels, isRouterPlant ? routerPosition : "-1", idOrden, distances, Funciones.isWifi5ghz(mContext),
                rssi, positions);
        task.execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object data, String extraData) {
                switch (result) {
                    case "0":
                        final String response = (String) data;
                        // An empty response leaves mData empty, so no tabs are built and
                        // isRecomendationShow stays false.
                        if (!response.isEmpty()) {
                            readRecomendationData(response);
                        }
                        break;

                    default:
                        Funciones.makeAlert(mContext, getString(R.string.title_aviso), extraData, false)
                                .setPositiveButton(getString(R.string.action_retry), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        getRecomendations();
                                    }
                                })
                                .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        break;
                }
            }
        });
    }

    private void readRecomendationData(String data) {
        try {
            // Parses the reply into mData: three objects with a router plan, only RepetidorWifi
            // without one.
            JSONObject parent = new JSONObject(data);

            // A missing key throws JSONException and stops parsing, but entries added before it
            // stay in mData. For example, a reply lacking RepetidorCableado still yields two
            // pages.
            if (isRouterPlant) {
                //Wifi1
                JSONObject mObject = parent.getJSONObject("Router");
                mData.add(readJSONData(mObject));
                //Wifi2
                mObject = parent.getJSONObject("RepetidorWifi");
                mData.add(readJSONData(mObject));
                //Wifi3
                mObject = parent.getJSONObject("RepetidorCableado");
                mData.add(readJSONData(mObject));
            } else {
                //Wifi2
                JSONObject mObject = parent.getJSONObject("RepetidorWifi");
                mData.add(readJSONData(mObject));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // One parsed page is enough to build the tabs and show the client-facing notice.
        if (mData.size() > 0) {
            isRecomendationShow = true;
            initTab();
            Funciones.makeAlert(mContext, getString(R.string.title_aviso), getString(R.string.msg_recomendacion_cliente), false)
                    .setPositiveButton(getString(R.string.action_accept), null)
                    .show();
        }
    }

    /**
     * Reads the suggested position from NewPoint and every MapPoints entry. Values arrive as
     * strings and are parsed. A JSONException returns the object with only the fields set before
     * the failure.
     */
    private RecomendationData readJSONData(JSONObject mObject) {
        RecomendationData data = new RecomendationData();
        try {
            data.setCoordX(Float.parseFloat(mObject.getJSONObject("NewPoint").getString("coordX")));
            data.setCoordY(Float.parseFloat(mObject.getJSONObject("NewPoint").getString("coordY")));

            JSONArray mJSONArray = mObject.getJSONArray("MapPoints");
            ArrayList<RecomendationPoints> mPoints = new ArrayList<>();
            for (int i = 0; i < mJSONArray.length(); i++) {
                JSONObject object = mJSONArray.getJSONObject(i);

                RecomendationPoints points = new RecomendationPoints();
                points.setCoordX(Float.parseFloat(object.getString("coordX")));
                points.setCoordY(Float.parseFloat(object.getString("coordY")));
                // The reply's "power" field becomes the point's RSSI.
                points.setRssi(Integer.parseInt(object.getString("power")));

                mPoints.add(points);
            }
            // Set only after the whole array is read, so a failure inside the loop leaves the
            // point list unset.
            data.setmPoints(mPoints);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Reads this measurement's rows in ascending RSSI order and fills the parallel arrays that
     * getRecomendations sends.
     */
    private void obtenerPuntos() {
        //Recoger puntos medicion
        Cursor cur = getActivity().getContentResolver().query(Contract.Record.CONTENT_URI,
                null, "NAME = ? AND petition = ? ",
                new String[]{String.valueOf(nombreMedicion), String.valueOf(idOrden)}, "rssi ASC ");
        // Sized from the row count, so an empty result gives zero-length arrays and an empty
        // points array.
        levels = new int[cur.getCount()];
        distances = new float[cur.getCount()];
        rssi = new int[cur.getCount()];
        positions = new int[cur.getCount()];
        int j = 0;
        ArrayList<WeakPoints> weakPointsList = new ArrayList<>();
        while (cur.moveToNext()) {
            float touchX = Float.parseFloat(cur.getString(cur.getColumnIndex("x")));
            float touchY = Float.parseFloat(cur.getString(cur.getColumnIndex("y")));
            int level = Integer.parseInt(cur.getString(cur.getColumnIndex("level")));
            String zone = cur.getString(cur.getColumnIndex("zone"));
            float distance = Float.parseFloat(cur.getString(cur.getColumnIndex("distance")));
            int Srssi = Integer.parseInt(cur.getString(cur.getColumnIndex("rssi")));
            int point = Integer.parseInt(cur.getString(cur.getColumnIndex("pointnumber")));

            WeakPoints mWeakPoints = new WeakPoints(touchX, touchY);
            weakPointsList.add(mWeakPoints);
            levels[j] = level;
            distances[j] = distance;
            rssi[j] = Srssi;
            positions[j] = point;
            // The zone label is matched by substring against a localized string. When several rows
            // match, the last one wins.
            if (zone.contains(mContext.getString(R.string.hm_btn03))) {
                routerPosition = String.valueOf(j);
            }
            j++;
        }
        cur.close();

        // Interleaves coordinates, so three rows give [x0, y0, x1, y1, x2, y2].
        points = new float[weakPointsList.size() * 2];
        int k = 0;
        for (int i = 0; i < weakPointsList.size(); i++) {
            points[k] = weakPointsList.get(i).getX();
            points[k + 1] = weakPointsList.get(i).getY();
            k += 2;
        }
    }

    private void showOptions() {
        // Modal options dialog. Accept dismisses it only after a valid choice.
        final Dialog mDialog = new Dialog(mContext);
        mDialog.setContentView(R.layout.dialog_recomendation_options);
        // Cannot be dismissed by touch or back, so the user must press Cancel or make a choice.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final LinearLayout llMotivos = mDialog.findViewById(R.id.llRecomendacionSpinner);
        Spinner spnMotivos = mDialog.findViewById(R.id.spnRecMotivos);
        // Filled again on each opening of the dialog.
        loadSpinner(spnMotivos);
        RadioButton rbRouter = mDialog.findViewById(R.id.rbRecomendacionRouter);
        RadioButton rbRep = mDialog.findViewById(R.id.rbRecomendacionRep);
        RadioButton rbRepCable = mDialog.findViewById(R.id.rbRecomendacionRepCable);
        RadioButton rbNone = mDialog.findViewById(R.id.rbRecomendacionNone);
        // The refusal-reason spinner shows only while the "none" option is checked.
        rbNone.setOnCheckedChangeListener((buttonView, isChecked) -> {
            llMotivos.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        // Without a router plan only the repeater and "none" options remain.
        if (!isRouterPlant) {
            rbRouter.setVisibility(View.GONE);
            rbRepCable.setVisibility(View.GONE);
        }

        Button btnCancel = mDialog.findViewById(R.id.btnRecOptionsCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });

        Button btnAccept = mDialog.findViewById(R.id.btnRecOptionsAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every choice here except "none" passes MAP, so a successful save leads to
                // sendPoints and then the heat map. "none" passes empty strings and ends at the
                // points summary.
                if (isRecomendationShow) {
                    if (rbRouter.isChecked()) {
                        saveRecomendacion(MAP, ROUTER);
                    } else if (rbRep.isChecked()) {
                        // In repeater-only mode an extra explanation dialog appears first, and
                        // that dialog's Next button performs the same save.
                        if (isRouterPlant) {
                            saveRecomendacion(MAP, REP_WIFI);
                        } else {
                            showRecomendationDialog();
                        }
                    } else if (rbRepCable.isChecked()) {
                        saveRecomendacion(MAP, REP_CABLE);
                    } else if (rbNone.isChecked()) {
                        // Position 0 is the prompt entry, so a real reason must be picked before
                        // saving.
                        if (spnMotivos.getSelectedItemPosition() != 0) {
                            idMotivo = getIdMotivo(spnMotivos);
                            saveRecomendacion("", "");
                        } else {
                            Toast.makeText(mContext, getString(R.string.msg_debe_seleccionar_motivo), Toast.LENGTH_LONG).show();
                            // Returning early keeps the dialog open so the user can correct the
                            // choice.
                            return;
                        }
                    } else {
                        Toast.makeText(mContext, getString(R.string.msg_debe_seleccionar_opcion), Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    // When no recommendation was shown there is nothing to save, and nextStep("")
                    // opens the points summary.
                    nextStep("");
                }
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    /**
     * Spinner positions are offset by the prompt entry, so position 2 maps to mMotivos index 1.
     * When no reasons were loaded it returns "0".
     */
    private String getIdMotivo(Spinner spnMotivos) {
        if (mMotivos.size() > 0) {
            return mMotivos.get(spnMotivos.getSelectedItemPosition() - 1).getId();
        }
        return "0";
    }

    /**
     * Builds the spinner list with the prompt first, followed by each reason's "motivo", while
     * adding the matching Motivos to mMotivos so indices line up with an offset of one.
     */
    private void loadSpinner(Spinner spnMotivos) {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.title_seleccione_motivo));
        // With no stored reasons no adapter is set.
        if (!globales.getRefuseMotives().isEmpty()) {
            try {
                JSONArray array = new JSONArray(globales.getRefuseMotives());
                JSONObject object;
                for (int i = 0; i < array.length(); i++) {
                    object = array.getJSONObject(i);

                    Motivos motivos = new Motivos();
                    motivos.setId(object.getString("IdRefuse"));
                    motivos.setDescription(object.getString("motivo"));
                    mMotivos.add(motivos);

                    list.add(object.getString("motivo"));
                }

                // The closed spinner uses the support layout and the drop-down uses the platform
                // layout.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.support_simple_spinner_dropdown_item, list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnMotivos.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the chosen option along with the current point bitmaps and JSON for each device type.
     * nextStep decides what follows a successful save: MAP uploads points first, anything else
     * goes to nextStep directly.
     */
    private void saveRecomendacion(String nextStep, String seleccion) {
        String pointsBitmapRouter = "";
        String pointsBitmapRepWifi = "";
        String pointsBitmapRepCable = "";
        String objectPointBitmapRouter = "";
        String objectPointBitmapRepWifi = "";
        String objectPointBitmapRepCable = "";
        String router = "0";
        String repWifi = "0";
        String repCable = "0";

        // With a router plan all three grid views and JSON objects must be set, even when "none"
        // was chosen.
        if (isRouterPlant) {
            pointsBitmapRouter = viewModel.bitMapToString(getGridViewRouter().getmPointsBitmap());
            pointsBitmapRepWifi = viewModel.bitMapToString(getGridViewRepWifi().getmPointsBitmap());
            pointsBitmapRepCable = viewModel.bitMapToString(getGridViewRepCable().getmPointsBitmap());

            objectPointBitmapRouter = getPointBitmapRouter().toString();
            objectPointBitmapRepWifi = getPointBitmapRepWifi().toString();
            objectPointBitmapRepCable = getPointBitmapRepCable().toString();

            // At most one flag becomes "1". An empty selection, as sent for "none", leaves all
            // three at "0".
            if (seleccion.equalsIgnoreCase(ROUTER)) {
                router = "1";
            } else if (seleccion.equalsIgnoreCase(REP_WIFI)) {
                repWifi = "1";
            } else if (seleccion.equalsIgnoreCase(REP_CABLE)) {
                repCable = "1";
            }
        } else {
            // Without a router plan only the repeater page exists, held in the first grid view
            pointsBitmapRepWifi = viewModel.bitMapToString(getGridViewRouter().getmPointsBitmap());
            objectPointBitmapRepWifi = getPointBitmapRouter().toString();

            if (seleccion.equalsIgnoreCase(REP_WIFI)) {
                repWifi = "1";
            }
        }

        // idMotivo is the reason picked under "none", or "0" otherwise.
        SaveRecomendationTask task = new SaveRecomendationTask(mContext, idUser, idOrden, type, nombreMedicion, idMotivo, objectPointBitmapRouter, objectPointBitmapRepWifi,
                objectPointBitmapRepCable, pointsBitmapRouter, pointsBitmapRepWifi, pointsBitmapRepCable, router, repWifi, repCable, isRouterPlant);
        task.execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object data, String extraData) {
                switch (result) {
                    case "0":
                        // Only MAP needs the heat-map upload before moving on. sendPoints then
                        // calls nextStep(MAP) itself after a successful upload.
                        if (nextStep.equals(MAP)) {
                            sendPoints(nextStep);
                        } else {
                            nextStep(nextStep);
                        }
                        break;

                    default:
                        Funciones.makeAlert(mContext, getString(R.string.title_aviso), extraData, false)
                                .setPositiveButton(getString(R.string.action_accept), null)
                                .show();
                        break;
                }
            }
        });
    }

    /**
     * MAP opens the final heat map through the activity. Any other value replaces the current
     * fragment with the points summary.
     */
    private void nextStep(String nextStep) {
        if (nextStep.equals(MAP)) {
            Bundle args = new Bundle();
            args.putSerializable("LivResponse", livResponse);
            args.putString("name", nombreMedicion);
            args.putBoolean("resetData", false);
            // resetData false and type "final" keep the measurement for the final heat-map screen.
            args.putString("type", "final");
            ((LivActivity) mContext).selectFragment(HeatMapFragment.newInstance(args), false);
        } else {
            // Uses the activity's fragment manager and container, with idOrden passed in three
            // argument positions and the current location read from the activity at this moment.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_place, PointsResumeFragment.newInstance(nombreMedicion, idOrden, idOrden, idUser, IMEI,
                    String.valueOf(((LivActivity) mContext).getLongitude()),
                    String.valueOf(((LivActivity) mContext).getLatitude()),
                    "0", idOrden, globales.getRssiMin24(), globales.getRssiMin5(), globales.getRssiMax24(),
                    globales.getRssiMax5(), livResponse, routerCoord, type)).commit();
        }
    }

    /**
     * Encodes a bitmap as Base64 PNG text. PNG is lossless, so the quality value 100 has no effect
     * on the output.
     */
    public String bitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        byte[] b = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks into longer output.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Accessors for the page state that saveRecomendacion reads. Callers outside this class must
     * set these before the user accepts an option.
     */
    public JSONObject getPointBitmapRouter() {
        return pointBitmapRouter;
    }

    public void setPointBitmapRouter(JSONObject pointBitmapRouter) {
        this.pointBitmapRouter = pointBitmapRouter;
    }

    public JSONObject getPointBitmapRepWifi() {
        return pointBitmapRepWifi;
    }

    public void setPointBitmapRepWifi(JSONObject pointBitmapRepWifi) {
        this.pointBitmapRepWifi = pointBitmapRepWifi;
    }

    public JSONObject getPointBitmapRepCable() {
        return pointBitmapRepCable;
    }

    public void setPointBitmapRepCable(JSONObject pointBitmapRepCable) {
        this.pointBitmapRepCable = pointBitmapRepCable;
    }

    public PixelGridView getGridViewRouter() {
        return gridViewRouter;
    }

    public void setGridViewRouter(PixelGridView gridViewRouter) {
        this.gridViewRouter = gridViewRouter;
    }

    public PixelGridView getGridViewRepWifi() {
        return gridViewRepWifi;
    }

    public void setGridViewRepWifi(PixelGridView gridViewRepWifi) {
        this.gridViewRepWifi = gridViewRepWifi;
    }

    public PixelGridView getGridViewRepCable() {
        return gridViewRepCable;
    }

    public void setGridViewRepCable(PixelGridView gridViewRepCable) {
        this.gridViewRepCable = gridViewRepCable;
    }

    /**
     * Repeater-only explanation dialog that must be acknowledged with Next before the repeater
     * choice is saved.
     */
    private void showRecomendationDialog() {
        final Dialog mDialog = new Dialog(mContext);
        mDialog.setContentView(R.layout.dialog_recomendation_rep);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final ImageView ivRecomendation = mDialog.findViewById(R.id.ivRecomendation);
        // The view model loads an animation into the image view.
        viewModel.loadGif(ivRecomendation);

        Button btnNext = mDialog.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before saving, so a save failure alert appears over the fragment, not
                // over this dialog.
                mDialog.dismiss();
                saveRecomendacion(MAP, REP_WIFI);
            }
        });

        mDialog.show();
    }

    /**
     * Re-reads this measurement's rows in ascending RSSI order. It fills mPoints for the upload
     * header and builds parentMed, whose keys are row indices "0", "1" and so on, each holding one
     * point's JSON.
     */
    public void populatePoints() {
        //Recoger puntos medición
        Cursor cur = getActivity().getContentResolver().query(Contract.Record.CONTENT_URI,
                null, "NAME = ? AND petition = ? ",
                new String[]{String.valueOf(nombreMedicion), String.valueOf(idOrden)}, "rssi ASC ");

        PointBitmap mPoint;
        // header and body are added once, on the first row only.
        PointBitmap header = new PointBitmap();
        PointBitmap body = new PointBitmap();
        JSONObject child;
        int i = 0;
        // Recreated on each call, while mPoints keeps accumulating entries.
        parentMed = new JSONObject();
        try {
            while (cur.moveToNext()) {
                mPoint = new PointBitmap();
                child = new JSONObject();

                mPoint.setNumber_of_point(cur.getString(cur.getColumnIndex("pointnumber")));
                mPoint.setRssi(Integer.parseInt(cur.getString(cur.getColumnIndex("rssi"))));
                mPoint.setLevel(Integer.parseInt(cur.getString(cur.getColumnIndex("level"))));
                mPoint.setTouchX(Float.parseFloat(cur.getString(cur.getColumnIndex("x"))));
                mPoint.setTouchY(Float.parseFloat(cur.getString(cur.getColumnIndex("y"))));
                mPoint.setZone(cur.getString(cur.getColumnIndex("zone")));
                // Picture and labels are per row, but only the last row's values survive for the
                // upload.
                imgStr = cur.getString(cur.getColumnIndex("picture"));
                imgLabelStr = cur.getString(cur.getColumnIndex("pictureLabels"));
                idMotivoPoint = cur.getString(cur.getColumnIndex("id_motivo"));

                // The first row also carries the measurement-wide mts and material values, stored
                // in the header entry.
                if (i == 0) {
                    header.setNumber_of_point(cur.getString(cur.getColumnIndex("mts")));
                    header.setZone(cur.getString(cur.getColumnIndex("material")));
                    mPoints.add(header);
                    mPoints.add(body);
                }

                mPoints.add(mPoint);

                try {
                    child.put("Number", cur.getString(cur.getColumnIndex("pointnumber")));
                    child.put("RSSI", Integer.valueOf(cur.getString(cur.getColumnIndex("rssi"))));
                    child.put("signalLevel", Integer.valueOf(cur.getString(cur.getColumnIndex("level"))));
                    // The zone is URL-encoded as UTF-8 before being put into the JSON.
                    child.put("Zona", URLEncoder.encode(cur.getString(cur.getColumnIndex("zone")), "utf-8"));
                    // A level outside 0–4, or an unparsable value, throws into the catch below.
                    // That point is skipped in parentMed but remains in mPoints.
                    child.put("signalHeatmap", colors[Integer.parseInt(cur.getString(cur.getColumnIndex("level")))]);

                    // Each key is new, so accumulate stores a single object rather than an array.
                    parentMed.accumulate(String.valueOf(i), child);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                i++;
            }
        } finally {
            cur.close();
        }
    }

    /**
     * Uploads the heat map built by populatePoints. On success it deletes local records and
     * continues with nextStep. Result "1" offers a retry that runs populatePoints again.
     */
    private void sendPoints(String nextStep) {
        populatePoints();
        // No rows means no header entry to read, so nothing is sent and the flow stops here.
        if (mPoints.isEmpty()) return;

        // mPoints.get(0) is the header, so the measurement's mts and material travel as the number
        // and zone fields.
        SaveHeatMapTask task = new SaveHeatMapTask(mContext, idUser, idOrden, nombreMedicion,
                mPoints.get(0).getNumber_of_point(),
                mPoints.get(0).getZone(),
                parentMed.toString(),
                Funciones.encodeTobase64_2(viewModel.StringToBitMap(imgStr)),
                String.valueOf(((LivActivity)mContext).getLatitude()),//Latitud
                String.valueOf(((LivActivity)mContext).getLongitude()),//Longitud
                "",
                imgLabelStr, routerCoord,
                type, idMotivoPoint);
        task.execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object data, String extraData) {
                switch (result) {
                    // Records are removed only after the server confirms, so a failed upload
                    // leaves them for a retry.
                    case "0":
                        deleteData();
                        nextStep(nextStep);
                        break;

                    // Uses requireActivity, which throws if the fragment is no longer attached
                    // when the result arrives.
                    case "1":
                        Funciones.makeAlert(requireActivity(), requireActivity().getString(R.string.title_aviso), extraData, false)
                                .setPositiveButton(requireActivity().getString(R.string.action_retry), (dialog, which) -> {
                                    sendPoints(nextStep);
                                })
                                .setNegativeButton(requireActivity().getString(R.string.action_accept), (dialog, which) -> {
                                })
                                .show();
                        break;

                    // Any other result shows the message without a retry.
                    default:
                        Funciones.makeAlert(mContext, getString(R.string.title_aviso), extraData, false)
                                .setPositiveButton(getResources().getString(R.string.action_accept), null)
                                .show();
                        break;
                }
            }
        });
    }

    /**
     * Passes no selection, so the delete is not limited to this measurement's NAME and petition.
     */
    private void deleteData() {
        mContext.getContentResolver().delete(Contract.Record.CONTENT_URI, null, null);
    }
}
