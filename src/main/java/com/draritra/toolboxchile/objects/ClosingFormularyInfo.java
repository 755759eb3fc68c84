/*
 * Describes one field of a closing form, read from JSON by Gson. The annotations map the
 * capitalised keys "Id", "Rows" and the others onto the fields, and "Rows" gives the list of
 * selectable items. selectedItemCode has no JSON key and is meant to hold the choice made on the
 * device.
 */
package com.draritra.toolboxchile.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ClosingFormularyInfo implements Serializable {

    @SerializedName("Id")
    private String id;
    @SerializedName("IdRoot")
    private String idRoot;
    @SerializedName("IdLabelRoot")
    private String idLabelRoot;
    @SerializedName("Label")
    private String label;
    @SerializedName("LabelToa")
    private String labelToa;
    /**
     * Required and IsLeaf stay as raw ints, and isRequired() and isLeaf() return them as they are,
     * so callers make their own comparison.
     */
    @SerializedName("Required")
    private int isRequired;
    @SerializedName("IsLeaf")
    private  int isLeaf;
    /**
     * Java serialization of this object also needs every element in this list to be serializable.
     */
    @SerializedName("Rows")
    private ArrayList<ClosingFormularyItems> itemsList;

    /**
     * Not annotated, so Gson reads and writes it under its own field name, "selectedItemCode".
     */
    private String selectedItemCode;

    public ClosingFormularyInfo() {
        // Gson builds objects through this constructor, so a parsed form starts with no selection.
        this.selectedItemCode = null;
    }

    /**
     * Leaves selectedItemCode at its default of null.
     */
    public ClosingFormularyInfo(String id, String idRoot, String idLabelRoot, String label,
                                String labelToa, int isRequired, int isLeaf,
                                ArrayList<ClosingFormularyItems> itemsList) {
        this.id = id;
        this.idRoot = idRoot;
        this.idLabelRoot = idLabelRoot;
        this.label = label;
        this.labelToa = labelToa;
        this.isRequired = isRequired;
        this.isLeaf = isLeaf;
        this.itemsList = itemsList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdRoot() {
        return idRoot;
    }

    public void setIdRoot(String idRoot) {
        this.idRoot = idRoot;
    }

    public String getIdLabelRoot() {
        return idLabelRoot;
    }

    public void setIdLabelRoot(String idLabelRoot) {
        this.idLabelRoot = idLabelRoot;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabelToa() {
        return labelToa;
    }

    public void setLabelToa(String labelToa) {
        this.labelToa = labelToa;
    }

    public int isRequired() {
        return isRequired;
    }

    public void setRequired(int required) {
        isRequired = required;
    }

    public int isLeaf() {
        return isLeaf;
    }

    public void setLeaf(int leaf) {
        isLeaf = leaf;
    }

    /**
     * Returns the stored list itself, so changes made through it change this object.
     */
    public ArrayList<ClosingFormularyItems> getItemsList() {
        return itemsList;
    }

    public void setItemsList(ArrayList<ClosingFormularyItems> itemsList) {
        this.itemsList = itemsList;
    }

    public String getSelectedItemCode() {
        return selectedItemCode;
    }

    public void setSelectedItemCode(String selectedItemCode) {
        this.selectedItemCode = selectedItemCode;
    }
}
