/*
 * Measures round-trip time by running the system ping command and parsing its output line by line.
 * Each reply line that contains icmp_seq and a time= value updates the volatile instant RTT. The
 * "rtt " summary line yields the average and ends the reading. finished is set after the process
 * exits, or after any exception. As a Thread, the caller starts it and polls the getters.
 */
package com.draritra.toolboxchile.wifidesign.speedTest.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingTest extends Thread {


    HashMap<String,Object> result = new HashMap<String,Object>();
    String server = "";
    volatile double instantRtt = 0;
    volatile double avgRtt = 0;
    volatile boolean finished = false;
    boolean started = false;
    float umbralPorcentaje = 0.25f;
    int count = 0;

    public double getAvgRtt() {

        return avgRtt;
    }

    public double getInstantRtt() {

        return instantRtt;
    }


    public boolean isFinished() {
        return finished;
    }


    public PingTest(String server, int count){

        this.server = server;
        this.count = count;

    }

    @Override
    public void run()  {
        final String regRtt = "^.*\\s([0-9\\.]+\\/[0-9\\.]+\\/[0-9\\.]+\\/[0-9\\.]+)\\s.*$";
        // Captures only the digits right after "time=", so "time=12.7 ms" yields 12.
        final String regTime = "^.*time=([0-9]+).*$";
        List<Integer> rttList = new ArrayList<Integer>();
        try {
            ProcessBuilder p = new ProcessBuilder("ping", "-c " + count, this.server);
            // Stderr is merged into stdout, so error text from ping is read by the same loop and
            // ignored unless it matches.
            p.redirectErrorStream(true);


            Process process = p.start();
            String line = "";

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = reader.readLine()) != null) {
                if (line.contains("icmp_seq")){
                    Pattern pattern = Pattern.compile(regTime);
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        Integer number = Integer.valueOf(matcher.group((1)));

                        this.instantRtt = number.doubleValue();

                        rttList.add(number);
                    }

                }
                if(line.startsWith("rtt ")){

                    Pattern pattern = Pattern.compile(regRtt);
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        // The summary holds four slash-separated values, for example
                        // 10.1/12.3/15.0/1.2.
                        String[] vals = matcher.group(1).split("/");
                        // The second of the four fields, the average, is stored.
                        this.avgRtt = Double.parseDouble(vals[1]);
                    }
                    // Reading stops at the summary even when its pattern does not match, so avgRtt
                    // then stays 0.
                    break;
                }


            }


            process.waitFor();

            reader.close();
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Set outside the try, so pollers see completion even after a failed start or parse.
        this.finished=true;
    }
}
