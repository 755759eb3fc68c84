package com.draritra.toolboxchile.speed_test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the speed-test server list on its own thread. The list is XML with one
 * {@code <server url lat lon name country cc sponsor id host/>} per host. Entry n of mapKey is the
 * server's upload address (url) and entry n of mapValue its other attributes in that order, so
 * index 6 is the host id and index 7 the host to ping. finished is set whether the read worked or
 * not; on failure both maps stay empty.
 */
public class GetSpeedTestHostsHandler extends Thread {

    private static final List<String> ATTRIBUTES = Arrays.asList("lat", "lon", "name", "country", "cc", "sponsor", "id", "host");

    private final HashMap<Integer, String> mapKey = new HashMap<>();
    private final HashMap<Integer, List<String>> mapValue = new HashMap<>();
    private final String url;
    private volatile boolean finished = false;

    public GetSpeedTestHostsHandler(String url) {
        this.url = url;
    }

    public HashMap<Integer, String> getMapKey() {
        return mapKey;
    }

    public HashMap<Integer, List<String>> getMapValue() {
        return mapValue;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = conn.getInputStream()) {
                    NodeList servers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                            .getElementsByTagName("server");
                    for (int i = 0; i < servers.getLength(); i++) {
                        Element server = (Element) servers.item(i);
                        List<String> info = new ArrayList<>();
                        for (String attribute : ATTRIBUTES) {
                            info.add(server.getAttribute(attribute));
                        }
                        mapKey.put(i, server.getAttribute("url"));
                        mapValue.put(i, info);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            finished = true;
        }
    }
}
