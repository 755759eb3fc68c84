/*
 * An Apache HttpClient socket factory whose TLS sockets come from its own SSLContext, set up with
 * the platform's default trust managers and no client keys rather than the superclass's setup. The
 * layered createSocket wraps an existing connection and checks the host name with the inherited
 * verifier before returning it. The no-argument createSocket returns an unconnected socket from
 * the same context.
 */
package com.draritra.toolboxchile.utils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {
    /**
     * Assigned right after the superclass constructor returns and initialised later in the
     * constructor body, before either createSocket can use it.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");


    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The truststore argument goes only to the superclass; the sockets created below do not
        // use it.
        super(truststore);

        // Server certificates are validated against the system trust store
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);

        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // verify throws when the host name does not match, so the socket is returned only after
        // the check passes.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
