/*
 * Shows a signature pad in a dialog and stores the drawn signature as the answer to one question.
 * The host passes in, as arguments, the question text, the question id, the id of the ImageView
 * that previews the signature, and the parent answer id. The save button starts disabled and
 * follows the pad's draw listener; the clear button calls clearCanvas and disables save again. On
 * save, the previous answer for the question is removed and its id reused, the bitmap is written
 * as a JPEG into the activity's folder, the preview is updated, and a new Answer holding the path
 * and size is added to the activity's answer list.
 */
package com.draritra.toolboxchile.dynamicforms.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.dynamicforms.FormActivity;
import com.draritra.toolboxchile.dynamicforms.FormFragment;
import com.draritra.toolboxchile.dynamicforms.data.Answer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SigningFragment extends DialogFragment {

    String questionText;
    int questionId;
    int signingContentId;
    int parentAnswerId;

    Signing signing;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; the question text is shown inside the layout instead.
        setStyle(STYLE_NO_TITLE, this.getTheme());

        // Expects questionText, questionId, signingContentId and parentAnswer. A missing int
        // reads as 0.
        Bundle bundle = getArguments();
        questionText = bundle.getString("questionText");
        questionId = bundle.getInt("questionId");
        signingContentId = bundle.getInt("signingContentId");
        parentAnswerId = bundle.getInt("parentAnswer");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_signing, null);

        // ASSIGN VALUES TO VIEWS
        ((TextView)view.findViewById(R.id.contentQuestion)).setText(questionText);

        // Kept in a field because onStart and the button handlers all work on the same pad.
        signing = (Signing)view.findViewById(R.id.signing);

        builder.setView(view);

        // The button labels are Spanish for save, cancel and clear.
        builder.setPositiveButton("Guardar", (d, id) -> {

            signing.save();

            // SAVE THE SIGNING
            saveSigning(signing.getBitmap());
            this.getDialog().dismiss();

        });

        // An empty handler still gives the button its default behavior of closing the dialog.
        builder.setNegativeButton("Cancelar", (dialog, id) -> {

        });

        // This listener only makes the neutral button appear. onStart replaces its click handler,
        // so pressing clear leaves the dialog open.
        builder.setNeutralButton("Borrar", (dialog, id) -> {

        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's buttons exist only once the dialog is shown, which super.onStart does. That
        // is why they are wired here and not in onCreateDialog.
        final AlertDialog dialog = (AlertDialog)getDialog();
        final Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
        Button neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                signing.clearCanvas();
                positiveButton.setEnabled(false);
            }
        });

        signing.setOnDrawEventListener(new Signing.OnDrawEventListener(){
            @Override
            public void onDraw(boolean drawEnable) {
                positiveButton.setEnabled(drawEnable);
            }
        });
    }

    /**
     * Replaces any earlier signature for this question. When removeAnswerByQuestionId returns a
     * non-zero id, that id is reused, so the new file gets the same name as the old one.
     */
    private void saveSigning(Bitmap bitmap){

        FormActivity formActivity = (FormActivity)this.getActivity();
        FormFragment formFragment = formActivity.formFragment;

        // REMOVE THE PREVIOUS ANSWER
        int answerId = formActivity.removeAnswerByQuestionId(questionId);

        // GET AN ANSWER ID, IF THE RETURN OF THE LAST PROCESS IS 0 (SENSE THERE ARE NOT PREVIOUS ANSWER ON THIS QUESTION) THEN THE NEW ANSWER ID WILL BE REQUEST
        if (answerId == 0) {
            answerId = formActivity.nextAnswerId();
        }

        // BUILD THE IMAGE PATH INSIDE THE FOLDER
        String path = formActivity.getFolderPath() + answerId + "-" + questionId + ".JPEG";
        File img = new File(path);

        // TRY TO CREATE THE IMAGE
        try {
            FileOutputStream fos = new FileOutputStream (img);
            // Compresses at JPEG quality 40 out of 100, trading detail for a smaller file.
            bitmap.compress (Bitmap.CompressFormat.JPEG, 40, fos);
            fos.close();

            // SET THE IMAGE ON IMAGE VIEW
            ((ImageView)formFragment.formContent.findViewById(signingContentId)).setImageBitmap(bitmap);

            // CREATE THE NEW ANSWER
            formActivity.answers.add(new Answer(parentAnswerId, answerId, questionId, path, formFragment.roundSize(formFragment.calculateImageSize(img, "MB"))));
            // Only reached when the file was written and closed without an IOException. In that
            // case the preview is updated and the answer stores the file path as its value and the
            // size rounded in MB.
            Toast.makeText(formActivity.getBaseContext(), "Firma actualizada", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(formActivity.getBaseContext(), "Error al guardar la firma", Toast.LENGTH_SHORT).show();
        }
    }
}
