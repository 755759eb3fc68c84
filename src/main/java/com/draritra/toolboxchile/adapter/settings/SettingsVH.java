/*
 * Row holder for one settings entry: it shows the trimmed title and value, masks the value when
 * the entry's type is 1, and wires the edit button to the listener given by the adapter.
 */
package com.draritra.toolboxchile.adapter.settings;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnEditButtonPressedListener;
import com.draritra.toolboxchile.objects.SettingsData;

public class SettingsVH extends RecyclerView.ViewHolder {
    @BindView(R.id.title_text)
    TextView titulo;

    @BindView(R.id.value_text)
    TextView value;

    @BindView(R.id.ib_edit)
    ImageButton ibEdit;

    public SettingsVH(@NonNull View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(SettingsData data, final OnEditButtonPressedListener onEditButtonPressedListener) {
        if(data != null) {

            String textValue = data.getValue().trim();

            titulo.setText(data.getTitle().trim());
            // Masking applies only to type 1 with a non-empty value. Every other case sets null,
            // so a recycled row drops a mask left from an earlier entry.
            value.setTransformationMethod((data.getType() == 1 && !textValue.isEmpty()) ? PasswordTransformationMethod.getInstance() : null);
            // An empty value shows the placeholder "(Vacío)", left unmasked by the check above.
            value.setText(textValue.isEmpty() ? "(Vacío)" : textValue);

            if (data.getTypeInput() == 0) {
                ibEdit.setVisibility(View.VISIBLE);

                ibEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is checked when the button is clicked, so a null listener
                        // makes the button do nothing.
                        if(onEditButtonPressedListener != null) {
                            onEditButtonPressedListener.onEditClick(data);
                        }
                    }
                });
            }
        }
    }
}
