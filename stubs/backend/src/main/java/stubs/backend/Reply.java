// Stand-in for the operator's back-end services: a reply in the shape the app's XMLParser reads.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Map;

/**
 * Outer {@code <Response><Data><![CDATA[inner]]></Data></Response>} (XMLParser.getMNGData takes
 * the first child of the first Data); inner {@code <Response><Return><Code>…</Code><Description>
 * …</Description></Return>body</Response>}. No whitespace between elements anywhere: the app casts
 * every child node to Element.
 */
final class Reply {
    final String code;
    final String description;
    final String body;
    /** When set, the whole inner document in place of Response/Return/body (see document). */
    private String document;
    /** When set, the whole payload as is, not wrapped in XML (see raw). */
    private String raw;

    Reply(String code, String description, String body) {
        this.code = code;
        this.description = description;
        this.body = body;
    }

    static Reply ok(String body) {
        return new Reply("0", "OK", body);
    }

    static Reply error(String code, String description) {
        return new Reply(code, description, "");
    }

    /**
     * A reply whose inner document is given whole, for the app's parsers that walk a fixed path of
     * first children; code and description are only logged.
     */
    static Reply document(String code, String description, String document) {
        Reply reply = new Reply(code, description, "");
        reply.document = document;
        return reply;
    }

    /** A payload sent as is: the LIV flows services answer plain JSON. */
    static Reply raw(String code, String description, String payload) {
        Reply reply = new Reply(code, description, "");
        reply.raw = payload;
        return reply;
    }

    String toXml() {
        if (raw != null) return raw;
        // Text is escaped (">" too), so the inner document never contains "]]>".
        String inner = document != null ? document : "<Response><Return>" + el("Code", code)
                + el("Description", description) + "</Return>" + body + "</Response>";
        return "<Response><Data><![CDATA[" + inner + "]]></Data></Response>";
    }

    /** One element with escaped text. */
    static String el(String name, String text) {
        return "<" + name + ">" + escape(text == null ? "" : text) + "</" + name + ">";
    }

    /**
     * JSON data as elements: an object's members become child elements, an array under a name
     * repeats that element, a primitive is the text.
     */
    static String xml(JsonElement json) {
        StringBuilder out = new StringBuilder();
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : json.getAsJsonObject().entrySet()) {
                JsonArray items = member.getValue().isJsonArray() ? member.getValue().getAsJsonArray() : null;
                for (JsonElement item : items != null ? items : single(member.getValue())) {
                    out.append('<').append(member.getKey()).append('>').append(xml(item))
                            .append("</").append(member.getKey()).append('>');
                }
            }
        } else if (json.isJsonPrimitive()) {
            out.append(escape(json.getAsString()));
        }
        return out.toString();
    }

    private static JsonArray single(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
