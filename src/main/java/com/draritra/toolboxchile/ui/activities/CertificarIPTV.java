package com.draritra.toolboxchile.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.ToaPetitionItem;
import com.draritra.toolboxchile.service.CoppergateTestService;
import com.draritra.toolboxchile.ui.fragments.CoppergateTestFragment;
import com.draritra.toolboxchile.ui.fragments.CoppergateTestResultsFragment;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.ThemeUtils;

/**
 * IPTV certification by the home-network (Coppergate/HPNA) test. Shows the test page, or the
 * results matrix when the extras carry "CoppergateTestResults" (the finished-test notification).
 * While this screen is in front, CoppergateTestService sends its results or error here by
 * broadcast (Hawk "CoppergateTestShowResults") instead of by notification.
 */
public class CertificarIPTV extends AppCompatActivity {

    private final BroadcastReceiver testReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("CoppergateTestResults")) {
                // The test is over: it is no longer in progress.
                Funciones.deleteStoredTags("CoppergateTestResults");
            }
            showTestPage(intent.getExtras());
            // The service clears the flag when it finishes; this screen is still in front.
            Hawk.put("CoppergateTestShowResults", true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificar_iptv);

        Toolbar toolbar = findViewById(R.id.certificarIptvToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Test de Coppergate");

        // The results are sent for the current petition: the one given, or on a new test the
        // selected order.
        Petition petition = (Petition) getIntent().getSerializableExtra("CurrentPetition");
        if (petition == null && !getIntent().hasExtra("CoppergateTestResults") && !getIntent().hasExtra("CoppergateTestError")) {
            Globales glob = (Globales) getApplicationContext();
            petition = new Petition(glob.getTechnicianName(), new ToaPetitionItem(glob.getIdActivity(),
                    glob.getToaNumber(), glob.getPhone(), "", "", "", "", ""), null);
        }
        if (petition != null) {
            Hawk.put("CurrentPetition", petition);
        }

        if (savedInstanceState == null) {
            showTestPage(getIntent().getExtras());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getExtras() != null) {
            showTestPage(intent.getExtras());
        }
    }

    /**
     * Results go on top of the test page, so leaving them returns to it.
     */
    private void showTestPage(Bundle extras) {
        boolean results = extras != null && extras.containsKey("CoppergateTestResults");
        Fragment fragment = results ? CoppergateTestResultsFragment.newInstance(extras) : CoppergateTestFragment.newInstance(extras);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.certificarIptvContainer, fragment);
        if (results && getSupportFragmentManager().findFragmentById(R.id.certificarIptvContainer) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Hawk.put("CoppergateTestShowResults", true);
        ContextCompat.registerReceiver(this, testReceiver, new IntentFilter(CoppergateTestService.BROADCAST_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Funciones.deleteStoredTags("CoppergateTestShowResults");
        unregisterReceiver(testReceiver);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
