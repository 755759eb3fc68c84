/*
 * Lists the dynamic forms of the petition in extra NUMPET and stores a chosen form locally before
 * opening it. Both steps use request, which wraps an Ifaz.getDynamicFormConfig SOAP body in an MQ
 * envelope and sends it through MQRequestMovistar. The reply code decides whether the OnReply
 * handler runs or an alert is shown. onCreate requests with an empty form id and fills the list
 * from the reply. A tap calls openForm, which requests the selected id, writes the returned JSON
 * into DFSQLite through saveForm and starts FormActivity. Both requests share one progress dialog,
 * which is dismissed on any reply or error.
 */
package com.draritra.toolboxchile.ui.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.dynamicforms.FormActivity;
import com.draritra.toolboxchile.dynamicforms.helpers.DFSQLite;
import com.draritra.toolboxchile.objects.ButtonDynamicForm;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * "Formularios Dinámicos" (viewNum 5): the dynamic forms of the petition in extra NUMPET
 * (Ifaz.getDynamicFormConfig without a form id). Picking one downloads its configuration (the same
 * request with the form id), stores it in DFSQLite and opens FormActivity.
 */
public class Presentation extends AppCompatActivity {

    private Globales glob;
    /**
     * Sent in every request and passed on to FormActivity.
     */
    private String numpet;
    private ListView list;
    /**
     * Shared by both requests. It is shown in request and dismissed in onNext or onError.
     */
    private MaterialDialog progressDialog;

    /**
     * The handler may throw: an exception from parsing or saving is caught in onNext and shown as
     * error_1005.
     */
    interface OnReply {
        void onReply(String mng) throws Exception;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentation);
        glob = (Globales) getApplicationContext();
        numpet = getIntent().getStringExtra("NUMPET");

        Toolbar toolbar = findViewById(R.id.presentationToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        list = findViewById(R.id.lv_presentation_forms);
        progressDialog = Funciones.createProgressDialog(this, "Cargando formularios...");

        // An empty form id asks for the list of forms rather than one form's configuration.
        request("", mng -> {
            ArrayList<ButtonDynamicForm> forms = XMLParser.getActButtonsParser(mng);
            ArrayList<String> names = new ArrayList<>();
            for (ButtonDynamicForm form : forms) names.add(form.getNombreFormulario());
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            // names was built in the order of forms, so a list position picks the matching form.
            list.setOnItemClickListener((parent, view, position, id) -> openForm(forms.get(position).getIdFormulario()));
        });
    }

    private void openForm(String formId) {
        request(formId, mng -> {
            String json = XMLParser.getJSONdynamicForm(mng);
            // A null JSON means no configuration came back. The alert is shown and nothing is
            // stored or opened.
            if (json == null) {
                Funciones.makeAlert(this, "Formulario inactivo o inexistente", "El formulario se encuentra inactivo o no existe, contáctese con el administrador para más información", true)
                        .setPositiveButton(R.string.action_accept, null).show();
                return;
            }
            // The stored copy is written before FormActivity starts, and a JSON error here stops
            // the launch.
            saveForm(new JSONObject(json));
            startActivity(new Intent(this, FormActivity.class)
                    .putExtra("formId", formId)
                    .putExtra("NUMPET", numpet)
                    .putExtra("NUMERO", glob.getPhone()));
        });
    }

    /** Ifaz.getDynamicFormConfig for the petition; a non-zero code, a bad reply or a time-out is shown. */
    private void request(String formId, OnReply onReply) {
        // Each call shows the dialog; only onNext or onError closes it.
        progressDialog.show();
        String imei = Funciones.getDeviceIMEI(this);
        // The same device-local timestamp goes into the envelope header and the SOAP body.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // The SOAP body sits inside CDATA, so its XML is carried as text in the Parameter element.
        String request = "<Request><Header><Id>555562515</Id><Datetime>" + now + "</Datetime><SourceSystem>App</SourceSystem>"
                + "<DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>Ifaz.getDynamicFormConfig</RequestType>"
                + "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + SoapRequest.getDymamicFormConfig(now, imei, numpet, formId, glob.getPhone())
                + "]]></Parameter></Data></Request>";
        MQRequestMovistar mq = MQRequestMovistar.getInstanceIfaz(imei);
        // The reply is awaited for glob.getTimeOutMQ() seconds and handled on the main thread,
        // which is what the dialog and alerts need.
        mq.sendReplyToIfaz(request)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .compose(mq.<StompMessage>applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Every error, including the time-out, shows the time-out message.
                        progressDialog.dismiss();
                        showError(getString(R.string.error_timeout));
                    }

                    @Override
                    public void onNext(StompMessage message) {
                        progressDialog.dismiss();
                        try {
                            String mng = XMLParser.getMNGData(message.getPayload());
                            ArrayList<String> code = XMLParser.getReturnCode(mng);
                            // Code "0" hands the MNG data to the handler. Any other code shows the
                            // message at index 1.
                            if (!code.get(0).equals("0")) {
                                showError(code.get(1));
                            } else {
                                onReply.onReply(mng);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showError(getString(R.string.error_1005));
                        }
                    }
                });
    }

    private void showError(String message) {
        Funciones.makeAlert(this, "Atención", message, false).setPositiveButton(R.string.action_accept, null).show();
    }

    /** Replaces the stored copy of the form (form, sections, questions, options, restrictions, categories); saved answers stay. */
    private void saveForm(JSONObject form) throws JSONException {
        // A new helper and database are opened for each save and closed in the finally block.
        SQLiteDatabase db = new DFSQLite(this).getWritableDatabase();
        // If any JSON read throws, the transaction ends without being marked successful, so every
        // delete and insert is rolled back and the previous copy stays.
        db.beginTransaction();
        try {
            String formId = form.getString("form_id");
            // Deleting before inserting lets the same form be saved again without a duplicate row.
            db.delete("form", "_id = ?", new String[]{formId});
            db.insert("form", null, values("_id", formId, "title", form.getString("title")));
            // What the last copy stored goes too, so sections and questions removed on the server don't stay.
            String formQuestions = "SELECT _id FROM question WHERE section_id IN (SELECT _id FROM section WHERE section_id = ?)";
            // The order matters. section_option is found through option and question, option and
            // restriction through question, and question through section. Deleting a parent
            // earlier would leave its children unmatched.
            db.delete("section_question", "question_id IN (" + formQuestions + ")", new String[]{formId});
            db.delete("section_option", "option_id IN (SELECT _id FROM option WHERE question_id IN (" + formQuestions + "))", new String[]{formId});
            db.delete("option", "question_id IN (" + formQuestions + ")", new String[]{formId});
            db.delete("restriction", "question_id IN (" + formQuestions + ")", new String[]{formId});
            db.delete("question", "_id IN (" + formQuestions + ")", new String[]{formId});
            db.delete("section", "section_id = ?", new String[]{formId});
            JSONArray sections = form.getJSONArray("section");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                String sectionId = section.getString("section_id");
                // Removes this section id even when it was stored under another form, before it is
                // re-inserted under this one.
                db.delete("section", "_id = ?", new String[]{sectionId});
                // The section table's section_id column holds the form id.
                db.insert("section", null, values("_id", sectionId, "section_id", formId));
                JSONArray questions = section.getJSONArray("question");
                for (int j = 0; j < questions.length(); j++) {
                    JSONObject q = questions.getJSONObject(j);
                    String[] questionId = {q.getString("question_id")};
                    // The question and its links, options and restrictions are cleared by question
                    // id, which also covers a question last stored under another section.
                    db.delete("question", "_id = ?", questionId);
                    db.delete("section_question", "question_id = ?", questionId);
                    db.delete("section_option", "option_id IN (SELECT _id FROM option WHERE question_id = ?)", questionId);
                    db.delete("option", "question_id = ?", questionId);
                    db.delete("restriction", "question_id = ?", questionId);
                    // The optString values become "" when the key is missing. The getString values
                    // must be present or the whole save is rolled back.
                    db.insert("question", null, values("_id", questionId[0], "category_id", q.getString("category_id"),
                            "input_type_id", q.getString("input_type_id"), "required", q.getString("required"), "section_id", sectionId,
                            "text", q.getString("text"), "pretext", q.optString("pretext"), "typeName", q.optString("typeName"),
                            "question_type_id", q.optString("question_type_id")));
                    // The link row is added only when the question has a "section" key, holding
                    // that key's value.
                    if (q.has("section")) {
                        db.insert("section_question", null, values("question_id", questionId[0], "section_id", q.getString("section")));
                    }
                    JSONArray options = q.optJSONArray("option");
                    for (int k = 0; options != null && k < options.length(); k++) {
                        JSONObject option = options.getJSONObject(k);
                        db.insert("option", null, values("_id", option.getString("option_id"), "question_id", questionId[0], "text", option.getString("text")));
                        // An option gets a section link only when its "section" is present and not
                        // null.
                        if (!option.isNull("section")) {
                            db.insert("section_option", null, values("option_id", option.getString("option_id"), "section_id", option.getString("section")));
                        }
                    }
                    JSONArray restrictions = q.optJSONArray("restriction");
                    for (int k = 0; restrictions != null && k < restrictions.length(); k++) {
                        JSONObject restriction = restrictions.getJSONObject(k);
                        // The restriction_id from the JSON is stored in the restriction_type
                        // column.
                        db.insert("restriction", null, values("question_id", questionId[0],
                                "restriction_type", restriction.getString("restriction_id"), "value", restriction.getString("value")));
                    }
                }
            }
            JSONArray categories = form.getJSONArray("category");
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                // Categories may be shared between forms: the new copy replaces the old one.
                db.insertWithOnConflict("category", null, values("_id", category.getString("category_id"),
                        "cat_category_id", category.isNull("cat_category_id") ? "0" : category.getString("cat_category_id"),
                        "name", category.getString("name")), SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Reached only after every read and insert has run, so the commit covers the whole
            // form.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Closing in finally releases the database even when the save fails.
            db.close();
        }
    }

    /**
     * Takes name/value pairs, so values("_id", "7", "title", "X") gives _id=7 and title=X. It
     * needs an even number of arguments; an odd count throws on the last name.
     */
    private static ContentValues values(String... namesAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2) values.put(namesAndValues[i], namesAndValues[i + 1]);
        return values;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back.
        onBackPressed();
        return true;
    }
}
