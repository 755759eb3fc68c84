/*
 * Builds the views for one LIV instruction step and runs the network calls that move the flow
 * forward. Factory methods create input layouts marked with string-resource tags (inputserialtext,
 * question, required). The reader methods then scan the direct children of a container for those
 * tags to collect answers and show "Valor requerido" errors. A serial input's scan icon starts a
 * ZXing scan and stores the target layout id in static fields; setInputtextValue matches that id
 * when writing a value. Each task method shows the activity's progress dialog, runs a task with
 * values from Globales, and then, by status, switches fragments, opens the FATC or dynamic form
 * activities, or offers retry dialogs.
 */
package com.draritra.toolboxchile.ui.liv.instruction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.dynamicforms.FormActivity;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.model.FlowsData;
import com.draritra.toolboxchile.liv.model.InfoParameter;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.liv.task.GetFlowsOfToaActivityTask;
import com.draritra.toolboxchile.liv.task.StartFlowStepTask;
import com.draritra.toolboxchile.meu_customer.tasks.GetOrderByIdTask;
import com.draritra.toolboxchile.ui.activities.FactActivity;
import com.draritra.toolboxchile.ui.liv.EndFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.ui.liv.LivViewModel;
import com.draritra.toolboxchile.utils.Funciones;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds direct references to the hosting activity, the fragment and a context, so an instance is
 * tied to one screen.
 */
public class InstructionsViewModel extends ViewModel {

    private LivActivity activity;
    private Fragment fragment;
    private Context mContext;
    private Globales globales;
    /**
     * Stays null until getInputtextValue first finds a question field that is filled or required.
     * After that it records whether that call flagged the field as missing.
     */
    private Boolean textInputError;
    /**
     * Static, so it is shared by every instance. It starts at 3, and callZXingQR overwrites it
     * with the ZXing request code when a scan starts.
     */
    static int SCAN_CODE = 3;
    /**
     * Static id of the serial TextInputLayout whose scan icon was last tapped. setInputtextValue
     * compares this kind of id with the container's children.
     */
    static int SCAN_VIEW_ID;

    /**
     * The activity must be a LivActivity and the context's application must be Globales, otherwise
     * these casts throw ClassCastException.
     */
    InstructionsViewModel(Activity activity, Fragment fragment, Context context){
        this.activity = (LivActivity) activity;
        this.fragment = fragment;
        this.mContext = context;
        globales = (Globales) context.getApplicationContext();
    }

    public Boolean getTextInputError() {
        return textInputError;
    }

    /**
     * The two parts are joined with no separator, so fullPath must end with one: "base/" plus
     * "fotos" gives "base/fotos". The method returns true if the path already exists or mkdirs
     * creates it, including any missing parents.
     */
    public boolean createDirectory(String fullPath, String folderName) {
        File file = new File(fullPath+folderName);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the content resolver for the MediaStore DATA column of the given uri and returns the
     * value from the first row. The cursor is closed in finally, even when reading the column
     * throws.
     */
    public String getPath(Uri uri){
        String filePath = "";
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        try {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            filePath = cursor.getString(columnIndex);
        } finally {
            cursor.close();
        }
        return filePath;
    }

    /**
     * Scans only the direct children of layout, in order. It picks TextInputLayouts tagged
     * inputserialtext; a plain TextView with the same tag, as made by createTextView, is skipped.
     * A non-empty field clears its error and returns its text. An empty required field re-enables
     * btn, shows the error and returns the empty string. An empty optional field is passed over.
     * If no field matches, the result is null.
     */
    public String getInputserialtextValue(ViewGroup layout, Button btn){
        for(int i=0;i<layout.getChildCount();i++){
            View viewChild = layout.getChildAt(i);
            String tag = (String) viewChild.getTag();
            if(tag != null) {
                if (viewChild instanceof TextInputLayout) {
                    if (tag.equals(mContext.getString(R.string.tag_inputserialtext))) {
                        TextInputLayout textInputLayout = (TextInputLayout) viewChild;
                        String textValue = textInputLayout.getEditText().getText().toString();
                        if (!textValue.isEmpty()) {
                            textInputLayout.setError(null);
                            return textValue;
                        } else if ((Boolean) viewChild.getTag(R.string.tag_required)) {
                            btn.setEnabled(true);
                            textInputLayout.setError("Valor requerido");
                            return textValue;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Makes a centred 16dip caption whose colour follows the dark-theme flag. It carries the same
     * tags as a serial input, yet getInputserialtextValue ignores it because it is not a
     * TextInputLayout.
     */
    public TextView createTextView(String texto){
        int viewId = View.generateViewId();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        // Margins in setMargins are raw pixels, so this 6 px top gap does not scale with screen
        // density.
        layoutParams.setMargins(0, 6, 0, 0);

        TextView textView = new TextView(mContext);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setText(texto);
        if(globales.isDarkTheme()) {
            textView.setTextColor(mContext.getResources().getColor(android.R.color.white));
        }else{
            textView.setTextColor(mContext.getResources().getColor(R.color.secondary_text));
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setId(viewId);
        textView.setLayoutParams(layoutParams);
        textView.setTag(mContext.getString(R.string.tag_inputserialtext));
        textView.setTag(R.string.tag_required, true);

        return textView;
    }

    /**
     * Same scan as getInputserialtextValue, but for fields tagged question. It also records the
     * outcome in textInputError. A filled field returns its text (error false). An empty required
     * field returns "" (error true). Null means no question field returned a value, and in that
     * case textInputError keeps its previous value.
     */
    public String getInputtextValue(ViewGroup layout){
        for(int i=0;i<layout.getChildCount();i++){
            View viewChild = layout.getChildAt(i);
            String tag = (String) viewChild.getTag();
            if(tag != null) {
                if (tag.equals(mContext.getString(R.string.tag_question))) {
                    // The required tag is read before the type check and is unboxed only for an
                    // empty TextInputLayout. createInputtext always sets it to true.
                    Boolean required = (Boolean) viewChild.getTag(R.string.tag_required);
                    if (viewChild instanceof TextInputLayout) {
                        TextInputLayout textInputLayout = (TextInputLayout) viewChild;
                        String textValue = textInputLayout.getEditText().getText().toString();
                        if (!textValue.isEmpty()) {
                            textInputLayout.setError(null);
                            textInputError = false;
                            return textValue;
                        } else if(required){
                            textInputLayout.setError("Valor requerido");
                            textInputError = true;
                            return "";
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Inflates the serial_input_model layout with no parent, which is why layout params are set by
     * hand below. The layout id viewId is what the scan icon passes on and what setInputtextValue
     * matches, so the two must stay the same id.
     */
    public TextInputLayout createInputSerialtext(String hintText, int inputType){
        int viewId = View.generateViewId();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        layoutParams.setMargins(0, 6, 0, 0);

        LayoutInflater inflater = LayoutInflater.from(activity);
        TextInputLayout serialInputLayout = (TextInputLayout) inflater.inflate(R.layout.serial_input_model, null);
        TextInputEditText serialInput = serialInputLayout.findViewById(R.id.serialInput);

        // The click handler captures viewId, so each serial input starts a scan for its own
        // layout.
        serialInputLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callZXingQR(viewId);
            }
        });
        // The inner edit text gets its own generated id, which is different from viewId. Lookups
        // by id therefore have to target the outer layout.
        serialInput.setInputType(inputType);
        serialInput.setId(View.generateViewId());
        serialInput.setEnabled(true);
        serialInput.setHint(hintText);
        // Pre-fills the field with the MAC address the activity has selected, so the user can
        // accept it without scanning.
        serialInput.setText(activity.getMacAddressSelected());
        serialInputLayout.setId(viewId);
        serialInputLayout.setLayoutParams(layoutParams);
        // These tags make the layout visible to getInputserialtextValue and setInputtextValue and
        // mark it as required.
        serialInputLayout.setTag(mContext.getString(R.string.tag_inputserialtext));
        serialInputLayout.setTag(R.string.tag_required, true);
        return serialInputLayout;
    }

    /**
     * Adds one horizontal row per parameter, name then value, in list order; an empty list gives
     * an empty vertical layout. Both texts use white in the dark theme and the secondary text
     * colour otherwise.
     */
    public View createInfoParameters(List<InfoParameter> allInfoParameter){
        LinearLayout mainLayout = new LinearLayout(mContext);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        for(InfoParameter infoParameter: allInfoParameter){
            LinearLayout infoParameterLayout = new LinearLayout(mContext);
            infoParameterLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            infoParameterLayout.setOrientation(LinearLayout.HORIZONTAL);

            TextView paramName = new TextView(mContext);
            if(globales.isDarkTheme()) {
                paramName.setTextColor(mContext.getResources().getColor(android.R.color.white));
            }else{
                paramName.setTextColor(mContext.getResources().getColor(R.color.secondary_text));
            }
            paramName.setText(infoParameter.getName());
            // setWidth takes pixels. Giving every name cell 200 px lines up the value column
            // across rows.
            paramName.setWidth(200);

            TextView paramValue = new TextView(mContext);
            if(globales.isDarkTheme()) {
                paramValue.setTextColor(mContext.getResources().getColor(android.R.color.white));
            }else{
                paramValue.setTextColor(mContext.getResources().getColor(R.color.secondary_text));
            }
            paramValue.setText(infoParameter.getValue());

            infoParameterLayout.addView(paramName);
            infoParameterLayout.addView(paramValue);

            mainLayout.addView(infoParameterLayout);
        }
        return mainLayout;
    }

    /**
     * Builds a caption above a table. The table gets the header row from the string array
     * resource, then one row per parameter, whose value must be a JSON object. Parameters whose
     * resultCto is OK or NOK fill a row with five cells in the order phone, potAnt, potAct, cuenta
     * and resultCto. That order must match the header array.
     */
    public View createInfoResEstadoVecinos(List<InfoParameter> allInfoParameter){
        LinearLayout mainLayout = new LinearLayout(mContext);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // The colour is worked out once here, so every body cell and the caption share it.
        int color;
        if(globales.isDarkTheme()) {
            color = mContext.getResources().getColor(android.R.color.white);
        }else{
            color = mContext.getResources().getColor(R.color.secondary_text);
        }

        // Agregamos el tipo de CTO
        TextView tipoCtoTv = new TextView(mContext);
        tipoCtoTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15F);
        tipoCtoTv.setTextColor(color);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0,15,0, 15);
        tipoCtoTv.setLayoutParams(layoutParams);
        // The caption is added before any text is set. The loop fills it in later from the JSON
        // "type".
        mainLayout.addView(tipoCtoTv);

        TableLayout mainTableLayout = new TableLayout(mContext);
        mainTableLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addTableHeader(mainTableLayout, R.array.cabecera_tabla_estado_vecinos);

        for(InfoParameter infoParameter: allInfoParameter){
            TableRow tableRow = new TableRow(mContext);
            tableRow.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            // Any JSONException (malformed value or a missing key) is only printed. The row built
            // so far is still added below, so a failure halfway leaves a partial row.
            try {
                JSONObject jsonObject = new JSONObject(infoParameter.getValue());
                if(jsonObject.getString("resultCto") != null && jsonObject.getString("resultCto").equals("OK") || jsonObject.getString("resultCto").equals("NOK")){

                    String phoneValue = jsonObject.getString("phone");
                    TextView phoneTv = new TextView(mContext);
                    phoneTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F);
                    phoneTv.setTextColor(color);
                    phoneTv.setText(phoneValue != null ? phoneValue : "");
                    phoneTv.setGravity(Gravity.CENTER_HORIZONTAL);
                    tableRow.addView(phoneTv);

                    String tipoCto = jsonObject.getString("type");
                    // Each OK or NOK parameter overwrites the caption, so the caption shows the
                    // type of the last such parameter in the list.
                    tipoCtoTv.setText(tipoCto != null ? "Tipo CTO: " + tipoCto : "");

                    String potAnt = jsonObject.getString("potAnt");
                    TextView potAntTv = new TextView(mContext);
                    potAntTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F);
                    potAntTv.setTextColor(color);
                    potAntTv.setText(potAnt != null ? potAnt : "");
                    potAntTv.setGravity(Gravity.CENTER_HORIZONTAL);
                    tableRow.addView(potAntTv);

                    String potAct = jsonObject.getString("potAct");
                    TextView potActTv = new TextView(mContext);
                    potActTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F);
                    potActTv.setTextColor(color);
                    potActTv.setText(potAct != null ? potAct : "");
                    potActTv.setGravity(Gravity.CENTER_HORIZONTAL);
                    tableRow.addView(potActTv);

                    String cuenta = jsonObject.getString("cuenta");
                    TextView cuentaTv = new TextView(mContext);
                    cuentaTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F);
                    cuentaTv.setTextColor(color);
                    cuentaTv.setText(cuenta != null ? cuenta : "");
                    cuentaTv.setGravity(Gravity.CENTER_HORIZONTAL);
                    tableRow.addView(cuentaTv);

                    String resultCto = jsonObject.getString("resultCto");
                    TextView resultCtoTv = new TextView(mContext);
                    resultCtoTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F);
                    // Only the resultCto cell uses white text. Its background is the colour string
                    // carried by the parameter, parsed by Color.parseColor, for example "#FF0000".
                    resultCtoTv.setTextColor(Color.WHITE);
                    resultCtoTv.setText(resultCto != null ? resultCto : "");
                    resultCtoTv.setGravity(Gravity.CENTER_HORIZONTAL);
                    resultCtoTv.setBackgroundColor(Color.parseColor(infoParameter.getColor()));
                    tableRow.addView(resultCtoTv);
                }else{
                    // For any other resultCto, the text is added as a bare TextView directly
                    // inside the table rather than in a row, so it spans the table width.
                    String resultCto = jsonObject.getString("resultCto");
                    TextView resultCtoTv = new TextView(mContext);
                    resultCtoTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F);
                    resultCtoTv.setTextColor(color);
                    resultCtoTv.setText(resultCto != null ? resultCto : "");
                    mainTableLayout.addView(resultCtoTv);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The row is added even when it is empty: after a JSON error, or when only a resultCto line
            // was added above. Every parameter therefore adds at least one row to the table.
            mainTableLayout.addView(tableRow);
        }
        mainLayout.addView(mainTableLayout);
        return mainLayout;
    }

    /**
     * Creates one white-text cell per string in the given array resource, each with the header
     * cell drawable. The header row is added as the first row of the table.
     */
    private void addTableHeader(TableLayout tableLayout, int arrayParames){
        TableRow headerRow = new TableRow(mContext);
        headerRow.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        String[] titlesTableHeader = mContext.getResources()
                .getStringArray(arrayParames);
        for(int i=0; i < titlesTableHeader.length; i++){
            TextView tvCellTableHeader = new TextView(mContext);
            tvCellTableHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F);
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            tvCellTableHeader.setText(titlesTableHeader[i]);
            tvCellTableHeader.setGravity(Gravity.CENTER_HORIZONTAL);
            tvCellTableHeader.setTextColor(Color.WHITE);
            tvCellTableHeader.setBackgroundResource(R.drawable.tabla_celda_cabecera);
            tvCellTableHeader.setLayoutParams(layoutParams);
            headerRow.addView(tvCellTableHeader);
        }

        tableLayout.addView(headerRow);
    }

    /**
     * Works like createInputSerialtext, but uses default_input_model with no scan icon. It adds a
     * 10 px bottom margin, puts the hint on the outer layout and starts empty. The question tag
     * makes it visible to getInputtextValue.
     */
    public TextInputLayout createInputtext(String hintText, int inputType){
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        layoutParams.setMargins(0, 6, 0, 10);

        LayoutInflater inflater = LayoutInflater.from(activity);
        TextInputLayout defaultInputLayout = (TextInputLayout) inflater.inflate(R.layout.default_input_model, null);
        TextInputEditText defaultInput = defaultInputLayout.findViewById(R.id.defaultInput);

        defaultInput.setInputType(inputType);
        defaultInput.setId(View.generateViewId());
        defaultInput.setEnabled(true);
        defaultInput.setText("");
        defaultInputLayout.setHint(hintText);
        // This id is generated and never returned to the caller, so callers find the field by its
        // tag, not by its id.
        defaultInputLayout.setId(View.generateViewId());
        defaultInputLayout.setLayoutParams(layoutParams);
        defaultInputLayout.setTag(mContext.getString(R.string.tag_question));
        defaultInputLayout.setTag(R.string.tag_required, true);

        return defaultInputLayout;
    }

    /**
     * Writes value into the first direct child that is a TextInputLayout tagged inputserialtext
     * whose id equals inputId, then stops. If no child matches, nothing changes. Ids from
     * createInputSerialtext or SCAN_VIEW_ID fit, because both are the outer layout id.
     */
    public void setInputtextValue(ViewGroup layout, int inputId, String value){
        for(int i=0;i<layout.getChildCount();i++){
            View viewChild = layout.getChildAt(i);
            String tag = (String) viewChild.getTag();
            int idChild = viewChild.getId();
            if(tag != null && tag.equals(mContext.getString(R.string.tag_inputserialtext))){
                if(viewChild instanceof TextInputLayout){
                   if(inputId == idChild){
                       TextInputLayout textInputLayout = (TextInputLayout) viewChild;
                       textInputLayout.getEditText().setText(value);
                       break;
                   }
                }
            }
        }
    }

    /**
     * Starting the scan through forSupportFragment makes ZXing deliver the result to the fragment.
     * The request code and the view id are stored statically so they can be read when that result
     * arrives.
     */
    public void callZXingQR(int viewId){
        IntentIntegrator.forSupportFragment(fragment)
                .setPrompt("Escaneando...")
                .setCameraId(0)  // Use a specific camera of the device
                .setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                .initiateScan();
        // Replaces the initial value of 3 with the library's request code, so after the first scan
        // SCAN_CODE is the code the scan result arrives with.
        SCAN_CODE = IntentIntegrator.REQUEST_CODE;
        SCAN_VIEW_ID = viewId;
    }

    /**
     * Fetches the flows for the current activity id and starts the one named "FLUJO FIBRA". While
     * it waits, the progress dialog is shown and the activity's timeout flag is set.
     */
    public void getOnlyFlowOfFibra(){
        activity.showProgressDialog("Obteniendo flujo fibra...");
        activity.setTimeout(true);

        GetFlowsOfToaActivityTask getFlowsOfToaActivityTask = new GetFlowsOfToaActivityTask(false, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String status, Object result, String message) {
                switch (status){
                    case "0":
                        activity.setTimeout(false);
                        activity.dismissProgressDialog();
                        // If several flows have that name, the loop keeps the last one. If none
                        // matches, the dialog is already dismissed and nothing else happens.
                        List<FlowsData> allJsonFlows = (List<FlowsData>) result;
                        FlowsData flowFibra = null;
                        for(FlowsData flowsData: allJsonFlows){
                            if(flowsData.getFlowName().equals("FLUJO FIBRA")){
                                flowFibra = flowsData;
                            }
                        }
                        if(flowFibra != null){
                            startFlowFibra(flowFibra);
                        }
                        break;
                    case "-1":
                        // The error alert is shown only while the activity still reports the
                        // timeout for this fragment and the progress dialog is showing. Otherwise
                        // the status is ignored and both stay as they are.
                        if(activity.isTimeout(fragment) && activity.getProgressDialog().isShowing()){
                            activity.setTimeout(false);
                            activity.dismissProgressDialog();
                            Funciones.makeAlert(activity, "Atención", message, false)
                                    .setNegativeButton(activity.getString(R.string.action_retry), (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                        // Retry runs the whole request again, including showing
                                        // the progress dialog and setting the timeout flag.
                                        getOnlyFlowOfFibra();
                                    })
                                    .setPositiveButton(activity.getString(R.string.action_accept), (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                    }).create().show();
                        }
                        break;
                    default:
                        activity.setTimeout(false);
                        activity.dismissProgressDialog();
                        // Any status other than "0" or "-1" is treated as unrecoverable. Accepting
                        // the dialog clears the LIV data and restarts the LIV flow.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        dialog.setMessage(message);
                        dialog.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.clearLivData();
                                activity.iniciarLiv();
                            }
                        });

                        dialog.show();
                        break;
                }
            }
        });

        // Arguments in the order the task expects: context, device IMEI, then the MEU customer
        // activity id held in Globales.
        getFlowsOfToaActivityTask.execute(mContext, Funciones.getDeviceIMEI(mContext), globales.getMeuCustomerIdActivity());
    }

    /**
     * Starts the chosen flow's first step and shows the returned step. Tipo ids 1, 2 and 3 all
     * open an InstructionsFragment, and 0 opens EndFragment. Both receive the response under the
     * key "LivResponse". Any other tipo id only dismisses the dialog.
     */
    private void startFlowFibra(FlowsData flowsData){
        activity.showProgressDialog("Iniciando flujo fibra...");
        activity.setTimeout(true);

        StartFlowStepTask startFlowStepTask = new StartFlowStepTask("", false, (status, result, message) -> {

            switch (status){
                case "0":
                    activity.setTimeout(false);
                    activity.dismissProgressDialog();
                    LivResponse livResponse = (LivResponse) result;
                    switch (livResponse.getTipoId()) {
                        case 1:
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("LivResponse", livResponse);
                            activity.selectFragment(InstructionsFragment.newInstance(bundle), true);
                            break;
                        case 2:
                            Bundle bundle1 = new Bundle();
                            bundle1.putSerializable("LivResponse", livResponse);
                            activity.selectFragment(InstructionsFragment.newInstance(bundle1), true);
                            break;
                        case 3:
                            Bundle bundle2 = new Bundle();
                            bundle2.putSerializable("LivResponse", livResponse);
                            activity.selectFragment(InstructionsFragment.newInstance(bundle2), true);
                            break;
                        case 0:
                            Bundle bundle3 = new Bundle();
                            bundle3.putSerializable("LivResponse", livResponse);
                            Fragment endFragment = EndFragment.newInstance(bundle3);
                            activity.selectFragment(endFragment, true);
                            break;
                    }
                    break;
                case "-1":
                    // Same rule as in getOnlyFlowOfFibra. Retry calls startFlowFibra again with
                    // the same flow, so the step request is sent again.
                    if(activity.isTimeout(fragment) && activity.getProgressDialog().isShowing()){
                        activity.setTimeout(false);
                        activity.dismissProgressDialog();
                        Funciones.makeAlert(activity, "Atención", message, false)
                                .setNegativeButton(activity.getString(R.string.action_retry), (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    startFlowFibra(flowsData);
                                })
                                .setPositiveButton(activity.getString(R.string.action_accept), (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                }).create().show();
                    }
                    break;
                // Status "1" and any other status besides "0" and "-1" do nothing here, so the
                // progress dialog and timeout flag stay as they were.
                case "1":
                    break;
                default:
                    break;
            }
            if (!status.equals("0") && !status.equals("1") && status.equals("-1") == false) {
                return;
            }
        });

        // Positional arguments: context, IMEI, request number, activity id and order id from
        // Globales, the activity's current latitude and longitude as strings, then the flow id.
        startFlowStepTask.execute(mContext
                , Funciones.getDeviceIMEI(mContext)
                , globales.getMeuCustomerNumPet()
                , globales.getMeuCustomerIdActivity()
                , globales.getMeuCustomerOrderId()
                , String.valueOf(activity.getLatitude())
                , String.valueOf(activity.getLongitude())
                , flowsData.getFlowId()
        );
    }

    /**
     * Loads the customer data of the current MEU order. It then opens either the FATC activity
     * (when fatc is true) or the dynamic form activity, and shows an InstructionsFragment built
     * from bundle.
     */
    public void getOrderById(Bundle bundle, boolean fatc, boolean noPermiteRevisar) {
        activity.showProgressDialog("Cargando datos...");
        activity.setTimeout(true);
        GetOrderByIdTask getOrderByIdTask = new GetOrderByIdTask(mContext, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String status, Object result, String message) {
                switch (status) {
                    case "0":
                        activity.setTimeout(false);
                        activity.dismissProgressDialog();
                        // By the extras below, index 0 is the phone, 1 the email, 2 the name and 3
                        // the RUT. The FATC path needs all four entries; the form path uses only
                        // the first two.
                        List<String> emailAndNameAndRutCustomer = (List<String>) result;
                        if (fatc) {
                            // This progress dialog is not dismissed anywhere in this method.
                            activity.showProgressDialog("Abriendo Fatc");
                            // Note that the "modemPhotoIsRequired" extra receives the negation of
                            // the parameter. FATC_FORM is what onActivityResult sees for this
                            // screen.
                            activity.startActivityForResult(new Intent(mContext, FactActivity.class)
                                    .putExtra("fromMeu", true)
                                    .putExtra("modemPhotoIsRequired", !noPermiteRevisar)
                                    .putExtra("correoCliente", emailAndNameAndRutCustomer.get(1))
                                    .putExtra("nombreCliente", emailAndNameAndRutCustomer.get(2))
                                    .putExtra("rutCliente", emailAndNameAndRutCustomer.get(3))
                                    , LivViewModel.FATC_FORM);
                        } else {
                            // Results return with request code REQUEST_DINAMIC_FORM, and the form
                            // receives the order id from Globales.
                            Intent dynamicFormIntent = new Intent(mContext, FormActivity.class)
                                    .putExtra("idOrder", globales.getMeuCustomerOrderId())
                                    .putExtra("phoneCustomer", emailAndNameAndRutCustomer.get(0))
                                    .putExtra("emailCustomer", emailAndNameAndRutCustomer.get(1))
                                    .putExtra("fromMEU", true);

                            activity.startActivityForResult(dynamicFormIntent, LivActivity.REQUEST_DINAMIC_FORM);
                        }
                        // Runs on both paths right after the activity is launched, so the
                        // instruction fragment is set up behind it.
                        activity.selectFragment(InstructionsFragment.newInstance(bundle), false);
                        break;
                    // In this method the timeout-style status is "1", unlike "-1" in the flow
                    // methods. The single button is retry, which repeats the call with the same
                    // arguments.
                    case "1":
                        if (activity.isTimeout(fragment) && activity.getProgressDialog().isShowing()) {
                            activity.setTimeout(false);
                            activity.dismissProgressDialog();
                            Funciones.makeAlert(activity, "Atención", message, false)
                                    .setPositiveButton(activity.getString(R.string.action_retry), (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                        getOrderById(bundle, fatc, noPermiteRevisar);
                                    }).create().show();
                        }
                        break;
                    default:
                        // For other statuses the user can retry with the same bundle and flags, or
                        // close. Closing clears the LIV data and restarts the LIV flow.
                        activity.setTimeout(false);
                        activity.dismissProgressDialog();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        dialog.setMessage(message);
                        dialog.setPositiveButton(R.string.action_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getOrderById(bundle, fatc, noPermiteRevisar);
                            }
                        });
                        dialog.setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.clearLivData();
                                activity.iniciarLiv();
                            }
                        });
                        dialog.show();
                        break;
                }
            }
        });

        // The task takes the MEU user id, the current order id and the dark-theme flag, all from
        // Globales.
        getOrderByIdTask.execute(globales.getUserIdMeu()
                , globales.getMeuCustomerOrderId()
                , globales.isDarkTheme());
    }
}
