/*
 * Measures upload throughput by sending repeated multipart POSTs whose payload size is tuned
 * between requests. Each request carries a zero-filled array of bytesLoad bytes, and uploadedByte
 * grows by every chunk written. After each request a PID-style term steers the next size toward sp
 * milliseconds per request. The load is clamped between MIN_LOAD and MAX_LOAD. The loop ends after
 * total elapsed time reaches the timeout, or after more than umbCountMin consecutive clamps to the
 * minimum. It also ends on a socket timeout, which reports 0. The first two exits store the final
 * rate and set finished.
 */
package com.draritra.toolboxchile.wifidesign.speedTest.test;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Callable;

public class HttpUploadTest
implements Callable<Double>
{

    public String fileURL = "";
    volatile long uploadedByte = 0;
    volatile boolean finished = false;
    double elapsedTime = 0;
    volatile double finalUploadRate = 0;
    long startTime = 0;
    long endTime = 0;
    long startTimeReq = 0;
    long endTimeReq = 0;
    /**
     * Consecutive requests clamped to MIN_LOAD that are tolerated before the test ends; umbCount
     * must exceed it, so six in a row stop the run.
     */
    int umbCountMin = 5;
    int kp = 50;
    int ki = 50;
    int kd = 50;

    /**
     * Target duration of one request in milliseconds; the controller sizes payloads so each POST
     * takes about this long.
     */
    long sp = 1000;
    long lastErr = 0;
    long errSum = 0;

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

    /**
     * MAX_LOAD is 1024 × 20480 = 20,971,520 bytes.
     */
    private final static int MAX_LOAD = (1024 * 20480); // 20 MB
    private final static int MIN_LOAD = 1024;

    /**
     * Each poll overwrites the shared elapsedTime with the time since start. The result is in
     * Mbit/s, as bytes × 8 / ms / 1000.
     */
    public double getInstantUploadRate() {

        if(uploadedByte >= 0) {
            this.elapsedTime = System.currentTimeMillis() - this.startTime;

            return round((uploadedByte * 8 / this.elapsedTime) / 1000, 2);
        }
        return 0;
    }


    public double getFinalUploadRate() {


        return finalUploadRate;
    }
    int timeout = 0;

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

    /**
     * Initial payload of 1 MiB. Every request replaces it with the size chosen by the controller.
     */
    int bytesLoad  = 1024*1024;
    public HttpUploadTest(String url, int timeout) {
        super();
        this.fileURL = url;
        this.timeout = timeout*1000;

    }
    @Override
    public Double call() throws Exception {
        URL url = new URL(fileURL);
        HttpURLConnection conn = null;


        this.uploadedByte = 0;

        this.startTime = System.currentTimeMillis();
        byte[] bytes = new byte[bytesLoad];

        // This is a static setting, so it affects every HttpURLConnection in the JVM, not just
        // this one.
        HttpURLConnection.setFollowRedirects(false);
        int umbCount = 0;
        // Keeps sending requests until the timeout elapses or the load stays at the minimum too long
        while(true) {
            conn = null;
            try {

                this.startTimeReq = System.currentTimeMillis();
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");

                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                String boundary = "---------------------------boundary" ;

                String tail =
                        "\r\n--" + boundary + "--\r\n" ;

                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + boundary);
                conn.setDoOutput(true);


                String metadataPart = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"metadata\"\r\n\r\n"
                        + "\r\n";

                String fileHeader1 = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"uploadfile\"; filename=\""
                        + "upload.txt" + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n"
                        + "Content-Transfer-Encoding: binary\r\n";



                // fileLength counts the tail as well as the payload. The total must match the
                // streamed bytes exactly, because fixed-length streaming mode rejects any other
                // count. writeBytes emits one byte per char, so String.length() equals the bytes
                // sent for these ASCII headers.
                long fileLength = bytes.length + tail.length() ;
                String fileHeader2 = "Content-length: " + fileLength + "\r\n";
                String fileHeader = fileHeader1 + fileHeader2 + "\r\n";
                String stringData = metadataPart + fileHeader;

                long requestLength = stringData.length() + fileLength;
                conn.setRequestProperty("Content-length", "" + requestLength);
                conn.setFixedLengthStreamingMode((int) requestLength);
                conn.connect();

                DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );
                dos.writeBytes(stringData);
                dos.flush();


                int maxBufferSize = 1024;
                byte[] mybuffer = new byte[ maxBufferSize ];


                ByteArrayInputStream content = new ByteArrayInputStream(bytes);
                int nread = -1 ;
                long reqElapsedTime = 0;
                long err = 0;
                double n = 0;
                int _newBytesLoad = 1;

                while( (nread = content.read(mybuffer)) != -1) {
                    // Write data out
                    dos.write( mybuffer, 0, nread );
                    dos.flush();
                    // uploadedByte counts only payload bytes, not headers or tail, and includes
                    // bytes from requests that later fail.
                    this.uploadedByte +=  nread;
                }

                this.endTimeReq = System.currentTimeMillis();
                reqElapsedTime = this.endTimeReq - this.startTimeReq;

                // PID controller adjusting the next request size towards the set point duration
                err = sp - reqElapsedTime;
                // errSum and lastErr are updated only after n is computed, so the integral and
                // derivative terms use earlier requests. Example from the first state (errSum 0,
                // lastErr 0) with a 1500 ms request: err = −500 and n = 50×−500 + 0 + 50×−500 =
                // −50,000. The next load is then 1,048,576 − 50,000 = 998,576 bytes.
                n = (kp*err) + (ki*errSum)+ (kd*(double)(err - lastErr));



                _newBytesLoad = bytesLoad + (int) n;
                String logStr = this.startTime + "," + kp + "," + ki + "," + kd + "," + this.endTimeReq + "," + this.startTimeReq + "," + reqElapsedTime +  "," +
                        sp+ "," +err+ "," + lastErr+ "," + errSum + "," +  (int) n;

                lastErr = err;
                errSum += err;

                logStr += "," + bytesLoad;

                // Only a clamp to the minimum advances umbCount; a clamp to the maximum or an
                // in-range size resets it to 0.
                if(_newBytesLoad < MIN_LOAD) {
                    bytesLoad = MIN_LOAD;
                    bytes = new byte[MIN_LOAD];
                    umbCount += 1;
                }else if(_newBytesLoad > MAX_LOAD){
                    bytesLoad = MAX_LOAD;
                    bytes = new byte[MAX_LOAD];
                    umbCount = 0;

                }else{
                    bytesLoad = _newBytesLoad;
                    bytes = new byte[_newBytesLoad];
                    umbCount = 0;

                }

                // This exit returns before the closing boundary is written and disconnects the
                // connection directly.
                if(umbCount > this.umbCountMin){
                    if(conn != null) {
                        conn.disconnect();
                    }
                    this.finished = true;

                    this.elapsedTime = System.currentTimeMillis() - this.startTime;
                    this.finalUploadRate = round((uploadedByte * 8 / this.elapsedTime) / 1000, 2);
                    return this.finalUploadRate;
                }

                dos.writeBytes(tail);
                dos.flush();
                dos.close();
                if(conn != null) {
                    conn.disconnect();
                }
            }catch(SocketTimeoutException t){
                t.printStackTrace();
                if(conn != null) {
                    conn.disconnect();
                }
                this.finished = true;
                this.finalUploadRate = 0;
                return this.finalUploadRate;
            }catch (IOException io){
                io.printStackTrace();
                if(conn != null) {
                    conn.disconnect();
                }
            }catch (Exception e){
                e.printStackTrace();
                if(conn != null) {
                    conn.disconnect();
                }
            }catch (Throwable t){
                if(conn != null) {
                    conn.disconnect();
                }
                throw t;
            }
            // Measured from the start of the whole test, not of this request, so the last request
            // may run past the timeout.
            if ((((double) System.currentTimeMillis() - this.startTime) >= timeout)) {

                this.finished = true;
                this.elapsedTime = System.currentTimeMillis() - this.startTime;
                this.finalUploadRate = round((uploadedByte * 8 / this.elapsedTime) / 1000, 2);
                return this.finalUploadRate;
            }
        }
    }
}
