/*
 * Holds references to the views of the app bar layout, each looked up once by id from the given
 * root, so callers reach them as final fields instead of repeating findViewById. The class adds no
 * binding logic of its own, because LayoutBinding supplies the empty data-binding behaviour.
 */
package com.draritra.toolboxchile.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.viewpager.widget.ViewPager;

import com.draritra.toolboxchile.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Views of layout app_bar_main (included in activity_main): toolbar, dark-mode switch, the
 * technician's name and the main menu pages with their tabs.
 */
public class AppBarMainBinding extends LayoutBinding {

    public final Toolbar toolbar;
    public final TabLayout tabLayout;
    public final ViewPager vpMainMenuPager;
    public final SwitchCompat switchDarkMode;
    public final TextView txtNombreTecnico;

    public AppBarMainBinding(DataBindingComponent component, View root) {
        super(component, root);
        // Lookups search only the subtree under root, so root must contain these ids. Any id that
        // is absent leaves its field null rather than failing here.
        toolbar = root.findViewById(R.id.toolbar);
        tabLayout = root.findViewById(R.id.tab_layout);
        vpMainMenuPager = root.findViewById(R.id.vp_main_menu_pager);
        switchDarkMode = root.findViewById(R.id.switch_dark_mode);
        txtNombreTecnico = root.findViewById(R.id.txt_nombre_tecnico);
    }
}
