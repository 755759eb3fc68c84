/*
 * Binds one order-list block. It is created once per included list, so several instances coexist
 * and each one sees only the views under its own root.
 */
package com.draritra.toolboxchile.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;

/**
 * Views of layout layout_list_orders: one group of orders with its title and count.
 */
public class LayoutListOrdersBinding extends LayoutBinding {

    public final LinearLayout llOrdenes;
    public final TextView txtTypeOrder;
    public final TextView txtCount;
    public final RecyclerView recyclerOrden;

    /**
     * root is the included block itself, not the whole dialog. A null root fails at the first
     * findViewById.
     */
    public LayoutListOrdersBinding(DataBindingComponent component, View root) {
        super(component, root);
        llOrdenes = root.findViewById(R.id.llOrdenes);
        txtTypeOrder = root.findViewById(R.id.txtTypeOrder);
        txtCount = root.findViewById(R.id.txtCount);
        recyclerOrden = root.findViewById(R.id.recyclerOrden);
    }
}
