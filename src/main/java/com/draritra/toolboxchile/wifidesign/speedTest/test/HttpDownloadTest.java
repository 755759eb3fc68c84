/*
 * Measures download throughput by fetching one fixed image, named by imageName and appended to the
 * base URL, and counting the bytes read. call() resets the counter and records the start time,
 * then reads the body in 10 KB chunks. After each chunk it updates a volatile instant rate that
 * another thread can poll. Reading stops at end of stream or once the elapsed time reaches the
 * timeout. It then stores the final rate over the whole run and sets finished, which start() and
 * its pollers rely on.
 */
package com.draritra.toolboxchile.wifidesign.speedTest.test;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Callable;

public class HttpDownloadTest implements Callable<Double>
{

    public String fileURL = "";
    long startTime = 0;
    long endTime = 0;
    double downloadElapsedTime = 0;
    int downloadedByte = 0;
    volatile double finalDownloadRate = 0;
    volatile boolean finished = false;
    HttpURLConnection httpConn = null;

    public double getInstantDownloadRate() {
        return instantDownloadRate;
    }

    /**
     * Rate in Mbit/s: bytes × 8 / ms gives kbit/s, and /1000 gives Mbit/s. For example, 1,250,000
     * bytes in 1000 ms gives 10,000 kbit/s, which is 10.0. A negative byte count yields 0.
     */
    public void setInstantDownloadRate(int downloadedByte, double downloadElapsedTime) {
        if(downloadedByte >= 0)
        {
            this.instantDownloadRate = round((downloadedByte * 8/ downloadElapsedTime)/1000, 2);
        }else{
            this.instantDownloadRate = 0;
        }
    }

    volatile double instantDownloadRate = 0;

    public double getFinalDownloadRate() {
        return finalDownloadRate;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Runs call() on its own thread, for callers that poll isFinished() and the rate getters.
     */
    public void start() {
        new Thread(() -> {
            try {
                call();
            } catch (Exception e) {
                finished = true;
            }
        }).start();
    }
    int timeout = 0;

    /**
     * The timeout is given in seconds and kept in milliseconds; the same value bounds connect,
     * read and the read loop.
     */
    public HttpDownloadTest(String fileURL, int timeout) {
        super();
        this.fileURL = fileURL;
        this.timeout = timeout*1000;
    }

    /**
     * new BigDecimal(double) throws on NaN or infinity, so a rate divided by 0 ms comes back as 0
     * rather than failing. Otherwise it rounds HALF_UP to the given places.
     */
    private double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        BigDecimal bd = null;

        try {
            bd = new BigDecimal(value);
        }catch(Exception e){

            return 0;
        }
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }
    public final static String imageName = "random4000x4000.jpg";
    @Override
    public Double call() throws Exception {
        // Both fields are reset here, so a second call() measures from scratch instead of adding
        // to the previous run.
        downloadedByte = 0;
        startTime = System.currentTimeMillis();
        try   {
            String fullURL = this.fileURL + this.imageName;

            URL url = new URL(fullURL);
            this.httpConn = (HttpURLConnection) url.openConnection();

            httpConn.setConnectTimeout(timeout);
            httpConn.setReadTimeout(timeout);



            int responseCode = this.httpConn.getResponseCode();

            // Any other status skips reading, so the final rate below is computed from 0 bytes.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                // opens input stream from the HTTP connection
                byte[] buffer = new byte[10240];
                InputStream inputStream = httpConn.getInputStream();

                int bytesRead = -1;

                while ((bytesRead = inputStream.read(buffer)) != -1) {

                    this.downloadedByte +=  bytesRead;
                    this.endTime = System.currentTimeMillis();
                    this.downloadElapsedTime = this.endTime - this.startTime;

                    setInstantDownloadRate(downloadedByte, this.downloadElapsedTime);

                    // The check runs only after a read returns, so a run can exceed the timeout by
                    // up to one read.
                    if(this.downloadElapsedTime >= timeout){
                        break;
                    }

                }


                inputStream.close();
            }
        }catch(SocketTimeoutException t){
            t.printStackTrace();
            this.finished = true;
            this.finalDownloadRate = 0;
            return this.finalDownloadRate;
        }catch (IOException io){
            io.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(this.httpConn != null){
                this.httpConn.disconnect();
            }
        }



        this.endTime = System.currentTimeMillis();
        this.downloadElapsedTime = this.endTime - this.startTime;
        // Uses the full time from before the connection opened, so connection setup lowers the
        // final rate.
        this.finalDownloadRate = round((downloadedByte * 8 / this.downloadElapsedTime) / 1000, 2);


        this.finished = true;
        return this.finalDownloadRate;
    }
}
