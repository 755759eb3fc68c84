/*
 * Shows Notification items in a ListView, each with its message on one line, its date, and a
 * background that marks unread items. Tapping a row sets it to the normal background and opens
 * ExpandNotificationActivity with the message, id and read status as extras. The theme flag comes
 * from the application object, which the constructor casts to Globales.
 */
package com.draritra.toolboxchile.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.Notification;
import com.draritra.toolboxchile.ui.activities.ExpandNotificationActivity;

import java.util.List;

public class NotificationListAdapter extends ArrayAdapter<Notification> {

    private Context mContext;
    private List<Notification> notifications;
    private Globales glob;

    public NotificationListAdapter(Context context, int resource, List<Notification> objects) {
        super(context, resource, objects);
        mContext = context;
        notifications = objects;
        // The cast throws ClassCastException unless the app's Application class is Globales or a
        // subclass of it.
        glob = (Globales) context.getApplicationContext();
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Notification getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // The normal background follows the theme: a fixed dark colour in dark theme, white
        // otherwise. It is copied into the effectively final color so the click lambdas can use
        // it.
        int colorNormal;
        if (glob.isDarkTheme())
            colorNormal = Color.parseColor("#212121");
        else
            colorNormal = Color.WHITE;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View result;
        ViewHolder holder;
        final int color = colorNormal;

        // Both branches inflate a new row, and both listeners send the message, the notification
        // id and its read status.
        if(convertView == null){
            result = inflater.inflate(R.layout.item_listview, parent, false);
            holder = new ViewHolder(result);
            result.setTag(holder);
            result.setOnClickListener( v -> {
                String message = getItem(position).getMessage();
                // Setting the normal colour at once clears the unread shading before the activity
                // opens. The status extra is the wasRead value at the moment of the click.
                v.setBackgroundColor(color);
                Intent intent = new Intent(mContext, ExpandNotificationActivity.class).putExtra("contenido_notificacion",message).putExtra("id_notificacion",getItem(position).getIdNotification()).putExtra("status_notificacion",getItem(position).wasRead());
                mContext.startActivity(intent);
            });
        } else{
            holder = (ViewHolder) convertView.getTag();
            result = inflater.inflate(R.layout.item_listview, parent, false);
            holder = new ViewHolder(result);
            result.setTag(holder);
            result.setOnClickListener( v -> {
                String message = getItem(position).getMessage();
                v.setBackgroundColor(color);
                Intent intent = new Intent(mContext, ExpandNotificationActivity.class).putExtra("contenido_notificacion",getItem(position).getMessage()).putExtra("id_notificacion",getItem(position).getIdNotification()).putExtra("status_notificacion",getItem(position).wasRead());
                mContext.startActivity(intent);
            });
        }

        // Every row has its title cut to one line and its answer-count view hidden.
        final Notification notification = getItem(position);
        holder.titulo.setMaxLines(1);
        holder.titulo.setText(notification.getMessage());
        holder.fecha.setText(getItem(position).getDate());
        holder.cantResp.setVisibility(View.GONE);
        // Unread rows get the fixed colour "#E0E0E0" and read rows get the theme colour, so each
        // bind repaints the shade from wasRead.
        result.setBackgroundColor((!getItem(position).wasRead()) ? Color.parseColor("#E0E0E0") : (color));
        return result;
    }

    private class ViewHolder{
        private TextView titulo;
        private TextView usuario;
        private TextView fecha;
        private TextView cantResp;
        public ViewHolder(View v){
            titulo = (TextView) v.findViewById(R.id.tvPregunta);
            usuario = (TextView) v.findViewById(R.id.tvUsuario);
            fecha = (TextView) v.findViewById(R.id.tvFecha);
            cantResp = (TextView) v.findViewById(R.id.tvRespuestas);
        }
    }
}
