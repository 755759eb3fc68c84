/*
 * Shows a terminal-box detail screen for the phone stored in the application object. On creation
 * it runs DCTButtonTask and, on a "0" result, draws the first bundle of the returned DCTResponse.
 * drawDct turns the IDENTIFICATION entries into label/value rows and copies the SUBELEMENT entries
 * into the shared pares list, which dibujarTabla reads by row index to build a table that scrolls
 * both ways. Tapping a selectable phone cell opens a dialog whose spinner sets estadoSeleccion.
 * Accepting calls updateApel, which joins the saved pair, state, selection, planta, disLocal and
 * identificador into one semicolon-separated request for UpdateApelTask.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.DCTResponse;
import com.draritra.toolboxchile.tasks.DCTButtonTask;
import com.draritra.toolboxchile.tasks.UpdateApelTask;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class CajaTerminalActivity extends AppCompatActivity {
    /**
     * Layout inflated once per IDENTIFICATION field; it supplies the textView1 label and the
     * textView2 value.
     */
    private final int linea = R.layout.layouttextotexto;
    /**
     * One string per SUBELEMENT entry, rebuilt by drawDct and read by dibujarTabla by row index,
     * so its size must match the nFilas passed to dibujarTabla.
     */
    private ArrayList<String> pares;
    /**
     * parActual and estadoActual are set in dibujarTabla from the row whose state value is "2",
     * and estadoSeleccion is set by the dialog spinner; updateApel sends all three.
     */
    private String parActual, estadoActual, estadoSeleccion;
    /**
     * When nonzero, dibujarTabla draws ESTADO cells with the search-button background.
     */
    private int tipoProcedimiento;
    private Context mContext;
    private Globales glob;
    private Toolbar toolbar;
    private LinearLayout llContent;
    private MaterialDialog progressDialog;
    /**
     * phone comes from Globales; planta, disLocal and identificador come from the drawn bundle.
     * updateApel sends all four.
     */
    private String phone, planta, disLocal, identificador;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before setContentView so the inflated layout uses the chosen theme.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caja_terminal);

        mContext = this;
        glob = (Globales) getApplicationContext();
        // Created once with empty content; showProgressDialog reuses it with a new message for
        // each request.
        progressDialog = Funciones.createProgressDialog(mContext, "");

        toolbar = findViewById(R.id.cajaToolbar);
        initToolbar();

        llContent = findViewById(R.id.llCajaContenido);

        phone = ((Globales) getApplicationContext()).getPhone();

        // Runs after phone is read, because the task is built with it.
        getDctInfo();
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(getString(R.string.title_caja_terminal));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void showProgressDialog(String message){
        progressDialog.setContent(message);
        // Not cancelable, so it stays up until a task callback calls dismissProgressDialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog(){
        // The null and isShowing checks let every callback call this whatever state the dialog is
        // in.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void getDctInfo() {
        showProgressDialog("Buscando información...\nEste proceso podría tardar unos segundos.");

        DCTButtonTask task = new DCTButtonTask(this, phone, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object obj, String message) {
                dismissProgressDialog();
                // "0" draws the data, "-1" offers a retry that calls getDctInfo again and so shows
                // the progress dialog again, and any other code shows a single-button alert with
                // the task's message.
                switch(result) {
                    case "0":
                        int procedimiento;
                        DCTResponse dctResponse = (DCTResponse) obj;

                        procedimiento = 0;
                        // Only the bundle at index 0 of the returned list is drawn.
                        Bundle bundle = dctResponse.getDctList().get(procedimiento);

                        // The response flag decides whether the button that opens DCTActivity is
                        // shown.
                        drawDct(bundle, dctResponse.isStateButtonsDCT());
                        break;
                    case "-1":
                        Funciones.makeAlert(mContext, "Atención", message, false)
                                .setPositiveButton(getString(R.string.action_retry), (dialog, which) -> {
                                    dialog.dismiss();
                                    getDctInfo();
                                })
                                .setNegativeButton(getString(R.string.action_close), (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                }).create().show();
                        break;
                    default:
                        Funciones.makeAlertPositive(mContext, "Atención", message, false, false).show();
                        break;
                }

            }
        });
        task.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow behaves like back; the item is still passed on to super.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the whole content from one bundle: it inflates dct_view, sets the DCT button's
     * visibility, adds one row per identification field and, when SUBELEMENT exists, saves the
     * request fields and appends the table from dibujarTabla. Clearing llContent first keeps a
     * redraw from stacking a second copy.
     */
    private void drawDct(Bundle detallePasos, boolean enableButton){
        // Limpiar pantalla
        llContent.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dct_view, null, false);
        LinearLayout containerDetalle = view.findViewById(R.id.dct_content);
        Button dctButton = view.findViewById(R.id.dct_button);
        dctButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent dctIntent = new Intent(mContext, DCTActivity.class);
                    startActivity(dctIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if(enableButton) dctButton.setVisibility(View.VISIBLE);
        else dctButton.setVisibility(View.GONE);

        LinearLayout containerBusqueda;

        ArrayList<String> identification = detallePasos.getStringArrayList("IDENTIFICATION");
        if (identification != null) {
            for (String str : identification) {
                // Each entry holds fields split on ";", and each field is "label&value". For
                // example, "A&1;B" gives the rows " A:  " / "1" and " B:  " / "---".
                String[] temporal = str.split(";");
                for (int i = 0; i < temporal.length; i++) {
                    String[] val = temporal[i].split("&");
                    // Si la tabla es Identificacion, cada estado se mostrara como tabla vertical
                    containerBusqueda = (LinearLayout) LayoutInflater.from(this).inflate(linea, null, false);
                    TextView txtVw = containerBusqueda.findViewById(R.id.textView1);
                    txtVw.setTextColor(Color.BLACK);
                    if (glob.isDarkTheme()) {
                        txtVw.setTextColor(Color.WHITE);
                    }
                    TextView txtVw2 = containerBusqueda.findViewById(R.id.textView2);
                    txtVw2.setTextColor(getResources().getColor(R.color.information_color));
                    if (glob.isDarkTheme()) {
                        txtVw2.setTextColor(getResources().getColor(R.color.information_color2));
                    }
                    txtVw.setText(" " + val[0] + ":  ");
                    // A field with no "&", or with nothing after it (split drops the trailing
                    // empty part), shows "---".
                    if (val.length == 1) {
                        txtVw2.setText("---");
                    } else {
                        txtVw2.setText(val[1]);
                    }

                    containerDetalle.addView(containerBusqueda);
                }
            }
        }

        // cellPadding is passed to dibujarTabla as the cell padding in pixels, not as a row count.
        int cellPadding = 1;
        // Stays 0 when there is no SUBELEMENT list, and then no table is added.
        int columnas = 0;

        ArrayList<String> subelement = detallePasos.getStringArrayList("SUBELEMENT");
        if(subelement != null) {
            // Recreated on every draw so rows from an earlier response are not kept.
            pares = new ArrayList<>();
            planta = detallePasos.getString("PLANTA");
            disLocal = detallePasos.getString("DISLOCAL");
            identificador = detallePasos.getString("ID");
            for (int i = 0; i < subelement.size(); i++) {
                // Split and rejoined with ";". Because split drops trailing empty fields,
                // "A/1;B/2;;" is stored as "A/1;B/2".
                String[] temporal = subelement.get(i).split(";");
                StringBuilder texto = new StringBuilder();
                // The field count of the header entry sets the column count of the whole table.
                if (i == 0) columnas = temporal.length;
                // Both branches rejoin the fields the same way; only the column count depends on
                // the first entry.
                if (i == 0) {
                    for (int k = 0; k < temporal.length; k++) {
                        if (k == 0)
                            texto.append(temporal[k]);
                        else
                            texto.append(";").append(temporal[k]);
                    }
                } else {
                    for (int k = 0; k < temporal.length; k++) {
                        if (k == 0)
                            texto.append(temporal[k]);
                        else
                            texto.append(";").append(temporal[k]);
                    }
                }
                pares.add(texto.toString());
            }
            // Si la tabla es Apel, cada resultado debe mostrarse como tabla horizontal
            containerDetalle.addView(dibujarTabla(cellPadding, subelement.size(), columnas, (glob.isDarkTheme() ? "#212121" : "#FFFFFF")));
        }

        llContent.addView(view);
    }

    /**
     * Nests a TableLayout in a HorizontalScrollView inside a NestedScrollView. Row 0 of pares is
     * the header: each "key/title" field shows its title, which is stored in titles. Every later
     * row is a list of "key/value" fields matched in order against those titles. For example, with
     * header "X/A;Y/B;Z/C;W/D" and row "A/1;C/3;D/4", column 0 shows "1", column 1 is blank
     * because B is not C, and column 2 shows "3".
     */
    public NestedScrollView dibujarTabla(int padding, int nFilas, int nColumnas, String backgroundColor) {
        NestedScrollView table = new NestedScrollView(mContext);
        HorizontalScrollView ss = new HorizontalScrollView(mContext);
        TableLayout tl = new TableLayout(this);
        String cellText;

        int top = Funciones.pxFromDp(mContext, 20);
        int bot = Funciones.pxFromDp(mContext, 10);
        table.setPadding(0, top, 0, bot);

        if (nFilas > 0 && nColumnas > 0) {
            ArrayList<String> titles = new ArrayList<>();
            String separador = ";";
            Boolean celda_selec = false;
            // Pixels allowed per character, one thirtieth of the display width. On a 1080 px
            // display this is 36, so a five-character value is 180 px wide.
            int charLength = getWindowManager().getDefaultDisplay().getWidth() / 30;
            TableRow tr;
            TextView txt = new TextView(this);
            RelativeLayout cell;
            for (int fila = 0; fila < nFilas; fila++) {
                // Index into this row's fields. It moves forward only when a field matches its
                // column, so a missing field leaves a blank cell and the same field is tried
                // against the next column.
                int contValue = 0;
                String[] token = pares.get(fila).split(separador);
                tr = new TableRow(this);
                for (int colum = 0; colum < nColumnas - 1; colum++) {
                    cell = new RelativeLayout(this);
                    // Cells get right padding only in the last column and bottom padding equal to
                    // the padding argument only in the last row; other rows get a fixed bottom
                    // padding of 10.
                    cell.setPadding(padding, padding, 0, 10);

                    if (colum == nColumnas - 1) {
                        cell.setPadding(padding, padding, padding, 0);
                    }
                    if (fila == nFilas - 1) {
                        cell.setPadding(padding, padding, 0, padding);

                        if (colum == nColumnas - 1) {
                            cell.setPadding(padding, padding, padding, padding);
                        }
                    }

                    txt = new TextView(this);
                    cell.setBackgroundColor(Color.parseColor(backgroundColor));

                    txt.setGravity(8);
                    txt.setPadding(2, 4, 2, 4);
                    txt.setTextColor(Color.BLACK);
                    if (glob.isDarkTheme()) {
                        txt.setTextColor(Color.WHITE);
                    }

                    // A header field without a "/" part shows "--".
                    cellText = "--";

                    if (fila == 0) {
                        if (token[colum].split("/").length > 1) {
                            cellText = token[colum].split("/")[1];
                        }
                        txt.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        if (glob.isDarkTheme()) {
                            txt.setTextColor(getResources().getColor(R.color.colorPrimary));
                        }
                        txt.setTextColor(Color.WHITE);
                        cell.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        if (glob.isDarkTheme()) {
                            cell.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        }
                        titles.add(cellText);

                        txt.setText(cellText);
                        // Width is the title length times charLength, so each column is sized by
                        // its own text.
                        txt.setWidth(cellText.length() * charLength);

                        cell.addView(txt);
                    } else {
                        txt.setTextColor(Color.BLACK);
                        if (glob.isDarkTheme()) {
                            txt.setTextColor(Color.WHITE);
                        }
                        txt.setBackgroundColor(Color.WHITE);
                        if (glob.isDarkTheme()) {
                            txt.setBackgroundColor(getResources().getColor(R.color.colorPrimaryOutside));
                        }

                        String[] arreglo = token[contValue].split("/");
                        cellText = "--";
                        String filtro = arreglo[0];
                        // A field without a value after "/" shows "--" but can still match by its
                        // key.
                        if (arreglo.length == 2) {
                            cellText = arreglo[1];
                        }
                        int ancho = cellText.length() * charLength;

                        // The column's header title must equal the field key before "/" for the
                        // value to be shown.
                        if (titles.get(colum).equals(filtro)) {
                            txt.setText(cellText);
                            contValue++;
                            if (filtro.equals("TELEFONO"))
                                txt.setWidth(charLength * 11);
                            else
                                txt.setWidth(ancho);
                        } else {
                            txt.setText("");
                            txt.setWidth(charLength);
                        }

                        if (filtro.compareTo("TELEFONO") == 0) {
                            // The row's state is the value of its last field. "2" marks the pair
                            // now assigned: the cell is highlighted, and the values of fields 0
                            // and 3 are saved for updateApel. Any other state makes the cell look
                            // like a button and flags it as clickable.
                            String estado = token[token.length - 1].split("/")[1];
                            if (estado.equals("2")) {
                                txt.setTextColor(getResources().getColor(R.color.information_color));
                                if (glob.isDarkTheme()) {
                                    txt.setTextColor(getResources().getColor(R.color.information_color2));
                                }

                                // Guardo datos para cambio de par
                                parActual = token[0].split("/")[1];
                                estadoActual = token[3].split("/")[1];
                            } else {
                                // Read and reset right after this block, so only this one cell
                                // gets a click listener.
                                celda_selec = true;
                                txt.setTextColor(Color.BLACK);
                                txt.setBackgroundResource(R.drawable.custom_button_search);
                            }
                        }

                        if (filtro.compareTo("ESTADO") == 0 && tipoProcedimiento != 0) {
                            txt.setTextColor(Color.BLACK);
                            txt.setBackgroundResource(R.drawable.custom_button_search);
                        }

                        cell.addView(txt);
                    }
                    if (celda_selec) {
                        celda_selec = false;
                        cell.setClickable(true);
                        // The listener captures this row's token array, so each dialog proposes
                        // its own row's pair.
                        cell.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                View dialogView = LayoutInflater.from(mContext).inflate(R.layout.view_cambio_parapel, null, false);

                                Spinner spEstados = dialogView.findViewById(R.id.estado_paresapel);
                                // The selected item's full text goes into estadoSeleccion;
                                // updateApel sends only the part before its first space.
                                String[] listItems = getResources().getStringArray(R.array.estados_paresapel);
                                ArrayAdapter<String> adapterStates = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, Arrays.asList(listItems)) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View view = super.getView(position, convertView, parent);
                                        TextView tv = (TextView) view;
                                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                                        tv.setPadding(5, 10, 5, 10);
                                        if (glob.isDarkTheme()) {
                                            tv.setTextColor(Color.WHITE);
                                        } else {
                                            tv.setTextColor(Color.BLACK);
                                        }
                                        return view;
                                    }
                                };
                                spEstados.setAdapter(adapterStates);
                                spEstados.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        estadoSeleccion = (String) parent.getSelectedItem();
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                });

                                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, (glob.isDarkTheme() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT));
                                dialog.setView(dialogView);
                                // The title names the currently assigned pair and the pair of the
                                // tapped row.
                                dialog.setTitle("Cambiando el par " + parActual + " por " + token[0].split("/")[1] + ":");
                                dialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A request is sent only when the tapped row's pair
                                        // differs from the one assigned now; otherwise an error
                                        // alert is shown.
                                        if (!token[0].split("/")[1].equals(parActual)) {
                                            String parNuevo = token[0].split("/")[1];
                                            String estNuevo = token[3].split("/")[1];
                                            updateApel(parNuevo);
                                        } else {
                                            Funciones.makeResultAlert(mContext, "Error\nPar actualmente asignado", false).show();
                                        }
                                    }
                                });
                                // The dialog can only be closed with its buttons.
                                dialog.setCancelable(false);
                                dialog.setNeutralButton("Cerrar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing!
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                    tr.addView(cell);
                }
                tl.addView(tr);
            }
        }
        ss.addView(tl);
        table.addView(ss);

        return table;
    }

    /**
     * Sends the pair change. With parActual "10", new pair "12", estadoActual "1" and selection "3
     * X", the parameters start "10;12;1;3;" and then add planta, disLocal and identificador. The
     * phone is passed separately as the first task argument. "0" shows an untitled alert with the
     * task message; any other result shows it under "Error".
     */
    private void updateApel(String parNuevo) {
        showProgressDialog("Enviando solicitud de accion...");

        UpdateApelTask task = new UpdateApelTask(mContext, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object obj, String message) {
                dismissProgressDialog();
                switch(result) {
                    case "0":
                        Funciones.makeAlertPositive(mContext, null, message, false, false).show();
                        break;
                    default:
                        Funciones.makeAlertPositive(mContext, "Error", message, false, false).show();
                        break;
                }

            }
        });
        String params = parActual+";"+parNuevo+";"+
                estadoActual+";"+
                estadoSeleccion.split(" ")[0]+";"+
                planta+";"+
                disLocal+";"+
                identificador;
        task.execute(phone, params);
    }
}
