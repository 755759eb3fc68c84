/*
 * Supplies a ViewPager with one MainMenuFragment per MainMenuButtons entry, passing the entry as
 * the serializable "datos" argument. A null list gives zero pages.
 */
package com.draritra.toolboxchile.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.draritra.toolboxchile.objects.MainMenuButtons;
import com.draritra.toolboxchile.ui.fragments.MainMenuFragment;

import java.util.ArrayList;
import java.util.List;

public class MainMenuPagerAdapter extends FragmentStatePagerAdapter {

    private MainMenuFragment mainMenuFragment;
    private final FragmentManager mFragmentManager;
    private ArrayList<MainMenuButtons> mData;

    public MainMenuPagerAdapter(FragmentManager fm, ArrayList<MainMenuButtons> mData) {
        super(fm);
        mFragmentManager = fm;
        this.mData = mData;
    }

    /**
     * Each call builds a new fragment, and the field keeps only the most recent one.
     */
    @Override
    public Fragment getItem(int i) {
        mainMenuFragment = new MainMenuFragment();
        if (mData != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("datos",mData.get(i));
            mainMenuFragment.setArguments(bundle);
        }
        return mainMenuFragment;
    }

    /**
     * Any fragment the manager still holds is reported as POSITION_NONE. After
     * notifyDataSetChanged the pager therefore destroys those pages and rebuilds them from
     * getItem, which picks up changed data.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        Fragment fragment = (Fragment) object;
        List<Fragment> fragments = new ArrayList<>(mFragmentManager.getFragments());
        if (fragments.contains(fragment))
            return POSITION_NONE;
        else
            return POSITION_UNCHANGED;
    }

    @Override
    public int getCount() {
        if (mData != null) {
            return mData.size();
        }
        return 0;
    }

    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }
}
