/*
 * Runs a broadband certification screen: it takes a LivResponse from the fragment arguments, has
 * BandaAnchaViewModel run the certification, and shows the view model's LiveData outputs. onCreate
 * gets the view model, so onCreateView can start the certification and wire the retry and next
 * buttons before initObservers subscribes to SSID, overall status, per-check results and error
 * messages. Each result line after the first becomes a list row with a check or cross icon, and
 * tapping a row opens a dialog with that line's detail. The options menu hands cancel, client data
 * and support actions to the host, which must be a LivActivity for the casts to work.
 */
package com.draritra.toolboxchile.ui.certificacion_ba;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.listAdapter;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.objects.itemList;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.utils.Funciones;

import java.util.ArrayList;

public class BandaAnchaFragment extends Fragment {
    private static final String TAG = "BandaAnchaFragment";

    private BandaAnchaViewModel viewModel;
    private Activity activity;
    private Context mContext;
    private Globales globales;
    private LivResponse livResponse;

    private TextView txtWifiSSID;
    private TextView txtWifiStatus;

    private Boolean certifyDslCorrecto;
    private ListView listView;

    private View alertLayout;

    /**
     * Overwritten on every result line, so after a response it holds the status of the last line
     * only.
     */
    private String statusCert = "";
    /**
     * Rebuilt on each response; row i in this list matches response entry i+1.
     */
    ArrayList<itemList> items_certify;

    /**
     * onCreateView reads the response from this bundle under the key "LivResponse".
     */
    public static BandaAnchaFragment newInstance(Bundle bundleLiv) {
        BandaAnchaFragment fragment = new BandaAnchaFragment();
        fragment.setArguments(bundleLiv);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the same view model instance is returned after configuration
        // changes.
        viewModel = new ViewModelProvider(this).get(BandaAnchaViewModel.class);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View root = inflater.inflate(R.layout.banda_ancha_fragment, container, false);
        setHasOptionsMenu(true);

        this.activity = getActivity();
        this.mContext = getContext();
        // The application object must be a Globales, or this cast throws ClassCastException.
        this.globales = (Globales) activity.getApplicationContext();

        if(getArguments() != null) {
            // Without arguments livResponse stays null and is still passed to startCertification.
            this.livResponse = (LivResponse) getArguments().get("LivResponse");
        }

        this.listView = root.findViewById(R.id.lvCert_dslList);
        this.txtWifiSSID = root.findViewById(R.id.txt_wifi_ssid);
        this.txtWifiStatus = root.findViewById(R.id.txt_wifi_status);

        // Certification starts before the observers exist; LiveData hands its latest value to an
        // observer when it becomes active, so results set early are still shown.
        viewModel.startCertification(mContext, livResponse);

        Button btnRetry = root.findViewById(R.id.btnRedRetry);
        btnRetry.setOnClickListener(v -> {
            // Retry reruns with the same context and response, and the next response replaces the
            // list adapter.
            viewModel.startCertification(mContext, livResponse);
        });

        Button btnRedNext = root.findViewById(R.id.btnRedNext);
        btnRedNext.setOnClickListener(v -> {
            viewModel.next(getActivity());
        });

        initObservers();

        return root;
    }

    private void initObservers() {
        // Observing with the view lifecycle owner removes observers when the view is destroyed, so
        // a recreated view does not stack duplicates.
        viewModel.getWifiSSID().observe( getViewLifecycleOwner(), p -> {
            this.txtWifiSSID.setText( "SSID: " + p );
        } );

        viewModel.getCertifyDslCorrecto().observe( getViewLifecycleOwner(), p -> {
            if ( p ) {
                this.txtWifiStatus.setText( "Status: OK" );
                this.txtWifiStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_green_check, 0);
            }
            else {
                this.txtWifiStatus.setText( "Status: NOK" );
                this.txtWifiStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_red_cancel, 0);
            }
        } );

        viewModel.getCertificationResponse().observe( getViewLifecycleOwner(), p -> {
            items_certify = new ArrayList<>();
            String banotification = "";
            // The first entry of the response is skipped; each entry is "name;status;...;detail"
            for (int i=1; i <p.size(); i++) {
                // The fourth field of a "CERTIFICACION ACS" line becomes the notification text; if
                // several such lines come, the last one wins.
                if(  p.get(i).split(";")[0].compareTo("CERTIFICACION ACS") == 0 ) {
                    banotification = p.get(i).split(";")[3];
                }
                // Example: "PING;NOK;x;Timeout" adds a row titled "PING" with a red cross and sets
                // the overall status to false. A later OK line does not set it back to true here.
                if( p.get(i).split(";")[1].compareTo("OK") == 0 ) {
                    this.statusCert = "OK";
                    items_certify.add( new itemList( p.get(i).split(";")[0], "", "", R.drawable.ic_green_check ) );
                }
                else {
                    this.statusCert = "NOK";
                    items_certify.add( new itemList( p.get(i).split(";")[0], "", "", R.drawable.ic_red_cancel ) );
                    viewModel.setCertifyDslCorrecto( false );
                }
            }

            listAdapter adapter = new listAdapter( getContext(), items_certify );
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        String myTitle = items_certify.get(i).getTitle();
                        String myMessage = items_certify.get(i).getMensaje();
                        // Because the loop skipped entry 0, row i shows entry i+1, using field 0
                        // as title and field 3 as message. Any exception here, such as a line with
                        // fewer than four fields, is printed and sent to Crashlytics instead of
                        // crashing.
                        Funciones.makeAlert( getContext(), p.get(i+1).split(";")[0], p.get(i+1).split(";")[3], false ).setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); }
                        }).create().show();
                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().log("class: BandaAnchaFragment##cause: " + Log.getStackTraceString(ex) );
                        FirebaseCrashlytics.getInstance().recordException( ex );
                    }
                }
            });

            // The notification is shown only when an ACS line supplied non-empty detail text.
            if( !banotification.isEmpty() ) {
                viewModel.showBANotification( getContext(), banotification );
            }
        } );

        viewModel.getMessageError().observe(getViewLifecycleOwner(), message -> {
            // An empty message means no error, so no dialog is shown.
            if(!message.isEmpty()){
                Funciones.makeAlert(requireContext(), "Atención", message, false)
                        .setPositiveButton(requireContext().getString(R.string.action_accept), (dialog, which) -> dialog.dismiss())
                        .create().show();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cancel_flow, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_cancel_flow:
                // Confirming clears the LIV data and restarts the flow in the activity. The
                // negative button only lets the dialog close.
                Funciones.makeAlert(mContext, getString(R.string.title_aviso), getString(R.string.msg_confirm_cancel_flow), false )
                        .setPositiveButton(getString(R.string.action_accept), (dialog, whichButton) -> {
                            ((LivActivity)activity).clearLivData();
                            ((LivActivity)activity).iniciarLiv();
                        }).setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                break;
            case R.id.menu_info_client:
                ((LivActivity)activity).getDatosCliente();
                break;
            case R.id.menu_support:
                ((LivActivity)activity).openSupportDialog();
                break;
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }
}
