/*
 * Runs the route screen: it applies the theme, sets up the toolbar, shows the technician name and
 * today's date, and places the petition list or details fragments in one container. A
 * "Contingency" value stored with Hawk turns the toolbar red and sets its title to "Contingencia".
 * The static `activity` field lets other code reach the running instance. `checkTimerPowerGps`
 * starts a repeating `PowerGpsTimerTask`, which `onDestroy` cancels. Back and up navigation pop
 * fragments until one entry is left, then close the screen.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.tasks.PowerGpsTimerTask;
import com.draritra.toolboxchile.ui.fragments.ToaPetitionDetailsFragment;
import com.draritra.toolboxchile.ui.fragments.ToaPetitionsListFragment;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.ThemeUtils;

import java.util.Timer;

public class RutaActivity extends AppCompatActivity {
    /**
     * Set to the current instance in onCreate, so a newer instance replaces an older one here.
     */
    public static RutaActivity activity;

    private TextView tvTechnicianName;
    private TextView tvDate;

    private Context mContext;

    private AlertDialog.Builder dialogBuilder;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // uses it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ruta);

        Toolbar toolbar = findViewById(R.id.rutaToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mContext = this;
        activity = this;

        // Hawk returns false when the "Contingency" key has never been stored.
        boolean isContingency = Hawk.get("Contingency", false);
        setToolbarState(isContingency);

        tvTechnicianName = findViewById(R.id.tv_technician_name);
        tvDate = findViewById(R.id.tv_date);

        dialogBuilder = new AlertDialog.Builder(mContext);

        tvDate.setText(Funciones.getCurrentDate(null));

        // With a "Petition" extra, the list is added first and the details go on top, so going
        // back from the details returns to the list. A recreated screen keeps its restored ones.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("Petition")) {
            Petition petition = (Petition) getIntent().getSerializableExtra("Petition");
            if (savedInstanceState == null) selectFragment(ToaPetitionsListFragment.newInstance(null));
            // A petition whose status id is "2" leaves only the list showing, and the technician
            // name is then not set.
            if (!petition.getPetitionItem().getStatusId().equals("2")) {
                Bundle bundle = new Bundle();
                setTechnicianName(petition.getTechnicianName());
                bundle.putSerializable("Petition", petition);
                if (savedInstanceState == null) selectFragment(ToaPetitionDetailsFragment.newInstance(bundle));
            }
        } else if (savedInstanceState == null) {
            selectFragment(ToaPetitionsListFragment.newInstance(null));
        }
    }

    /**
     * This only acts on true. Passing false does not undo an earlier red background or title.
     */
    public void setToolbarState(boolean isContingency) {
        if (getSupportActionBar() != null && isContingency) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.error_color)));
            getSupportActionBar().setTitle("Contingencia");
        }
    }

    public void setTechnicianName(String name) {
        tvTechnicianName.setText(name);
    }

    public String getTechnicianName(){
        return tvTechnicianName.getText().toString();
    }

    /**
     * The back stack name depends on the fragment type; any other type gets the app name string.
     * Every call adds an entry, so list plus details gives two entries, which onBackPressed relies
     * on.
     */
    public void selectFragment(Fragment fragment) {
        String nameFragment = getString(R.string.app_name);
        if (fragment instanceof ToaPetitionsListFragment){
            nameFragment = "PetitionsList";
        } else if (fragment instanceof ToaPetitionDetailsFragment){
            nameFragment = "PetitionDetails";
        }
        getSupportFragmentManager().beginTransaction().addToBackStack(nameFragment).replace(R.id.container, fragment).commit();
    }

    public void checkTimerPowerGps() {
        if (timer != null) timer.cancel();
        timer = new Timer();
        // The task runs at once (delay 0) and then every 3000 ms on the Timer's own thread. Each
        // call cancels the previous Timer and replaces it; onDestroy cancels the last one.
        timer.scheduleAtFixedRate(new PowerGpsTimerTask(this, dialogBuilder), 0, 3000);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // This pops only while more than one entry remains; back from the bottom entry closes
        // the screen.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1){
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (timer != null) timer.cancel();
        super.onDestroy();
    }
}
