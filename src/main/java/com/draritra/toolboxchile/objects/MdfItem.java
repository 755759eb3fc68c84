/*
 * Holds the MDF connection data for one line: horizontal, vertical and position values for the
 * adsl side, the same three for the pots side, and a reference and a position for the dealer.
 * Every value is a String, stored and returned exactly as given, with no checks and no defaults.
 */
package com.draritra.toolboxchile.objects;

import java.io.Serializable;

public class MdfItem implements Serializable {
    /**
     * The first three fields describe the adsl connection point and the next three describe the
     * pots one, in the same order of horizontal, vertical and position.
     */
    private String adslHorizontalConnectionPoint;
    private String adslVerticalConnectionPoint;
    private String adslConnectionPointPossition;
    private String potsHorizontalConnectionPoint;
    private String potsVerticalConnectionPoint;
    private String potsConnectionPointPossition;
    /**
     * The last two fields are the dealer's MDF reference and position.
     */
    private String mdfReferenceDealer;
    private String mdfPositionDealer;

    /**
     * Takes its eight String parameters in the same order as the fields. Because they share one
     * type, putting the adsl and pots values in swapped order compiles without complaint and
     * quietly stores them in the wrong fields, so callers must keep to this exact order.
     */
    public MdfItem(String adslHorizontalConnectionPoint, String adslVerticalConnectionPoint,
                   String adslConnectionPointPossition, String potsHorizontalConnectionPoint,
                   String potsVerticalConnectionPoint, String potsConnectionPointPossition,
                   String mdfReferenceDealer, String mdfPositionDealer) {
        // Nothing is trimmed or checked here, so null and empty strings are stored exactly as
        // passed.
        this.adslHorizontalConnectionPoint = adslHorizontalConnectionPoint;
        this.adslVerticalConnectionPoint = adslVerticalConnectionPoint;
        this.adslConnectionPointPossition = adslConnectionPointPossition;
        this.potsHorizontalConnectionPoint = potsHorizontalConnectionPoint;
        this.potsVerticalConnectionPoint = potsVerticalConnectionPoint;
        this.potsConnectionPointPossition = potsConnectionPointPossition;
        this.mdfReferenceDealer = mdfReferenceDealer;
        this.mdfPositionDealer = mdfPositionDealer;
    }

    /**
     * Like the other getters, this returns the stored String unchanged, which may be null if null
     * was passed in.
     */
    public String getAdslHorizontalConnectionPoint() {
        return adslHorizontalConnectionPoint;
    }

    public void setAdslHorizontalConnectionPoint(String adslHorizontalConnectionPoint) {
        this.adslHorizontalConnectionPoint = adslHorizontalConnectionPoint;
    }

    public String getAdslVerticalConnectionPoint() {
        return adslVerticalConnectionPoint;
    }

    public void setAdslVerticalConnectionPoint(String adslVerticalConnectionPoint) {
        this.adslVerticalConnectionPoint = adslVerticalConnectionPoint;
    }

    public String getAdslConnectionPointPossition() {
        return adslConnectionPointPossition;
    }

    public void setAdslConnectionPointPossition(String adslConnectionPointPossition) {
        this.adslConnectionPointPossition = adslConnectionPointPossition;
    }

    public String getPotsHorizontalConnectionPoint() {
        return potsHorizontalConnectionPoint;
    }

    public void setPotsHorizontalConnectionPoint(String potsHorizontalConnectionPoint) {
        this.potsHorizontalConnectionPoint = potsHorizontalConnectionPoint;
    }

    public String getPotsVerticalConnectionPoint() {
        return potsVerticalConnectionPoint;
    }

    public void setPotsVerticalConnectionPoint(String potsVerticalConnectionPoint) {
        this.potsVerticalConnectionPoint = potsVerticalConnectionPoint;
    }

    public String getPotsConnectionPointPossition() {
        return potsConnectionPointPossition;
    }

    public void setPotsConnectionPointPossition(String potsConnectionPointPossition) {
        this.potsConnectionPointPossition = potsConnectionPointPossition;
    }

    public String getMdfReferenceDealer() {
        return mdfReferenceDealer;
    }

    public void setMdfReferenceDealer(String mdfReferenceDealer) {
        this.mdfReferenceDealer = mdfReferenceDealer;
    }

    public String getMdfPositionDealer() {
        return mdfPositionDealer;
    }

    public void setMdfPositionDealer(String mdfPositionDealer) {
        this.mdfPositionDealer = mdfPositionDealer;
    }
}
