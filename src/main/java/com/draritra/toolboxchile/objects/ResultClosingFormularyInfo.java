/*
 * Wraps the list of ClosingFormularyInfo found under the capitalised JSON key "List".
 */
package com.draritra.toolboxchile.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResultClosingFormularyInfo {

    @Expose
    @SerializedName("List")
    private ArrayList<ClosingFormularyInfo> list;

    public ResultClosingFormularyInfo() {
    }

    public ResultClosingFormularyInfo(ArrayList<ClosingFormularyInfo> list) {
        this.list = list;
    }

    public ArrayList<ClosingFormularyInfo> getList() {
        return list;
    }

    public void setList(ArrayList<ClosingFormularyInfo> list) {
        this.list = list;
    }
}
