/*
 * Binds a list of devices found on the network to RecyclerView rows showing name, IP and MAC. A
 * hostname that is itself an IPv4 address is replaced by a numbered label, and a null MAC by a
 * fixed text. The list is held by reference, so the caller's changes show after a notify call.
 */
package com.draritra.toolboxchile.wifidesign.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.stealthcopter.networktools.subnet.Device;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    private ArrayList<Device> dataSet;
    private int itemLayout;

    public DeviceListAdapter(int itemLayout, ArrayList<Device> dataSet) {
        this.itemLayout = itemLayout;
        this.dataSet = dataSet;
    }

    @Override
    public DeviceListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new DeviceListAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Device deviceAdd = dataSet.get(position);
        String name = deviceAdd.hostname;
        if (isIP(name)) {
            name = "Dispositivo " + (position + 1);
        }
        holder.nameDevice.setText(name);
        holder.ipDevice.setText(deviceAdd.ip);
        holder.macDevice.setText(deviceAdd.mac != null ? deviceAdd.mac : "Sin MAC");
    }

    public static Boolean isIP(String ip) {
        Boolean isIp = false;
        String pattern= "^((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}$";
        if (ip != null && !ip.isEmpty()) {
            // Create a Pattern object
            Pattern r = Pattern.compile(pattern);
            // Now create matcher object.
            Matcher m = r.matcher(ip);
            isIp = m.matches();
        }
        return isIp;
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameDevice, ipDevice, macDevice;

        public ViewHolder(View itemView) {
            super(itemView);

            nameDevice = itemView.findViewById(R.id.nameDevice);
            ipDevice = itemView.findViewById(R.id.ipDevice);
            macDevice = itemView.findViewById(R.id.macDevice);
        }
    }

}
