package com.draritra.toolboxchile.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Base of the pagers whose pages read their content when they are created (a new step of the
 * certification brings new content). Only the visible page is resumed, and every page is built
 * again on notifyDataSetChanged, so no page keeps the content of an earlier step.
 */
public abstract class FragmentStatePagerAdapterCustom extends FragmentStatePagerAdapter {

    public FragmentStatePagerAdapterCustom(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
