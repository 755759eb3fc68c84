/*
 * Pages recommendation fragments in a ViewPager, one page per RecomendationData entry, titled
 * router, Wi-Fi repeater or cable repeater. Each page gets its entry, the shared measurement
 * strings and its position as arguments, plus the parent RecomendationFragment through its
 * constructor. getItemPosition returns POSITION_NONE for fragments the FragmentManager still
 * holds, so notifyDataSetChanged rebuilds those pages through getItem.
 */
package com.draritra.toolboxchile.wifidesign.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.draritra.toolboxchile.ui.heat_map.recomendation.RecomendationFragment;
import com.draritra.toolboxchile.ui.heat_map.recomendation.RecomendationPageFragment;
import com.draritra.toolboxchile.wifidesign.objects.RecomendationData;

import java.util.ArrayList;

public class RecomendationWifiPageAdapter extends FragmentStatePagerAdapter {

    /**
     * Titles are looked up by page position, so a fourth entry would index past the array and
     * throw.
     */
    private final String[] tabTitles = new String[]{"Router", "Rep. Wifi", "Rep. Cable"};
    private final ArrayList<RecomendationData> mData;
    private final String data, nombreMedicion, idOrden;
    private final RecomendationFragment frg;
    private final FragmentManager mFragmentManager;

    private RecomendationPageFragment fragment;

    public RecomendationWifiPageAdapter(FragmentManager mFragmentManager, ArrayList<RecomendationData> mData, String data, String nombreMedicion, String idOrden, RecomendationFragment frg) {
        super(mFragmentManager);
        this.mFragmentManager = mFragmentManager;
        this.mData = mData;
        this.data = data;
        this.nombreMedicion = nombreMedicion;
        this.idOrden = idOrden;
        this.frg = frg;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages.
        if (mData != null) {
            return mData.size();
        }
        return 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With a single recommendation the "Router" tab is skipped
        if (mData.size() == 1) {
            // Example: with one entry, page 0 is titled "Rep. Wifi"; with two entries, the pages
            // are "Router" and "Rep. Wifi".
            position++;
        }
        return tabTitles[position];
    }

    @Override
    public int getItemPosition(Object existingItem) {
        Fragment item = (Fragment) existingItem;
        // A copy is taken so that checking it does not touch the manager's own list.
        ArrayList<Fragment> fragments = new ArrayList<>(mFragmentManager.getFragments());
        if (fragments.contains(item)) {
            // POSITION_NONE makes the ViewPager destroy this page and request a new one from
            // getItem.
            return PagerAdapter.POSITION_NONE;
        } else {
            return PagerAdapter.POSITION_UNCHANGED;
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The field is overwritten on every call and keeps only the page created last.
        fragment = new RecomendationPageFragment(this.frg);


        if (mData != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("datos", mData.get(position));
            bundle.putString("data", data);
            bundle.putString("nombreMedicion", nombreMedicion);
            bundle.putString("idOrden", idOrden);
            bundle.putInt("position", position);
            fragment.setArguments(bundle);
        }

        return fragment;
    }

}
