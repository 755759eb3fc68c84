/*
 * Lists notifications fetched by GetListNotifications. On create and on each refresh, a progress
 * dialog stays open while the task runs, and its callback branches on the result code. Code "0"
 * fills the ListView through NotificationListAdapter, and "-1" offers a retry or close. Any other
 * code shows the message and leaves the screen when it is accepted.
 */
package com.draritra.toolboxchile.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.NotificationListAdapter;
import com.draritra.toolboxchile.objects.Notification;
import com.draritra.toolboxchile.tasks.GetListNotifications;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.ThemeUtils;

import java.util.ArrayList;

public class NotificationsActivity extends AppCompatActivity {

    private ListView listView;
    private ArrayList<Notification> data;
    private ArrayAdapter<Notification> adapter;
    private Context mContext;
    private Globales glob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the layout inflates with it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Toolbar tb = (Toolbar) findViewById(R.id.notificationsToolbar);
        setSupportActionBar(tb);
        // Enables the toolbar's up arrow, which onSupportNavigateUp turns into a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mContext = this;
        glob = ((Globales)getApplicationContext());
        listView = (ListView)findViewById(R.id.list_item_notificaciones);
        getListNotifications();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actualizar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh){
            // The old list is detached before reloading, so stale items vanish while the new
            // request runs.
            listView.setAdapter(null);
            getListNotifications();
        }
        // Refresh is handled above, but the superclass result is still returned for every item.
        return super.onOptionsItemSelected(item);
    }

    private void getListNotifications( ){
        final MaterialDialog dialog = Funciones.createProgressDialog(mContext,"Buscando Notificaciones...");
        dialog.show();
        new GetListNotifications(mContext,(codigo, object, message) -> {
            // The progress dialog closes first, whatever code the task reports.
            if (dialog.isShowing())dialog.dismiss();
            switch (codigo){
                case "0":
                    // Code "0" carries an ArrayList of Notification in object; the cast relies on
                    // that.
                    data = (ArrayList<Notification>) object;
                    adapter = new NotificationListAdapter(mContext, R.layout.item_listview, data);
                    listView.setAdapter(adapter);
                    break;
                case "-1":
                    Funciones.makeAlert(mContext,"Atención",message,false)
                            .setPositiveButton(getString(R.string.action_retry), (d, w) -> {
                                d.dismiss();
                                getListNotifications();
                            })
                            .setNegativeButton(getString(R.string.action_close), (d,w) -> {
                                        d.dismiss();
                            }).create().show();
                    break;
                default:
                    Funciones.makeAlert(mContext,"Atención",message,false)
                            .setPositiveButton("Aceptar", (dialog1, which) -> {
                                // For any code other than "0" or "-1", accepting the alert closes
                                // this screen.
                                onBackPressed();
                                dialog1.dismiss();
                            }).show();
                    break;
            }
        }).execute();

    }
}
