/*
 * Mutable holder for one floor's data: name, metres, material and a router flag kept as strings,
 * plus bedroom, bathroom and minimum-point counts as ints. No Gson annotations are present, so any
 * serializer would use the Java field names.
 */
package com.draritra.toolboxchile.wifidesign.objects;

public class PlantData {
    private String nombre;
    private String metros;
    private String material;
    /**
     * Kept as a String, not a boolean, so callers compare text values.
     */
    private String routerInstalled;
    /**
     * The three counts default to 0 until set, and the setters accept any int, negative included.
     */
    private int countDorm;
    private int countBath;
    private int minPoints;

    public String getRouterInstalled() {
        return routerInstalled;
    }

    public void setRouterInstalled(String routerInstalled) {
        this.routerInstalled = routerInstalled;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getMetros() {
        return metros;
    }

    public void setMetros(String metros) {
        this.metros = metros;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public int getCountDorm() {
        return countDorm;
    }

    public void setCountDorm(int countDorm) {
        this.countDorm = countDorm;
    }

    public int getCountBath() {
        return countBath;
    }

    public void setCountBath(int countBath) {
        this.countBath = countBath;
    }

    public int getMinPoints() {
        return minPoints;
    }

    public void setMinPoints(int minPoints) {
        this.minPoints = minPoints;
    }
}
