/*
 * Collects the views of the orders dialog. The started-order views are resolved directly by id.
 * Each of the two included order lists is wrapped in its own LayoutListOrdersBinding, and callers
 * reach that list's title, count and recycler through the nested binding.
 */
package com.draritra.toolboxchile.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.draritra.toolboxchile.R;

/**
 * Views of layout dialog_orders_meu: the started order, and the pending and unscheduled order
 * lists (each a layout_list_orders).
 */
public class DialogOrdersMeuBinding extends LayoutBinding {

    public final LinearLayout llStartedOrder;
    public final LinearLayout llColorOrden;
    public final TextView txtItemNumeroOrden;
    public final LayoutListOrdersBinding listOrdenesPendientes;
    public final LayoutListOrdersBinding listOrdenesNoProgramadas;

    public DialogOrdersMeuBinding(DataBindingComponent component, View root) {
        super(component, root);
        llStartedOrder = root.findViewById(R.id.llStartedOrder);
        llColorOrden = root.findViewById(R.id.llColorOrden);
        txtItemNumeroOrden = root.findViewById(R.id.txtItemNumeroOrden);
        // Each include is found by its own id and then searched only inside its own subtree, so
        // the pending and unscheduled lists can reuse the same inner ids without clashing. If an
        // include id were missing, the nested constructor would call findViewById on null and
        // throw NullPointerException.
        listOrdenesPendientes = new LayoutListOrdersBinding(component, root.findViewById(R.id.listOrdenesPendientes));
        listOrdenesNoProgramadas = new LayoutListOrdersBinding(component, root.findViewById(R.id.listOrdenesNoProgramadas));
    }
}
