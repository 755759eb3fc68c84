/*
 * Tallies scanned access points and signal levels per Wi-Fi channel, then picks the channels whose
 * score falls below a threshold. The constructor creates one ChannelPresentation per channel
 * number in totalCanales. Callers then feed addAccessPoint and addlevel for each scan entry, and
 * finally call evaluateChannels, which fills canalesRecomendados.
 */
package com.draritra.toolboxchile.wifidesign.objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelManager {

    protected Map<Integer, ChannelPresentation> listaCanales = new HashMap<>();
    protected int maxChannel = 1;
    protected String canalesRecomendados = "";
    protected int totalAccesos = 0;
    protected List<Integer> totalCanales = new ArrayList<>(Arrays.asList(1,2,3,4,5,6,7,8,9,10,11,12,13,36,40,44,48,52,56,60,64,100,104,108,112,116,120,124,128,132,136,140,144,149,153,157,161,165));

    private double treshold;
    private double mindBm;
    private static int MAX_CHANNEL = 165;


    public ChannelManager (double treshold, double mindBm) {
        this.treshold = treshold;
        this.mindBm = mindBm;
        generateChannels();
    }

    private void generateChannels() {

        for (Integer i : this.totalCanales) {
            listaCanales.put(i, new ChannelPresentation(i, treshold));
        }
    }

    public void setTotalAccesos(int total) {
        this.totalAccesos = total;
    }

    /**
     * Channels above 165 skip the per-channel tally but still count toward totalAccesos and can
     * raise maxChannel. A channel at or below 165 must be a key in listaCanales.
     */
    public void addAccessPoint(int canal , int id) {

        if(canal <= MAX_CHANNEL) {
            listaCanales.get(canal).sumarPuntoAcceso(id);
        }

        this.totalAccesos += 1;

        if (canal > maxChannel) {
            maxChannel = canal;
        }
    }

    /**
     * Keeps the strongest reading per channel; because each channel starts at -100, any higher
     * value replaces it.
     */
    public void addlevel(int canal, int intensidad) {
        if (listaCanales.get(canal).getIntensidad() < intensidad) {
            listaCanales.get(canal).setIntensidad(intensidad);
        }
    }

    public boolean retainKnownChannels() {
       return listaCanales.keySet().retainAll(totalCanales);
    }

    /**
     * Appends "N/" for each qualifying channel in HashMap order, not numeric order. The string is
     * never cleared, so a second call repeats entries.
     */
    public void evaluateChannels(int max) {
        for (Map.Entry<Integer, ChannelPresentation> entry:listaCanales.entrySet()) {
            if (entry.getValue().calcularPuntuacionCanal(max) < treshold) {
                canalesRecomendados += entry.getValue().numCanal + "/";
            }
        }
    }

    public boolean adHocSignalStrength(int intensidad) {
        return intensidad > mindBm;
    }

    public Map<Integer, ChannelPresentation> getListaCanales() {
        return listaCanales;
    }

    public String getCanalesRecomendados() {
        return canalesRecomendados;
    }

    public int getTotalAccesos(){
        return totalAccesos;
    }

}
