/*
 * Lists manuals in a ListView, each row showing the manual's name with an icon picked from the
 * file extension of its URL. Tapping a row starts a DownloadManualTask with that URL. Items come
 * from the list given to the constructor, which getCount and getItem read directly.
 */
package com.draritra.toolboxchile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.ManualesData;
import com.draritra.toolboxchile.tasks.DownloadManualTask;

import java.util.List;

public class ManualesListViewAdapter extends ArrayAdapter<ManualesData> {

    private Context mContext;
    int Resource;
    private List<ManualesData> manualesList;

    public ManualesListViewAdapter(Context context, int resource, List<ManualesData> objects) {
        super(context, resource, objects);
        mContext = context;
        Resource = resource;
        manualesList = objects;
    }

    @Override
    public int getCount() {
        return manualesList.size();
    }

    @Override
    public ManualesData getItem(int position) {
        return manualesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View result;
        ViewHolder holder;
        final ManualesData data = getItem(position);

        if(convertView == null){
            result = inflater.inflate(R.layout.item_listview, parent, false);
            holder = new ViewHolder(result);
            result.setTag(holder);
            // The listener captures the item for this position, and a null item makes the tap do
            // nothing.
            result.setOnClickListener( v -> {
                if (data != null)
                    new DownloadManualTask(mContext).execute(data.getUrlManual());
            });
        } else{
            holder = (ViewHolder) convertView.getTag();
            result = inflater.inflate(R.layout.item_listview, parent, false);
            holder = new ViewHolder(result);
            result.setTag(holder);
            result.setOnClickListener( v -> {
                if (data != null)
                    new DownloadManualTask(mContext).execute(data.getUrlManual());
            });
        }

        if (data != null) {
            // This default icon covers any unmatched extension, including upper-case ones such as
            // "PDF", because the switch compares strings exactly. A URL without a dot gives
            // lastIndexOf -1, so substring(0) returns the whole URL and also ends up here.
            int idImg = android.R.drawable.ic_menu_close_clear_cancel;
            // The text after the last dot is compared: "manual.pdf" gives "pdf", "guia.docx" "docx".
            String ext = data.getUrlManual().substring(data.getUrlManual().lastIndexOf('.') + 1);
            switch (ext)
            {
                case "xls":
                    idImg = R.drawable.ic_excel;
                    break;
                case "doc":
                case "docx":
                    idImg = R.drawable.ic_word;
                    break;
                case "pdf":
                    idImg = R.drawable.ic_pdf;
                    break;
            }
            // The icon sits to the left of the text, with 20 px between them.
            holder.titulo.setCompoundDrawablesWithIntrinsicBounds(idImg, 0, 0,0);
            holder.titulo.setCompoundDrawablePadding(20);
            holder.titulo.setText(data.getNombreManual());
        }



        return result;
    }

    /**
     * Holds the title view, looked up once for each inflated row.
     */
    private class ViewHolder{
        private TextView titulo;
        public ViewHolder(View v){
            titulo = (TextView) v.findViewById(R.id.tvPregunta);
        }
    }
}
