/*
 * Array adapter that shows LivDetail rows (id, type label and send date) in a list. Each row view
 * is inflated and filled once per position, then kept in a map supplied by the caller, and later
 * requests return that stored view.
 */
package com.draritra.toolboxchile.liv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.liv.model.LivDetail;

import java.util.List;
import java.util.Map;

public class ListLivAdapter extends ArrayAdapter<LivDetail> {
    private Context mContext;
    private List<LivDetail> resultsList;
    /**
     * Owned by the caller and keyed by list position; it keeps the filled row for each position
     * across getView calls and across adapters that share the same map.
     */
    private Map<Integer, View> globalListViews;
    public ListLivAdapter(@NonNull Context context, int resource, List<LivDetail> resultsList, Map<Integer, View> globalListViews) {
        super(context, resource, resultsList);
        mContext = context;
        this.resultsList = resultsList;
        this.globalListViews = globalListViews;
    }

    @Override
    public int getCount() {
        return resultsList.size();
    }

    @Override
    public LivDetail getItem(int position) {
        return resultsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it no longer matches the same item once the list is
        // reordered or shrinks.
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = null;
        // convertView is ignored. A row is built only the first time its position is requested, so
        // any later change to the item at a cached position stays unseen until the caller clears
        // that map entry.
        if (!globalListViews.containsKey(position)){
            view = LayoutInflater.from(getContext()).inflate(R.layout.liv_explist_item, parent, false);
            globalListViews.put(position,view);
            LivDetail livHistory = getItem(position);
            TextView lblId = (TextView) view.findViewById(R.id.lblId);
            TextView lblTipo = (TextView) view.findViewById(R.id.lblTipo);
            TextView lblHora = (TextView) view.findViewById(R.id.lblHora);

            lblId.setText(livHistory.getIdlivapp());
            // With no attached response the detail's own type string is shown; otherwise the
            // response's tipo name is shown.
            if (livHistory.getResponse() == null){
                lblTipo.setText(livHistory.getType());
            }else {
                lblTipo.setText(livHistory.getResponse().getTipoName());
            }
            lblHora.setText(livHistory.getDatesend());

        }else {
            view = globalListViews.get(position);
        }
        return view;
    }
}
