/*
 * Builds the topology view of a petition from the reply string passed in the RESULT extra, without
 * fetching anything. The parser turns the reply into one Bundle per resource. Each resource
 * becomes a button labelled with its VALUE, followed by a collapsed block of label/value rows
 * built from its IDENTIFICATION and SUBELEMENT lists. A reply that cannot be parsed is treated
 * like an empty one.
 */
package com.draritra.toolboxchile.ui.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.toolboxchile.utils.XMLParser;

import java.util.ArrayList;

/**
 * The selected order's resources (extra RESULT, the App.Resource reply) as one button per resource
 * that opens its identification rows ("label&value;..."), for the petition in extra NUMPET.
 */
public class VistaTopologica extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vista_topologica);

        Toolbar toolbar = findViewById(R.id.vistaTopologicaToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Vista Topológica " + getIntent().getStringExtra("NUMPET"));

        LinearLayout contenido = findViewById(R.id.contenido_vista_topologica);
        ArrayList<Bundle> resources = new ArrayList<>();
        // A parse failure leaves the list empty, so the screen shows the message below instead of
        // crashing.
        try {
            resources = XMLParser.getResourcesNew(getIntent().getStringExtra("RESULT"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resources.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("La petición no tiene recursos para mostrar");
            contenido.addView(empty);
        }
        for (Bundle resource : resources) {
            Button button = new Button(this);
            button.setText(resource.getString("VALUE"));
            LinearLayout rows = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.contenidolayout, contenido, false);
            // Identification items use '&' between label and value, while sub-elements use '/';
            // both separate items with ';'.
            addRows(rows, resource.getStringArrayList("IDENTIFICATION"), ";", "&");
            addRows(rows, resource.getStringArrayList("SUBELEMENT"), ";", "/");
            // Every block starts collapsed; its button shows or hides it.
            rows.setVisibility(View.GONE);
            // The lambda captures this resource's own rows, so each button toggles only its own
            // block.
            button.setOnClickListener(v -> rows.setVisibility(rows.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            contenido.addView(button);
            contenido.addView(rows);
        }
    }

    /** One label/value row per item; an item without a value shows "---". */
    private void addRows(LinearLayout rows, ArrayList<String> entries, String itemSeparator, String valueSeparator) {
        // A resource without this list adds no rows.
        if (entries == null) return;
        for (String entry : entries) {
            for (String item : entry.split(itemSeparator)) {
                // Limit 2 keeps any further separators in the value: "Puerto&3&A" gives label
                // "Puerto" and value "3&A", and "Puerto" alone gives value "---". An empty entry
                // still produces one row with an empty label.
                String[] info = item.split(valueSeparator, 2);
                View row = LayoutInflater.from(this).inflate(R.layout.layouttextotexto, rows, false);
                ((TextView) row.findViewById(R.id.textView1)).setText(" " + info[0] + ":  ");
                ((TextView) row.findViewById(R.id.textView2)).setText(info.length > 1 ? info[1] : "---");
                rows.addView(row);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
