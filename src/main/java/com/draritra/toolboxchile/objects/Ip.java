package com.draritra.toolboxchile.objects;

/**
 * Holds the client's public IP once it has been looked up; null until then.
 */
public class Ip {
    private String ip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
