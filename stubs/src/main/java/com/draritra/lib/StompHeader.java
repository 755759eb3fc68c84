// Stand-in for the STOMP client library (com.draritra.lib) that the app's build lacks.
package com.draritra.lib;

/**
 * One STOMP frame header, kept unescaped.
 */
public class StompHeader {

    private final String key;
    private final String value;

    public StompHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + ":" + value;
    }
}
