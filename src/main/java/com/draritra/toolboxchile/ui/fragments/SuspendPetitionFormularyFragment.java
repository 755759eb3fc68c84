/*
 * Form for suspending a petition, where the user picks a reason and, for non-repair petitions, a
 * reason group. The arguments carry a serialized Petition, and a petition number containing "INC"
 * marks a repair, which selects the repair reason arrays and hides the group spinner. Spinner
 * listeners record the selected positions and enable the suspend button only when neither position
 * is 0. suspendPetition runs SendPetitionSuspensionFormularyTask, and a "0" result chains into
 * changePetitionStatusToSuspended, which pops two back-stack entries on success.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.PetitionSuspensionFormularySpinnerAdapter;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.PetitionSuspensionItem;
import com.draritra.toolboxchile.objects.PetitionSuspensionRequest;
import com.draritra.toolboxchile.objects.ToaPetitionItem;
import com.draritra.toolboxchile.tasks.ChangeContingencyPetitionStatusTask;
import com.draritra.toolboxchile.tasks.SendPetitionSuspensionFormularyTask;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SuspendPetitionFormularyFragment extends Fragment {

    public static SuspendPetitionFormularyFragment newInstance(Bundle args) {
        SuspendPetitionFormularyFragment fragment = new SuspendPetitionFormularyFragment();

        // A null bundle becomes an empty one; onViewCreated then finds no Petition, and
        // isRepairing stays false.
        if (args == null) args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    private Context mContext;
    private ToaPetitionItem toaPetitionItem;
    /**
     * Defaults to false, so without a petition the installation arrays and the group spinner are
     * used.
     */
    private boolean isRepairing;

    /**
     * Position 0 counts as no choice; the button is enabled only when both positions are non-zero.
     */
    private int selectedGroupPos, selectedReasonPos;

    @BindView(R.id.sp_reason_group)
    Spinner spReasonGroup;
    @BindView(R.id.sp_reason)
    Spinner spReason;
    @BindView(R.id.btn_suspend_activity)
    Button btnSuspendActivity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contingency_petition_suspend, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        if (getArguments() != null) {
            Petition petition = (Petition) getArguments().getSerializable("Petition");
            if (petition != null) {
                toaPetitionItem = petition.getPetitionItem();
                // For example, a petition number containing "INC" is a repair, and any other
                // number is an installation.
                isRepairing = toaPetitionItem.getPetitionNumber().contains("INC");
            }
        }

        // Adapters are set before listeners, and both steps read isRepairing, which must already
        // be set above.
        initViews();
        setSpinnersListeners();
    }

    private void initViews() {
        int reasonsArray = isRepairing ? R.array.suspension_repairing_reasons : R.array.suspension_installation_reasons;
        int reasonsCodesArray = isRepairing ? R.array.suspension_repairing_reasons_codes : R.array.suspension_installation_reasons_codes;
        List<String> reasons = Arrays.asList(getResources().getStringArray(reasonsArray));
        List<String> reasonsCodes = Arrays.asList(getResources().getStringArray(reasonsCodesArray));

        ArrayList<PetitionSuspensionItem> items = new ArrayList<>();

        // Names and codes are paired by index, so the codes array must be at least as long as the
        // names array, or get(i) throws.
        for (int i = 0; i < reasons.size(); i++)
            items.add(new PetitionSuspensionItem(reasonsCodes.get(i), reasons.get(i)));

        spReason.setAdapter(new PetitionSuspensionFormularySpinnerAdapter(items));

        if (!isRepairing) {
            spReasonGroup.setVisibility(View.VISIBLE);

            List<String> groupReasons = Arrays.asList(getResources().getStringArray(R.array.suspension_installation_group_reasons));
            List<String> groupReasonsCodes = Arrays.asList(getResources().getStringArray(R.array.suspension_installation_group_reasons_codes));

            ArrayList<PetitionSuspensionItem> groupItems = new ArrayList<>();

            for (int i = 0; i < groupReasons.size(); i++)
                groupItems.add(new PetitionSuspensionItem(groupReasonsCodes.get(i), groupReasons.get(i)));

            spReasonGroup.setAdapter(new PetitionSuspensionFormularySpinnerAdapter(groupItems));
        } else spReasonGroup.setVisibility(View.GONE);
    }

    private void setSpinnersListeners() {
        spReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedReasonPos = i;
                // For example, group 2 with reason 0 leaves the button disabled, while group 2
                // with reason 3 enables it.
                btnSuspendActivity.setEnabled(selectedGroupPos != 0 && selectedReasonPos != 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                //Ignorado
            }
        });

        if (isRepairing) {
            // Repairs have no group spinner, so the group position is fixed at a non-zero value
            // and only the reason decides whether the button is enabled.
            selectedGroupPos = 1;
        } else {
            spReasonGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedGroupPos = i;
                    btnSuspendActivity.setEnabled(selectedGroupPos != 0 && selectedReasonPos != 0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    //Ignorado
                }
            });
        }
    }

    private void changePetitionStatusToSuspended() {
        // Runs with the activity id and the status argument "3".
        new ChangeContingencyPetitionStatusTask(mContext, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object data, String msg) {
                switch (result) {
                    case "0":
                        Toasty.success(mContext, "Estado actualizado correctamente", Toast.LENGTH_LONG).show();
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                            // Two pops on success remove this form and the back-stack entry
                            // beneath it.
                            getFragmentManager().popBackStack();
                        }
                        break;
                    case "-1":
                        // "-1" offers a retry that runs this same method again, or a close that
                        // only dismisses the alert.
                        Funciones.makeAlert(mContext, "Atención", msg, false)
                                .setPositiveButton(getString(R.string.action_retry), (dialog, which) -> {
                                    dialog.dismiss();
                                    changePetitionStatusToSuspended();
                                })
                                .setNegativeButton(getString(R.string.action_close), ((dialog1, which) -> dialog1.dismiss()))
                                .create().show();
                        break;
                    default:
                        // Any other result shows an error whose accept button does nothing beyond
                        // closing the alert.
                        Funciones.makeErrorAlert(mContext, msg, false)
                                .setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).show();
                        break;
                }
            }
        }).execute(toaPetitionItem.getIdActivity(), "3");
    }

    @OnClick(R.id.btn_suspend_activity)
    public void suspendPetition() {
        // The request object is obtained from getInstance, keyed by the device IMEI.
        MQRequestMovistar mqRequest = MQRequestMovistar.getInstance(Funciones.getDeviceIMEI(mContext));

        PetitionSuspensionRequest request = new PetitionSuspensionRequest();
        request.setRepairing(isRepairing);
        // The spinner items are read at the stored positions, which the listeners keep up to date.
        request.setReason((PetitionSuspensionItem) spReason.getItemAtPosition(selectedReasonPos));

        if (!isRepairing) {
            // The group reason is sent only for installations, since repairs leave the group
            // spinner hidden.
            request.setGroupReason((PetitionSuspensionItem) spReasonGroup.getItemAtPosition(selectedGroupPos));
        }

        new SendPetitionSuspensionFormularyTask(mContext, mqRequest, toaPetitionItem.getIdActivity(), request).execute(btnSuspendActivity, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object data, String msg) {
                switch (result) {
                    case "0":
                        // The status change is made only after the form has been sent
                        // successfully.
                        changePetitionStatusToSuspended();
                        break;
                    case "-1":
                        Funciones.makeErrorAlert(mContext, msg, false)
                                .setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).show();
                        break;
                    case "-3":
                        // "-3" resends the whole form by calling this method again, rebuilding the
                        // request from the current positions.
                        suspendPetition();
                        break;
                    default:
                        // Any other result is ignored without feedback.
                        break;
                }
            }
        });
    }
}
