/*
 * Shows WebPotenciaObject results as table rows in a RecyclerView. Each bind builds four
 * TextViews, the item name and three values cut from its ";"-separated value, and puts them into
 * the row's TableRow. The first three cells use a text colour fixed at construction from the theme
 * flag. The last cell has white text on a background taken from the item's colour string.
 */
package com.draritra.toolboxchile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.WebPotenciaObject;

import java.util.ArrayList;

public class ResultWebPotenciaAdapter extends RecyclerView.Adapter<ResultWebPotenciaAdapter.ViewHolder> {

    private ArrayList<WebPotenciaObject> data;
    private Context mContext;
    private int textColor;

    public ResultWebPotenciaAdapter(Context context, boolean isDarkTheme, ArrayList<WebPotenciaObject> data) {
        this.data = data;
        this.mContext = context;
        // The colour is white in dark theme and the secondary_text resource otherwise, resolved
        // once here in the constructor.
        this.textColor = isDarkTheme ? context.getResources().getColor(android.R.color.white) : context.getResources().getColor(R.color.secondary_text);
    }

    @NonNull
    @Override
    public ResultWebPotenciaAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_result_web_potencia,parent,false);

        return new ResultWebPotenciaAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ResultWebPotenciaAdapter.ViewHolder holder, int position) {
        WebPotenciaObject item = data.get(position);

        TextView colName = new TextView(mContext);
        colName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        colName.setTextColor(textColor);
        colName.setText(item.getName());
        colName.setGravity(Gravity.CENTER_HORIZONTAL);

        // The value needs three parts with a non-empty last one. "1;2;3" fills every cell, but
        // "1;2" or "1;2;" throws ArrayIndexOutOfBoundsException, because split drops trailing
        // empty strings.
        String values[] = item.getValue().split(";");
        String val1 = values[0];
        TextView colValue1 = new TextView(mContext);
        colValue1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        colValue1.setTextColor(textColor);
        colValue1.setText((val1 == null) ? "":val1);
        colValue1.setGravity(Gravity.CENTER_HORIZONTAL);

        String val2 = values[1];
        TextView colValue2 = new TextView(mContext);
        colValue2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        colValue2.setTextColor(textColor);
        colValue2.setText((val2 == null) ? "":val2);
        colValue2.setGravity(Gravity.CENTER_HORIZONTAL);

        String val3 = values[2];
        TextView colValue3 = new TextView(mContext);
        colValue3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        colValue3.setTextColor(Color.WHITE);
        colValue3.setText((val3 == null) ? "":val3);
        colValue3.setGravity(Gravity.CENTER_HORIZONTAL);
        // getColor must return a string that Color.parseColor accepts, such as "#FF0000", or it
        // throws IllegalArgumentException.
        colValue3.setBackgroundColor(Color.parseColor(item.getColor()));

        // A recycled holder still carries the previous item's cells, so the row is cleared before
        // the four new ones are added.
        holder.tableRow.removeAllViews();
        holder.tableRow.addView(colName);
        holder.tableRow.addView(colValue1);
        holder.tableRow.addView(colValue2);
        holder.tableRow.addView(colValue3);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder{
        public TableRow tableRow;

        public ViewHolder(View view){
            super(view);
            tableRow=view.findViewById(R.id.table_row_potencia);
        }
    }
}
