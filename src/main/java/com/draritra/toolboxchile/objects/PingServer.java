package com.draritra.toolboxchile.objects;

import java.util.List;

/**
 * A speed test host with its upload address, host info fields and measured average ping.
 */
public class PingServer {
    private String uploadAddr;
    private List<String> info;
    private double ping;

    public String getUploadAddr() {
        return uploadAddr;
    }

    public void setUploadAddr(String uploadAddr) {
        this.uploadAddr = uploadAddr;
    }

    public List<String> getInfo() {
        return info;
    }

    public void setInfo(List<String> info) {
        this.info = info;
    }

    public double getPing() {
        return ping;
    }

    public void setPing(double ping) {
        this.ping = ping;
    }
}
