// Stand-in for AndroidNetworkTools' subnet.Device (not served): one host found on the local network.
package com.stealthcopter.networktools.subnet;

public class Device {
    public String ip;
    public String hostname;
    public String mac;
}
