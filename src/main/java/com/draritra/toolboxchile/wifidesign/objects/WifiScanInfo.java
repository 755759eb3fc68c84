package com.draritra.toolboxchile.wifidesign.objects;

/**
 * A network seen in a Wi-Fi scan: channel, SSID, frequency (MHz) and level (dBm).
 */
public class WifiScanInfo implements Comparable<WifiScanInfo> {
    private int channel;
    private String ssid;
    private int frequency;
    private int level;

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Orders by channel number only, as ChannelPresentation does.
     */
    @Override
    public int compareTo(WifiScanInfo o) {
        return Integer.compare(this.channel, o.channel);
    }
}
