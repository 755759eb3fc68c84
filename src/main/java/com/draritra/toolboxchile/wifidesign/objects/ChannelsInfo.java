package com.draritra.toolboxchile.wifidesign.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A detected network sent inside Channels: channel number and URL-encoded SSID.
 */
public class ChannelsInfo {

    @SerializedName("channel")
    @Expose
    private int channel;
    @SerializedName("ssid")
    @Expose
    private String ssid;

    public ChannelsInfo(int channel, String ssid) {
        this.channel = channel;
        this.ssid = ssid;
    }
}
