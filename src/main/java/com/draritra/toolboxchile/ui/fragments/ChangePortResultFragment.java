/*
 * Shows the outcome of a port change carried in the fragment arguments as a serialized
 * ReturnResponse under "ResultMessage". onCreate picks a Context, onViewCreated binds the views
 * with Butter Knife, reads the response, and then initViews styles the text by result code. Code
 * "0" is shown as success with a check icon; any other code is shown as an error with its code and
 * a cancel icon.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.utils.Funciones;

import java.util.Locale;

public class ChangePortResultFragment extends Fragment {

    @BindView(R.id.tv_code)
    TextView tvCode;
    @BindView(R.id.tv_description_title)
    TextView tvDescriptionTitle;
    @BindView(R.id.tv_description)
    TextView tvDescription;

    private Context mContext;
    private ReturnResponse returnResponse;

    public ChangePortResultFragment() {
    }

    /**
     * The caller's Bundle becomes the arguments as given, so it must hold the ReturnResponse under
     * "ResultMessage" for anything to be shown.
     */
    public static ChangePortResultFragment newInstance(Bundle extras) {
        ChangePortResultFragment fragment = new ChangePortResultFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * On API 23 and above the fragment's own context is used; below that the activity's
     * application context is used, and only when an activity is attached. mContext must be set
     * before initViews uses it for colours and padding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Context reference
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mContext = getContext();
        else if (getActivity() != null)
            mContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null root means the layout's own root layout parameters are not resolved against the
        // container.
        return inflater.inflate(R.layout.fragment_change_port_modulation_results, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before initViews, since the TextView fields are only filled by the
        // binding.
        ButterKnife.bind(this, view);

        // Without arguments, or without the key, returnResponse stays null and initViews leaves
        // the layout as inflated.
        if (getArguments() != null)
            //Mensaje de estado recibido
            returnResponse = (ReturnResponse) getArguments().getSerializable("ResultMessage");

        initViews();
    }

    private void initViews() {
        if (returnResponse != null) {
            // For example, code "0" hides the code and title rows and colours the description with
            // the success colour. Code "12" instead sets tvCode to "Código de error: 12" and uses
            // the error colour.
            if (returnResponse.getCode().equals("0")) {
                //Ocultar código de resultados al obtener respuesta satisfactoria
                tvCode.setVisibility(View.GONE);
                tvDescriptionTitle.setVisibility(View.GONE);

                tvDescription.setTextColor(ContextCompat.getColor(mContext, R.color.success_color));
                tvDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
            } else {
                tvCode.setText(String.format(Locale.getDefault(), "Código de error: %s", returnResponse.getCode()));
                tvDescription.setTextColor(ContextCompat.getColor(mContext, R.color.error_color));
                tvDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel, 0, 0, 0);
            }

            // Runs for both outcomes; pxFromDp is given 12 for the gap between the icon and the
            // description text.
            tvDescription.setCompoundDrawablePadding(Funciones.pxFromDp(mContext, 12));
            tvDescription.setText(returnResponse.getDescription());
        }
    }
}
