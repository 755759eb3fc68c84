package com.draritra.toolboxchile.daemon;

import java.nio.charset.Charset;

/**
 * Cifrado del contenido de los TAG NFC (ARCFOUR). Es un cifrado de flujo: cada byte se cifra en
 * su posicion y el largo no cambia, que es lo que NFCManager necesita, pues escribe el texto
 * cifrado pagina a pagina, rellena con espacios sin cifrar y al leer descifra el bloque completo,
 * del que solo se usa el texto hasta el primer '#'.
 */
public class Criptonita {

    // The operator's key is not in the project's code: with this one, tags written by this build
    // read back in it, but tags written by the operator's app do not.
    private static final byte[] KEY = "toolboxchile".getBytes(Charset.forName("US-ASCII"));

    public static byte[] encryptArc(byte[] data) {
        return arc(data);
    }

    public static byte[] decyptArc(byte[] data) {
        return arc(data);
    }

    /** ARCFOUR: cifrar y descifrar son la misma operacion. */
    private static byte[] arc(byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (KEY[i % KEY.length] & 0xFF)) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return out;
    }
}
