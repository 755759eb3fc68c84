/*
 * Groups the data about one terminal equipment: flat codes, measures and location fields, three
 * nested objects for its specification, address with coordinates, and logical cable, and a list of
 * VLAN strings. The nested classes are non-static inner classes, so each instance is tied to an
 * enclosing TerminalResource and must be created through one, as in outer.new
 * ResourceSpecification(). Values come in only through setters or direct field access; nothing
 * here derives one value from another or keeps same-named fields in step.
 */
package com.draritra.toolboxchile.objects;

import java.util.ArrayList;

public class TerminalResource {

    /**
     * An int, so it reads 0 when never set, and an unset value can't be told apart from an
     * explicit 0.
     */
    private int type;
    /**
     * Separate from ResourceSpecification.equipmentCode; setting one leaves the other unchanged.
     */
    private String equipmentCode;
    private String terminalSiteCode;
    private String equipmentStructure;
    /**
     * A String here, while TerminalLogicalCable lists available logical units as Integers, so
     * comparing them needs a conversion such as Integer.parseInt, which throws
     * NumberFormatException on non-numeric text.
     */
    private String logicalUnit;
    private String initialSplitterInfo;
    /**
     * Kept as text and null when unset; any arithmetic or comparison on it needs parsing first.
     */
    private String attenuation;
    /**
     * Stored apart from attenuation; the class never compares or combines the two.
     */
    private String oltAttenuation;
    /**
     * This and the two distance fields after it are three separate text values; none is computed
     * from another, so setting one leaves the others as they were.
     */
    private String equipmentDistance;
    private String equipmentDistanceSiteTerminalEqpt;
    private String equipmentDistanceSiteCustomer;
    private String equipmentPlace;
    /**
     * Saturation and thirdEquipmentPresence are text rather than numbers or booleans, so any check
     * on them is a string comparison, and null means never set.
     */
    private String saturation;
    private String thirdEquipmentPresence;
    /**
     * Like installationPlace, an int that falls back to 0 when never set.
     */
    private int buildingFlag;
    private int installationPlace;
    /**
     * A String, so non-numeric values can be stored; null when not set.
     */
    private String floor;
    /**
     * A String here, while TerminalLogicalCable.function is an int; they are distinct fields with
     * no conversion between them.
     */
    private String function;
    /**
     * The three nested objects start null and their getters return them as stored, so callers must
     * check for null before reading their fields.
     */
    private ResourceSpecification resourceSpecification;
    private ResourceCharacteristic resourceCharacteristic;
    private TerminalLogicalCable terminalLogicalCable;
    /**
     * Null until setVlanList is called.
     */
    private ArrayList<String> vlanList;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getEquipmentCode() {
        return equipmentCode;
    }

    public void setEquipmentCode(String equipmentCode) {
        this.equipmentCode = equipmentCode;
    }

    public String getTerminalSiteCode() {
        return terminalSiteCode;
    }

    public void setTerminalSiteCode(String terminalSiteCode) {
        this.terminalSiteCode = terminalSiteCode;
    }

    public String getEquipmentStructure() {
        return equipmentStructure;
    }

    public void setEquipmentStructure(String equipmentStructure) {
        this.equipmentStructure = equipmentStructure;
    }

    public String getLogicalUnit() {
        return logicalUnit;
    }

    public void setLogicalUnit(String logicalUnit) {
        this.logicalUnit = logicalUnit;
    }

    public String getInitialSplitterInfo() {
        return initialSplitterInfo;
    }

    public void setInitialSplitterInfo(String initialSplitterInfo) {
        this.initialSplitterInfo = initialSplitterInfo;
    }

    public String getAttenuation() {
        return attenuation;
    }

    public void setAttenuation(String attenuation) {
        this.attenuation = attenuation;
    }

    public String getOltAttenuation() {
        return oltAttenuation;
    }

    public void setOltAttenuation(String oltAttenuation) {
        this.oltAttenuation = oltAttenuation;
    }

    public String getEquipmentDistance() {
        return equipmentDistance;
    }

    public void setEquipmentDistance(String equipmentDistance) {
        this.equipmentDistance = equipmentDistance;
    }

    public String getEquipmentDistanceSiteTerminalEqpt() {
        return equipmentDistanceSiteTerminalEqpt;
    }

    public void setEquipmentDistanceSiteTerminalEqpt(String equipmentDistanceSiteTerminalEqpt) {
        this.equipmentDistanceSiteTerminalEqpt = equipmentDistanceSiteTerminalEqpt;
    }

    public String getEquipmentDistanceSiteCustomer() {
        return equipmentDistanceSiteCustomer;
    }

    public void setEquipmentDistanceSiteCustomer(String equipmentDistanceSiteCustomer) {
        this.equipmentDistanceSiteCustomer = equipmentDistanceSiteCustomer;
    }

    public String getEquipmentPlace() {
        return equipmentPlace;
    }

    public void setEquipmentPlace(String equipmentPlace) {
        this.equipmentPlace = equipmentPlace;
    }

    public String getSaturation() {
        return saturation;
    }

    public void setSaturation(String saturation) {
        this.saturation = saturation;
    }

    public String getThirdEquipmentPresence() {
        return thirdEquipmentPresence;
    }

    public void setThirdEquipmentPresence(String thirdEquipmentPresence) {
        this.thirdEquipmentPresence = thirdEquipmentPresence;
    }

    public int getBuildingFlag() {
        return buildingFlag;
    }

    public void setBuildingFlag(int buildingFlag) {
        this.buildingFlag = buildingFlag;
    }

    public int getInstallationPlace() {
        return installationPlace;
    }

    public void setInstallationPlace(int installationPlace) {
        this.installationPlace = installationPlace;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public ResourceSpecification getResourceSpecification() {
        return resourceSpecification;
    }

    public void setResourceSpecification(ResourceSpecification resourceSpecification) {
        this.resourceSpecification = resourceSpecification;
    }

    public ResourceCharacteristic getResourceCharacteristic() {
        return resourceCharacteristic;
    }

    public void setResourceCharacteristic(ResourceCharacteristic resourceCharacteristic) {
        this.resourceCharacteristic = resourceCharacteristic;
    }

    public TerminalLogicalCable getTerminalLogicalCable() {
        return terminalLogicalCable;
    }

    public void setTerminalLogicalCable(TerminalLogicalCable terminalLogicalCable) {
        this.terminalLogicalCable = terminalLogicalCable;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing entries through it changes
     * this object.
     */
    public ArrayList<String> getVlanList() {
        return vlanList;
    }

    public void setVlanList(ArrayList<String> vlanList) {
        this.vlanList = vlanList;
    }

    public class ResourceSpecification {

        private String equipmentCode;
        private String equipmentModel;
        private String equipmentManufacturer;
        private String equipmentCapacity;
        /**
         * A separate text value from equipmentModel; nothing here links the two.
         */
        private String equipmentModelCfg;

        public String getEquipmentCode() {
            return equipmentCode;
        }

        public void setEquipmentCode(String equipmentCode) {
            this.equipmentCode = equipmentCode;
        }

        public String getEquipmentModel() {
            return equipmentModel;
        }

        public void setEquipmentModel(String equipmentModel) {
            this.equipmentModel = equipmentModel;
        }

        public String getEquipmentManufacturer() {
            return equipmentManufacturer;
        }

        public void setEquipmentManufacturer(String equipmentManufacturer) {
            this.equipmentManufacturer = equipmentManufacturer;
        }

        public String getEquipmentCapacity() {
            return equipmentCapacity;
        }

        public void setEquipmentCapacity(String equipmentCapacity) {
            this.equipmentCapacity = equipmentCapacity;
        }

        public String getEquipmentModelCfg() {
            return equipmentModelCfg;
        }

        public void setEquipmentModelCfg(String equipmentModelCfg) {
            this.equipmentModelCfg = equipmentModelCfg;
        }

    }

    /**
     * Mixes text address parts with a numeric city code and two double coordinates; the numbers
     * read 0 and 0.0 when unset, so an unset position looks like the point 0.0, 0.0.
     */
    public class ResourceCharacteristic {

        private String siteCode;
        /**
         * An int while siteCode and streetCode are Strings, so these codes can't be compared with
         * one another without conversion.
         */
        private int cityCode;
        private String streetCode;
        private String streetType;
        private String streetName;
        private String streetNumber;
        private String subUnit;
        private double coordinateX;
        private double coordinateY;
        /**
         * Stored on its own and not computed from coordinateX or coordinateY.
         */
        private String addressGPS;

        public String getSiteCode() {
            return siteCode;
        }

        public void setSiteCode(String siteCode) {
            this.siteCode = siteCode;
        }

        public int getCityCode() {
            return cityCode;
        }

        public void setCityCode(int cityCode) {
            this.cityCode = cityCode;
        }

        public String getStreetCode() {
            return streetCode;
        }

        public void setStreetCode(String streetCode) {
            this.streetCode = streetCode;
        }

        public String getStreetType() {
            return streetType;
        }

        public void setStreetType(String streetType) {
            this.streetType = streetType;
        }

        public String getStreetName() {
            return streetName;
        }

        public void setStreetName(String streetName) {
            this.streetName = streetName;
        }

        public String getStreetNumber() {
            return streetNumber;
        }

        public void setStreetNumber(String streetNumber) {
            this.streetNumber = streetNumber;
        }

        public double getCoordinateX() {
            return coordinateX;
        }

        public void setCoordinateX(double coordinateX) {
            this.coordinateX = coordinateX;
        }

        public double getCoordinateY() {
            return coordinateY;
        }

        public void setCoordinateY(double coordinateY) {
            this.coordinateY = coordinateY;
        }

        public String getAddressGPS() {
            return addressGPS;
        }

        public void setAddressGPS(String addressGPS) {
            this.addressGPS = addressGPS;
        }

        public String getSubUnit() {
            return subUnit;
        }

        public void setSubUnit(String subUnit) {
            this.subUnit = subUnit;
        }

    }

    /**
     * Unlike the other two nested classes, its fields carry no access modifier, so any class in
     * this package can read or write them directly, bypassing the setters.
     */
    public class TerminalLogicalCable {

        /**
         * These four text fields are null until set; siteCode here is separate from
         * ResourceCharacteristic.siteCode.
         */
        String regionCode;
        String lateral;
        String logicalCableCode;
        String siteCode;
        /**
         * An int defaulting to 0 when never set.
         */
        int function;
        String logicalUnit;
        /**
         * Integers, while logicalUnit is a String; null if never set, and getAvailableLogicalUnit
         * returns this same list rather than a copy.
         */
        ArrayList<Integer> availableLogicalUnit;

        public String getRegionCode() {
            return regionCode;
        }

        public void setRegionCode(String regionCode) {
            this.regionCode = regionCode;
        }

        public String getSiteCode() {
            return siteCode;
        }

        public void setSiteCode(String siteCode) {
            this.siteCode = siteCode;
        }

        public String getLogicalCableCode() {
            return logicalCableCode;
        }

        public void setLogicalCableCode(String logicalCableCode) {
            this.logicalCableCode = logicalCableCode;
        }

        public String getLateral() {
            return lateral;
        }

        public void setLateral(String lateral) {
            this.lateral = lateral;
        }

        public int getFunction() {
            return function;
        }

        public void setFunction(int function) {
            this.function = function;
        }

        public String getLogicalUnit() {
            return logicalUnit;
        }

        public void setLogicalUnit(String logicalUnit) {
            this.logicalUnit = logicalUnit;
        }

        public ArrayList<Integer> getAvailableLogicalUnit() {
            return availableLogicalUnit;
        }

        public void setAvailableLogicalUnit(ArrayList<Integer> availableLogicalUnit) {
            this.availableLogicalUnit = availableLogicalUnit;
        }

    }

}
