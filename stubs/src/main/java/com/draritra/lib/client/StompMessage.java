// Stand-in for the STOMP client library (com.draritra.lib) that the app's build lacks.
package com.draritra.lib.client;

import com.draritra.lib.StompHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One STOMP 1.2 frame: command, headers and a text body. Frames travel as text, in the form
 * COMMAND\nkey:value\n...\n\nbody\0. Header keys and values are escaped (\\ \n \r \c) except on
 * CONNECT and CONNECTED frames, as STOMP 1.2 says.
 */
public class StompMessage {

    private final String command;
    private final List<StompHeader> headers;
    private final String payload;

    public StompMessage(String command, List<StompHeader> headers, String payload) {
        this.command = command;
        this.headers = headers == null ? Collections.<StompHeader>emptyList() : headers;
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * The value of the first header with this key, or null. A repeated header keeps its first
     * value, as STOMP 1.2 says.
     */
    public String findHeader(String key) {
        for (StompHeader header : headers) {
            if (header.getKey().equals(key)) {
                return header.getValue();
            }
        }
        return null;
    }

    String getCommand() {
        return command;
    }

    List<StompHeader> getHeaders() {
        return headers;
    }

    /**
     * The frame as sent on the wire, NUL terminator included.
     */
    public String compile() {
        boolean escape = !"CONNECT".equals(command) && !"CONNECTED".equals(command);
        StringBuilder frame = new StringBuilder(command).append('\n');
        for (StompHeader header : headers) {
            frame.append(escape ? escape(header.getKey()) : header.getKey()).append(':')
                    .append(escape ? escape(header.getValue()) : header.getValue()).append('\n');
        }
        frame.append('\n');
        if (payload != null) {
            frame.append(payload);
        }
        return frame.append('\0').toString();
    }

    /**
     * Reads one frame, given without its NUL terminator. Lines may end in \r\n.
     */
    public static StompMessage parse(String frame) {
        int[] pos = {0};
        String command = nextLine(frame, pos);
        boolean escaped = !"CONNECTED".equals(command) && !"CONNECT".equals(command);
        List<StompHeader> headers = new ArrayList<>();
        String line;
        while (pos[0] < frame.length() && !(line = nextLine(frame, pos)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String key = line.substring(0, colon);
                String value = line.substring(colon + 1);
                headers.add(escaped ? new StompHeader(unescape(key), unescape(value)) : new StompHeader(key, value));
            }
        }
        return new StompMessage(command, headers, frame.substring(pos[0]));
    }

    /** The line starting at pos[0], without its \n or \r\n; pos[0] moves past it. */
    private static String nextLine(String text, int[] pos) {
        int newline = text.indexOf('\n', pos[0]);
        int end = newline < 0 ? text.length() : newline;
        String line = text.substring(pos[0], end);
        pos[0] = newline < 0 ? text.length() : newline + 1;
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace(":", "\\c");
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                switch (next) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 'c': out.append(':'); break;
                    case '\\': out.append('\\'); break;
                    default: out.append(c).append(next); break;
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return "StompMessage{command=" + command + ", headers=" + headers + ", payload=" + payload + "}";
    }
}
