/*
 * Displays the diagnostics of one certification step as a list. newInstance stores the raw JSON in
 * the arguments, onCreate reads it back, and onCreateView parses it into Diagnostics rows for
 * DiagnosticRecyclerViewAdapter. The host must implement OnFragmentInteractionListener: onAttach
 * enforces this, and onButtonPressed forwards to it.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.DiagnosticRecyclerViewAdapter;
import com.draritra.toolboxchile.objects.Diagnostics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "RESUMEN" page of the interactive certification: the diagnostics of the step, a JSON array of
 * {Backend, Verification, Resolution, Msg}, one row each. An empty or unreadable array shows the
 * empty text instead of the list.
 */
public class CorrCertDiagnosticFragment extends Fragment {

    private static final String ARG_DIAGNOSTICS = "diagnostics_response";

    /**
     * Null when the fragment was created without arguments; parsing then fails and the list stays
     * empty.
     */
    private String diagnosticsJson;
    private OnFragmentInteractionListener mListener;

    public CorrCertDiagnosticFragment() {
    }

    /**
     * The JSON is kept in the arguments rather than a field, so it survives recreation of the
     * fragment.
     */
    public static CorrCertDiagnosticFragment newInstance(String diagnostics) {
        CorrCertDiagnosticFragment fragment = new CorrCertDiagnosticFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DIAGNOSTICS, diagnostics);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            diagnosticsJson = getArguments().getString(ARG_DIAGNOSTICS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_corr_cert_diagnostic, container, false);
        RecyclerView rvDiagnostics = view.findViewById(R.id.rv_diagnostics);
        TextView txtEmpty = view.findViewById(R.id.txt_diagnostics_empty);

        List<Diagnostics> diagnostics = new ArrayList<>();
        try {
            // If parsing fails partway, the rows already added are kept; optString turns missing
            // keys into empty strings.
            JSONArray jsonArray = new JSONArray(diagnosticsJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                diagnostics.add(new Diagnostics(
                        jsonObject.optString("Backend"),
                        jsonObject.optString("Verification"),
                        jsonObject.optString("Resolution"),
                        jsonObject.optString("Msg")));
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }

        rvDiagnostics.setLayoutManager(new LinearLayoutManager(getContext()));
        rvDiagnostics.setAdapter(new DiagnosticRecyclerViewAdapter(diagnostics));
        // The adapter is attached even when the list is empty, so only this visibility decides
        // whether the empty text appears.
        txtEmpty.setVisibility(diagnostics.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails immediately with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the old host; onButtonPressed
        // then does nothing.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
