/*
 * Collects a technician's RUT, checks that it is filled in and free of spaces, and then starts
 * GetIMEITask with the RUT and the device's Android ID. Before each task launch, read and write
 * external storage permissions are checked; when any is missing, a request is issued and the
 * launch resumes from onRequestPermissionsResult using the RUT stored by attemptSend. The task's
 * callback dismisses the progress dialog and picks the next screen or alert from the returned
 * result code.
 */
package com.draritra.toolboxchile.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.reinaldoarrosi.maskededittext.MaskedEditText;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.tasks.GetIMEITask;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.utils.Funciones;

import java.util.ArrayList;
import java.util.List;

/**
 * InputRUTActivity
 */
public class InputRUTActivity extends AppCompatActivity {

  /**
   * Holds the most recently started task; each launch, including retries, replaces it with a new
   * instance.
   */
  private GetIMEITask getIMEITask;

  /**
   * Records the outcome of the last permission check made before a launch.
   */
  boolean permission = false;

  /**
   * Request code sent with the permission request and matched again in onRequestPermissionsResult.
   */
  private static final int REQUEST_ID_MULTIPLE_PERMISSIONS =  1;
  private Context mContext;
  // UI references.
  private MaskedEditText inputRut;
  private Button btnEnviar;

  private LinearLayout activity_input_rut;

  // Values
  private String rut;
  /**
   * Read once in onCreate and handed to every GetIMEITask this activity creates.
   */
  private String androidID;

  /**
   * Set only on a validation failure and focused right after, so it always points at the RUT
   * field.
   */
  private View focusView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_input_rut);

    mContext = this;

    //Obtenemos el id del dispositivo
    androidID =
        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

    // Set up the form.
    activity_input_rut = (LinearLayout) findViewById(R.id.activity_input_rut);
    inputRut = (MaskedEditText) findViewById(R.id.txt_input_rut_tecnico);
    btnEnviar = (Button) findViewById(R.id.btn_enviar_rut_tecnico);

    // Tapping anywhere on the root layout closes the soft keyboard.
    activity_input_rut.setOnClickListener(view -> Funciones.hideSoftKeyboard(InputRUTActivity.this));
    btnEnviar.setOnClickListener(view -> attemptSend());
  }

  /**
   * Validates the RUT entered in the form. If it is empty or badly formatted, the error is
   * presented and nothing is sent.
   */
  private void attemptSend() {

    // Reset errors.
    inputRut.setError(null);

    // Store values at the time of the send attempt.
    rut = inputRut.getText().toString();
    boolean cancel = false;

    if (rut.isEmpty()) {
      inputRut.setError("Ingresa tu RUT");
      focusView = inputRut;
      cancel = true;
    } else if (rut.contains(" ")) {
      inputRut.setError("Formato incorrecto");
      focusView = inputRut;
      cancel = true;
    }

    if (cancel) {
      // There was an error; don't send and focus the form field with an error.
      focusView.requestFocus();
    } else {
      Funciones.hideSoftKeyboard(this);
      // rut was stored in the field above, so a permission callback can relaunch with the same
      // value.
      launchGetImeiTask(rut);
    }
  }

  /**
   * Launch task to get IMEI SO
   *
   * @param rut technician's RUT
   */
  final void launchGetImeiTask(String rut) {

    // The assignment stores the check result and tests it; on false the permission request is
    // already pending and nothing is shown or started here.
    if (permission = checkAndRequestPermissions()) {
      MaterialDialog progressDialog =
          Funciones.createProgressDialog(this.mContext, "Enviando...");
      progressDialog.show();
      // The callback dismisses the dialog first, because every branch below opens a new screen or
      // alert.
      getIMEITask = new GetIMEITask (InputRUTActivity.this, androidID, (code, data, message) -> {

            if (progressDialog.isShowing()) {
              progressDialog.dismiss();
            }

            switch (code) {
              // Success opens LivActivity and finishes this one, so Back does not return to the
              // RUT form.
              case "0":
                startActivity(new Intent().setClass(InputRUTActivity.this, LivActivity.class));
                finish();
                break;
              // An empty code shows the message with only an Aceptar button and leaves the form as
              // it is.
              case "":
                Funciones.makeAlert(mContext, "", message, true)
                    .setPositiveButton("Aceptar", (dialog, which) -> dialog.dismiss())
                    .show();
                break;
              case "-1":
                Funciones.makeAlert(mContext, "Atención", message, true)
                    .setPositiveButton("Aceptar", (dialog, which) -> dialog.dismiss())
                    .setNegativeButton("Reintentar", (dialog, which) -> {
                      // A retry goes through the full launch path again: a new permission check, a
                      // new progress dialog and a new task.
                      launchGetImeiTask(rut);
                      dialog.dismiss();
                    })
                    .show();
                break;
              default:
                // Any other code clears the field, and the non-cancelable alert's Aceptar closes
                // the activity.
                inputRut.setText("");
                Funciones.makeAlert(mContext, "Atención", message, false)
                    .setPositiveButton("Aceptar", (dialog, which) -> {
                      InputRUTActivity.this.finish();
                    })
                    .show();
                break;
            }
          }
      );
      // The RUT is the task's execute argument, while the Android ID was passed to its
      // constructor.
      getIMEITask.execute(rut);
    }
  }

  /**
   * Asks for permission
   */
  private boolean checkAndRequestPermissions() {

    int readPermission =
        ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
    int writePermission =
        ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // Only permissions not yet granted are collected, so when both are held no request is made and
    // the method returns true.
    List<String> listPermissionsNeeded = new ArrayList<>();

    if (readPermission != PackageManager.PERMISSION_GRANTED) {
        listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
     }
    if (writePermission != PackageManager.PERMISSION_GRANTED) {
      listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    if (!listPermissionsNeeded.isEmpty()) {
      ActivityCompat.requestPermissions(this,
          listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
          REQUEST_ID_MULTIPLE_PERMISSIONS);
      // Returns false so the caller waits; the answer arrives in onRequestPermissionsResult.
      return false;
    }

    return true;
  }

  /**
   * If you do not have permission, the function asks for the permission
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    switch (requestCode) {
      case REQUEST_ID_MULTIPLE_PERMISSIONS:
        // Only the first entry of grantResults is examined before relaunching with the stored rut.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          launchGetImeiTask(rut);
        } else {
          // On Aceptar, the check runs again and may request permissions once more, which brings
          // the flow back here; Cancelar closes the activity.
          Funciones.makeErrorAlert(mContext, "Necesitas dar permisos para continuar", false)
              .setPositiveButton("Aceptar", (dialogInterface, i) -> {
                if (permission = checkAndRequestPermissions()) {
                  launchGetImeiTask(rut);
                }
              })
              .setNegativeButton("Cancelar", (dialogInterface, i) -> {
                finish();
              })
              .create()
              .show();
        }
      }
    }
  }
