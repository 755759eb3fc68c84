/*
 * Gathers the data for one page of the main-menu grid: the buttons, the page number, item width, a
 * response string, the customer data and two certification string lists. It is Serializable so it
 * can be passed as a whole, and the DrawerLayout is left out of serialization.
 */
package com.draritra.toolboxchile.objects;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainMenuButtons implements Serializable {
    /**
     * Declared as a List, so serialization works only if the list passed in and every GridButton
     * in it are serializable.
     */
    private List<GridButton> mButtons;
    private int page;
    private int itemWidth;
    private String responseResouce;
    /**
     * DatosCliente must be serializable too, or writing this object throws
     * NotSerializableException.
     */
    private DatosCliente datosCliente;
    private ArrayList<String> listStringCertifications;
    private ArrayList<String> listStringCertificationsDE;
    /**
     * Transient, so Java serialization skips it. After deserializing the field is null and has to
     * be set again through setDrawer before use.
     */
    private transient DrawerLayout drawer;

    /**
     * Keeps each argument by reference, and the lists are not copied, so later changes to them
     * show up here.
     */
    public MainMenuButtons(List<GridButton> mButtons, int page, int itemWidth, String responseResouce,
                           DatosCliente datosCliente, ArrayList<String> listStringCertifications,
                           ArrayList<String> listStringCertificationsDE, DrawerLayout drawer) {
        this.mButtons = mButtons;
        this.page = page;
        this.itemWidth = itemWidth;
        this.responseResouce = responseResouce;
        this.datosCliente = datosCliente;
        this.listStringCertifications = listStringCertifications;
        this.listStringCertificationsDE = listStringCertificationsDE;
        this.drawer = drawer;
    }

    /**
     * Returns the same list that was stored, not a copy.
     */
    public List<GridButton> getmButtons() {
        return mButtons;
    }

    public void setmButtons(List<GridButton> mButtons) {
        this.mButtons = mButtons;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public String getResponseResouce() {
        return responseResouce;
    }

    public void setResponseResouce(String responseResouce) {
        this.responseResouce = responseResouce;
    }

    public DatosCliente getDatosCliente() {
        return datosCliente;
    }

    public void setDatosCliente(DatosCliente datosCliente) {
        this.datosCliente = datosCliente;
    }

    public ArrayList<String> getListStringCertifications() {
        return listStringCertifications;
    }

    public void setListStringCertifications(ArrayList<String> listStringCertifications) {
        this.listStringCertifications = listStringCertifications;
    }

    public ArrayList<String> getListStringCertificationsDE() {
        return listStringCertificationsDE;
    }

    public void setListStringCertificationsDE(ArrayList<String> listStringCertificationsDE) {
        this.listStringCertificationsDE = listStringCertificationsDE;
    }

    public DrawerLayout getDrawer() {
        return drawer;
    }

    public void setDrawer(DrawerLayout drawer) {
        this.drawer = drawer;
    }
}
