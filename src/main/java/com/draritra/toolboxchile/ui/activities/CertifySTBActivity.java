/*
 * Runs a two-step set-top-box certification: step 1 asks the verification system to take a call
 * from the customer, step 2 has the system call the customer, and success in step 2 marks the box
 * certified. Progress is kept in Hawk under CertifySTBStepNumber, CertifySTBInProcess and
 * CertifySTB, so each new instance rebuilds the screen from storage. onCreate reads the extras,
 * applies any JSON ReturnResponse given as ResultMessage through handleResponse, then initViews
 * draws the stored state. The button runs requestCall, which starts CertifySTBTask with the stored
 * petition's activity id and phone. Going back returns the client IP and an OK/NOK voice status.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.tasks.CertifySTBTask;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.ThemeUtils;

import java.util.Locale;

public class CertifySTBActivity extends AppCompatActivity {

    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_content)
    TextView tvContent;
    @BindView(R.id.btn_request_call)
    Button btnRequestCall;

    /**
     * Mirrors the stored CertifySTB flag; when true the button closes the screen instead of
     * requesting a call.
     */
    private boolean isSTBCertified;

    private Globales glob;
    private Context mContext;
    private Petition petition;

    /**
     * Stays empty unless an ipClient extra arrives, and is handed back unchanged in onBackPressed.
     */
    private String ipClient = "";
    /**
     * Only checked against null: when set, a step still in process disables the button.
     */
    private String origen;

    private MaterialDialog materialDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme is in place before the layout is inflated.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certify_stb);

        Toolbar toolbar = findViewById(R.id.stbToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Must follow setContentView, since binding looks the views up in the window's decor view;
        // handleResponse below relies on these fields being bound.
        ButterKnife.bind(this);
        mContext = this;
        glob = ((Globales) this.getApplicationContext());
        materialDialog = Funciones.createProgressDialog(this, "");

        if (getIntent() != null && getIntent().getExtras() != null) {

            if (getIntent().getExtras().containsKey("CurrentPetition")) {
                petition = (Petition) getIntent().getSerializableExtra("CurrentPetition");
                // Stored because requestCall reads the petition back from Hawk, so an instance
                // opened without this extra still uses the last stored one.
                Hawk.put("CurrentPetition", petition);
            }

            if (getIntent().getExtras().containsKey("origen")) {
                origen = getIntent().getStringExtra("origen");
            }

            if (getIntent().getExtras().containsKey("ResultMessage")) {
                String response = getIntent().getStringExtra("ResultMessage");
                ReturnResponse returnResponse = new Gson().fromJson(response, ReturnResponse.class);
                // The in-process flag is cleared before handling so initViews, which runs
                // afterwards, does not show the waiting text for a finished step.
                Hawk.put("CertifySTBInProcess", false);
                handleResponse(returnResponse);
            }

            if (getIntent().getExtras().containsKey("ipClient")) {
                ipClient = getIntent().getStringExtra("ipClient");
            }
        }

        // Runs after handleResponse so it draws whatever state the handling just stored.
        initViews();
    }

    private void initViews() {

        // Defaults to 1 here so the title reads step 1 before any request, while the branch below
        // defaults to 0 to mean no request made yet.
        int step = Hawk.get("CertifySTBStepNumber", 1);
        tvTitle.setText(getString(R.string.title_certify_stb_step_number, step));

        isSTBCertified = Hawk.get("CertifySTB", false);
        if (isSTBCertified) {

            setResultContentText(getString(R.string.feedback_certify_stb_success), true);
            btnRequestCall.setText(getString(R.string.action_close));
            tvTitle.setVisibility(View.GONE);

        } else {

            int stepNumber = Hawk.get("CertifySTBStepNumber", 0);
            boolean andIsInProcess = Hawk.get("CertifySTBInProcess", false);

            // With step 0 the layout's own content text is left as it is.
            if (stepNumber > 0) {

                if (andIsInProcess) {

                    String feedBackText = String.format(Locale.getDefault(),
                            "Actualmente se encuentra realizando el paso %d.\n\nEspere hasta que se le notifique el resultado del proceso actual.",
                            stepNumber);

                    tvContent.setText(feedBackText);

                    if (origen != null) {
                        btnRequestCall.setEnabled(false);
                    }

                } else {
                    String feedback = getString(R.string.feedback_outgoing_call);
                    // Step 2 shows the incoming-call text; step 1, or any other positive value,
                    // shows the outgoing-call text.
                    if (stepNumber == 2) {
                        feedback = getString(R.string.feedback_ingoing_call);
                    }
                    tvContent.setText(feedback);
                }
            }
        }
        // Keeps the retry listener set by handleResponse's "-1" branch from being replaced by
        // requestCall when initViews runs right after it.
        if (!btnRequestCall.hasOnClickListeners()) {
            btnRequestCall.setOnClickListener(view -> requestCall());
        }
    }

    private void handleResponse(ReturnResponse response) {
        // Codes other than "0" and "-1" change nothing.
        switch (response.getCode()) {
            case "0":
                // Defaults to 0, so a success with no stored step changes nothing.
                int stepNumber = Hawk.get("CertifySTBStepNumber", 0);

                if (stepNumber == 1) {
                    glob.setVozCT("NOK");
                    stepNumber++;

                    // Written and then read back, e.g. step 1 becomes 2 and the title shows step
                    // 2.
                    Hawk.put("CertifySTBStepNumber", stepNumber);
                    stepNumber = Hawk.get("CertifySTBStepNumber", 1);

                    tvTitle.setText(getString(R.string.title_certify_stb_step_number, stepNumber));
                    tvContent.setText(getString(R.string.feedback_ingoing_call));
                    Funciones.makeResultAlert(mContext, response.getDescription(), false).show();
                    btnRequestCall.setEnabled(true);
                    break;
                }
                // Step 2 success sets the certified flags; the step is bumped and then removed at
                // the end, so a later read gets the defaults.
                if (stepNumber == 2) {

                    glob.setVozCT("OK");
                    Hawk.put("CertifySTB", true);
                    Hawk.put("CertifySTBDone", true);
                    isSTBCertified = true;

                    tvTitle.setVisibility(View.GONE);
                    stepNumber++;
                    Hawk.put("CertifySTBStepNumber", stepNumber);

                    setResultContentText(getString(R.string.feedback_certify_stb_success), true);
                    btnRequestCall.setText(getString(R.string.action_close));
                    btnRequestCall.setEnabled(true);
                    Hawk.delete("CertifySTBStepNumber");
                }
                break;
            // On failure the button becomes a retry that relaunches this screen, and stored
            // progress is cleared so the new instance starts again at step 1.
            case "-1":
                setResultContentText(response.getDescription(), false);
                tvTitle.setVisibility(View.GONE);
                btnRequestCall.setText(getString(R.string.action_retry));

                btnRequestCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent certiStbActivity = new Intent(mContext, CertifySTBActivity.class);
                        // Opened from the result notification there is no petition extra; the
                        // stored one is kept.
                        if (petition != null)
                            certiStbActivity.putExtra("CurrentPetition", petition);
                        // The current instance is finished before the fresh one starts, so only
                        // one copy stays on the back stack.
                        finish();
                        startActivity(certiStbActivity);
                    }
                });
                Funciones.deleteStoredTags("CertifySTBStepNumber", "CertifySTB", "CertifySTBInProcess");
                break;
        }
    }

    private void setResultContentText(String text, boolean isSuccessResult) {

        // Puts a green check or red cross at the left of the content text.
        tvContent.setCompoundDrawablesWithIntrinsicBounds(isSuccessResult ? R.drawable.ic_green_check : R.drawable.ic_red_cancel, 0, 0, 0);
        // Converts 15 dp to pixels for the gap between icon and text.
        tvContent.setCompoundDrawablePadding(Funciones.pxFromDp(mContext, 15));
        tvContent.setText(text);
    }

    public void requestCall() {
        // Once certified the same button acts as close.
        if (!isSTBCertified) {

            btnRequestCall.setEnabled(false);
            int step = Hawk.get("CertifySTBStepNumber", 0);
            // A first request turns the missing step 0 into step 1.
            if (step == 0) {
                step = 1;
                Hawk.put("CertifySTBStepNumber", step);
            }
            // Set before the task starts so a reopened screen shows the waiting text; it is
            // cleared on a null petition, on task error, or when a ResultMessage is handled.
            Hawk.put("CertifySTBInProcess",true);

            // The voice status stays NOK until step 2 succeeds in handleResponse.
            glob.setVozCT("NOK");

            petition = Hawk.get("CurrentPetition");

            int stepNumber = Hawk.get("CertifySTBStepNumber", 0);

            String progressMessage = "Solicitando llamada del Cliente al Sistema de verificación...";
            if (stepNumber == 2) {
                progressMessage = "Solicitando llamada del Sistema de verificación al Cliente...";
            }

            CertifySTBTask task = new CertifySTBTask(mContext, stepNumber, new OnTaskFinishedListener() {
                @Override
                public void onFinish(String result, Object resultObject, String resultMessage) {
                    // The progress dialog closes on every result.
                    dismissProgressDialog();
                    switch (result) {
                        // Here the button stays disabled and the in-process flag stays set; the
                        // step only advances when handleResponse gets a ResultMessage.
                        case "0":
                            Boolean cancelable = false;

                            if (resultObject != null) {
                                ReturnResponse response = (ReturnResponse) resultObject;
                                Funciones.makeAlertPositive(mContext, null, resultMessage, cancelable, false)
                                        .setPositiveButton(R.string.action_close, (dialog1, which) -> {
                                            dialog1.dismiss();
                                        })
                                        .show();
                            }
                            break;

                        default:
                            // On any other result the button is re-enabled and all progress is
                            // cleared, so the next press restarts at step 1.
                            btnRequestCall.setEnabled(true);

                            cancelable = false;
                            Funciones.makeAlertPositive(mContext, "Atención", resultMessage, cancelable, false).show();
                            Funciones.deleteStoredTags("CertifySTBStepNumber", "CertifySTB", "CertifySTBInProcess");
                            break;
                    }
                }
            });


            if (petition != null) {
                showProgressDialog(progressMessage);
                // The task takes the activity id first and the phone second.
                task.execute(petition.getPetitionItem().getIdActivity(), petition.getPetitionItem().getPhone());
            } else {
                Toast.makeText(this, "La petición es nula", Toast.LENGTH_LONG).show();
                btnRequestCall.setEnabled(true);
                Hawk.put("CertifySTBInProcess", false);
            }

        } else {
            // Clearing also removes CertifySTB, so the next time this screen opens it starts
            // uncertified.
            Funciones.deleteStoredTags("CertifySTBStepNumber", "CertifySTB", "CertifySTBInProcess");
            finish();

        }
    }

    public void showProgressDialog(String message) {
        // Reuses the one dialog made in onCreate, shown non-cancelable so it cannot be dismissed
        // while the task runs.
        materialDialog.setContent(message);
        materialDialog.setCancelable(false);
        materialDialog.show();
    }

    public void dismissProgressDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            materialDialog.dismiss();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow goes through onBackPressed so it returns the same result as the back key.
        CertifySTBActivity.this.onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent
                .putExtra("ipClient", ipClient)
                .putExtra("status", glob.getVozCT().equals("OK")?glob.getVozCT():"NOK");

        // Set before super.onBackPressed, which finishes the activity and delivers this result.
        setResult(Activity.RESULT_OK, returnIntent);
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The screen is finished whenever it stops, so leaving it ends it and a later visit
        // rebuilds from Hawk; a pending NewSpecialNotification flag is also removed.
        finish();
        boolean isNewNotification = Hawk.get("NewSpecialNotification", false);
        if (isNewNotification) {
            Hawk.delete("NewSpecialNotification");
            finish();
        }
    }
}
