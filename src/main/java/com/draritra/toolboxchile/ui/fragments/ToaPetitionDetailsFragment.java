/*
 * Fills the petition details screen from the Petition in its arguments: the number in the header,
 * the detail rows in a RecyclerView, and a suspend button. The button is enabled only for
 * contingency petitions whose status id is "1" or "2". It passes a new Bundle with the same
 * Petition to SuspendPetitionFormularyFragment through the host RutaActivity.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.ToaPetitionDetailsAdapter;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.ui.activities.RutaActivity;

/**
 * Shows one TOA petition's details (title/value rows). During a contingency a pending or
 * in-process petition can be suspended: the suspension form opens on top of this screen, and once
 * sent it pops both back to the list.
 */
public class ToaPetitionDetailsFragment extends Fragment {

    /**
     * The expected key is "Petition", which holds a Serializable Petition.
     */
    public static ToaPetitionDetailsFragment newInstance(Bundle args) {
        ToaPetitionDetailsFragment fragment = new ToaPetitionDetailsFragment();
        // Null args become an empty Bundle, so getArguments in onViewCreated is never null.
        fragment.setArguments(args != null ? args : new Bundle());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contingency_petition_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a Petition the view stays as inflated, with no rows and no button listener.
        Petition petition = (Petition) getArguments().getSerializable("Petition");
        if (petition == null)
            return;

        TextView tvPetitionNumber = view.findViewById(R.id.tv_petition_number);
        tvPetitionNumber.setText("Petición " + petition.getPetitionItem().getPetitionNumber());

        RecyclerView rvDetails = view.findViewById(R.id.rv_petition_details);
        rvDetails.setLayoutManager(new LinearLayoutManager(getContext()));
        rvDetails.setAdapter(new ToaPetitionDetailsAdapter(petition.getPetitionDetails()));

        String statusId = petition.getPetitionItem().getStatusId();
        Button btnSuspend = view.findViewById(R.id.btn_suspend_petition);
        // In any other case the button keeps its layout visibility and gets no listener.
        if (petition.isContingency() && ("1".equals(statusId) || "2".equals(statusId))) {
            btnSuspend.setVisibility(View.VISIBLE);
            // The host must be a RutaActivity; any other activity throws ClassCastException on
            // click.
            btnSuspend.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putSerializable("Petition", petition);
                ((RutaActivity) requireActivity()).selectFragment(SuspendPetitionFormularyFragment.newInstance(bundle));
            });
        }
    }
}
