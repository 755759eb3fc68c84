/*
 * Shows the MEU visit customer's token, read once from the application-wide Globales when the view
 * is built. A null or empty token shows "-" with the not-available help text; otherwise the token
 * shows with the usage help.
 */
package com.draritra.toolboxchile.ui.meu_customer.token;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;

/**
 * Muestra el token del cliente de la visita MEU (recibido por notificación y guardado en Globales).
 */
public class MeuTokenFragment extends Fragment {

    public static MeuTokenFragment newInstance() {
        return new MeuTokenFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meu_token, container, false);
        // The application context is cast to Globales, so any other Application class makes this
        // throw ClassCastException.
        Globales glob = (Globales) requireActivity().getApplicationContext();
        String token = glob.getMeuCustomerToken();
        TextView tvToken = view.findViewById(R.id.tvToken);
        TextView tvHelp = view.findViewById(R.id.tvTokenHelp);
        // The token is read only here, so a token stored after the view is created appears only
        // when the view is rebuilt.
        if (token == null || token.isEmpty()) {
            tvToken.setText("-");
            tvHelp.setText(R.string.msg_token_no_disponible);
        } else {
            tvToken.setText(token);
            tvHelp.setText(R.string.msg_token_help);
        }
        return view;
    }
}
