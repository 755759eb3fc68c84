/*
 * Looks up the views of the activity_main layout once, when the binding is built, and keeps them
 * in final fields; the included app bar gets its own nested binding.
 */
package com.draritra.toolboxchile.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.drawerlayout.widget.DrawerLayout;

import com.draritra.toolboxchile.R;

/**
 * Views of layout activity_main: the drawer with the technician's orders and, included, the app
 * bar with the main menu pages (app_bar_main).
 */
public class ActivityMainBinding extends LayoutBinding {

    public final DrawerLayout drawerLayout;
    public final AppBarMainBinding appbarmain;
    public final LinearLayout navSettings;
    public final LinearLayout navExitApp;
    public final ListView navListView;
    public final TextView txtNoPetitions;

    public ActivityMainBinding(DataBindingComponent component, View root) {
        super(component, root);
        // findViewById returns null for an id that is not under root, so such a field stays null.
        drawerLayout = root.findViewById(R.id.drawer_layout);
        // The root of the include, found by id appbarmain, becomes the root view of the nested
        // binding.
        appbarmain = new AppBarMainBinding(component, root.findViewById(R.id.appbarmain));
        navSettings = root.findViewById(R.id.nav_settings);
        navExitApp = root.findViewById(R.id.nav_exit_app);
        navListView = root.findViewById(R.id.nav_list_view);
        txtNoPetitions = root.findViewById(R.id.txt_no_petitions);
    }
}
