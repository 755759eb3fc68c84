/*
 * Hosts one dynamic form: on start it loads every stored answer for the form id into the in-memory
 * answers list and shows a root FormFragment, and each nested section opens as another
 * FormFragment pushed onto the back stack. Answers form a tree through their parent id, where 0
 * marks a top-level answer and a nested section's answers point at the answer that opened it. When
 * a fragment is left by going back, getAnswers walks its views, writes the answers into the shared
 * list and marks invalid or missing required fields. Leaving the root asks whether to save, and
 * saveAnswers then replaces the stored rows for this form inside one SQLite transaction.
 * getAnswersBD must run before nextAnswerId, so that new ids start above the stored ones.
 */
package com.draritra.toolboxchile.dynamicforms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.dynamicforms.data.Answer;
import com.draritra.toolboxchile.dynamicforms.data.GeneralValidation;
import com.draritra.toolboxchile.dynamicforms.data.Option;
import com.draritra.toolboxchile.dynamicforms.data.Question;
import com.draritra.toolboxchile.dynamicforms.helpers.DFSQLite;
import com.draritra.toolboxchile.objects.Petition;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class FormActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions by verifyPermissions, so the permission result can
     * be matched to this request.
     */
    static int PERMISSIONS_REQUEST = 1;
    public FormFragment formFragment;
    FragmentManager fragmentManager;
    private String formTitle;
    private String formId;
    /**
     * Highest answer id issued so far. getAnswersBD raises it to the largest stored id, and
     * nextAnswerId increments it before returning it.
     */
    private int answerId = 0;
    /**
     * In-memory answer tree for the whole form, shared by every fragment. The find and remove
     * helpers below scan it linearly, and saveAnswers writes it to the database.
     */
    public ArrayList<Answer> answers;
    /**
     * Filled by generalValidation with one entry for each required question that has no answer
     * under the given parent.
     */
    ArrayList<GeneralValidation> generalValidations = new ArrayList<>();
    /**
     * Set to true by getAnswers whenever a field fails a format or required check.
     */
    Boolean errorFlag = false;
    private String folderPath;
    private String numpet;
    private String numero;
    private String phoneCustomer;
    private String emailCustomer;
    private String idOrder;
    private boolean fromMeu = false;
    private Petition petition;
    /**
     * Set by saveAnswers when the database write throws. The back-press dialog reads it to decide
     * whether to leave the screen.
     */
    boolean saveFailed = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments restored after recreation run FormFragment.onCreate inside super.onCreate,
        // and that uses fragmentManager.
        fragmentManager = getSupportFragmentManager();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_form);
        setSupportActionBar(toolbar);

        if (savedInstanceState != null) {
            // Nothing is stored under "stack", so after recreation a new root fragment replaces
            // the restored one.
            formFragment = (FormFragment) getSupportFragmentManager().getFragment(savedInstanceState, "stack");
            if (formFragment == null)
                formFragment = new FormFragment();
        } else {
            formFragment = new FormFragment();
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            formId = getIntent().getStringExtra("formId");
            fromMeu = getIntent().getBooleanExtra("fromMEU",false);
            phoneCustomer = getIntent().getStringExtra("phoneCustomer");
            emailCustomer = getIntent().getStringExtra("emailCustomer");
            idOrder = getIntent().getStringExtra("idOrder");

            // A Petition extra takes precedence: the petition number and phone come from its item,
            // and the plain NUMPET and NUMERO extras are ignored.
            if (getIntent().hasExtra("Petition")) {
                petition = (Petition) getIntent().getSerializableExtra("Petition");
                numpet = petition.getPetitionItem().getPetitionNumber();
                numero = petition.getPetitionItem().getPhone();
            } else {
                numpet = getIntent().getStringExtra("NUMPET");
                numero = getIntent().getStringExtra("NUMERO");
            }

        }

        // The up arrow is shown only when the form was not opened with the fromMEU flag.
        if(!fromMeu)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Per-form file directory on external storage. It depends on formId, so it is built after
        // the extras are read, and it contains "null" when no formId extra was given.
        folderPath = Environment.getExternalStorageDirectory()+"/Toolbox/DynamicForm/Files/"+formId+"/";

        // Arguments for the root fragment: it is not a subsection and its parent answer is 0, so
        // the answers it collects are stored as top-level answers.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSubsection", false);
        bundle.putInt("parentAnswer", 0);
        bundle.putString("NUMPET", numpet);
        bundle.putString("NUMERO", numero);
        bundle.putBoolean("fromMEU",fromMeu);
        // The customer fields are passed only when a non-empty phone arrived, and in that case all
        // three are passed together.
        if(phoneCustomer != null && !phoneCustomer.isEmpty()) {
            bundle.putString("phoneCustomer", phoneCustomer);
            bundle.putString("emailCustomer", emailCustomer);
            bundle.putString("idOrder", idOrder);
        }
        // formId must already be set here, because both queries filter on it. This call also sets
        // the counter used by nextAnswerId.
        answers = getAnswersBD();
        viewAnswer();
        formFragment.setArguments(bundle);

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The root fragment replaces whatever occupies the container. It is not added to the back
        // stack, so the back stack count is 0 while it is on top.
        fragmentTransaction.replace(R.id.formFragment, formFragment);
        fragmentTransaction.commit();



        try{
            // Keeps the toolbar title in step with the back stack. While a subsection is on top,
            // the title combines the value of the answer that opened it with the form title; for
            // example, a parent answer of "Piso 2" in a form titled "Inspección" gives "Piso 2 -
            // Inspección". With an empty stack, only the form title is shown.
            fragmentManager.addOnBackStackChangedListener(
                    new FragmentManager.OnBackStackChangedListener() {
                        public void onBackStackChanged() {

                            if(fragmentManager.getBackStackEntryCount() != 0){
                                // The back stack entry name equals the fragment tag, because
                                // createSubsection uses the same generated string for both. That
                                // lets the top fragment be looked up by tag.
                                String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                                FormFragment fragment = (FormFragment) getSupportFragmentManager().findFragmentByTag(tag);
                                Answer answer = findFirstAnswerById(fragment.parentAnswer);

                                if(answer != null)
                                    getSupportActionBar().setTitle(answer.getValue() + " - " + formFragment.form.getTitle());
                            }else{
                                getSupportActionBar().setTitle(formFragment.form.getTitle());
                            }
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed () {
        // At the root, old error labels are cleared first so that getAnswers does not stack new
        // labels on top of them. The root answers are collected into the list before the user is
        // asked, so the "Sí" choice saves the current screen contents.
        if(fragmentManager.getBackStackEntryCount() == 0) {
            deleteErrorMessage(formFragment.formContent);
            getAnswers(formFragment.formContent, formFragment.parentAnswer);
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("Advertencia");
            dialog.setMessage("¿Desea guardar la información antes de salir?");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            // "Sí" saves the answers and leaves only if the save did not fail. When it fails,
            // saveAnswers shows its own error dialog and the user stays on the form.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Sí",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            saveAnswers();
                            if (!saveFailed) {
                                Toast.makeText(getBaseContext(), "La información ha sido guardada", Toast.LENGTH_SHORT).show();
                                FormActivity.super.onBackPressed();
                            }
                        }
                    });
            // "No" leaves without writing to the database. The answers already gathered by
            // getAnswers above remain only in memory.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            FormActivity.super.onBackPressed();
                        }
                    });
            dialog.show();
        }else{
            // Inside a subsection, its answers are collected under its own parent answer before
            // the back stack is popped. This keeps the nested data in the shared list after its
            // views are gone.
            String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            FormFragment fragment =  (FormFragment) this.fragmentManager.findFragmentByTag(tag);

            if(fragment != null)
            getAnswers(fragment.formContent, fragment.parentAnswer);

            super.onBackPressed();
        }
    }

    /**
     * Requests all three permissions together whenever any one of them is missing. The result
     * arrives in the activity's permission callback with PERMISSIONS_REQUEST as the request code.
     */
    public static void verifyPermissions(Activity activity) {
        // Check storage and camera permissions
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRead = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionCamera = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        if (permission != PackageManager.PERMISSION_GRANTED || permissionRead != PackageManager.PERMISSION_GRANTED  || permissionCamera != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    PERMISSIONS_REQUEST
            );
        }

    }

    /**
     * Opens a nested section whose answers will be stored with parentAnswer as their parent. The
     * root fragment is hidden rather than replaced, so its views and unsaved input stay alive for
     * when the back stack pops. The generated id string serves as both the fragment tag and the
     * back stack name, which the back stack listener and onBackPressed rely on to find the
     * fragment again.
     */
    public void createSubsection(int sectionId, int parentAnswer){

        FormFragment subsectionFragment = new FormFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("sectionId", sectionId);
        bundle.putBoolean("isSubsection", true);
        bundle.putInt("parentAnswer", parentAnswer);
        subsectionFragment.setArguments(bundle);

        String tag = View.generateViewId()+"";
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(formFragment);
        fragmentTransaction.add(R.id.formFragment, subsectionFragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    /**
     * Returns every answer to the question, whatever its parent, so repeated nested sections yield
     * several entries.
     */
    public ArrayList<Answer> findAnswerByQuestionId(int questionId) {
        ArrayList<Answer> foundAnswers = new ArrayList<>();

        for(Answer answer : answers){
            if(answer.getQuestion_id() == questionId)
                foundAnswers.add(answer);
        }

        return foundAnswers;
    }

    /**
     * Narrows the lookup to one parent, which isolates the answers given inside one particular
     * instance of a nested section.
     */
    public ArrayList<Answer> findAnswerByQuestionIdAndParentId(int questionId, int parentId) {
        ArrayList<Answer> foundAnswers = new ArrayList<>();

        for(Answer answer : answers){
            if(answer.getQuestion_id() == questionId && answer.getParent() == parentId)
                foundAnswers.add(answer);
        }

        return foundAnswers;
    }

    /**
     * Searches the list passed in, not the field, by exact string equality, and returns null when
     * nothing matches.
     */
    public Answer findFirstAnswerByValue(ArrayList<Answer> answers, String value){
        for(Answer answer : answers){
            if(answer.getValue().equals(value))
                return answer;
        }

        return null;
    }

    /**
     * Returns the first answer with this id, or null. The back stack listener uses this to look up
     * the answer that opened a subsection.
     */
    public Answer findFirstAnswerById(int answerId){
        for(Answer answer : answers){
            if(answer.getAnswer_id() == answerId)
                return answer;
        }

        return null;
    }

    /**
     * Removes orphans, meaning answers whose non-zero parent id is no longer in the list. After
     * each removal the scan restarts at index 0 (i = -1, then i++), because removing a parent can
     * orphan entries that were already passed. For example, with [c (parent b), b (parent a)] and
     * no a: c is kept at first, b is removed, and on the restart c is removed too.
     */
    public void cleanAnswers(ArrayList<Answer> answers){

        for(int i = 0; i < answers.size(); i++)
            if(answers.get(i).getParent() != 0 && !hasAnswerById(answers, answers.get(i).getParent())) {
                answers.remove(i);
                i = -1;
            }
    }

    public boolean hasAnswerById(ArrayList<Answer> answers, int answerId){
        for(Answer answer : answers){
            if(answer.getAnswer_id() == answerId)
                return true;
        }

        return false;
    }

    public boolean hasAnswerByValue(ArrayList<Answer> answers, String value){
        for(Answer answer : answers){
            if(answer.getValue().equals(value))
                return true;
        }

        return false;
    }

    /**
     * Returns right after the removal. This stops the for-each from advancing over a list that was
     * modified during the loop, which would throw ConcurrentModificationException.
     */
    public void removeAnswerById(int answer_Id){
        for(Answer answer : answers){
            if(answer.getAnswer_id() == answer_Id){
                answers.remove(answer);
                return;
            }
        }
    }

    /**
     * Removes only the first answer to the question, whatever its parent, and returns its id, or 0
     * when none is found. Ids issued by nextAnswerId start at 1.
     */
    public int removeAnswerByQuestionId(int questionId){
        for(int i = 0; i < answers.size(); i++){
            if(answers.get(i).getQuestion_id() == questionId){
                int answerId = answers.get(i).getAnswer_id();
                answers.remove(i);
                return answerId;
            }
        }
        return 0;
    }

    /**
     * Removes every match. The i-- re-checks the same index, because the next element shifts into
     * it after a removal.
     */
    public void removeAnswerByQuestionIdAndParent(int questionId, int parent){
        for(int i = 0; i < answers.size(); i++) {
            if (answers.get(i).getQuestion_id() == questionId && answers.get(i).getParent() == parent) {
                answers.remove(i);
                i--;
            }
        }
    }

    /**
     * Removes at most one match. This suits question types that hold a single answer under each
     * parent.
     */
    public void removeFirstAnswerByQuestionIdAndParent(int questionId, int parent){
        for(int i = 0; i < answers.size(); i++) {
            if (answers.get(i).getQuestion_id() == questionId && answers.get(i).getParent() == parent) {
                answers.remove(i);
                return;
            }
        }
    }

    /**
     * Recursively walks a section and the nested sections reached from it. For each question it
     * looks up the answers under parentAnswer, and records a missing required answer. When answers
     * exist, input types 5 (radio), 6 (checkbox) and 7 (spinner) follow the go_to_section of each
     * chosen option, where 0 means none, using the chosen answer's id as the new parent. Types 5
     * and 7 look only at the first answer. Type 8 descends into the question's own go_to_section
     * once for each answer.
     */
    public void generalValidation(int sectionId, int parentAnswer){

        for(Question question : formFragment.getSectionData(sectionId).getQuestions()){

            ArrayList<Answer> anwerArray = findAnswerByQuestionIdAndParentId(question.getQuestion_id(), parentAnswer);
            if(question.getRequired() && anwerArray.size() == 0)
                generalValidations.add(new GeneralValidation(sectionId, question.getQuestion_id(), parentAnswer));

            if(question.getInput_type_id() >= 5 && question.getInput_type_id() <= 8 && anwerArray.size() > 0){

                if(question.getInput_type_id() == 5){
                    Option option = question.findOptionByValue(anwerArray.get(0).getValue());

                    if(option.getGo_to_section() != 0)
                        generalValidation(option.getGo_to_section(), anwerArray.get(0).getAnswer_id());

                }else if(question.getInput_type_id() == 6){

                    for(Answer answer : anwerArray){
                        Option option = question.findOptionByValue(answer.getValue());

                        if(option.getGo_to_section() != 0)
                            generalValidation(option.getGo_to_section(), answer.getAnswer_id());
                    }
                }else if(question.getInput_type_id() == 7){

                    Option option = question.findOptionByValue(anwerArray.get(0).getValue());

                    if(option.getGo_to_section() != 0)
                        generalValidation(option.getGo_to_section(), anwerArray.get(0).getAnswer_id());

                }else if(question.getInput_type_id() == 8){
                    for(Answer answer : anwerArray)
                        generalValidation(question.getGo_to_section(), answer.getAnswer_id());
                }
            }
        }
    }

    /**
     * Recursively walks a view tree. A view tagged as a question carries its input type, question
     * id and required flag in keyed tags, and its answers under parentAnswer are rebuilt from the
     * widget's current state. Other tagged views and untagged ViewGroups are searched for deeper
     * questions. Any failure adds an error label or field error and sets errorFlag.
     */
    public void getAnswers(ViewGroup parentLayout, int parentAnswer){

        String tag;

        for(int i = 0; i < parentLayout.getChildCount(); i++){
            View child = parentLayout.getChildAt(i);
            tag = (String) child.getTag();

            if(tag != null) {

                if (tag.equals(getString(R.string.tag_question))) {

                    int inputTypeId = (int) child.getTag(R.string.tag_input_type_id);
                    int questionId = (int) child.getTag(R.string.tag_question_id);
                    Boolean required = (Boolean) child.getTag(R.string.tag_required);

                    if(child instanceof TextInputLayout){

                        // Text inputs hold a single answer. The previous answer is removed first,
                        // and a new one is added only when the value is non-empty and passes its
                        // format check, so clearing the field or entering bad text drops the
                        // stored answer.
                        if((inputTypeId >= 1 && inputTypeId <= 4) || (inputTypeId >= 9 && inputTypeId <= 10) || (inputTypeId >= 13 && inputTypeId <= 17)){

                            removeFirstAnswerByQuestionIdAndParent(questionId, parentAnswer);
                            TextInputLayout inputLayout = (TextInputLayout) child;
                            String value = inputLayout.getEditText().getText().toString();
                            Boolean error_format = false;

                            if(!value.isEmpty()){

                                String patron;
                                // Format rules: types 13 and 15 allow letters, digits and spaces;
                                // type 14 allows letters and spaces; type 16 allows up to 3 digits
                                // and type 17 up to 6. Because empty values are handled elsewhere,
                                // type 16 in practice means 1 to 3 digits, so "12" passes and
                                // "12a" or "1234" fail. The other types in this group have no
                                // format check.
                                switch(inputTypeId){
                                    case 13:
                                        patron = "^[0-9a-zA-Z ]+$";
                                        if(!Pattern.compile(patron).matcher(value).matches())
                                        {
                                            inputLayout.setError("Caracteres inválidos");
                                            errorFlag = true;
                                            error_format = true;
                                        }
                                        break;
                                    case 14:
                                        patron = "^[a-zA-Z ]+$";
                                        if(!Pattern.compile(patron).matcher(value).matches())
                                        {
                                            inputLayout.setError("Caracteres inválidos");
                                            errorFlag = true;
                                            error_format = true;
                                        }
                                        break;
                                    case 15:
                                        patron = "^[0-9a-zA-Z ]+$";
                                        if(!Pattern.compile(patron).matcher(value).matches())
                                        {
                                            inputLayout.setError("Caracteres inválidos");
                                            errorFlag = true;
                                            error_format = true;
                                        }
                                        break;
                                    case 16:
                                        patron = "^[0-9]{0,3}$";
                                        if(!Pattern.compile(patron).matcher(value).matches())
                                        {
                                            inputLayout.setError("Caracteres inválidos");
                                            errorFlag = true;
                                            error_format = true;
                                        }
                                        break;
                                    case 17:
                                        patron = "^[0-9]{0,6}$";
                                        if(!Pattern.compile(patron).matcher(value).matches())
                                        {
                                            inputLayout.setError("Caracteres inválidos");
                                            errorFlag = true;
                                            error_format = true;
                                        }
                                        break;
                                }

                                if(!error_format){
                                    // A text answer gets a fresh id from nextAnswerId on every
                                    // collection, so its id changes each time the screen is read.
                                    answers.add(new Answer(parentAnswer, nextAnswerId(), questionId, value));
                                    inputLayout.setError(null);
                                }
                            }else{
                                if(required){
                                    inputLayout.setError("pregunta requerida");
                                    errorFlag = true;
                                }
                            }
                        }else if(inputTypeId == 8){

                            // Type 8 can hold several answers, one for each Button inside the view
                            // tagged with the section-button resource id. All the old answers are
                            // removed, then re-added with the id stored on each button. Keeping
                            // those ids means answers nested under them keep a valid parent. The
                            // edit text only needs to be non-empty.
                            removeAnswerByQuestionIdAndParent(questionId, parentAnswer);
                            TextInputLayout inputLayout = (TextInputLayout) child;
                            String value = inputLayout.getEditText().getText().toString();
                            if(!value.isEmpty()){
                                LinearLayout sectionButton = child.findViewWithTag(R.string.tag_content_section_button);
                                if (sectionButton != null) {
                                    Button subsection;

                                    for(int j = 0; j < sectionButton.getChildCount(); j++){
                                        if(sectionButton.getChildAt(j) instanceof Button){
                                            subsection = (Button) sectionButton.getChildAt(j);
                                            answers.add(new Answer(parentAnswer, (int)subsection.getTag(R.string.tag_answer_id), questionId, subsection.getText().toString()));
                                        }
                                    }
                                }
                                inputLayout.setError(null);
                            }else{

                                if(required){
                                    inputLayout.setError("Pregunta requerida");
                                    errorFlag = true;
                                }
                            }
                        }
                    } else if(child instanceof LinearLayout){

                        if(inputTypeId == 6){

                            removeAnswerByQuestionIdAndParent(questionId, parentAnswer);
                            LinearLayout group = (LinearLayout) child;
                            CheckBox checkBox;
                            int countCheck = 0;

                            for(int j = 0; j < group.getChildCount(); j++){
                                View view = group.getChildAt(j);

                                if(view instanceof CheckBox){
                                    checkBox = (CheckBox) view;
                                    // The id comes from the checkbox tag, not from nextAnswerId. A
                                    // checked option therefore keeps the same id, and answers
                                    // nested under it keep a valid parent.
                                    int answerId = (int) checkBox.getTag(R.string.tag_answer_id);
                                    if(checkBox.isChecked()){
                                        countCheck++;
                                        answers.add(new Answer(parentAnswer, answerId, questionId, checkBox.getText().toString()));
                                    }
                                }
                            }

                            // The error label is appended as a child of the group itself.
                            // deleteErrorMessage removes it on the next pass.
                            if(required && countCheck == 0){
                                group.addView(createErrorMessage());
                                errorFlag = true;
                            }

                        }else if(inputTypeId == 7){

                            // Position 0 of the spinner counts as no selection, so a required
                            // spinner left there gets an error label.
                            removeFirstAnswerByQuestionIdAndParent(questionId, parentAnswer);
                            LinearLayout group = (LinearLayout) child;

                            for(int j = 0; j < group.getChildCount(); j++){
                                View view = group.getChildAt(j);
                                if(view instanceof Spinner){
                                    Spinner spinner = (Spinner) view;
                                    int answerId = (int) spinner.getTag(R.string.tag_answer_id);
                                    int position = spinner.getSelectedItemPosition();
                                    if(position != 0){
                                        answers.add(new Answer(parentAnswer, answerId, questionId, spinner.getSelectedItem().toString()));
                                    } else if(position == 0 && required){
                                        group.addView(createErrorMessage());
                                        errorFlag = true;
                                    }
                                }
                            }
                        }
                        else if(inputTypeId == 11){

                            // Types 11 and 12 are only checked here. Their answers are added
                            // elsewhere, and the lookup matches the question id under this parent.
                            ArrayList<Answer> answersArray = findAnswerByQuestionIdAndParentId(questionId, parentAnswer);

                            if(answersArray.size() == 0 && required){
                                LinearLayout imageGroup = (LinearLayout) child;
                                imageGroup.addView(createErrorMessage());
                                errorFlag = true;
                            }

                        }else if(inputTypeId == 12){

                            if(required){
                                ArrayList<Answer> answersArray = findAnswerByQuestionIdAndParentId(questionId, parentAnswer);
                                if(answersArray.size() == 0 && required){
                                    LinearLayout signatureGroup = (LinearLayout) child;
                                    signatureGroup.addView(createErrorMessage());
                                    errorFlag = true;
                                }
                            }

                        }else if(inputTypeId == 5){

                            removeFirstAnswerByQuestionIdAndParent(questionId, parentAnswer);

                            RadioGroup options = (RadioGroup) child;
                            // getCheckedRadioButtonId returns -1 when nothing is checked, and the
                            // lookup then yields null. That null is treated as unanswered.
                            RadioButton radioButton = options.findViewById(options.getCheckedRadioButtonId());

                            if(radioButton != null){
                                int answerId = (int) radioButton.getTag(R.string.tag_answer_id);
                                answers.add(new Answer(parentAnswer, answerId, questionId, radioButton.getText().toString()));
                            }else{
                                if(required){
                                    options.addView(createErrorMessage());
                                    errorFlag = true;
                                }
                            }
                        }
                    }
                } else {
                    getAnswers((ViewGroup) child,parentAnswer);

                }
            }else if(child instanceof ViewGroup){
                getAnswers((ViewGroup) child,parentAnswer);
            }
        }
    }

    /**
     * Repeatedly finds the first view in the tree carrying the error-message tag and detaches it
     * from its parent, until none is left. Starting child at parentLayout makes the loop run at
     * least once.
     */
    public void deleteErrorMessage(ViewGroup parentLayout){

        View child = parentLayout;

        while(child != null){
            child = parentLayout.findViewWithTag(getString(R.string.tag_error_message));
            if(child != null)
                ((ViewGroup) child.getParent()).removeView(child);
        }
    }

    /**
     * Builds the label that getAnswers appends under unanswered groups. The span covers 0 to 18,
     * which is the full length of "Pregunta requerida". The tag lets deleteErrorMessage find the
     * label later.
     */
    public TextView createErrorMessage(){
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.error_color));
        SpannableStringBuilder spannable = new SpannableStringBuilder("Pregunta requerida");
        spannable.setSpan(foregroundColorSpan, 0, 18, 0);
        TextView textView = new TextView(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        textView.setText(spannable);
        textView.setId(View.generateViewId());
        textView.setTag(getString(R.string.tag_error_message));
        return textView;
    }

    public String getFormTitle() {
        return formTitle;
    }

    public void setFormTitle(String formTitle) {
        this.formTitle = formTitle;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Pre-increment: the first id is 1 when nothing is stored, and after loading it is one above
     * the largest stored id.
     */
    public int nextAnswerId(){
        return ++answerId;
    }

    public String getFolderPath(){
        return folderPath;
    }

    /**
     * Removes orphaned answers first, so rows whose parent no longer exists are not written. Then
     * it replaces every stored row for this form with the in-memory list inside a single
     * transaction.
     */
    public void saveAnswers(){

        cleanAnswers(answers);
        saveFailed = false;

        Boolean anyAnswer = hasData();

        ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Guardando la información");
        progress.setMessage("Los datos del formulario están siendo guardados en la base de datos interna.");
        progress.show();

        DFSQLite dfsqLite = new DFSQLite(getApplicationContext());
        SQLiteDatabase db = dfsqLite.getWritableDatabase();
        db.beginTransaction();

        try {

            // The delete runs only when rows already exist. It shares the transaction with the
            // inserts, so a failed insert rolls it back as well and leaves the previously stored
            // answers intact.
            if(anyAnswer)
                db.delete("answer", "form_id = ?", new String[]{String.valueOf(formId)});

            for(Answer answer : answers){
                ContentValues values = new ContentValues();
                values.put("form_id",formId);
                values.put("answer_id",answer.getAnswer_id());
                values.put("parent_id", answer.getParent());
                values.put("question_id", answer.getQuestion_id());
                values.put("value", answer.getValue());
                values.put("image_size", ""+answer.getSizeImage());
                // insertOrThrow makes any failed row raise an exception. Control then skips
                // setTransactionSuccessful, and endTransaction in finally rolls everything back.
                db.insertOrThrow("answer",null,values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            saveFailed = true;

            progress.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Ha ocurrido un error");
            builder.setMessage("Ha ocurrido un error al almacenar las respuestas en la base de datos interna.");
            builder.setCancelable(true);
            builder.setPositiveButton("Aceptar", null);
            builder.show();

        } finally {

            progress.dismiss();
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Checks with LIMIT 1 whether any row exists for this form, closing the cursor and the
     * database on both branches.
     */
    public Boolean hasData() {

        DFSQLite databaseHelper = new DFSQLite(this);
        SQLiteDatabase sdb = databaseHelper.getReadableDatabase();

        Cursor cursor = sdb.rawQuery("SELECT * FROM answer WHERE form_id = ? Limit 1", new String[]{String.valueOf(formId)});

        if (cursor.moveToFirst()) {
            cursor.close();
            sdb.close();
            return true;
        } else {
            cursor.close();
            sdb.close();
            return false;
        }
    }

    public void viewAnswer(){
    }

    /**
     * Reads every stored row for this form into a new list, which onCreate assigns to the field.
     * The image size is read back as a double from the string column that saveAnswers writes.
     */
    public ArrayList<Answer> getAnswersBD(){

        ArrayList<Answer> answers = new ArrayList<>();

        DFSQLite databaseHelper = new DFSQLite(this);
        SQLiteDatabase sdb = databaseHelper.getReadableDatabase();

        Cursor cursor = sdb.rawQuery("SELECT * FROM answer WHERE form_id = ?", new String[]{String.valueOf(formId)});
        while (cursor.moveToNext()) {
            // Tracks the highest stored answer_id so that nextAnswerId keeps issuing larger ids.
            // For example, if the stored ids are 3, 7 and 5, answerId ends at 7 and the next new
            // answer gets 8.
            if(answerId < cursor.getInt(cursor.getColumnIndex("answer_id")))
                answerId = cursor.getInt(cursor.getColumnIndex("answer_id"));

            answers.add(new Answer(
                    cursor.getInt(cursor.getColumnIndex("parent_id")),
                    cursor.getInt(cursor.getColumnIndex("answer_id")),
                    cursor.getInt(cursor.getColumnIndex("question_id")),
                    cursor.getString(cursor.getColumnIndex("value")),
                    cursor.getDouble(cursor.getColumnIndex("image_size"))));
        }

        cursor.close();
        sdb.close();

        return answers;
    }
}
