/*
 * Uploads data to a URL by HTTP POST in a loop on its own thread until a time limit passes. Each
 * completed upload's size is added to the shared static counter HttpUploadTest.uploadedKByte.
 * Every request sends the same 150 KB buffer over a new connection, and the elapsed time is
 * checked only after each request ends.
 */
package com.draritra.toolboxchile.speed_test.test;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Clase que envia bytes al servidor por un tiempo determinado
 */
class HandlerUpload extends Thread {
    /**
     * Test length in seconds; the constructor always overwrites the default of 10.
     */
    int timeout = 10; //tiempo de testeo en segundos
    URL               url;


    public HandlerUpload ( URL url, int timeout ) {
        this.url = url;
        this.timeout = timeout;
    }

    @Override
    public void run () {
        byte[] ramdom = new byte[ (int) ( 150 * 1024 ) ];
        long start = System.currentTimeMillis ();
        while ( true ) {
            HttpURLConnection httpCon = null;
            try {
                httpCon = (HttpURLConnection) url.openConnection ();
                httpCon.setDoOutput ( true );
                httpCon.setRequestMethod ( "POST" );
                httpCon.setRequestProperty ( "Connection", "Keep-Alive" );
                DataOutputStream out = new DataOutputStream ( httpCon.getOutputStream () );
                out.write ( ramdom, 0, ramdom.length );
                out.flush ();
                httpCon.getResponseCode ();
                // This line is reached only after getResponseCode returns, so a failed request
                // adds nothing; each success adds 153600 / 1024.00 = 150.0.
                HttpUploadTest.uploadedKByte += ramdom.length / 1024.00 ;

                out.close ();

            } catch ( Exception e ) {
                e.printStackTrace();

            } finally {
                if ( httpCon != null )
                    httpCon.disconnect ();
            }

            // Tiempo
            long duration = System.currentTimeMillis () - start;
            double sec = (double) ( duration / 1000.0 );
            // The check runs after a request, so a run can exceed timeout by up to one request's
            // duration; failed requests go straight back into the loop.
            if ( sec >= timeout )
                break;
        }
    }
}
