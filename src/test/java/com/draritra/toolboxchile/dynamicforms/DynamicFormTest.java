/*
 * Drives the dynamic-forms screens end to end under Robolectric. Each test takes the device from
 * StartApp, walks the main menu to the form list, opens the first form, and then fills and sends
 * it, recreates it, or inspects its database. Small helpers find a question's view through the tag
 * that holds its id, find the first view of a given type inside it, press send and confirm, and
 * inject touches. The send test follows one submission through the receipt dialog, the header-id
 * broadcast and the answers written to stubs/run/data/forms_answers.json.
 */
package com.draritra.toolboxchile.dynamicforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;
import com.draritra.toolboxchile.dynamicforms.helpers.DFSQLite;
import com.draritra.toolboxchile.dynamicforms.helpers.Signing;
import com.draritra.toolboxchile.ui.activities.Presentation;
import com.draritra.toolboxchile.ui.main.MainActivity;
import com.draritra.toolboxchile.ui.main.MainActivityTest;
import com.google.android.gms.maps.MapView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** A dynamic form of the petition, opened from "Formularios Dinámicos" (Presentation), filled and sent. */
@RunWith(RobolectricTestRunner.class)
public class DynamicFormTest {

    /**
     * Set by openChecklist. The send test later reads the app's broadcasts through it, so a test
     * must open the checklist before using it.
     */
    private Globales glob;

    /**
     * JUnit runs this after every test, including failed ones, so StartApp.close is always
     * reached.
     */
    @After
    public void close() {
        StartApp.close();
    }

    /** From the main menu's "Formularios" → "Formularios Dinámicos" for the selected order, then the first form of the list. */
    private FormActivity openChecklist() {
        glob = (Globales) StartApp.device();
        MainActivity main = MainActivityTest.openMenu(glob, MainActivityTest.TECHNICIAN);
        // The click only queues the start of Presentation. Idling the main looper lets that start
        // be recorded, so it can then be taken as the next started activity.
        shadowOf(MainActivityTest.formOperations(main)).clickOnItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        Presentation presentation = (Presentation) StartApp.open(shadowOf(main).getNextStartedActivity());
        ListView list = presentation.findViewById(R.id.lv_presentation_forms);
        // The adapter is set after the screen opens, so the test polls for it. The list must then
        // hold exactly two forms, with the checklist at position 0.
        Await.until(() -> list.getAdapter() != null);
        assertEquals("Checklist de instalación", list.getAdapter().getItem(0));
        assertEquals(2, list.getAdapter().getCount());
        // The click starts FormActivity after it returns. peek waits without taking the intent,
        // and getNextStartedActivity then takes it to open the form.
        list.performItemClick(null, 0, 0);
        Await.until(() -> shadowOf(presentation).peekNextStartedActivity() != null);
        return (FormActivity) StartApp.open(shadowOf(presentation).getNextStartedActivity());
    }

    /**
     * Searches depth first, in child order, for the view whose R.string.tag_question_id tag equals
     * the id. The id is boxed, so equals matches only an Integer tag of the same value. Returns
     * null when no view matches.
     */
    private static View question(ViewGroup parent, int questionId) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (Integer.valueOf(questionId).equals(child.getTag(R.string.tag_question_id))) return child;
            // Only ViewGroups are searched further. A matching ViewGroup is returned before any of
            // its children are looked at.
            View found = child instanceof ViewGroup ? question((ViewGroup) child, questionId) : null;
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Returns the view itself when it has the type, otherwise the first match in a depth-first
     * walk. A leaf that is not of the type gives null, because the loop condition fails at once.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Send first asks for confirmation. Pressing its positive button and idling runs the posted
     * work, so the caller sees the next dialog.
     */
    private static void send(FormActivity form) {
        form.findViewById(R.id.sendFloatButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A single-pointer event with zero down time, event time and meta state, dispatched through
     * the view's normal touch path.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * With nothing filled in, sending lists the unanswered required questions instead of sending.
     * There must be four, and the first is the receiver's name in the main form.
     */
    @Test
    public void requiredQuestionsAreCheckedBeforeSending() {
        FormActivity form = openChecklist();
        send(form);
        AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Existen preguntas requeridas sin contestar", shadowOf(required).getTitle().toString());
        assertEquals(4, shadowOf(required).getItems().length);
        assertEquals("Pregunta \"Nombre de quien recibe\" en formulario principal", shadowOf(required).getItems()[0].toString());
    }

    @Test
    public void aFilledFormIsSentAndClosed() throws Exception {
        FormActivity form = openChecklist();
        ViewGroup content = form.formFragment.formContent;
        ((TextInputLayout) question(content, 10001)).getEditText().setText("Juan Pérez");
        // Options are picked by position: spinner item 1, and child 1 of the radio and checkbox
        // groups. Reordering the options changes what gets answered.
        first(question(content, 10002), Spinner.class).setSelection(1);
        ViewGroup agreed = (ViewGroup) question(content, 10003);
        ((RadioButton) agreed.getChildAt(1)).setChecked(true);
        ((CheckBox) ((ViewGroup) question(content, 10004)).getChildAt(1)).setChecked(true);

        // A photo: the camera writes the file the form asked for.
        question(content, 10008).findViewWithTag(form.getString(R.string.tag_button_image_create)).performClick();
        // The form chose the photo's file beforehand and keeps it in pathImageCaptured. The test
        // writes a 40×30 JPEG there, then returns RESULT_OK for the camera intent.
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        try (FileOutputStream out = new FileOutputStream((String) ReflectionHelpers.getField(form.formFragment, "pathImageCaptured"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(1, form.findAnswerByQuestionId(10008).size());
        // After this single photo, the counter button reads "1/3".
        assertEquals("1/3", ((Button) question(content, 10008).findViewWithTag(form.getString(R.string.tag_button_image_qty))).getText().toString());

        // The signature is drawn in its dialog and saved.
        first(question(content, 10009), Button.class).performClick();
        // Idling lets the dialog opened by the click become the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog signingDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Signing pad = signingDialog.findViewById(R.id.signing);
        // Down, move and up draw one stroke, so the pad has something to save. Pressing positive
        // then yields one answer for question 10009.
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 80, 40);
        touch(pad, MotionEvent.ACTION_UP, 120, 60);
        signingDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, form.findAnswerByQuestionId(10009).size());
        // The map question shows where the form is filled in.
        assertTrue(question(content, 10011).findViewById(R.id.map_model) instanceof MapView);

        send(form);
        // The reply arrives off the main thread, so the test polls until the latest dialog's
        // message contains "recibido". The confirmation dialog before it has no such message.
        Await.until(() -> {
            CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
            return message != null && message.toString().contains("recibido");
        });
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(done).getMessage().toString();
        // The six answers are name, spinner, radio, checkbox, photo and signature.
        assertTrue(message, message.startsWith("Formulario \"Checklist de instalación\" recibido con 6 respuestas"));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
        // The app's last broadcast carries the new header id under "HeaderId". The receipt must
        // end with the same number in parentheses, which ties the dialog and the broadcast to one
        // submission.
        Intent header = shadowOf(glob).getBroadcastIntents().get(shadowOf(glob).getBroadcastIntents().size() - 1);
        assertEquals("liv.headerid", header.getAction());
        assertTrue(message, message.endsWith("(N° " + header.getStringExtra("HeaderId") + ")"));

        // The back end got the photo (40×30) and the signature as JPEG images, not their paths.
        for (JsonElement sent : JsonParser.parseString(Files.readString(Path.of("stubs/run/data/forms_answers.json"))).getAsJsonArray()) {
            // Only the submission with this header id is checked; entries with other ids are
            // skipped.
            if (!sent.getAsJsonObject().get("headerId").getAsString().equals(header.getStringExtra("HeaderId"))) continue;
            int images = 0;
            for (JsonElement answer : sent.getAsJsonObject().getAsJsonArray("answers")) {
                String question = answer.getAsJsonObject().get("questionId").getAsString();
                if (!question.equals("10008") && !question.equals("10009")) continue;
                // Each image answer's value is a file name under stubs/run/data. ImageIO.read
                // returns null for anything it cannot decode, so a path or a non-image value fails
                // the assertion.
                BufferedImage image = ImageIO.read(Path.of("stubs/run/data", answer.getAsJsonObject().get("value").getAsString()).toFile());
                assertTrue(question, image != null && image.getWidth() > 0);
                if (question.equals("10008")) assertEquals(40, image.getWidth());
                images++;
            }
            // Exactly two image answers (photo and signature), which must match the receipt's " y
            // 2 imágenes (".
            assertEquals(2, images);
            assertTrue(message, message.contains(" y 2 imágenes ("));
            // Stops at the first matching submission. Falling through to the throw means no entry
            // had this header id.
            return;
        }
        throw new AssertionError("form not kept by the stand-in");
    }

    /** The form is downloaded again after the server removed a section and a question from it. */
    @Test
    public void aFormDownloadedAgainKeepsNothingTheServerRemoved() {
        // Seeds the form database before the download. Section rows 1001 and 1099 share section_id
        // 101, and question 10099 sits in section 1001. After the checklist is opened, the UNION
        // query counts both leftover rows at once and must find none.
        SQLiteDatabase db = new DFSQLite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO section (_id, section_id) VALUES (?, ?), (?, ?)", new Object[]{1001, 101, 1099, 101});
        db.execSQL("INSERT INTO question (_id, category_id, input_type_id, required, section_id, text) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{10099, 1, 1, 1, 1001, "Retirada"});
        openChecklist();
        Cursor removed = db.rawQuery("SELECT _id FROM section WHERE _id = 1099 UNION SELECT _id FROM question WHERE _id = 10099", null);
        assertEquals(0, removed.getCount());
        removed.close();
    }

    /** A turned screen (the activity recreated) shows the form again instead of crashing. */
    @Test
    public void aTurnedScreenKeepsTheForm() {
        FormActivity form = openChecklist();
        // A second FormActivity is built from the same intent, then recreate tears it down and
        // rebuilds it as a screen turn would. After idling, question 10001 must again be a
        // TextInputLayout.
        ActivityController<FormActivity> turned = Robolectric.buildActivity(FormActivity.class, form.getIntent()).setup();
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(question(turned.get().formFragment.formContent, 10001) instanceof TextInputLayout);
        // Ends the rebuilt activity's lifecycle.
        turned.pause().stop().destroy();
    }

    /** An app update (a database of the last version) keeps a question table for the forms. */
    @Test
    public void anAppUpdateKeepsTheQuestionTable() {
        Application app = RuntimeEnvironment.getApplication();
        // Starts from no database. onCreate builds the tables, and version 13 is stamped on the
        // file. A new DFSQLite then opens that file, and getAllQuestion must find a question
        // table; it is empty because onCreate added no rows.
        app.deleteDatabase(DFSQLite.DATABASE_NAME);
        SQLiteDatabase previous = app.openOrCreateDatabase(DFSQLite.DATABASE_NAME, 0, null);
        new DFSQLite(app).onCreate(previous);
        previous.setVersion(13);
        previous.close();
        Cursor questions = new DFSQLite(app).getAllQuestion();
        assertEquals(0, questions.getCount());
        questions.close();
    }
}
