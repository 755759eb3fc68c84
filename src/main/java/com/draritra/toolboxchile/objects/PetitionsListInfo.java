/*
 * Pairs a technician name with a list of ToaPetitionItem entries; the only constructor takes both,
 * and setters can replace either later.
 */
package com.draritra.toolboxchile.objects;

import java.util.ArrayList;

public class PetitionsListInfo {

    private String technicianName;
    private ArrayList<ToaPetitionItem> petitionsList;

    public PetitionsListInfo(String technicianName, ArrayList<ToaPetitionItem> petitionsList) {
        this.technicianName = technicianName;
        // The list is kept by reference, so changes a caller makes to it afterwards show through
        // getPetitionsList.
        this.petitionsList = petitionsList;
    }

    public String getTechnicianName() {
        return technicianName;
    }

    public void setTechnicianName(String technicianName) {
        this.technicianName = technicianName;
    }

    public ArrayList<ToaPetitionItem> getPetitionsList() {
        return petitionsList;
    }

    public void setPetitionsList(ArrayList<ToaPetitionItem> petitionsList) {
        this.petitionsList = petitionsList;
    }
}
