/*
 * Holds one Wi-Fi channel's strongest signal level and a count per access-point id, and turns
 * those counts into a score. sumarPuntoAcceso increments the count for an id.
 * calcularPuntuacionCanal averages count/(1+count) over ids 0 to max-1 and stores the result.
 * compareTo orders instances by channel number.
 */
package com.draritra.toolboxchile.wifidesign.objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ChannelPresentation implements Comparable<ChannelPresentation>, Serializable {

    protected int frecuencia;
    protected int numCanal;
    protected int intensidad;
    protected double puntuacionCanal;

    protected Map<Integer, Integer> puntosAcceso;

    public ChannelPresentation(int canal, double treshold) {
        this.numCanal = canal;
        this.intensidad = -100;
        puntosAcceso = new HashMap<>();
    }

    public void sumarPuntoAcceso(int id) {
        int cont;

        // The first sighting of an id stores 1, and each repeat adds one.
        if (puntosAcceso.get(id) == null){
            cont = 0;
        }else{
            cont = puntosAcceso.get(id);
        }

        this.puntosAcceso.put(id, cont+1);

    }

    /**
     * For max 4, with id 0 seen once and id 2 seen three times, the sum is 0.5 + 0.75 = 1.25 and
     * the score is 0.3125. Each term is below 1, so for a positive max the score stays in [0, 1).
     * Ids at or above max are ignored, and max 0 yields NaN from 0.0/0.
     */
    public double calcularPuntuacionCanal(int max) {

        double scoreSum = 0;

        for (int i=0; i<max;i++){
            if (puntosAcceso.get(i) != null && puntosAcceso.get(i) > 0){
                double count = puntosAcceso.get(i).doubleValue();
                scoreSum += count / (1 + count);
            }
        }

        setPuntuacionCanal(scoreSum/max);

        return getPuntuacionCanal();
    }

    public int getNumCanal() {
        return numCanal;
    }

    public int getIntensidad() {
        return intensidad;
    }

    public void setIntensidad(int intensidad) {
        this.intensidad = intensidad;
    }

    public double getPuntuacionCanal() {
        return puntuacionCanal;
    }

    public void setPuntuacionCanal(double puntuacionCanal) {
        this.puntuacionCanal = puntuacionCanal;
    }

    public Map<Integer, Integer> getPuntosAcceso() {
        return puntosAcceso;
    }

    @Override
    public String toString() {
        return "ChannelPresentation{" +
                "frecuencia=" + frecuencia +
                ", numCanal=" + numCanal +
                ", intensidad=" + intensidad +
                ", puntosAcceso=" + puntosAcceso +
                ", puntuacionCanal=" + puntuacionCanal +
                '}';
    }

    @Override
    public int compareTo(ChannelPresentation o) {
        return Integer.compare(this.getNumCanal(), o.getNumCanal());
    }
}
