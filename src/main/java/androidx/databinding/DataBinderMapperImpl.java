// Stands in for the class the data-binding compiler generates for the app: DataBindingUtil's
// mapper from a layout to its binding class (package com.draritra.toolboxchile.databinding).
package androidx.databinding;

import android.view.View;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.databinding.ActivityMainBinding;
import com.draritra.toolboxchile.databinding.DialogOrdersMeuBinding;
import com.draritra.toolboxchile.databinding.LayoutListOrdersBinding;

/**
 * Matches the layout id against the app's three data-bound layouts one by one and returns a new
 * binding built over the given root view.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_main) {
            return new ActivityMainBinding(component, view);
        } else if (layoutId == R.layout.dialog_orders_meu) {
            return new DialogOrdersMeuBinding(component, view);
        } else if (layoutId == R.layout.layout_list_orders) {
            return new LayoutListOrdersBinding(component, view);
        }
        // Any other layout id returns null.
        return null;
    }

    /**
     * Layouts with several root views are not handled: every id returns null.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    /**
     * Returns 0 for every tag.
     */
    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    /**
     * Every BR id maps to null.
     */
    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
