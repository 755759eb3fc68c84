package com.draritra.toolboxchile.meu_customer.map;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Cliente HTTP del servicio de direcciones: descarga la respuesta JSON de una URL.
 */
public class MapHttpConnection {

    /**
     * GET of the URL; returns the body as text. A status other than 200 or a network failure
     * throws IOException.
     */
    public String readUr(String mapsApiDirectionsUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mapsApiDirectionsUrl).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + mapsApiDirectionsUrl);
            }
            StringBuilder data = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    data.append(line).append('\n');
                }
            }
            return data.toString();
        } finally {
            connection.disconnect();
        }
    }
}
