/*
 * Lets the technician view and edit the TOA username and password kept with Hawk under
 * "UserTechnician". onCreate loads that record, or creates and stores an empty one. initViews
 * builds a two-row list. Tapping a row calls selectAction, which opens an input dialog. On save,
 * it writes the value to the row and to the record, persists the record and refreshes the list.
 * Leaving through back or up sets result code 1.
 */
package com.draritra.toolboxchile.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;
import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.settings.SettingsAdapter;
import com.draritra.toolboxchile.objects.SettingsData;
import com.draritra.toolboxchile.objects.UserTechnician;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.ThemeUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Used as the result code in both exit paths, so the caller always gets 1 as resultCode.
     */
    static final int SETTINGS_RESULT = 1;

    @BindView(R.id.cv_technician_name) CardView cvNombreTec;
    @BindView(R.id.tv_technician_name) TextView tvTechnicianName;
    @BindView(R.id.rv_settings) RecyclerView rvSettings;

    private SettingsAdapter adapter;

    private UserTechnician userTechnician;

    private EditText etValue;

    private Globales glob;
    private Context mContext;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.settingsToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Binding must follow setContentView so the @BindView fields find their views in the
        // inflated layout.
        ButterKnife.bind(this);

        mContext = getApplicationContext();

        glob = (Globales) getApplicationContext();
        // A fresh record is stored at once when none exists, so initViews and selectAction always
        // work on a non-null userTechnician.
        userTechnician = Hawk.get("UserTechnician", null);
        if (userTechnician == null) {
            userTechnician = new UserTechnician();
            Hawk.put("UserTechnician", userTechnician);
        }

        initViews();
    }

    private void initViews() {
        // The name card is made visible only when the stored name is non-empty. Otherwise it keeps
        // the visibility set in the layout.
        if (userTechnician != null && !userTechnician.getName().isEmpty()){
            tvTechnicianName.setText(userTechnician.getName());
            cvNombreTec.setVisibility(View.VISIBLE);
        }

        ArrayList<SettingsData> settingList = new ArrayList<>();
        // The fourth argument is the row type. 0 picks the plain text dialog and 1 picks the
        // masked password dialog in selectAction.
        settingList.add(new SettingsData("Nombre de usuario (TOA)", userTechnician != null ? userTechnician.getToaUsername() : "", 0, 0, "user"));
        settingList.add(new SettingsData("Contraseña (TOA)", userTechnician != null ? userTechnician.getToaPassword() : "", 0, 1, "pass"));

        rvSettings.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        rvSettings.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL));
        // The adapter calls selectAction with the SettingsData of the tapped row.
        adapter = new SettingsAdapter(settingList, this::selectAction);
        rvSettings.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The result is set here and again in onBackPressed, so both exit paths return
        // SETTINGS_RESULT.
        setResult(SETTINGS_RESULT,new Intent());
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(SETTINGS_RESULT,new Intent());
        super.onBackPressed();
    }


    /**
     * Método para seleccionar el tipo de input (texto o contraseña) y guardar el valor
     * ingresado en el técnico según el tipo de dato
     *
     * @param settingsData, data del dato a registrar
     */
    private void selectAction(SettingsData settingsData) {
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = null;

        // type 0: username (text input), type 1: password
        switch (settingsData.getType()) {
            case 0:
                dialogLayout = inflater.inflate(R.layout.text_input_model, null);
                break;
            case 1:
                dialogLayout = inflater.inflate(R.layout.password_input_model, null);
                break;
        }

        // A row type other than 0 or 1 leaves dialogLayout null, so the tap shows nothing.
        if (dialogLayout != null) {
            dialogLayout.setPadding(40,40,40,40);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ThemeDialogAlert));
            builder.setView(dialogLayout);
            builder.setTitle("Configuración");

            TextInputLayout layInput = dialogLayout.findViewById(R.id.til_value);
            // etValue is a field replaced on each dialog, and the save lambda reads the field, so
            // it takes the text of the latest dialog.
            etValue = dialogLayout.findViewById(R.id.defaultInput);
            etValue.setText(settingsData.getValue());
            // The 20-character input limit matches the counter maximum set below, so the counter
            // never goes past 20/20.
            Funciones.setMaxLength(etValue, 20);

            layInput.setHint(settingsData.getTitle());
            layInput.setCounterEnabled(true);
            layInput.setCounterMaxLength(20);

            if (settingsData.getType() == 1) {
                etValue.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            builder.setPositiveButton(R.string.action_save, (dialogInterface, i) -> {
                String data = etValue.getText().toString();
                // Updating the row object lets notifyDataSetChanged show the new value. The whole
                // record is then rewritten under the same Hawk key.
                settingsData.setValue(data);
                switch (settingsData.getType()) {
                    case 0:
                        userTechnician.setToaUsername(data);
                        break;
                    case 1:
                        userTechnician.setToaPassword(data);
                        break;
                }
                Hawk.put("UserTechnician", userTechnician);
                adapter.notifyDataSetChanged();
            });

            builder.setNegativeButton(R.string.action_cancel, (dialogInterface, i) -> dialogInterface.dismiss());

            AlertDialog customDialog = builder.create();
            // The window exists once create() has returned. requireNonNull would throw otherwise.
            // The keyboard is opened as soon as the dialog appears.
            Objects.requireNonNull(customDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            customDialog.show();
        }
    }
}
