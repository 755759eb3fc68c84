/*
 * Shows one page of recommendation results: a PixelGridView with a recommendation marker plus each
 * measured point, and a JSON summary of the same points keyed by point number. Arguments carry the
 * RecomendationData under "datos" and a "data" string of "x;y;label!" entries, whose i-th entry
 * belongs to the i-th measured point. The view model registers the grid and hands the JSON to the
 * parent RecomendationFragment under this page's position.
 */
package com.draritra.toolboxchile.ui.heat_map.recomendation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.ui.heat_map.PixelGridView;
import com.draritra.toolboxchile.wifidesign.objects.PointBitmap;
import com.draritra.toolboxchile.wifidesign.objects.RecomendationData;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class RecomendationPageFragment  extends Fragment {

    private Context mContext;

    private RecomendationPageViewModel viewModel;
    private RecomendationData mData;
    private String data = "";
    private String nombreMedicion;
    private String idOrden;
    private int position;


    //Points list
    private ArrayList<PointBitmap> mPoints = new ArrayList<>();

    private static final String RECOMENDATION = "RECOMENDACION";

    /**
     * Indexed by signal level 0 to 4: levels 1 to 3 share one color, and index 4 is used for the
     * recommendation marker.
     */
    private static final String[] colors = {"#F44336", "#FFEB3B", "#FFEB3B", "#FFEB3B", "#009688"};

    //Components
    private PixelGridView pixelView;
    private LinearLayout pixelViewLayout;

    private RecomendationFragment fragment;

    /**
     * Used when the framework recreates the fragment; onCreate then finds the recommendation
     * screen again.
     */
    public RecomendationPageFragment() { }

    /**
     * Keeps the parent recommendation screen, which receives this page's grid and JSON.
     */
    public RecomendationPageFragment(RecomendationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        viewModel = new RecomendationPageViewModel(getActivity());
        // When the fragment was built with the no-argument constructor, the parent is looked up in
        // fragment_place and must be a RecomendationFragment, or the cast throws.
        if (fragment == null) fragment = (RecomendationFragment) getParentFragmentManager().findFragmentById(R.id.fragment_place);

        if (getArguments() != null) {
            mData = (RecomendationData)this.getArguments().getSerializable("datos");
            data = getArguments().getString("data");
            nombreMedicion = getArguments().getString("nombreMedicion");
            idOrden = getArguments().getString("idOrden");
            position = getArguments().getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wifidesign_fragment_recomendacion, container, false);

        initView(view);

        loadInfo();

        return view;
    }

    private void initView(View view) {
        pixelViewLayout = (LinearLayout) view.findViewById(R.id.pixelViewLayout);

        // The grid is created in code and added to the layout, then drawn on by loadInfo before
        // the view is returned.
        pixelView = new PixelGridView(mContext);
        pixelViewLayout.addView(pixelView);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after loadInfo, so the grid passed to the parent already has all points drawn.
        viewModel.setPixelView(fragment, position, pixelView);
    }

    private void loadInfo() {
        JSONObject puntos = new JSONObject();

        // Entry i of this split must match measured point i; if there are fewer entries, the loop
        // throws and the catch ends drawing early.
        String[] coords = data.split("!");

        try {
            // The recommendation marker is drawn first at level 4 and numbered one past the
            // measured points; with 5 points it is number 6.
            viewModel.drawPoints(mData.getCoordX(), mData.getCoordY(), 4, 0,
                    mData.getmPoints().size()+1, 0, 0,
                    "", pixelView, RECOMENDATION, pixelView);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Number", "R");
            jsonObject.put("RSSI", 0);
            jsonObject.put("signalLevel", 4);
            // Zone names are URL-encoded as UTF-8 before going into the JSON.
            jsonObject.put("Zona", URLEncoder.encode("Recomendación", "utf-8"));
            jsonObject.put("signalHeatmap", colors[4]);
            // Each key is a distinct point number, so accumulate stores a single object per key,
            // as put would.
            puntos.accumulate(String.valueOf((mData.getmPoints().size()+1)), jsonObject);

            for (int i = 0; i < mData.getmPoints().size(); i++) {
                int rssi = mData.getmPoints().get(i).getRssi();
                int level = 0;

                float x = Float.parseFloat(coords[i].split(";")[0]);
                float y = Float.parseFloat(coords[i].split(";")[1]);
                String zono = coords[i].split(";")[2];

                // Only a negative RSSI gets a level from the view model; 0 or above stays at level
                // 0 and takes colors[0].
                if (mData.getmPoints().get(i).getRssi() < 0) {
                    level = viewModel.getLevelByRssi(rssi);
                }



                viewModel.drawPoints(mData.getmPoints().get(i).getCoordX(),
                        mData.getmPoints().get(i).getCoordY(), level, rssi,
                        (i+1), x, y, zono, pixelView, "", pixelView);

                jsonObject = new JSONObject();
                jsonObject.put("Number", (i+1));
                jsonObject.put("RSSI", rssi);
                jsonObject.put("signalLevel", level);
                jsonObject.put("Zona", URLEncoder.encode(zono, "utf-8"));
                // colors has five entries, so only levels 0 to 4 can be looked up here.
                jsonObject.put("signalHeatmap", colors[level]);
                puntos.accumulate(String.valueOf((i+1)), jsonObject);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called even after an exception, so the parent may receive only the points built before
        // the failure.
        viewModel.setData(fragment, position, puntos);
    }
}
