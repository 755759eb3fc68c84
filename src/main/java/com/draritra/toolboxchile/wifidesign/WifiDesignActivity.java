/*
 * Runs the Wi-Fi design screen. onCreate reads an optional order number and four signal-threshold
 * extras from the launching intent, then sets up the toolbar and navigation drawer. It also builds
 * the static vendor and scanner services, records 5 GHz support and the 2.4 GHz band in the
 * application-wide Globales object, registers a connectivity receiver and shows the
 * channel-selection fragment. The scanner is paused in onPause and resumed in onResume, and
 * onCreate always runs before the first onResume, so it exists by then. Back presses and the
 * shut-down drawer item both open a confirmation that finishes the activity, and onDestroy
 * unregisters the receiver.
 */
package com.draritra.toolboxchile.wifidesign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.MyLocationListener;
import com.draritra.toolboxchile.ui.seleccion_canal.SeleccionCanalFragment;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.toolboxchile.wifidesign.network.NetworkChangeReceiver;
import com.draritra.toolboxchile.wifidesign.utils.GlobalData;
import com.draritra.toolboxchile.wifidesign.wifi.model.VendorService;
import com.draritra.toolboxchile.wifidesign.wifi.model.VendorServiceFactory;
import com.draritra.toolboxchile.wifidesign.wifi.scanner.ScannerService;
import com.draritra.toolboxchile.wifidesign.wifi.scanner.ScannerServiceFactory;

public class WifiDesignActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private MyLocationListener myLocation;
    /**
     * The key serves both as the intent extra name and as the fragment argument name in
     * selectFragment; toaPetitionNumber stays null when the extra is absent.
     */
    String toaPetitionNumber, key_toaPetitionNumber = "toaPetitionNumber";
    /**
     * These are extra key names, not threshold values; onCreate reads all four together.
     */
    String lowDbm2_4 = "lowDbm2_4", mediumDbm2_4 = "mediumDbm2_4", lowDbm5_0 = "lowDbm5_0", mediumDbm5_0 = "mediumDbm5_0";

    DrawerLayout drawer;
    NavigationView navigationView;
    ActionBarDrawerToggle toggle;
    Toolbar toolbar;

    private Globales glob;

    public NetworkChangeReceiver networkChangeReceiver;

    /**
     * Passed empty to newInstance; selectFragment then calls setArguments with its own new bundle.
     */
    Bundle fragBundle = new Bundle();

    /**
     * Static, so every instance shares one pair; each onCreate overwrites both.
     */
    public static ScannerService scannerService;
    public static VendorService vendorService;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the inflated views pick up the
        // theme.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be Globales, otherwise it throws
        // ClassCastException.
        this.glob = (Globales) getApplicationContext();
        myLocation = new MyLocationListener(this);

        setContentView(R.layout.activity_wifidesign);

        if (getIntent().hasExtra(key_toaPetitionNumber)) {
            this.toaPetitionNumber = getIntent().getStringExtra(key_toaPetitionNumber);
        }
        // These four extras hold integer text when the caller has them (the main menu passes
        // Globales values nothing sets, so null); a non-numeric value makes Integer.parseInt throw.
        if (getIntent().getStringExtra(lowDbm2_4) != null) {
            // Only the low 2.4 GHz key is tested, so the other three must arrive with it; parseInt
            // of a missing one throws NumberFormatException.
            GlobalData.setLowSpeedPercentValue2_4ghz(Integer.parseInt(getIntent().getStringExtra(lowDbm2_4)));
            GlobalData.setMediumSpeedPercentValue2_4ghz(Integer.parseInt(getIntent().getStringExtra(mediumDbm2_4)));
            GlobalData.setLowSpeedPercentValue5ghz(Integer.parseInt(getIntent().getStringExtra(lowDbm5_0)));
            GlobalData.setMediumSpeedPercentValue5ghz(Integer.parseInt(getIntent().getStringExtra(mediumDbm5_0)));
        }

        // These lookups must come before initToolbar and the toggle, which both use the toolbar
        // and drawer.
        drawer = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbarWifiDesign);
        navigationView = findViewById(R.id.nav_view);
        initToolbar();

        // The toggle links the toolbar home button to the drawer; its icon state is synced later
        // in onPostCreate, after any saved state is restored.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        navigationView.setNavigationItemSelectedListener(this);

        vendorService = VendorServiceFactory.makeVendorService(getResources());

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The Handler is created on the main thread here, so it binds to the main looper.
        scannerService = ScannerServiceFactory.makeScannerService(wifiManager, new Handler());

        //5.0 GHz check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            glob.setBand5ghz(wifiManager.is5GHzBandSupported());
        }else{
            glob.setBand5ghz(false);
        }

        glob.setCertify(true);

        //registering network change listener
        registerReceiver();

        // Every creation resets the selected band to 2.4 GHz before the first fragment is shown.
        glob.setSelectedBand(getString(R.string.wifi_band_2ghz));
        selectFragment(SeleccionCanalFragment.newInstance(fragBundle), R.string.title_manuales);
    }

    private void registerReceiver() {
        // The receiver is kept in a field so onDestroy can unregister this same instance.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver(this, null);
        this.registerReceiver(networkChangeReceiver, intentFilter);
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toggle consumes the home-button tap to open or close the drawer; any other item goes
        // to the superclass.
        if (toggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, and only a back press with the drawer closed asks to
        // leave.
        if (this.drawer.isDrawerOpen(GravityCompat.START)) {
            this.drawer.closeDrawers();
        } else {
            goingBack();
        }
    }

    private void goingBack() {
        AlertDialog.Builder alert = Funciones.makeAlert(WifiDesignActivity.this, 0, R.string.back_to_main, false);
        // Only the positive button finishes the activity; the negative one just dismisses the
        // dialog.
        alert.setPositiveButton("Si, volver", (dialog, which) -> finish());
        alert.setNegativeButton("No", (dialog, which) -> dialog.dismiss());
        alert.create().show();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Only the shut-down item has its own action; every other item just hides the keyboard and
        // closes the drawer, and returning true marks it selected.
        switch (menuItem.getItemId()) {
            case R.id.nav_shut_down:
                goingBack();
                break;
        }

        hideSoftKeyboard(this);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void selectFragment(final Fragment selectedFragment, final int titleId) {
        setToolbarTitle(getString(titleId));

        // A new bundle replaces any arguments the fragment already had, and the coordinates are
        // the listener's values at the time of this call, stored as text.
        Bundle bundle = new Bundle();
        bundle.putString(key_toaPetitionNumber, this.toaPetitionNumber);
        bundle.putString("latitud", String.valueOf(myLocation.getLatitude()));
        bundle.putString("longitud", String.valueOf(myLocation.getLongitude()));
        selectedFragment.setArguments(bundle);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        fragTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // replace removes whatever fragment is in the container; the transaction is not added to
        // the back stack, so Back goes to the exit dialog instead of a previous fragment.
        fragTransaction.replace(R.id.wifidesign_fragment_place, selectedFragment);
        fragTransaction.commit();
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && inputMethodManager.isActive()) {
            // Without a focused view there is no window token to hide the keyboard from, so
            // nothing is done.
            if (activity.getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        activity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    public void setToolbarTitle(final String tittle) {
        this.toolbar.setTitle(tittle);
    }

    @Override
    protected void onPause() {
        // Scanning stops before super.onPause and starts after super.onResume, so it runs only
        // while the screen is in the foreground.
        scannerService.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();// Always call the superclass method first
        scannerService.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.networkChangeReceiver);
    }
}
