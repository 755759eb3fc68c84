/*
 * Lists the ports available for the current petition as radio buttons, lets the user pick one
 * along with a change reason and an origin-port state, and then submits the port change.
 * onViewCreated binds the views, reads the Petition argument and wires the listeners, then getData
 * runs GetAvailablePortsTask and fills the radio group from its result. Checking a radio button
 * stores the matching PortItem and enables both the select button and the info menu item. The info
 * item opens a fullscreen dialog built from HTML detail rows. The select button calls changePort,
 * which runs ChangePortTask and finishes the activity on success. A Hawk flag makes the showcase
 * hint on the info item appear only once.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.MdfItem;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.PortItem;
import com.draritra.toolboxchile.objects.ToaPetitionItem;
import com.draritra.toolboxchile.tasks.ChangePortTask;
import com.draritra.toolboxchile.tasks.GetAvailablePortsTask;
import com.draritra.toolboxchile.ui.activities.ChangePortActivity;
import com.draritra.toolboxchile.utils.Funciones;

import es.dmoral.toasty.Toasty;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.toptas.fancyshowcase.DismissListener;
import me.toptas.fancyshowcase.FancyShowCaseView;

public class ChangePortListFragment extends Fragment {
    /**
     * ButterKnife fills these fields in onViewCreated; they are null before that.
     */
    @BindView(R.id.tv_empty_ports_list) TextView tvEmptyPortsList;
    @BindView(R.id.rg_ports) RadioGroup rgPorts;
    @BindView(R.id.btn_select_port) Button btnSelectPort;
    @BindView(R.id.sp_reason_change) Spinner spReasonChange;
    @BindView(R.id.cv_spinners) CardView cvSpinners;
    @BindView(R.id.sp_state_port_origin) Spinner spStatePortOrigin;

    /**
     * Set in onCreateOptionsMenu. The radio listener, the showcase and its dismiss listener all
     * dereference it, so they rely on the menu having been created.
     */
    private MenuItem menuInfo;
    private MaterialDialog progressDialog;
    private Context mContext;
    private Petition petition;
    /**
     * Its order matches the order of the radio group's children, which lets the check listener map
     * a child index straight to a list index.
     */
    private List<PortItem> portsList;
    /**
     * Stays null until a radio button is checked. The info button does nothing while it is null.
     */
    private PortItem selectedPortItem = null;
    /**
     * reasonChange holds the displayed text of the chosen reason, while statePortOrigin holds the
     * code found at the same position in a parallel array.
     */
    private String reasonChange, statePortOrigin;

    /**
     * The bundle is expected to carry a Serializable Petition under the key "CurrentPetition".
     */
    public static ChangePortListFragment newInstance( Bundle bundle ) {
        ChangePortListFragment fragment = new ChangePortListFragment();
        fragment.setArguments( bundle );
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setHasOptionsMenu(true);
        // From M onward the fragment context is used; before M, the activity
        // itself. On older versions mContext stays null if there is no activity yet.
        if( android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.M ) {
            mContext = getContext();
        } else if( getActivity() != null ) {
            mContext = getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView( @Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.fragment_change_port_list, null );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding has to happen before initViews, which uses the bound fields.
        ButterKnife.bind( this, view );

        // Init progressDialog
        progressDialog = Funciones.createProgressDialog( mContext, "" );
        if( getArguments() != null ) {
            petition = (Petition) getArguments().getSerializable("CurrentPetition");
        }
        // Listeners are attached before getData so they already exist when the radio buttons are
        // added.
        initViews();
        getData();
    }

    private void initViews() {
        rgPorts.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = group.findViewById(checkedId);
                // findViewById returns null when the selection is cleared, which the group reports
                // with checkedId -1, so nothing changes in that case.
                if( radioButton != null ) {
                    // The child index equals the list position, because getData adds exactly one
                    // radio button per port in list order. For example, checking the third button
                    // gives index 2, which selects portsList.get(2).
                    int index = group.indexOfChild(radioButton);
                    selectedPortItem = portsList.get(index);
                    btnSelectPort.setEnabled( true );
                    menuInfo.setVisible(true);
                }
            }
        });

        spReasonChange.setAdapter( new ArrayAdapter(
                mContext,
                android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray( R.array.change_port_reasons ) ));

        spStatePortOrigin.setAdapter(new ArrayAdapter(
                mContext,
                android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray( R.array.state_port_origin_descriptions ) ));

        spReasonChange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the selected text itself, not its position.
                reasonChange = parent.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        spStatePortOrigin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the code at the same position in the codes array, so the descriptions
                // and codes arrays must have matching length and order. For example, position 1
                // selects codes[1].
                List<String> list = Arrays.asList( getResources().getStringArray( R.array.state_port_origin_codes ) );
                statePortOrigin = list.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        btnSelectPort.setOnClickListener( view -> changePort() );

    }

    private void getData() {
        // The progress dialog is dismissed at the start of the callback, whatever the status.
        showProgressDialog( "Consultando los puertos disponibles..." );
        new GetAvailablePortsTask( mContext, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String statusCode, Object result, String message) {
                dismissProgressDialog();
                // "0" carries the port list, "1" means no ports, and "-1" is an error with a
                // message. Any other status only dismisses the progress dialog.
                switch( statusCode ) {
                    case "0":
                        // Unchecked cast; the task is expected to return a List<PortItem> for
                        // status "0".
                        portsList = ( List<PortItem> ) result;
                        if( portsList != null ) {
                            // The spinner card is hidden when the list is empty.
                            cvSpinners.setVisibility( portsList.isEmpty() ? View.GONE : View.VISIBLE );
                            for (int i = 0; i < portsList.size(); i++) {
                                PortItem port = portsList.get(i);
                                View view = createNewItem( port, i );
                                rgPorts.addView( view );
                            }

                            // The showcase is shown only while the flag is false. It focuses on
                            // the info item's action view, and when dismissed it hides that item
                            // again until a port is selected.
                            if( !Hawk.get( "ShowPortDetailsShowCase", false ) ) {
                                ChangePortActivity act = (ChangePortActivity) getActivity();
                                if (act != null) {
                                    new FancyShowCaseView.Builder(act)
                                            .focusOn(menuInfo.getActionView())
                                            .title( "Seleccione una opci\u00f3n y presione aqu\u00ed para ver m\u00e1s informaci\u00f3n sobre el puerto seleccionado" )
                                            .titleStyle( R.style.FancyShowCaseView, Gravity.CENTER_VERTICAL )
                                            .backgroundColor( ContextCompat.getColor( mContext, R.color.information_color ) )
                                            .dismissListener( new DismissListener() {
                                                @Override
                                                public void onDismiss(String id) {
                                                    menuInfo.setVisible(false);
                                                }

                                                @Override
                                                public void onSkipped(String id) { }
                                            } )
                                            .build().show();

                                    // The flag is written only inside the non-null activity
                                    // branch, so if the activity is gone the showcase will be
                                    // tried again on a later load.
                                    Hawk.put( "ShowPortDetailsShowCase", true );
                                }
                            }
                        }

                        break;
                    case "1":
                        tvEmptyPortsList.setVisibility( View.VISIBLE );
                        btnSelectPort.setEnabled( false );
                        break;
                    case "-1":
                        Funciones.makeAlert( mContext, "Atenci\u00f3n", message, false )
                                .setPositiveButton(R.string.action_retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Retry calls getData again, which shows the progress
                                        // dialog and runs a new task.
                                        getData();
                                    }
                                })
                                .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Closing the alert finishes the hosting activity, leaving
                                        // the screen.
                                        ChangePortActivity act = (ChangePortActivity) getActivity();
                                        if( act != null ) {
                                            act.finish();
                                        }
                                    }
                                }).show();
                        break;
                }
            }
        }).execute( petition.getPetitionItem().getIdActivity() );
    }

    private View createNewItem( PortItem port, int i ) {
        RadioButton radioButton = new RadioButton( mContext );
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The id comes from the port id's hash code, which gives the group a checkedId that leads
        // back to this button.
        radioButton.setId( port.getPortId().hashCode() );
        radioButton.setPadding(Funciones.pxFromDp(mContext, 10), Funciones.pxFromDp(mContext, 8), 0, Funciones.pxFromDp(mContext, 8));
        // Even indexes get the divider background, so rows 0, 2, 4 and so on are shaded to
        // alternate with the plain rows.
        if (i % 2 == 0) {
            radioButton.setBackgroundResource(R.color.divider);
        }
        radioButton.setTextSize( TypedValue.COMPLEX_UNIT_SP, 15 );
        String colorPrimary = Funciones.intColorToHex( mContext, R.color.colorPrimary );
        // The bold header in the primary color is followed by the values joined with slashes. The
        // sub-rack value fills the Shelf column, and Html.fromHtml turns the markup into styled
        // text.
        radioButton.setText( Html.fromHtml(String.format( Locale.getDefault(),
                "<b><font color=\"%s\">Hostname / Rack / Shelf / Slot / Port</font></b><br/>%s /</b> %s / %s / %s / %s",
                colorPrimary,
                port.getHostname(),
                port.getRack(),
                port.getSubRack(),
                port.getSlot(),
                port.getPortNumber() )) );
        radioButton.setLayoutParams( params );
        return radioButton;
    }

    public void showProgressDialog(String msg) {
        progressDialog.setContent(  msg );
        // Not cancelable, so the user cannot dismiss it while a task is running.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing if the dialog was never created or is not showing, so it can be called more
        // than once.
        if( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_info, menu);
        menuInfo = menu.findItem(R.id.menu_info);
        // The item uses an ImageButton action view, so clicks are handled by this listener rather
        // than by onOptionsItemSelected.
        ImageButton imageButton = (ImageButton) menuInfo.getActionView();
        imageButton.setImageResource(R.drawable.ic_info);
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setPadding( 0, 0, Funciones.pxFromDp(mContext, 5), 0 );
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( selectedPortItem != null ) {
                    MdfItem mdf = selectedPortItem.getMdfItem();
                    StringBuilder strPort = new StringBuilder();
                    StringBuilder strMdf = new StringBuilder();
                    // The Port row passes true as the last row, so no trailing line breaks follow
                    // it. The MDF block below does the same with its last row.
                    strPort.append( getFormattedMdfRow( "Dslam Id", selectedPortItem.getDslamId(), false ) )
                            .append( getFormattedMdfRow( "Hostname", selectedPortItem.getHostname(), false ) )
                            .append( getFormattedMdfRow( "IP Address", selectedPortItem.getIpAddress(), false ) )
                            .append( getFormattedMdfRow( "Vendor", selectedPortItem.getVendor(), false ) )
                            .append( getFormattedMdfRow( "Model", selectedPortItem.getModel(), false ) )
                            .append( getFormattedMdfRow( "Port Id", selectedPortItem.getPortId(), false ) )
                            .append( getFormattedMdfRow( "Rack", selectedPortItem.getRack(), false ) )
                            .append( getFormattedMdfRow( "Sub Rack", selectedPortItem.getSubRack(), false ) )
                            .append( getFormattedMdfRow( "Slot", selectedPortItem.getSlot(), false ) )
                            .append( getFormattedMdfRow( "Sub Slot", selectedPortItem.getSubSlot(), false ) )
                            .append( getFormattedMdfRow( "Port", selectedPortItem.getPortNumber(), true ) );

                    // These rows come from the MdfItem attached to the selected port.
                    strMdf.append( getFormattedMdfRow( "Adsl Horizontal Connection Point", mdf.getAdslHorizontalConnectionPoint(), false ) )
                            .append( getFormattedMdfRow( "Adsl Vertical Connection Point", mdf.getAdslVerticalConnectionPoint(), false ) )
                            .append( getFormattedMdfRow( "Adsl Connection Point Possition", mdf.getAdslConnectionPointPossition(), false ) )
                            .append( getFormattedMdfRow( "Pots Horizontal Connection Point", mdf.getPotsHorizontalConnectionPoint(), false ) )
                            .append( getFormattedMdfRow( "Pots Vertical Connection Point", mdf.getPotsVerticalConnectionPoint(), false ) )
                            .append( getFormattedMdfRow( "Pots Connection Point Possition", mdf.getPotsConnectionPointPossition(), false ) )
                            .append( getFormattedMdfRow( "Mdf Reference Dealer", mdf.getMdfReferenceDealer(), false ) )
                            .append( getFormattedMdfRow( "Mdf Position Dealer", mdf.getMdfPositionDealer(), true ) );

                    // getFragmentManager can be null when the fragment is detached. Adding the
                    // transaction to the back stack lets Back close the dialog. The two HTML
                    // strings travel as the arguments "DetailsContentPort" and
                    // "DetailsContentMdf".
                    if( getFragmentManager() != null ) {
                        FullscreenDialogPortDetails dialogFragment = new FullscreenDialogPortDetails();
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction().addToBackStack(null);
                        Bundle args = new Bundle();
                        args.putString("DetailsContentPort", strPort.toString());
                        args.putString("DetailsContentMdf", strMdf.toString());
                        dialogFragment.setArguments(args);
                        dialogFragment.show(fragmentTransaction, "txn_tag");
                    }
                }
            }
        });

        // If the showcase was already seen, the item is hidden until a port is checked. On the
        // first run it stays visible so the showcase can focus on it.
        if( Hawk.get( "ShowPortDetailsShowCase", false ) ) {
            menuInfo.setVisible(false);
        }
    }

    /**
     * Builds one HTML row: a bold, colored label, a line break, then the value. For example,
     * "Rack" with value "3" becomes "<b><font color=\"C\">Rack:</font></b> <br/>3" with
     * "<br/><br/>" appended unless it is the last row, where C is the hex form of colorPrimary.
     */
    private String getFormattedMdfRow( String name, String value, boolean isLastRow ) {
        String colorPrimary = Funciones.intColorToHex( mContext, R.color.colorPrimary );
        String strRow = String.format(Locale.getDefault(), "<b><font color=\"%s\">%s:</font></b> <br/>%s", colorPrimary, name, value);
        return  !isLastRow ? strRow + "<br/><br/>" : strRow;
    }

    public void changePort() {
        showProgressDialog( "Consultando los puertos disponibles..." );
        ChangePortTask changePortTask = new ChangePortTask(mContext, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String statusCode, Object result, String message) {
                dismissProgressDialog();

                switch( statusCode ) {
                    // On success it shows a toast with the port number and closes the activity.
                    case "0":
                        Toasty.success( mContext, selectedPortItem.getPortNumber() ).show();
                        ChangePortActivity act = (ChangePortActivity) getActivity();
                        if( act != null ) {
                            act.finish();
                        }
                        break ;
                    case "-1":
                        // On "-1" the task's message is shown in a single-button alert, and the
                        // user stays on the list.
                        Funciones.makeAlertPositive( mContext, null, message, false, false ).show();
                        break;
                }
            }
        });

        // The task runs only when both the petition and its TOA item exist.
        if( petition != null ) {
            ToaPetitionItem toaPetitionItem = petition.getPetitionItem();
            if (toaPetitionItem != null) {
                // Arguments in order: activity id, selected port id, reason text, and origin-state
                // code.
                changePortTask.execute(toaPetitionItem.getIdActivity(), selectedPortItem.getPortId(), reasonChange, statePortOrigin);
            }
        }
    }
}
