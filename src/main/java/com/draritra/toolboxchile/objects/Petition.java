/*
 * Wraps a petition: the technician's name, one ToaPetitionItem, its list of ToaPetitionDetails and
 * a contingency flag. It is Serializable, so the item class and every element in the details list
 * must be serializable as well.
 */
package com.draritra.toolboxchile.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class Petition implements Serializable {
    private String technicianName;
    private ToaPetitionItem petitionItem;
    /**
     * Held by reference and not copied, so changes made through the getter affect this petition.
     */
    private ArrayList<ToaPetitionDetails> petitionDetails;
    private boolean isContingency;

    /**
     * The three-argument form sets isContingency to false. The four-argument form lets the caller
     * choose.
     */
    public Petition(String technicianName, ToaPetitionItem petitionItem, ArrayList<ToaPetitionDetails> petitionDetails) {
        this.technicianName = technicianName;
        this.petitionItem = petitionItem;
        this.petitionDetails = petitionDetails;
        this.isContingency = false;
    }

    public Petition(String technicianName, ToaPetitionItem petitionItem, ArrayList<ToaPetitionDetails> petitionDetails, boolean isContingency) {
        this.technicianName = technicianName;
        this.petitionItem = petitionItem;
        this.petitionDetails = petitionDetails;
        this.isContingency = isContingency;
    }

    public String getTechnicianName() {
        return technicianName;
    }

    public void setTechnicianName(String technicianName) {
        this.technicianName = technicianName;
    }

    public ToaPetitionItem getPetitionItem() {
        return petitionItem;
    }

    public void setPetitionItem(ToaPetitionItem petitionItem) {
        this.petitionItem = petitionItem;
    }

    public ArrayList<ToaPetitionDetails> getPetitionDetails() {
        return petitionDetails;
    }

    public void setPetitionDetails(ArrayList<ToaPetitionDetails> petitionDetails) {
        this.petitionDetails = petitionDetails;
    }

    public boolean isContingency() {
        return isContingency;
    }

    public void setContingency(boolean contingency) {
        isContingency = contingency;
    }

    @Override
    public String toString() {
        // Builds its text from the nested item's toString and the list's toString, which lists
        // every detail, so the output grows with the size of the list.
        return "Petition{" +
                "technicianName='" + technicianName + '\'' +
                ", petitionItem=" + petitionItem +
                ", petitionDetails=" + petitionDetails +
                ", isContingency=" + isContingency +
                '}';
    }
}
