/*
 * Builds a data-driven form screen at runtime from a local SQLite store, shows one section's
 * questions as Android widgets, and sends the answers. onCreate reads the bundle arguments and a
 * single GPS fix. onCreateView loads the form and section (getFormData, getSectionData), then
 * drawFrom nests category holders and createQuestion picks a widget builder from each question's
 * input type id. The builders prefill from the host activity's answer list and reserve answer ids
 * through nextAnswerId(); selection widgets open nested sections through
 * formActivity.createSubsection, passing an answer id that becomes the child fragment's
 * parentAnswer. Camera and gallery results come back through onActivityResult, which depends on
 * actualQuestionImageId and pathImageCaptured being set before the intent starts, while the send
 * and save buttons hand collection, storage and validation to the activity before the network
 * tasks run.
 */
package com.draritra.toolboxchile.dynamicforms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.GPSTracker;
import com.draritra.toolboxchile.dynamicforms.data.Answer;
import com.draritra.toolboxchile.dynamicforms.data.Category;
import com.draritra.toolboxchile.dynamicforms.data.DataImage;
import com.draritra.toolboxchile.dynamicforms.data.Form;
import com.draritra.toolboxchile.dynamicforms.data.Option;
import com.draritra.toolboxchile.dynamicforms.data.Question;
import com.draritra.toolboxchile.dynamicforms.data.Restriction;
import com.draritra.toolboxchile.dynamicforms.data.Section;
import com.draritra.toolboxchile.dynamicforms.helpers.DFSQLite;
import com.draritra.toolboxchile.dynamicforms.helpers.DatePickerFragment;
import com.draritra.toolboxchile.dynamicforms.helpers.ImageAdapter;
import com.draritra.toolboxchile.dynamicforms.helpers.SigningFragment;
import com.draritra.toolboxchile.dynamicforms.helpers.TimePickerFragment;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.meu_customer.tasks.SendDynamicFormularyTask;
import com.draritra.toolboxchile.meu_customer.tasks.UpdateOrderContactInfoTast;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.SoapRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Each instance shows one section. A top-level instance has parentAnswer 0, and a subsection
 * instance carries the id of the answer whose button opened it, which scopes every answer lookup
 * it makes.
 */
public class FormFragment extends Fragment {

    /**
     * Set by casting getActivity() in onCreate. The host owns the shared answer list, the fragment
     * manager, the validation state and the image folder, and every builder below reads from it.
     */
    private FormActivity formActivity;
    /**
     * Root container that receives the category holders and questions. It is also what
     * formActivity.getAnswers walks to collect values, and what findViewQuestionById searches.
     */
    public LinearLayout formContent;
    //Bundle params
    Form form;
    /**
     * Read from the arguments only for subsections. It then becomes the section of the Form built
     * in onCreateView, and it is also passed to the fallback contact Form.
     */
    private int sectionId;
    /**
     * Stays null when a customer phone was passed in, and drawFrom then draws the phone and email
     * pair instead. Image questions come only from a loaded section, so the image helpers that
     * call section.findQuestionById are reached only when it is set.
     */
    private Section section;
    private boolean isSubsection;
    /**
     * Taken once from GPSTracker in onCreate. The values are sent with the form as decimal strings
     * and centre the map question.
     */
    double latitud, longitud;
    /**
     * Bundle values "NUMPET" and "NUMERO". They are passed unchanged to SendDynamicFormularyTask.
     */
    String numpet, numero;
    /**
     * Filled in onCreateView from Funciones.getDeviceIMEI. The send calls take the identifier from
     * glob.getIMEI().
     */
    String imei;
    /**
     * The customer phone, email and order id come from the bundle. A non-null phone switches the
     * screen to the contact editor. The text watchers in createDefaultQuestion keep the phone and
     * email current, and the send button posts them.
     */
    private String phoneCustomer;
    private String emailCustomer;
    private String idOrder;

    /**
     * When true, the save button is hidden, and a successful send shows a toast, sets RESULT_OK
     * and finishes instead of showing the server dialog.
     */
    Boolean fromMeu;
    GPSTracker gpsTracker;
    Context context;
    private Globales glob;
    /**
     * 0 for a top-level form. A subsection gets the answer id it was opened from. Every answer
     * lookup, every new Answer and the save button's behaviour depend on it.
     */
    int parentAnswer;
    SendDinamicFormulary sendDinamicFormulary;
    //Image question attributes

    static final int TAKE_PHOTO_CODE = 0;
    /**
     * Request codes passed to startActivityForResult and switched on in onActivityResult.
     * TAKE_PHOTO_CODE is 0.
     */
    static final int RESULT_LOAD_IMAGE = 1;
    /**
     * Answer id reserved before the camera starts. The file name and the stored Answer share it,
     * so the image file can be matched to its answer.
     */
    private int pathImageCapturedAnswerId;
    /**
     * Full path the camera writes to through EXTRA_OUTPUT. It is set to null once the answer has
     * been recorded.
     */
    private String pathImageCaptured;
    /**
     * Question id of the image or signature question whose action started last. There is only one
     * slot, so starting another capture before a result arrives replaces it.
     */
    private int actualQuestionImageId;
    /**
     * Holds the last image-list dialog built by an image question's quantity button.
     */
    public AlertDialog imagesQuestionDialog;
    /**
     * Kept from onCreateView so createMapQuestion can pass it to MapView.onCreate while the
     * questions are being built.
     */
    Bundle mSavedInstanceState;
    /**
     * Kept in a field so onDestroy can unregister the same lambda instance that onCreate
     * registered.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    //----------Values----------//
    static int COMPRESS_VALUE = 40;


    /**
     * Reads the launch arguments, takes the GPS fix, registers the keyboard-hiding listener and
     * makes sure the image folder exists. All of this runs before onCreateView needs it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Capture the fragment attributes
        if (getArguments() != null) {
            // sectionId and parentAnswer are read only for subsections. For a top-level form,
            // parentAnswer stays 0, and onCreateView sets it to 0 again after loading the form.
            isSubsection = getArguments().getBoolean("isSubsection");
            if (isSubsection) {
                this.sectionId = getArguments().getInt("sectionId");
                this.parentAnswer = getArguments().getInt("parentAnswer");
            }
        }
        numpet = getArguments().getString("NUMPET");
        numero = getArguments().getString("NUMERO");


        // Defaults to false when the key is missing, so a normal form keeps both floating buttons.
        fromMeu = getArguments().getBoolean("fromMEU", false);
        idOrder = getArguments().getString("idOrder");
        phoneCustomer = getArguments().getString("phoneCustomer");
        emailCustomer = getArguments().getString("emailCustomer");

        //Link the form activity with this fragment
        formActivity = (FormActivity) getActivity();

        //Init the gps tracker
        gpsTracker = new GPSTracker(getActivity());
        // The position is read only here. A fragment left open while the device moves still sends
        // and maps the place where it was created.
        this.latitud = gpsTracker.getLatitude();
        this.longitud = gpsTracker.getLongitude();

        //Oculta el teclado cuando cambia el back stack
        backStackListener =
                () -> {
                    // The back stack can change after this fragment's view is gone, so a null view
                    // is skipped.
                    if (getView() != null) {
                        // Making the root focusable in touch mode lets it take focus away from any
                        // open edit text.
                        getView().setFocusableInTouchMode(true);
                        InputMethodManager inputMethodManager = (InputMethodManager) formActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard that belongs to this fragment's window.
                        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    }
                };
        // Registered on the activity's shared fragment manager, so it fires for every back-stack
        // change. onDestroy removes it.
        formActivity.fragmentManager.addOnBackStackChangedListener(backStackListener);
        //Create this directory image if not exists
        createDirectory("");
    }

    /**
     * Builds the form views and wires the send and save buttons. Which path it takes depends on
     * isSubsection, phoneCustomer, fromMeu and parentAnswer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form, container, false);
        context = getActivity();
        mSavedInstanceState = savedInstanceState;
        // The application object gives the theme flag and the user and device identifiers used
        // below.
        glob = (Globales) context.getApplicationContext();
        imei = Funciones.getDeviceIMEI(context);

        // Clears the shared flag so a warning raised in an earlier fragment does not carry into
        // this one.
        formActivity.errorFlag = false;


        formContent = (LinearLayout) view.findViewById(R.id.formContent);
        // A subsection needs no database read for its Form. It reuses the activity's form id and
        // title and uses the section id from the arguments.
        if (isSubsection) {
            form = new Form(Integer.parseInt(formActivity.getFormId()), formActivity.getFormTitle(), sectionId);
        } else {

            try {
                // getFormData returns null when no form row exists. form.getTitle() then throws,
                // the catch below swallows it, form stays null, and the fallback Form further down
                // is used.
                form = getFormData();
                formActivity.setFormTitle(form.getTitle());
                this.parentAnswer = 0;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //Load the section when no customer phone was sent
        if (phoneCustomer == null && form != null) {
            // Questions are loaded only for a real form without a customer phone. Otherwise
            // section stays null and drawFrom builds the contact questions.
            section = getSectionData(form.getSection());
        }

        //Check if create or use a form existent
        if (form == null) {
            // Fallback form with a fixed id and title. section is still null in this case, so only
            // the phone and email questions are drawn.
            form = new Form(104, "Actualizar datos de contacto", sectionId);
        }
        //Draw the form
        drawFrom(form, section, formContent);


        //Find the buttons and set the listeners
        FloatingActionButton save, send;
        // Both floating buttons come from the inflated layout. Their roles change below with
        // fromMeu and parentAnswer.
        save = (FloatingActionButton) view.findViewById(R.id.saveFloatButton);
        send = (FloatingActionButton) view.findViewById(R.id.sendFloatButton);

        // Forms opened with fromMEU offer only sending.
        if (fromMeu) {
            save.setVisibility(View.GONE);
        }

        // Every send first asks for confirmation. The work happens only on the positive button.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(context)
                        .setTitle("Envío de Formulario")
                        .setMessage("Está seguro que desea enviar el formulario?")
                        .setPositiveButton("Si, enviar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                // Contact-update path. It posts the current phone and email, which
                                // the text watchers keep up to date, together with the order id
                                // and user id. It finishes with RESULT_OK only on result code "0".
                                if (phoneCustomer != null && !phoneCustomer.isEmpty()) {

                                    //Guardar informacion del cliente



                                    new UpdateOrderContactInfoTast(context, new OnTaskFinishedListener() {
                                        @Override
                                        public void onFinish(String resultCode, Object data, String desc) {
                                            // Any code other than "0" shows the task's description
                                            // and leaves the screen open so the user can retry.
                                            switch (resultCode) {
                                                case "0":
                                                    formActivity.setResult(Activity.RESULT_OK);
                                                    formActivity.finish();
                                                    break;
                                                default:
                                                    Funciones.makeAlert(context, "Error", desc, false)
                                                            .setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            }).show();
                                                    break;
                                            }
                                        }
                                    }).execute(glob.getUserIdMeu(), idOrder, phoneCustomer, emailCustomer, glob.isDarkTheme());
                                } else {

                                    // Order matters here: old validation entries and error markers
                                    // are cleared, answers are read from the views and saved, and
                                    // only then is the whole section tree validated. Because
                                    // saving comes before validation, answers are stored even when
                                    // required ones are missing.
                                    formActivity.generalValidations.clear();
                                    formActivity.deleteErrorMessage(formContent);
                                    formActivity.getAnswers(formContent, parentAnswer);
                                    formActivity.saveAnswers();
                                    formActivity.generalValidation(form.getSection(), parentAnswer);
                                    // One or more missing required answers block the send and list
                                    // them, each named by its question text.
                                    if (formActivity.generalValidations.size() > 0) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(formActivity);
                                        builder.setTitle("Existen preguntas requeridas sin contestar");
                                        final CharSequence[] array = new CharSequence[formActivity.generalValidations.size()];
                                        for (int i = 0; i < formActivity.generalValidations.size(); i++) {
                                            // A nonzero parent means the missing answer belongs to
                                            // a subsection reached from some answer, not to the
                                            // top-level section.
                                            String type = formActivity.generalValidations.get(i).getParent() != 0 ? " en formulario anidado" : " en formulario principal";
                                            // The question text is read again from the database by
                                            // id, because the missing question may belong to a
                                            // subsection that is not loaded in this fragment.
                                            array[i] = "Pregunta \"" + findQuestionByID(formActivity.generalValidations.get(i).getQuestionId()).getText() + "\"" + type;
                                        }

                                        // A null listener shows the items as plain text with no
                                        // action on tap.
                                        builder.setItems(array, null);
                                        AlertDialog alert = builder.create();
                                        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Aceptar",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alert.setCancelable(true);
                                        alert.setCanceledOnTouchOutside(true);
                                        alert.show();
                                    } else {
                                        // For non-MEU sends the task's data is a String array that
                                        // is read below.
                                        if (!fromMeu) {
                                            // The answers come from formActivity.getAnswersBD(),
                                            // and the coordinates are sent as decimal strings. The
                                            // result arrives in the listener below.
                                            new SendDynamicFormularyTask(context,
                                                    glob.getIMEI(),
                                                    numero,
                                                    numpet,
                                                    formActivity.getFormId(),
                                                    formActivity.getAnswersBD(),
                                                    Double.toString(latitud),
                                                    Double.toString(longitud)).execute(glob.isDarkTheme(), new OnTaskFinishedListener() {
                                                @Override
                                                public void onFinish(String resultCode, Object data, String message) {
                                                    // As used below, index 0 is the server code, 1 the
                                                    // message and 2 a header id.
                                                    final String res[] = (String[]) data;
                                                    switch (resultCode) {
                                                        case "0":
                                                            //Mensaje de exito
                                                            if (res != null) {
                                                                final String desc = res[1];
                                                                // Server code "0" is the success path. It broadcasts
                                                                // the header id, deletes this form's stored answers
                                                                // and finishes the activity.
                                                                if (res[0].equalsIgnoreCase("0")) {
                                                                    Funciones.makeAlert(context, "Atención", desc, false)
                                                                            .setPositiveButton(R.string.action_accept, (dialog, which) -> {
                                                                                try {
                                                                                    Intent i = new Intent();
                                                                                    i.setAction("liv.headerid");
                                                                                    i.putExtra("HeaderId", res[2]);
                                                                                    // Broadcast with action "liv.headerid" carrying the
                                                                                    // returned header id in "HeaderId".
                                                                                    getActivity().sendBroadcast(i);
                                                                                    DFSQLite helper = new DFSQLite(context);
                                                                                    SQLiteDatabase db = helper.getWritableDatabase();
                                                                                    // rawQuery only prepares the statement. It runs when
                                                                                    // the cursor is first stepped, so moveToFirst is
                                                                                    // what performs the delete.
                                                                                    Cursor deleted = db.rawQuery("DELETE FROM answer WHERE form_id = " + formActivity.getFormId(), null);
                                                                                    deleted.moveToFirst();
                                                                                    deleted.close();
                                                                                    db.close();
                                                                                    formActivity.finish();
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            })
                                                                            .show();
                                                                } else if (res[0].equalsIgnoreCase("101")) {
                                                                    Funciones.makeAlert(context, "Atención", desc, false)
                                                                            .setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    formActivity.finish();
                                                                                }
                                                                            })
                                                                            .show();
                                                                } else if (res[0].equalsIgnoreCase("100")) {
                                                                    Funciones.makeAlert(context, "Atención", desc, false)
                                                                            .setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                }
                                                                            })
                                                                            .show();
                                                                }
                                                            } else {
                                                                // Reached when the task reported success but
                                                                // returned no data. The user is told and the
                                                                // activity closes.
                                                                Funciones.makeAlert(context, "Atención", context.getString(R.string.error_1005), false)
                                                                        .setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                formActivity.finish();
                                                                            }
                                                                        })
                                                                        .show();
                                                            }
                                                            break;
                                                        // A task-level failure shows the task's message and
                                                        // keeps the form open.
                                                        default:
                                                            Funciones.makeAlert(context, "Error", message, false)
                                                                    .setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                        }
                                                                    })
                                                                    .show();
                                                            break;
                                                    }
                                                }
                                            });
                                        } else {
                                            // MEU path. Only the task's result code matters here,
                                            // and on success the caller receives RESULT_OK.
                                            new SendDynamicFormularyTask(context,
                                                    glob.getIMEI(),
                                                    numero,
                                                    numpet,
                                                    formActivity.getFormId(),
                                                    formActivity.getAnswersBD(),
                                                    Double.toString(latitud),
                                                    Double.toString(longitud)).execute(glob.isDarkTheme(), new OnTaskFinishedListener() {
                                                @Override
                                                public void onFinish(String resultCode, Object data, String desc) {
                                                    switch (resultCode) {
                                                        case "0":
                                                            // The third listener argument is shown directly as
                                                            // the success text.
                                                            Toast.makeText(context, desc, Toast.LENGTH_LONG).show();
                                                            formActivity.setResult(Activity.RESULT_OK);
                                                            formActivity.finish();
                                                            break;
                                                        default:
                                                            Funciones.makeAlert(context, "Error", desc, false)
                                                                    .setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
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
                                    }
                                }

                            }

                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        });

        // A top-level form gets a real save button. In a subsection the same button becomes a back
        // arrow and send is hidden, because sending is done only from the top level.
        if (parentAnswer == 0) {
            save.setImageResource(R.drawable.ic_save_white);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Old error markers are removed before answers are read, so only current
                    // problems are marked.
                    formActivity.deleteErrorMessage(formContent);
                    formActivity.getAnswers(formContent, parentAnswer);
                    // errorFlag is checked after getAnswers. When it is set, saving still happens,
                    // but only after the user accepts the warning.
                    if (formActivity.errorFlag) {
                        AlertDialog alert = new AlertDialog.Builder(formActivity).create();
                        alert.setTitle("Advertencia");
                        alert.setMessage("El formulario posee campos requeridos sin contestar");
                        alert.setCancelable(true);
                        alert.setCanceledOnTouchOutside(true);
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Aceptar",
                                new DialogInterface.OnClickListener() {
                                    // Saving is deferred to this button. Dismissing the dialog by
                                    // tapping outside saves nothing.
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        formActivity.saveAnswers();
                                        // The confirmation toast appears only when the activity
                                        // reports that the save succeeded.
                                        if (!formActivity.saveFailed)
                                            Toast.makeText(formActivity, "La información ha sido guardada", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        alert.show();
                    } else {
                        formActivity.saveAnswers();
                        if (!formActivity.saveFailed)
                            Toast.makeText(formActivity, "La información ha sido guardada", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Subsection screens cannot send; the user must go back to the top-level form.
            send.setVisibility(View.GONE);
            save.setImageResource(R.drawable.ic_arrow_back_white);

            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reset before collecting, so the warning reflects only this section's fields.
                    formActivity.errorFlag = false;
                    formActivity.deleteErrorMessage(formContent);
                    formActivity.getAnswers(formContent, parentAnswer);
                    if (formActivity.errorFlag) {
                        AlertDialog alert = new AlertDialog.Builder(formActivity).create();
                        alert.setTitle("Advertencia");
                        alert.setMessage("La sección posee campos requeridos sin contestar ¿Desea volver?");
                        alert.setCancelable(true);
                        alert.setCanceledOnTouchOutside(true);
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Aceptar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Going back anyway keeps whatever getAnswers collected
                                        // into the activity's list. This button never calls
                                        // saveAnswers.
                                        formActivity.fragmentManager.popBackStack();
                                        dialog.dismiss();
                                    }
                                });
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alert.show();
                    } else {
                        // With no missing required fields the subsection closes at once.
                        formActivity.fragmentManager.popBackStack();
                    }
                }
            });
        }
        //Remove any focus
        view.clearFocus();
        // The view is returned after focus is cleared, so no field starts focused and no picker
        // opens on display.
        return view;
    }

    /**
     * The action-bar title is set each time the fragment starts, so returning from a subsection
     * restores the parent's title.
     */
    @Override
    public void onStart() {
        super.onStart();
        //If is subsection the title of activity is overwrite to the new title
        if (parentAnswer == 0) {
            formActivity.getSupportActionBar().setTitle(form.getTitle());
        } else {
            // A subsection's title is prefixed with the value of the answer that opened it. For
            // example, slot 2 of a count question gives "2 - Title". When that answer is not yet
            // in the list, the title is left unchanged.
            Answer answer = formActivity.findFirstAnswerById(parentAnswer);
            if (answer != null) {
                formActivity.getSupportActionBar().setTitle(answer.getValue() + " - " + form.getTitle());
            }

        }
    }

    /**
     * Removes the back-stack listener so a destroyed fragment no longer reacts to stack changes.
     */
    @Override
    public void onDestroy() {
        formActivity.fragmentManager.removeOnBackStackChangedListener(backStackListener);
        super.onDestroy();
    }

    //Handle the image from the camera or the gallery
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results for both image request codes. The outer switch separates success from
        // every other result code, including a cancelled capture.
        super.onActivityResult(requestCode, resultCode, data);

        // The toast and error dialog are built up front and shown only by the branch that needs
        // them.
        Toast imageAdded = Toast.makeText(formActivity, "Imagen agregada exitosamente", Toast.LENGTH_SHORT);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(formActivity);
        alertBuilder.setTitle("Error");
        alertBuilder.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Any result other than RESULT_OK falls to the default branch, which shows an error for
        // the request that was made.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    //Take the bitmap from the camera
                    case TAKE_PHOTO_CODE:
                        // The camera wrote to pathImageCaptured through EXTRA_OUTPUT, so the
                        // returned intent is not read.
                        File image = new File(pathImageCaptured);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The photo is decoded at full size with no sampling. Running out of
                        // memory is caught below as OutOfMemoryError.
                        Bitmap bitmap = BitmapFactory.decodeFile(pathImageCaptured, options);
                        try {
                            ExifInterface exif = new ExifInterface(image.getPath());
                            // Orientation is read from the file before it is overwritten. The
                            // re-encoded JPEG carries no orientation tag, so the pixels themselves
                            // are rotated.
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                            Bitmap bmRotated;
                            // EXIF values for 90, 180 and 270 degrees rotate the bitmap by that
                            // angle. Any other value yields an unrotated copy.
                            switch (orientation) {
                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    bmRotated = rotateImage(bitmap, 90);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    bmRotated = rotateImage(bitmap, 180);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    bmRotated = rotateImage(bitmap, 270);
                                    break;
                                case ExifInterface.ORIENTATION_NORMAL:
                                    bitmap = rotateImage(bitmap, 0);
                                default:
                                    bmRotated = rotateImage(bitmap, 0);
                            }
                            // Overwrites the captured file with a JPEG at quality COMPRESS_VALUE
                            // (40), so the stored size is the compressed one.
                            FileOutputStream fOut = new FileOutputStream(image);
                            bmRotated.compress(Bitmap.CompressFormat.JPEG, COMPRESS_VALUE, fOut);
                            fOut.close();
                            // The size is measured after compression, in MB. For example, 524288
                            // bytes gives 0.5.
                            float sizeImage = calculateImageSize(image, "MB");
                            //Add the answer
                            formActivity.answers.add(new Answer(parentAnswer, pathImageCapturedAnswerId, actualQuestionImageId, pathImageCaptured, roundSize(sizeImage)));
                            // Cleared so the next capture starts with a fresh path.
                            pathImageCaptured = null;
                            // Updates this question's capture icon and its count and size labels.
                            refreshImageQuestion(actualQuestionImageId);
                            imageAdded.show();
                        } catch (OutOfMemoryError memory) {
                            memory.printStackTrace();
                            alertBuilder.setMessage("No hay suficiente memoria para tomar la foto. Por favor liberar espacio e intentarlo nuevamente");
                            alertBuilder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            alertBuilder.setMessage("Ocurrió un error al tomar la foto, intente nuevamente");
                            alertBuilder.show();
                        }
                        break;
                    // A null intent ends this branch silently, with no answer and no message.
                    case RESULT_LOAD_IMAGE:
                        if (data != null) {
                            Uri selectedImage = data.getData();
                            // The content URI is resolved to a filesystem path through the
                            // MediaStore DATA column, and the file is read from that path.
                            String selectedPath = getPath(selectedImage);
                            File origianl = new File(selectedPath);
                            // The gallery copy gets a new answer id and the same
                            // "<answerId>-<questionId>.jpg" naming in the activity's folder as
                            // camera images.
                            int answerId = formActivity.nextAnswerId();
                            String folderPath = formActivity.getFolderPath() + answerId + "-" + actualQuestionImageId + ".jpg";
                            File compressed = new File(folderPath);
                            // copyFile decodes and re-encodes rather than copying bytes. It
                            // returns false when the source cannot be decoded or written.
                            boolean copy = copyFile(origianl, compressed);
                            if (copy) {
                                // The size is taken from the compressed copy, not from the gallery
                                // original.
                                formActivity.answers.add(new Answer(parentAnswer, answerId, actualQuestionImageId, folderPath, roundSize(calculateImageSize(compressed, "MB"))));
                                refreshImageQuestion(actualQuestionImageId);
                                imageAdded.show();
                            } else {
                                alertBuilder.setMessage("Ha ocurrido un error al seleccionar la imagen inténtelo nuevamente");
                                alertBuilder.show();
                            }
                        }
                }
                break;
            default:

                // Failure messages differ by request code. Any other code shows nothing.
                switch (requestCode) {
                    case TAKE_PHOTO_CODE:
                        Funciones.makeAlertPositive(context, "Error", "Ocurrió un error al tomar la foto, intente nuevamente", false, false).show();
                        break;
                    case RESULT_LOAD_IMAGE:
                        Funciones.makeAlertPositive(context, "Error", "Hubo un error al seleccionar la imagen de la galeria, intente nuevamente", false, false).show();
                        break;
                }

        }


    }

    //Build the form
    private void drawFrom(Form fm, Section section, LinearLayout viewForm) {
        // Shared by both branches to hold the parent holder found for a child category.
        LinearLayout categoryHolder;

        //Create the superior question categories
        if (section != null) {
            // Questions are placed in section order. For each one, the category chain is built
            // from the root down, any missing holders are created, and the question is added to
            // its innermost holder.
            for (Question q : section.getQuestions()) {
                //Create recursive categories
                ArrayList<Category> categories = getCategoryList(q.getCategory_id());
                // The list comes root first, so each parent holder already exists when its child
                // is created, either from this loop or from an earlier question.
                for (Category cat : categories) {
                    // Looking the holder up by tag before creating it keeps categories shared by
                    // several questions from being duplicated.
                    LinearLayout category = viewForm.findViewWithTag(getString(R.string.tag_category) + cat.getCategory_id());
                    if (category == null) {
                        if (cat.getParent() == 0) {
                            viewForm.addView(createCategory(cat.getCategory_id(), cat.getName(), false));
                        } else {
                            // findViewWithTag searches every descendant, so a parent nested at any
                            // depth is found.
                            categoryHolder = (LinearLayout) viewForm.findViewWithTag(getString(R.string.tag_category) + cat.getParent());
                            categoryHolder.addView(createCategory(cat.getCategory_id(), cat.getName(), true));
                        }
                    }
                }
                //Add question
                LinearLayout catHolder = (LinearLayout) viewForm.findViewWithTag(getString(R.string.tag_category) + q.getCategory_id());
                // The question goes into the holder whose tag matches its own category id, which
                // the loop above has just ensured exists.
                createQuestion(catHolder, q);
            }
        } else {
            // Contact mode uses two synthetic questions: ids 1 and 2, required, category 0, the
            // marker type names that createDefaultQuestion recognises, the current values as
            // pretext, plain-text input type 1 and no subsection.
            Question q = new Question(1, "Teléfono", true, 0, "PHONE CUSTOMER", "1", phoneCustomer, 1, 0);
            Question e = new Question(2, "Email", true, 0, "EMAIL CUSTOMER", "1", emailCustomer, 1, 0);

            ArrayList<Question> preguntas = new ArrayList<>();
            preguntas.add(q);
            preguntas.add(e);


            for (Question qe : preguntas) {

                //Create recursive categories
                Category cat = new Category(qe.getCategory_id(), qe.getCategory_id(), qe.getTypeName());
                // Both synthetic questions have category 0, which becomes both the id and the
                // parent. The first creates a top-level holder tagged with id 0, and the second
                // finds and reuses it.
                LinearLayout category = viewForm.findViewWithTag(getString(R.string.tag_category) + cat.getCategory_id());
                if (category == null) {
                    if (cat.getParent() == 0) {
                        viewForm.addView(createCategory(cat.getCategory_id(), cat.getName(), false));
                    } else {
                        categoryHolder = (LinearLayout) viewForm.findViewWithTag(getString(R.string.tag_category) + cat.getParent());
                        categoryHolder.addView(createCategory(cat.getCategory_id(), cat.getName(), true));
                    }
                }
                //Add question
                LinearLayout catHolder = (LinearLayout) viewForm.findViewWithTag(getString(R.string.tag_category) + qe.getCategory_id());
                // Both questions land in the single holder created for category 0.
                createQuestion(catHolder, qe);
            }
        }

    }

    //Create the questions
    private void createQuestion(LinearLayout categoryHolder, Question q) {
        // Every question widget gets full width, wrap height and the same vertical margins.
        LinearLayout.LayoutParams componentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Margins are in raw pixels: 6 above and 10 below.
        componentParams.setMargins(0, 6, 0, 10);
        View componentQuestion = null;
        // Previously stored answers for this question under this fragment's parent answer. Each
        // builder prefills from them.
        ArrayList<Answer> answers = formActivity.findAnswerByQuestionIdAndParentId(q.getQuestion_id(), parentAnswer);
        // Type 20 (map) is checked on its own. Its id matches none of the branches in the chain
        // below, so the map widget is kept.
        if (q.getInput_type_id() == 20) {
            componentQuestion = createMapQuestion(q, answers);
        }
        // Input type ids map to widgets: 1, 13 and 14 are text; 2 and 15 are multiline text; 3, 16
        // and 17 are signed integers; 4 is signed decimal; 5 radio; 6 checkboxes; 7 spinner; 8
        // count with subsection buttons; 9 date; 10 time; 11 images; 12 signature. Any other id
        // leaves componentQuestion null, and the next call throws.
        if (q.getInput_type_id() == 1 || q.getInput_type_id() == 13 || q.getInput_type_id() == 14) {
            componentQuestion = createDefaultQuestion(q, InputType.TYPE_CLASS_TEXT, answers);
        } else if (q.getInput_type_id() == 2 || q.getInput_type_id() == 15) {
            componentQuestion = createDefaultQuestion(q, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, answers);
        } else if (q.getInput_type_id() == 3 || q.getInput_type_id() == 16 || q.getInput_type_id() == 17) {
            componentQuestion = createDefaultQuestion(q, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, answers);
        } else if (q.getInput_type_id() == 4) {
            componentQuestion = createDefaultQuestion(q, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL, answers);
        } else if (q.getInput_type_id() == 5) {
            componentQuestion = createRadioGroupQuestion(q, answers);
        } else if (q.getInput_type_id() == 6) {
            componentQuestion = createCheckboxQuestion(q, answers);
        } else if (q.getInput_type_id() == 7) {
            componentQuestion = createSpinnerQuestion(q, answers);
        } else if (q.getInput_type_id() == 8) {
            componentQuestion = createCustomFieldQuestion(q, answers);
        } else if (q.getInput_type_id() == 9) {
            componentQuestion = createDateQuestion(q, answers);
        } else if (q.getInput_type_id() == 10) {
            componentQuestion = createTimeQuestion(q, answers);
        } else if (q.getInput_type_id() == 11) {
            componentQuestion = createImageQuestion(q, answers);
        } else if (q.getInput_type_id() == 12) {
            componentQuestion = createSignQuestion(q, answers);
        }

        // These tags are how question views are recognised later. The plain tag marks a question,
        // and the keyed tags carry the input type, question id and required flag read by
        // findViewQuestionById and the activity.
        componentQuestion.setLayoutParams(componentParams);
        componentQuestion.setTag(getString(R.string.tag_question));
        componentQuestion.setTag(R.string.tag_input_type_id, q.getInput_type_id());
        componentQuestion.setTag(R.string.tag_question_id, q.getQuestion_id());
        // Stored as a boolean tag so the view alone tells whether the question must be answered.
        if (q.getRequired()) {
            componentQuestion.setTag(R.string.tag_required, true);
        } else {
            componentQuestion.setTag(R.string.tag_required, false);
        }
        // Added to its category holder, not directly to formContent.
        categoryHolder.addView(componentQuestion);
    }

    //Custom field model. Allows to create subsections, configure with the input type 8
    private TextInputLayout createCustomFieldQuestion(final Question q, final ArrayList<Answer> answers) {
        // Builds a numeric field whose value n shows n numbered buttons, each opening the
        // question's go-to section under its own answer id.
        TextInputLayout customQuestionContent = (TextInputLayout) LayoutInflater.from(formActivity).inflate(R.layout.default_input_model, null);
        TextInputEditText input = (TextInputEditText) customQuestionContent.findViewById(R.id.defaultInput);
        input.setTextColor(ContextCompat.getColor(formActivity,
                glob.isDarkTheme() ? android.R.color.white : R.color.primary_text));
        input.setHintTextColor(ContextCompat.getColor(formActivity,
                !glob.isDarkTheme() ? R.color.primary_text : android.R.color.white));
        customQuestionContent.setHint(q.getTextWithSimbol());
        // Integer-only input, since the entered value is the number of items.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        customQuestionContent.setId(View.generateViewId());
        input.setId(View.generateViewId());
        //The restriction to create items must be numeric
        final int min = q.findRestrictionByTypeId(1).getRetriction_value();
        final int max = q.findRestrictionByTypeId(2).getRetriction_value();
        // One answer id is reserved per possible item, up to max. Slots below the stored count
        // reuse the answer whose value is its 1-based position. The rest take ids from
        // nextAnswerId(). For example, with max 5 and 2 stored answers, slots 0 and 1 reuse the
        // answers valued "1" and "2", and slots 2 to 4 get new ids. The ids stay fixed while the
        // user edits the count, so a subsection reached from button 3 keeps the same parent
        // answer.
        final int[] auxAnswerId = new int[max];
        // The number of stored answers is taken as the count entered before. It is written back
        // into the field at the end.
        final int oldSize = answers.size();
        for (int i = 0; i < max; i++) {
            if (i <= oldSize - 1) {
                final Answer aux = formActivity.findFirstAnswerByValue(answers, "" + (i + 1));
                auxAnswerId[i] = aux.getAnswer_id();
            } else {
                auxAnswerId[i] = formActivity.nextAnswerId();
            }
        }
        // Each edit first removes the old button holder in beforeTextChanged, so afterTextChanged
        // always rebuilds the buttons from scratch.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                View linearButtons = customQuestionContent.findViewWithTag(R.string.tag_content_section_button);
                if (linearButtons != null) {
                    ((ViewGroup) linearButtons.getParent()).removeView(linearButtons);
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text leaves no buttons and no error.
                if (editable.length() > 0) {
                    //Create the buttons and associate the subsection creation on the click listener
                    final int inputNumber = editable.toString().length() > 9 ? max + 1 : Integer.parseInt(editable.toString());
                    // An in-range count builds buttons 1 to n. For example, with min 1, max 5 and
                    // input 3, the buttons use auxAnswerId[0], [1] and [2].
                    if (inputNumber >= min && inputNumber <= max) {
                        LinearLayout buttonHolderQuestion = new LinearLayout(formActivity);
                        buttonHolderQuestion.setId(View.generateViewId());
                        buttonHolderQuestion.setTag(R.string.tag_content_section_button);
                        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        buttonHolderQuestion.setOrientation(LinearLayout.VERTICAL);
                        buttonHolderQuestion.setLayoutParams(linearParams);
                        LinearLayout.LayoutParams componentParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        componentParams.setMargins(0, 0, 0, 10);
                        for (int i = 1; i <= inputNumber; i++) {
                            final int auxPos = i - 1;
                            Button buttonSubsection = (Button) LayoutInflater.from(formActivity).inflate(R.layout.button_model, null);
                            buttonSubsection.setText("" + i);
                            buttonSubsection.setId(View.generateViewId());
                            buttonSubsection.setLayoutParams(componentParams);
                            // The button is tagged with its slot's reserved answer id, so reading
                            // the button alone gives the parent answer its subsection will use.
                            buttonSubsection.setTag(R.string.tag_answer_id, auxAnswerId[auxPos]);
                            buttonSubsection.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens the question's go-to section with this slot's answer
                                    // id as the child's parentAnswer.
                                    createSubsection(q.getGo_to_section(), auxAnswerId[auxPos]);
                                }
                            });
                            buttonHolderQuestion.addView(buttonSubsection);
                        }
                        customQuestionContent.addView(buttonHolderQuestion);
                    } else {
                        // An out-of-range value only sets an error. The previous buttons were
                        // already removed in beforeTextChanged.
                        customQuestionContent.setError("El valor debe encontrarse entre " + min + " y " + max);
                    }
                }

            }
        });

        // Setting the text after the watcher is attached fires it, so a restored count rebuilds
        // its buttons at once.
        if (oldSize > 0) {
            input.setText("" + oldSize);
        }
        return customQuestionContent;
    }

    //Spinner Question.
    private LinearLayout createSpinnerQuestion(final Question q, final ArrayList<Answer> answers) {
        // Builds a dropdown of the question's options with a placeholder first. A selected option
        // that has a go-to section gets one button to open it.
        final LinearLayout spinnerContent = (LinearLayout) LayoutInflater.from(formActivity).inflate(R.layout.group_content_model, null);
        TextView contentQuestion = (TextView) spinnerContent.findViewById(R.id.defaultContentQuestion);
        contentQuestion.setText(q.getTextWithSimbol());
        spinnerContent.setId(View.generateViewId());
        contentQuestion.setId(View.generateViewId());
        final Spinner spinner;
        final ArrayList<Option> options = q.getOptions();
        ArrayList<String> options_string = new ArrayList<>();
        //Generate the arraylist of strings
        options_string.add("Seleccione una opción");
        for (Option option : options) {
            options_string.add(option.getText());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(formActivity, android.R.layout.simple_spinner_dropdown_item, options_string);
        spinner = (Spinner) LayoutInflater.from(formActivity).inflate(R.layout.spinner_model, null);
        // The spinner keeps the stored answer id when there is one. Otherwise it takes an id from
        // nextAnswerId(), and that id is used as the parent of any subsection opened from it.
        int answerId = answers.size() != 0 ? answers.get(0).getAnswer_id() : 0;
        if (answerId == 0) {
            spinner.setTag(R.string.tag_answer_id, formActivity.nextAnswerId());
        } else {
            spinner.setTag(R.string.tag_answer_id, answerId);
        }
        spinner.setId(View.generateViewId());
        // The adapter's items are the option texts, and that is what the stored answer is matched
        // against below.
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 means nothing is chosen, which removes any subsection button.
                if (position > 0) {
                    //Verify that not exists the button
                    View linearButtons = spinnerContent.findViewWithTag(R.string.tag_content_section_button);
                    if (linearButtons != null) {
                        ((ViewGroup) linearButtons.getParent()).removeView(linearButtons);
                    }
                    //Create the button, create listener, add button to content
                    final Option optionSelected = options.get(position - 1);
                    // A go-to section of 0 means the option has no subsection, so no button is
                    // shown.
                    if (optionSelected.getGo_to_section() != 0) {
                        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        buttonParams.setMargins(0, 0, 0, 10);
                        Button subsectionButton;
                        subsectionButton = (Button) LayoutInflater.from(formActivity).inflate(R.layout.button_model, null);
                        subsectionButton.setText(optionSelected.getText());
                        subsectionButton.setId(View.generateViewId());
                        subsectionButton.setLayoutParams(buttonParams);
                        subsectionButton.setTag(R.string.tag_content_section_button);
                        subsectionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The answer id is read from the spinner's tag at click time and
                                // becomes the subsection's parent answer.
                                createSubsection(optionSelected.getGo_to_section(), (Integer) spinner.getTag(R.string.tag_answer_id));
                            }
                        });
                        spinnerContent.addView(subsectionButton);
                    }

                } else {
                    View item = spinnerContent.findViewWithTag(R.string.tag_content_section_button);
                    if (item != null) {
                        ((ViewGroup) item.getParent()).removeView(item);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        if (answers.size() != 0) {
            // Restores the stored value by finding the adapter position of its text. The selection
            // listener then recreates any subsection button.
            spinner.setSelection(((ArrayAdapter<CharSequence>) spinner.getAdapter()).getPosition(answers.get(0).getValue()));
        }
        spinnerContent.addView(spinner);
        return spinnerContent;
    }

    //Check box group model
    private LinearLayout createCheckboxQuestion(final Question q, final ArrayList<Answer> answers) {
        // Builds one checkbox per option. Each checked box whose option has a go-to section gets
        // its own subsection button.
        final LinearLayout checkBoxContent = (LinearLayout) LayoutInflater.from(formActivity).inflate(R.layout.group_content_model, null);
        TextView contentQuestion = (TextView) checkBoxContent.findViewById(R.id.defaultContentQuestion);
        contentQuestion.setTextColor(ContextCompat.getColor(formActivity, glob.isDarkTheme() ? android.R.color.white : R.color.secondary_text));
        contentQuestion.setText(q.getTextWithSimbol());
        checkBoxContent.setId(View.generateViewId());
        contentQuestion.setId(View.generateViewId());
        // Collects the boxes that have stored answers. They are checked only after every listener
        // is attached, so restoring also recreates their buttons.
        final ArrayList<CheckBox> boxMarked = new ArrayList<>();
        for (final Option option : q.getOptions()) {
            final CheckBox checkbox = (CheckBox) LayoutInflater.from(formActivity).inflate(R.layout.checkbox_model, null);
            checkbox.setText(option.getText());
            checkbox.setTextColor(ContextCompat.getColor(formActivity,
                    glob.isDarkTheme() ? android.R.color.white : R.color.primary_text));
            checkbox.setId(View.generateViewId());
            // The go-to section is kept on the box and read back in the checked-change listener.
            checkbox.setTag(R.string.tag_go_to_section, option.getGo_to_section());

            // A stored answer is matched by option text. A match reuses its id, and an unmatched
            // box reserves a new one.
            final Answer aux = formActivity.findFirstAnswerByValue(answers, option.getText());
            int answerId = aux != null ? aux.getAnswer_id() : 0;
            if (answerId == 0) {
                checkbox.setTag(R.string.tag_answer_id, formActivity.nextAnswerId());
            } else {
                checkbox.setTag(R.string.tag_answer_id, answerId);
                boxMarked.add(checkbox);
            }

            // The box is added to the group before its listener is attached; the listener's own
            // buttons are added to the same group.
            checkBoxContent.addView(checkbox);
            //Show or remove the subsection button
            checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        // Read back from the tag set above; 0 means this box opens no subsection.
                        final int goToSection = (Integer) compoundButton.getTag(R.string.tag_go_to_section);
                        if (goToSection > 0) {
                            //Create the new subsection button if goToSection > 0
                            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            buttonParams.setMargins(0, 0, 0, 10);
                            Button subsectionButton;
                            subsectionButton = (Button) LayoutInflater.from(formActivity).inflate(R.layout.button_model, null);
                            subsectionButton.setText(option.getText());
                            // Tagged "button-<optionId>", which is unique per option, so
                            // unchecking removes only this box's button.
                            subsectionButton.setTag("button-" + option.getOption_id());
                            subsectionButton.setId(View.generateViewId());
                            subsectionButton.setLayoutParams(buttonParams);
                            subsectionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The checkbox's answer id becomes the subsection's parent
                                    // answer.
                                    createSubsection(goToSection, (Integer) checkbox.getTag(R.string.tag_answer_id));
                                }
                            });
                            checkBoxContent.addView(subsectionButton);
                        }
                    } else {
                        // The search starts at the box's parent, the group where the button was
                        // added.
                        View boxParentView = (View) compoundButton.getParent();
                        View sectionBoxButton = boxParentView.findViewWithTag("button-" + option.getOption_id());
                        //Delete the button
                        if (sectionBoxButton != null) {
                            ((ViewGroup) sectionBoxButton.getParent()).removeView(sectionBoxButton);
                        }
                    }

                }
            });
        }
        // Checking happens here, after all boxes and listeners exist, so each restored box
        // recreates its button.
        if (!boxMarked.isEmpty()) {
            for (CheckBox box : boxMarked) {
                box.setChecked(true);
            }
        }
        return checkBoxContent;
    }

    //RadioGroup model
    private RadioGroup createRadioGroupQuestion(final Question q, final ArrayList<Answer> answers) {
        // Builds a radio group. The checked option, when it has a go-to section, gets a holder
        // with one button that opens it.
        final RadioGroup optionContent = (RadioGroup) LayoutInflater.from(formActivity).inflate(R.layout.radio_group_model, null);
        TextView radioQuestion = (TextView) optionContent.findViewById(R.id.defaultGroupButtonQuestion);
        radioQuestion.setTextColor(ContextCompat.getColor(formActivity, glob.isDarkTheme() ? android.R.color.white : R.color.secondary_text));
        radioQuestion.setText(q.getTextWithSimbol());
        optionContent.setId(View.generateViewId());
        radioQuestion.setId(View.generateViewId());
        // Ends up as the last box whose option text matches a stored answer; that box is checked
        // at the end.
        RadioButton checked = null;
        for (final Option option : q.getOptions()) {
            RadioButton box = (RadioButton) LayoutInflater.from(formActivity).inflate(R.layout.radio_button_model, null);
            box.setTag(R.string.tag_go_to_section, option.getGo_to_section());
            box.setTextColor(ContextCompat.getColor(formActivity,
                    glob.isDarkTheme() ? android.R.color.white : R.color.primary_text));
            // Matched by option text. A match reuses its answer id, and every other box reserves a
            // new one.
            final Answer aux = formActivity.findFirstAnswerByValue(answers, option.getText());
            int answerId = aux != null ? aux.getAnswer_id() : 0;
            if (answerId == 0) {
                box.setTag(R.string.tag_answer_id, formActivity.nextAnswerId());
            } else {
                box.setTag(R.string.tag_answer_id, answerId);
                checked = box;
            }

            box.setText(option.getText());
            box.setId(View.generateViewId());
            optionContent.addView(box);
        }
        // On each change the old holder is removed first, so at most one subsection button exists.
        optionContent.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The holder is a child of the radio group itself (added below), so it is searched
                // there.
                View linearButtons = radioGroup.findViewWithTag(R.string.tag_content_section_button);
                if (linearButtons != null) {
                    ((ViewGroup) linearButtons.getParent()).removeView(linearButtons);
                }
                // i is the id of the newly checked button, set earlier with generateViewId.
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(i);
                final int goToSection = (Integer) radioButton.getTag(R.string.tag_go_to_section);
                if (goToSection > 0) {
                    LinearLayout buttonHolderQuestion = new LinearLayout(formActivity);
                    buttonHolderQuestion.setId(View.generateViewId());
                    buttonHolderQuestion.setTag(R.string.tag_content_section_button);
                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    buttonHolderQuestion.setOrientation(LinearLayout.VERTICAL);
                    buttonHolderQuestion.setLayoutParams(linearParams);

                    LinearLayout.LayoutParams componentParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    componentParams.setMargins(0, 0, 0, 10);

                    Button subsectionButton;
                    subsectionButton = (Button) LayoutInflater.from(formActivity).inflate(R.layout.button_model, null);
                    subsectionButton.setText(radioButton.getText());
                    subsectionButton.setId(View.generateViewId());
                    subsectionButton.setLayoutParams(componentParams);
                    subsectionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The radio button's answer id becomes the subsection's parent answer.
                            createSubsection(goToSection, (Integer) radioButton.getTag(R.string.tag_answer_id));
                        }
                    });
                    //Añadir el boton de subsección al linear buttons
                    buttonHolderQuestion.addView(subsectionButton);
                    optionContent.addView(buttonHolderQuestion);

                }
            }
        });
        // Checking after the listener is attached makes a restored choice recreate its subsection
        // button.
        if (checked != null) {
            optionContent.check(checked.getId());
        }
        return optionContent;
    }

    //Image model
    private LinearLayout createImageQuestion(final Question q, final ArrayList<Answer> answers) {
        // Builds the capture button and two labels, "count/limit" and "size/limit MB", with their
        // click handlers.
        final LinearLayout imageContent = (LinearLayout) LayoutInflater.from(formActivity).inflate(R.layout.image_model, null);
        TextView labelQuestion = (TextView) imageContent.findViewById(R.id.defaultImageQuestion);
        labelQuestion.setText(q.getTextWithSimbol());
        labelQuestion.setTextColor(ContextCompat.getColor(formActivity, glob.isDarkTheme() ? android.R.color.white : R.color.secondary_text));
        imageContent.setId(View.generateViewId());
        labelQuestion.setId(View.generateViewId());
        ImageButton buttonCapture = (ImageButton) imageContent.findViewById(R.id.captureButton);
        buttonCapture.setId(View.generateViewId());
        buttonCapture.setTag(getString(R.string.tag_button_image_create));
        Button qtyButton = (Button) imageContent.findViewById(R.id.qtyButton);
        qtyButton.setId(View.generateViewId());
        // Restriction type 3 is the image count limit and type 4 the total size limit in MB.
        qtyButton.setText("0/" + q.findRestrictionByTypeId(3).getRetriction_value());
        qtyButton.setTag(getString(R.string.tag_button_image_qty));
        Button sizeButton = (Button) imageContent.findViewById(R.id.sizeButton);
        sizeButton.setId(View.generateViewId());
        sizeButton.setText("0/" + q.findRestrictionByTypeId(4).getRetriction_value() + " MB");
        sizeButton.setTag(getString(R.string.tag_button_image_size));
        // With stored images the labels show real totals. For example, 2 images of 0.8 and 1.5 MB
        // with limits 3 and 2 give "2/3" and "2.3/2 MB", and the size label turns to the warning
        // colour.
        if (answers.size() > 0) {
            int maxSizeImages = q.findRestrictionByTypeId(4).getRetriction_value();
            int maxQty = q.findRestrictionByTypeId(3).getRetriction_value();
            buttonCapture.setImageResource(R.drawable.ic_camera_gray);
            qtyButton.setText(answers.size() + "/" + maxQty);
            sizeButton.setText(calculateImagesSize(answers) + "/" + maxSizeImages + " MB");
            qtyButton.setTextColor(ContextCompat.getColor(formActivity, glob.isDarkTheme() ? android.R.color.white : R.color.primary_text));
            sizeButton.setTextColor(ContextCompat.getColor(formActivity, !glob.isDarkTheme() ? R.color.primary_text : android.R.color.white));
            if (calculateImagesSize(answers) > maxSizeImages) {
                sizeButton.setTextColor(ContextCompat.getColor(formActivity, R.color.warningText));
            }

        }
        buttonCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // qtyImageValidation returns false once the count equals the limit, and then the
                // button does nothing.
                if (qtyImageValidation(q.getQuestion_id())) {
                    // The question id, answer id and path are stored before the camera starts,
                    // because onActivityResult gets none of them back.
                    actualQuestionImageId = q.getQuestion_id();
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    // The id is reserved now so it can appear in the file name
                    // "<answerId>-<questionId>.jpg".
                    pathImageCapturedAnswerId = formActivity.nextAnswerId();
                    pathImageCaptured = formActivity.getFolderPath() +
                            pathImageCapturedAnswerId
                            + "-" + q.getQuestion_id()
                            + ".jpg";
                    File imageCaptured = new File(pathImageCaptured);
                    // A FileProvider URI lets the camera app write into the app's folder. The
                    // grant flags allow it to read and write that URI.
                    Uri photo = FileProvider.getUriForFile(formActivity, "com.draritra.toolboxchilebeta.provider", imageCaptured); //Crea la url donde va la imagen
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photo);
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult with TAKE_PHOTO_CODE.
                    startActivityForResult(intent, TAKE_PHOTO_CODE);
                }
            }
        });

        qtyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-queried at click time so the list includes images added after this view was
                // built.
                ArrayList<Answer> answers = formActivity.findAnswerByQuestionIdAndParentId(q.getQuestion_id(), parentAnswer);
                if (answers.size() > 0) {
                    ArrayList<DataImage> dataImages = new ArrayList<>();
                    for (Answer a : answers) {
                        // One DataImage per answer with its path, a fixed label, size, question id
                        // and answer id, as shown by ImageAdapter.
                        dataImages.add(new DataImage(a.getValue(), "Imagen", a.getSizeImage(), q.getQuestion_id(), a.getAnswer_id()));
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    ListView imageHolderList = new ListView(formActivity);
                    ImageAdapter adapter = new ImageAdapter(dataImages, getActivity());
                    imageHolderList.setAdapter(adapter);
                    builder.setView(imageHolderList);
                    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    // Stored in the field before it is shown.
                    imagesQuestionDialog = builder.create();
                    imagesQuestionDialog.show();
                } else {
                    AlertDialog alert = new AlertDialog.Builder(formActivity).create();
                    alert.setTitle("Advertencia");
                    alert.setMessage("Aun no ha seleccionado ninguna fotografía para esta pregunta");
                    alert.setCancelable(true);
                    alert.setCanceledOnTouchOutside(true);
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, "Aceptar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alert.show();
                }

            }
        });

        return imageContent;
    }

    //Default model for number, date, text, etc.
    private TextInputLayout createDefaultQuestion(final Question q, final int inputType, ArrayList<Answer> answers) {
        // Shared builder for every free-text and numeric type. inputType sets the keyboard, and
        // the type name can preload values.
        TextInputLayout inputParent = (TextInputLayout) LayoutInflater.from(formActivity).inflate(R.layout.default_input_model, null);
        TextInputEditText input = (TextInputEditText) inputParent.findViewById(R.id.defaultInput);
        input.setTextColor(ContextCompat.getColor(formActivity,
                glob.isDarkTheme() ? android.R.color.white : R.color.primary_text));
        input.setHintTextColor(ContextCompat.getColor(formActivity,
                !glob.isDarkTheme() ? R.color.primary_text : android.R.color.white));
        inputParent.setHint(q.getTextWithSimbol());
        input.setInputType(inputType);
        inputParent.setId(View.generateViewId());
        input.setId(View.generateViewId());
        //Preload the customer and technician data questions with their pretext
        if (q.getTypeName().equalsIgnoreCase("DATOS CLIENTE") || q.getTypeName().equalsIgnoreCase("DATOS TECNICO") || q.getTypeName().equalsIgnoreCase("PHONE CUSTOMER") || q.getTypeName().equalsIgnoreCase("EMAIL CUSTOMER")) {
            if (q.getPretext() != null && !q.getPretext().equalsIgnoreCase("null") && !q.getPretext().equalsIgnoreCase("")) {
                if (q.getPretext() != null) {
                    //desbloqueo del editext
                    input.setEnabled(true);
                    input.setText(q.getPretext());
                }
            } else {
                //desbloqueo del editext
                input.setEnabled(true);
                input.setText("");
            }
            // Only the phone and email questions change state here. Each keystroke updates the
            // field that the contact-update send reads.
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if(q.getTypeName().equalsIgnoreCase("PHONE CUSTOMER")){
                        phoneCustomer = s.toString();
                    } else if(q.getTypeName().equalsIgnoreCase("EMAIL CUSTOMER")){
                        emailCustomer = s.toString();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        // A stored answer is set last, so it replaces any preloaded pretext.
        if (answers.size() > 0) {
            input.setText(answers.get(0).getValue());
        }
        return inputParent;
    }

    //Date model
    private TextInputLayout createDateQuestion(final Question q, ArrayList<Answer> answers) {
        // A date field that opens a date picker. The field's id is passed to the picker under
        // "editTextId".
        TextInputLayout inputParent = (TextInputLayout) LayoutInflater.from(formActivity).inflate(R.layout.default_input_model, null);
        TextInputEditText input = (TextInputEditText) inputParent.findViewById(R.id.defaultInput);
        input.setTextColor(ContextCompat.getColor(formActivity,
                glob.isDarkTheme() ? android.R.color.white : R.color.primary_text));
        input.setHintTextColor(ContextCompat.getColor(formActivity,
                !glob.isDarkTheme() ? R.color.primary_text : android.R.color.white));
        // The stored value is restored before the hint and ids are set.
        if (answers.size() > 0) {
            input.setText(answers.get(0).getValue());
        }
        inputParent.setHint(q.getTextWithSimbol());
        input.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        inputParent.setId(View.generateViewId());
        input.setId(View.generateViewId());
        // One picker instance per field, created once and reused by both listeners.
        final DialogFragment datePickerFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("editTextId", input.getId());
        datePickerFragment.setArguments(args);
        // Both click and focus open the picker. The first tap on an unfocused field gives it focus
        // without a click, and later taps come as clicks.
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerFragment.show(getFragmentManager(), "datePicker");

            }
        });
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    datePickerFragment.show(getFragmentManager(), "datePicker");
                }
            }
        });
        return inputParent;
    }

    //Time model
    private TextInputLayout createTimeQuestion(final Question q, ArrayList<Answer> answers) {
        // Same pattern as the date field, with a time picker and a time input type.
        TextInputLayout inputParent = (TextInputLayout) LayoutInflater.from(formActivity).inflate(R.layout.default_input_model, null);
        TextInputEditText input = (TextInputEditText) inputParent.findViewById(R.id.defaultInput);
        input.setTextColor(ContextCompat.getColor(formActivity, glob.isDarkTheme() ? android.R.color.white : R.color.primary_text));
        input.setHintTextColor(ContextCompat.getColor(formActivity, !glob.isDarkTheme() ? R.color.primary_text : android.R.color.white));
        inputParent.setHint(q.getTextWithSimbol());
        input.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        inputParent.setId(View.generateViewId());
        input.setId(View.generateViewId());
        if (answers.size() > 0) {
            input.setText(answers.get(0).getValue());
        }
        // One time picker per field, given the field's generated id.
        final DialogFragment timePickerFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt("editTextId", input.getId());
        timePickerFragment.setArguments(args);
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePickerFragment.show(getFragmentManager(), "timePicker");

            }
        });
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    timePickerFragment.show(getFragmentManager(), "timePicker");
                }
            }
        });
        return inputParent;
    }

    //Sign model
    private LinearLayout createSignQuestion(final Question q, ArrayList<Answer> answers) {
        // Builds the signature block: a button that opens SigningFragment and an empty ImageView
        // whose id is passed along with the question and parent answer.
        LinearLayout signContent = (LinearLayout) LayoutInflater.from(formActivity).inflate(R.layout.signing_model, null);
        TextView contentQuestion = (TextView) signContent.findViewById(R.id.defaultContentQuestion);
        final LinearLayout signLinear = (LinearLayout) signContent.findViewById(R.id.signingContent);
        contentQuestion.setText(q.getTextWithSimbol());
        signContent.setId(View.generateViewId());
        contentQuestion.setId(View.generateViewId());
        Button signingButton = (Button) signContent.findViewById(R.id.signingButton);
        signingButton.setId(View.generateViewId());
        LinearLayout contentSigning = (LinearLayout) signContent.findViewById(R.id.signingContent);
        contentSigning.setId(View.generateViewId());
        // Given a generated id so SigningFragment can be told which view belongs to this question.
        final ImageView signing = new ImageView(formActivity);
        signing.setId(View.generateViewId());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        signing.setLayoutParams(params);
        signLinear.addView(signing);

        signingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Shares the image questions' slot for the current question id.
                    actualQuestionImageId = q.getQuestion_id();
                    Bundle bundle = new Bundle();
                    bundle.putString("questionText", q.getTextWithSimbol());
                    bundle.putInt("questionId", q.getQuestion_id());
                    bundle.putInt("signingContentId", signing.getId());
                    bundle.putInt("parentAnswer", parentAnswer);
                    SigningFragment signingFragment = new SigningFragment();
                    signingFragment.setArguments(bundle);
                    // Shown with the fragment manager returned by getFragmentManager().
                    signingFragment.show(getFragmentManager(), "signingFragment");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A stored signature is decoded from its file path and shown as an extra preview below the
        // empty image view.
        if (answers.size() > 0) {
            File file = new File(answers.get(0).getValue());
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            ImageView imagePreview = new ImageView(formActivity);
            imagePreview.setImageBitmap(bitmap);
            signLinear.addView(imagePreview);
        }
        return signContent;
    }

    private LinearLayout createMapQuestion(Question q, ArrayList<Answer> answers) {
        // Shows a read-only map marking the position taken in onCreate.
        LinearLayout mapContent = (LinearLayout) LayoutInflater.from(formActivity).inflate(R.layout.mapview_model, null);
        mapContent.setId(View.generateViewId());
        MapView mapView = (MapView) mapContent.findViewById(R.id.map_model);
        // The MapView is embedded by hand, so its lifecycle is forwarded here: onCreate with the
        // saved state, then onResume at once.
        mapView.onCreate(mSavedInstanceState);
        mapView.onResume();
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // All gestures are off, so the map only displays the captured position.
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                LatLng position = new LatLng(latitud, longitud);
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
                // Zooms to level 19 over 2000 ms after centring, then marks the position.
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(19), 2000, null);
                googleMap.addMarker(new MarkerOptions().position(position));
            }
        });
        return mapContent;
    }

    //Create Subsection and start the fragment
    private void createSubsection(int goToSectionId, int answerId) {
        // The host activity creates the child fragment. The answer id becomes that fragment's
        // parentAnswer.
        formActivity.createSubsection(goToSectionId, answerId);
    }

    //Validate the quantity of images
    public boolean qtyImageValidation(int questionId) {
        // Looks the question up in the loaded section to read its count limit (restriction type
        // 3).
        Question question = section.findQuestionById(questionId);
        int maxQtyImages = question.findRestrictionByTypeId(3).getRetriction_value();
        ArrayList<Answer> answers = formActivity.findAnswerByQuestionIdAndParentId(questionId, parentAnswer);
        // True while the stored count differs from the limit. For example, limit 3 with 2 images
        // gives true, and 3 images gives false.
        return answers.size() != maxQtyImages;
    }

    //Refresh the image question buttons
    public void refreshImageQuestion(int questionId) {
        // Recomputes the labels from the activity's answer list after an image is added.
        Question question = section.findQuestionById(questionId);
        int maxSizeImages = question.findRestrictionByTypeId(4).getRetriction_value();
        int maxQty = question.findRestrictionByTypeId(3).getRetriction_value();
        ArrayList<Answer> answers = formActivity.findAnswerByQuestionIdAndParentId(questionId, parentAnswer);
        // The question's view is found by its tags. When it is not found, nothing changes.
        LinearLayout question_wrapper = (LinearLayout) findViewQuestionById(formContent, questionId);
        if (question_wrapper != null) {
            ImageButton buttonCapture = (ImageButton) question_wrapper.findViewWithTag(getString(R.string.tag_button_image_create));
            Button sizeButton = (Button) question_wrapper.findViewWithTag(getString(R.string.tag_button_image_size));
            Button qtyButton = (Button) question_wrapper.findViewWithTag(getString(R.string.tag_button_image_qty));
            // Same labels as createImageQuestion: "count/limit", "total/limit MB", and the warning
            // colour above the size limit.
            if (answers.size() > 0) {

                buttonCapture.setImageResource(R.drawable.ic_camera_gray);

                qtyButton.setText(answers.size() + "/" + maxQty);
                sizeButton.setText(calculateImagesSize(answers) + "/" + maxSizeImages + " MB");
                qtyButton.setTextColor(ContextCompat.getColor(formActivity,
                        glob.isDarkTheme() ? android.R.color.white : R.color.primary_text));
                sizeButton.setTextColor(ContextCompat.getColor(formActivity,
                        glob.isDarkTheme() ? android.R.color.white : R.color.primary_text));
                if (calculateImagesSize(answers) > maxSizeImages) {
                    sizeButton.setTextColor(ContextCompat.getColor(formActivity, R.color.warningText));
                }

            } else {
                buttonCapture.setImageResource(R.drawable.ic_camera_gray);
                qtyButton.setText("0/" + maxQty);
                sizeButton.setText("0/" + maxSizeImages + " MB");
                qtyButton.setTextColor(ContextCompat.getColor(formActivity,
                        glob.isDarkTheme() ? android.R.color.white : R.color.primary_text));
                sizeButton.setTextColor(ContextCompat.getColor(formActivity,
                        !glob.isDarkTheme() ? R.color.primary_text : android.R.color.white));
            }

        }
    }

    //Round the size of image
    public double roundSize(float sizeImage) {
        // A BigDecimal built from a float keeps its exact binary value, which is then rounded half
        // up to two places. For example, 0.6574 gives 0.66.
        BigDecimal bigDecimal = new BigDecimal(sizeImage);
        bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }

    //calculate the weight of images
    private double calculateImagesSize(ArrayList<Answer> answers) {
        // Sizes are summed in MB as a float, then rounded to two decimals.
        float sizeAux = 0;
        for (Answer a : answers) {
            sizeAux += a.getSizeImage();
        }
        return roundSize(sizeAux);
    }

    public float calculateImageSize(File image, String type) {
        // Starts from the file length in bytes. "MB" divides by 1024 twice (2097152 bytes gives
        // 2.0), "KB" once, and any other type returns bytes.
        float size = image.length();
        switch (type) {
            case "MB":
                size = size / 1024;
                size = size / 1024;
                break;
            case "KB":
                size = size / 1024;
                break;
            default:
                break;
        }
        return size;
    }

    //Find view by tag
    public View findViewQuestionById(ViewGroup parentView, int questionId) {
        // Depth-first search under parentView. The first direct match is returned, and once a
        // subtree returns a match no further subtrees are searched.
        View auxChild = null;
        for (int i = 0; i < parentView.getChildCount(); i++) {
            View v = parentView.getChildAt(i);
            // Every child's plain tag is read as a String. Question views and category holders
            // both use String tags.
            String tag = (String) v.getTag();
            if (tag != null) {
                if (tag.equals(getString(R.string.tag_question))) {
                    int actualQuestionId = ((Integer) v.getTag(R.string.tag_question_id)).intValue();
                    if (actualQuestionId == questionId) {
                        return v;
                    }
                } else {
                    // Children with other string tags, such as category holders, are searched as
                    // well, because questions live inside them.
                    if (v instanceof ViewGroup && auxChild == null) {
                        auxChild = findViewQuestionById((ViewGroup) v, questionId);
                    }
                }
            } else {
                if (v instanceof ViewGroup && auxChild == null) {
                    auxChild = findViewQuestionById((ViewGroup) v, questionId);
                }
            }
        }
        return auxChild;
    }

    //get categories
    private ArrayList<Category> getCategoryList(Integer category_id) {
        // Walks from a category to the root through its parent column. It returns the chain root
        // first, or an empty list for category 0.
        DFSQLite helper = new DFSQLite(formActivity);
        SQLiteDatabase db = helper.getReadableDatabase();
        ArrayList<Category> categories = new ArrayList<>();
        while (category_id != 0) {
            // One query per level. The loop stops when a row's parent is 0.
            Cursor categoryCursor = db.rawQuery("SELECT * FROM category WHERE _id = " + category_id, null);
            if (categoryCursor.moveToFirst()) {
                Category category = new Category(category_id,
                        categoryCursor.getInt(categoryCursor.getColumnIndex("cat_category_id")),
                        categoryCursor.getString(categoryCursor.getColumnIndex("name")));
                // Inserting at the front makes the list come out root first. For example, category
                // 7 with parent 3, whose parent is 0, gives [3, 7].
                categories.add(0, category);
                category_id = category.getParent();
            } else {
                // A category with no row becomes a top-level holder, so its questions still get one.
                categories.add(0, new Category(category_id, 0, ""));
                category_id = 0;
            }
            categoryCursor.close();
        }
        // Closed only after the whole chain is read, since the loop reuses the same connection.
        db.close();
        return categories;
    }

    /**
     * Builds the vertical holder that drawFrom looks up by tag. A child holder gets a border
     * drawable.
     */
    private LinearLayout createCategory(int categoryId, String name, boolean isChild) {
        LinearLayout containerCategory = new LinearLayout(formActivity);
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        categoryParams.setMargins(0, 8, 0, 8);
        containerCategory.setLayoutParams(categoryParams);
        containerCategory.setOrientation(LinearLayout.VERTICAL);
        containerCategory.setId(View.generateViewId());
        // The tag is the category tag string plus the id. drawFrom finds holders with it.
        containerCategory.setTag(getString(R.string.tag_category) + categoryId);

        //The category title is kept hidden
        TextView categoryTitle = new TextView(formActivity);
        categoryTitle.setText(name);
        categoryTitle.setVisibility(View.GONE);
        // Below API 23 the older drawable and text-appearance calls are used, because the newer
        // overloads do not exist there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //Just append the style
            if (isChild) {
                containerCategory.setBackground(getResources().getDrawable(R.drawable.category_border));
            }
            categoryTitle.setTextAppearance(formActivity, R.style.categoryTitle);
        } else {
            if (isChild) {
                containerCategory.setBackground(ContextCompat.getDrawable(formActivity, R.drawable.category_border));
            }
            categoryTitle.setTextAppearance(R.style.categoryTitle);
        }
        containerCategory.addView(categoryTitle);
        return containerCategory;
    }

    //Extract the form and section data
    private Form getFormData() {
        // Loads the form row for the activity's form id and attaches its first section. It returns
        // null when no form row exists.
        DFSQLite helper = new DFSQLite(formActivity);
        SQLiteDatabase db = helper.getReadableDatabase();
        Form f;
        Cursor formCursor = db.rawQuery("SELECT * FROM form WHERE _id = " + formActivity.getFormId() + " LIMIT 1", null);
        if (formCursor.moveToFirst()) {
            f = new Form(formCursor.getInt(formCursor.getColumnIndex("_id")), formCursor.getString(formCursor.getColumnIndex("title")));
            // The form's section is the row with the lowest _id whose section_id equals the form
            // id.
            Cursor sectionCursor = db.rawQuery("SELECT _id FROM section WHERE section_id = " + f.getForm_id()
                    + " ORDER BY _id LIMIT 1", null);
            // Without a matching section row, the form's section stays at whatever Form sets by
            // default.
            if (sectionCursor.moveToFirst()) {
                f.setSection(sectionCursor.getInt(sectionCursor.getColumnIndex("_id")));
            }
            sectionCursor.close();
        } else {
            f = null;
        }
        formCursor.close();
        db.close();
        return f;
    }

    //Extract the section with its questions, options and restrictions
    public Section getSectionData(Integer sectionId) {
        // Loads one section with its questions. Options are added for choice questions and
        // restrictions for count and image questions.
        Section section;
        DFSQLite helper = new DFSQLite(formActivity);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor sectionCursor = db.rawQuery("SELECT * FROM section WHERE _id = " + sectionId + " ORDER BY _id LIMIT 1", null);
        if (sectionCursor.moveToFirst()) {
            // The section records the current form's id, so form must already be set.
            section = new Section(sectionCursor.getInt(sectionCursor.getColumnIndex("_id")), form.getForm_id());
            Question question;
            //----------Search the questions section_id = section_id----------//
            try {

                // The left join gives each question's go-to section. A question with no
                // section_question row reads 0, and one with several rows comes back once per row.
                String sql = "SELECT question._id,question.text,question.required,question.category_id,question.input_type_id,question.pretext," +
                        "question.question_type_id,"+
                        "question.typeName,section_question.section_id " +
                        "AS go_to_section FROM question LEFT OUTER JOIN section_question ON question._id = section_question.question_id " +
                        "WHERE question.section_id = " + section.getSection_id() + " ORDER BY question._id";
                Cursor questionCursor = db.rawQuery(sql, null);
                if (questionCursor.moveToFirst()) {
                    do {
                        question = new Question(
                                questionCursor.getInt(questionCursor.getColumnIndex("_id")),
                                questionCursor.getString(questionCursor.getColumnIndex("text")),
                                questionCursor.getInt(questionCursor.getColumnIndex("required")) == 1,
                                questionCursor.getInt(questionCursor.getColumnIndex("category_id")),
                                questionCursor.getString(questionCursor.getColumnIndex("typeName")),
                                questionCursor.getString(questionCursor.getColumnIndex("question_type_id")),
                                questionCursor.getString(questionCursor.getColumnIndex("pretext")),
                                questionCursor.getInt(questionCursor.getColumnIndex("input_type_id")),
                                questionCursor.getInt(questionCursor.getColumnIndex("go_to_section"))

                        );
                        //----------Extract the options (Check or radio or spinner)----------//
                        if (question.getInput_type_id() == 5 || question.getInput_type_id() == 6 || question.getInput_type_id() == 7) {
                            // An option with no section_option row reads section 0, so it opens no
                            // subsection.
                            Cursor optionCursor = db.rawQuery("SELECT option._id,option.text,section_option.section_id " +
                                    "FROM option LEFT OUTER JOIN section_option ON option._id = section_option.option_id " +
                                    "WHERE question_id = " + question.getQuestion_id(), null);
                            if (optionCursor.moveToFirst()) {
                                do {
                                    question.addOption(new Option(
                                            optionCursor.getInt(optionCursor.getColumnIndex("_id")),
                                            optionCursor.getString(optionCursor.getColumnIndex("text")),
                                            optionCursor.getInt(optionCursor.getColumnIndex("section_id"))
                                    ));
                                } while (optionCursor.moveToNext());
                            }
                            optionCursor.close();
                        }
                        //Extract the restrictions
                        if (question.getInput_type_id() == 8 || question.getInput_type_id() == 11) {
                            Cursor restrictionCursor = db.rawQuery("SELECT * FROM restriction " +
                                    "WHERE question_id = " + question.getQuestion_id(), null);
                            if (restrictionCursor.moveToFirst()) {
                                do {
                                    question.addRestriction(new Restriction(
                                            restrictionCursor.getInt(restrictionCursor.getColumnIndex("_id")),
                                            restrictionCursor.getInt(restrictionCursor.getColumnIndex("value")),
                                            restrictionCursor.getInt(restrictionCursor.getColumnIndex("restriction_type"))
                                    ));
                                } while (restrictionCursor.moveToNext());
                            }
                            restrictionCursor.close();
                        }
                        section.addQuestion(question);
                    } while (questionCursor.moveToNext());
                }
                questionCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            section = null;
        }
        sectionCursor.close();
        db.close();
        return section;
    }

    /**
     * Reads one question by id for the validation message. It has no options or restrictions and a
     * go-to section of 0, and it is null when the id is unknown.
     */
    public Question findQuestionByID(int id) {
        Question question;
        DFSQLite helper = new DFSQLite(formActivity);
        SQLiteDatabase db = helper.getReadableDatabase();

        String SQL = "SELECT question._id,question.text,question.required,question.category_id,question.pretext," +
                "question.typeName,question.question_type_id,question.input_type_id FROM question " +
                "WHERE question._id = " + id + " LIMIT 1";

        Cursor questionCursor = db.rawQuery(SQL, null);
        if (questionCursor.moveToFirst()) {
            question = new Question(
                    questionCursor.getInt(questionCursor.getColumnIndex("_id")),
                    questionCursor.getString(questionCursor.getColumnIndex("text")),
                    questionCursor.getInt(questionCursor.getColumnIndex("required")) == 1,
                    questionCursor.getInt(questionCursor.getColumnIndex("category_id")),
                    questionCursor.getString(questionCursor.getColumnIndex("typeName")),
                    questionCursor.getString(questionCursor.getColumnIndex("question_type_id")),
                    questionCursor.getString(questionCursor.getColumnIndex("pretext")),
                    questionCursor.getInt(questionCursor.getColumnIndex("input_type_id")),
                    0
            );
        } else {
            question = null;
        }
        questionCursor.close();
        db.close();
        return question;
    }

    /*Gallery Utils*/
    public String getPath(Uri uri) {
        // Asks the content resolver for the DATA column, which holds the image's file path.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = formActivity.getContentResolver().query(uri, projection, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } finally {
            // Closed in finally, so the cursor is released even when the column lookup throws.
            cursor.close();
        }
    }

    /**
     * Appends path to the activity's image folder. An empty path creates the folder itself. It
     * returns true when the folder exists, otherwise the result of mkdirs.
     */
    public boolean createDirectory(String path) {
        File root = new File(formActivity.getFolderPath() + path);
        if (!root.exists()) {
            return root.mkdirs();
        } else {
            return true;
        }
    }

    /**
     * Writes a recompressed JPEG at quality COMPRESS_VALUE rather than a byte copy. It returns
     * false when decoding yields no bitmap or when any exception occurs.
     */
    public boolean copyFile(File source, File destination) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options); //Decodifica la imagen desde la ruta
            if (bitmap == null) {
                return false;
            }

            OutputStream outputStream = new FileOutputStream(destination.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_VALUE, outputStream);
            outputStream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true whenever delete() completes without throwing. Its boolean result is not
     * checked.
     */
    public Boolean deleteFile(File file) {
        try {
            file.delete();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Background sender. It shows a blocking progress dialog, posts the form through the SOAP
     * helper, parses the result code and header id, and shows a dialog that mirrors the success,
     * "101" and "100" handling in the send button.
     */
    class SendDinamicFormulary extends AsyncTask<String, String, String[]> {

        /**
         * Values captured at construction. doInBackground reads its answers, form id and number
         * from the outer fragment and activity.
         */
        Context context;
        ProgressDialog progressDialog;
        String imei, formId, numpet;
        double latitud, longitud;
        ArrayList<Answer> answers;

        SendDinamicFormulary(Context context,
                             String imei,
                             String formId,
                             ArrayList<Answer> answers,
                             String numpet,
                             double latitud,
                             double longitud) {
            this.context = context;
            this.imei = imei;
            this.formId = formId;
            this.answers = answers;
            this.numpet = numpet;
            this.latitud = latitud;
            this.longitud = longitud;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Envío de formulario");
            progressDialog.setMessage("Enviando el formulario al servidor...");
            // Non-cancelable, so the user cannot leave while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(String... strings) {
            // Three slots: code, message and header id. The parser's array replaces it, so that
            // array needs at least three slots for index 2 to be set.
            String result[] = new String[3];
            String response;
            try {
                // Answers, form id and numero come from the activity and the outer fragment at
                // send time.
                response = SoapRequestMovistar.sendDinamycForm(context,
                        imei,
                        formActivity.getAnswersBD(),
                        formActivity.getFormId(),
                        numpet,
                        String.valueOf(latitud),
                        String.valueOf(longitud),
                        numero);
                result = XMLParser.getDinamycFormResultCode(response);
                result[2] = XMLParser.getDinamycFormHeaderId(response);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
            // After any caught exception the initial array is returned with all three slots null.
            // result[0].equalsIgnoreCase then throws, and the catch in onPostExecute shows the
            // connection message.
            return result;
        }

        @Override
        protected void onPostExecute(final String[] result) {
            super.onPostExecute(result);

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Importante");
            // Dismissed before the result dialog is shown.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                if (result != null) {
                    String desc = result[1];
                    // Success broadcasts the header id, deletes this form's stored answers, and
                    // finishes when OK is tapped.
                    if (result[0].equalsIgnoreCase("0")) {
                        alert.setMessage(desc);
                        alert.setPositiveButton("OK", (dialogInterface, i) -> {
                            try {
                                Intent intent = new Intent();
                                intent.setAction("liv.headerid");
                                intent.putExtra("HeaderId", result[2]);
                                getActivity().sendBroadcast(intent);
                                DFSQLite helper = new DFSQLite(context);
                                SQLiteDatabase db = helper.getWritableDatabase();
                                // Uses the form id captured in the constructor. The delete runs
                                // when the cursor is stepped.
                                Cursor deleted = db.rawQuery("DELETE FROM answer WHERE form_id = " + formId, null);
                                deleted.moveToFirst();
                                deleted.close();
                                db.close();
                                formActivity.finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    } else if (result[0].equalsIgnoreCase("101")) {
                        alert.setMessage(desc);
                        alert.setPositiveButton("OK", (dialogInterface, i) -> formActivity.finish());
                    } else if (result[0].equalsIgnoreCase("100")) {
                        // Code "100" sets no message and only closes the dialog, keeping the form
                        // open.
                        alert.setPositiveButton("OK", (dialogInterface, i) -> { });
                    }
                } else {
                    alert.setMessage("No se pudo establecer conexión con el servidor, favor intente nuevamente");
                    alert.setPositiveButton("OK", (dialogInterface, i) -> { });
                }
            } catch (Exception e) {
                e.printStackTrace();
                alert.setMessage("No se pudo establecer conexión con el servidor, favor revise su conexión a internet");
                alert.setPositiveButton("OK", (dialogInterface, i) -> { });
            }
            // Non-cancelable, so the user must press OK, which is where the finish or delete
            // actions run.
            alert.setCancelable(false);
            alert.show();
        }
    }

    /**
     * Rotates through a Matrix into a new filtered bitmap. At 90 or 270 degrees the width and
     * height swap; for example, 4000x3000 becomes 3000x4000.
     */
    public static Bitmap rotateImage(Bitmap myimg, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(myimg, 0, 0, myimg.getWidth(), myimg.getHeight(), matrix, true);
    }
}
