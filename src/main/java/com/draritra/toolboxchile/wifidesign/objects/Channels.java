/*
 * Carries one record of Wi-Fi scan and device values under fixed snake_case JSON keys for Gson.
 * Every field has @Expose, so the Expose-only Gson built in RestClientWifiDesign includes it. The
 * wifi_channels list is written as a nested array of ChannelsInfo objects. Values come in through
 * the constructor, and only the fields from ssid to allChannels have getters and setters.
 */
package com.draritra.toolboxchile.wifidesign.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Channels {

   /**
    * Several Java names differ from their JSON keys, such as channels under "channels_recomended"
    * and mCanales under "wifi_channels". Renaming a Java field leaves the JSON unchanged, while
    * editing a key changes it.
    */
   @SerializedName("ssid")
   @Expose
   private String ssid;
   @SerializedName("mac_address")
   @Expose
   private String macAddress;
   @SerializedName("channel_connected")
   @Expose
   private String channelConnected;
   @SerializedName("channels_recomended")
   @Expose
   private String channels;
   @SerializedName("imei")
   @Expose
   private String imei;
   @SerializedName("scan_mac_address")
   @Expose
   private String scanMacAddress;
   @SerializedName("channels_detected")
   @Expose
   private String channelsDetected;
   @SerializedName("scan_ssid")
   @Expose
   private String scanSsid;
   @SerializedName("android_version")
   @Expose
   private String androidVersion;
   @SerializedName("device_model")
   @Expose
   private String deviceModel;
   /**
    * Held as a boxed Boolean, so it can be null.
    */
   @SerializedName("support_5g")
   @Expose
   private Boolean support5g;
   @SerializedName("mobile_network")
   @Expose
   private String mobileNetwork;
   /**
    * The list reference is stored and returned as is, so changes made through getmCanales or
    * through the caller's own list show up in this object.
    */
   @SerializedName("wifi_channels")
   @Expose
   private ArrayList<ChannelsInfo> mCanales;
   @SerializedName("all_channels")
   @Expose
   private String allChannels;
   /**
    * connectedStatus and the int_* fields through intResult have no getters or setters, so their
    * values are fixed by the constructor.
    */
   @SerializedName("connected_status")
   @Expose
   private String connectedStatus;
   @SerializedName("int_tech")
   @Expose
   private String intTech;
   @SerializedName("int_activity")
   @Expose
   private String intActivity;
   @SerializedName("int_status_cli")
   @Expose
   private String intStatusCli;
   @SerializedName("int_masive")
   @Expose
   private String intMasive;
   @SerializedName("int_saturacion")
   @Expose
   private String intSaturacion;
   @SerializedName("int_spd_cont")
   @Expose
   private String intSpdCont;
   @SerializedName("int_spd_conf")
   @Expose
   private String intSpdConf;
   @SerializedName("int_status_cab")
   @Expose
   private String intStatusCab;
   @SerializedName("int_ruido_down")
   @Expose
   private String ruidoDown;
   @SerializedName("int_ruido_up")
   @Expose
   private String ruidoUp;
   @SerializedName("int_pot_down")
   @Expose
   private String potenciaDown;
   @SerializedName("int_pot_up")
   @Expose
   private String potenciaUp;
   @SerializedName("int_result")
   @Expose
   private String intResult;

   /**
    * Takes all 28 fields in declaration order. Most are Strings, so swapping two arguments still
    * compiles and only shows up as wrong JSON values. Gson built without serializeNulls drops null
    * fields, so a null argument leaves its key out of the output.
    */
   public Channels(String ssid, String macAddress, String channelConnected, String channels, String imei, String scanMacAddress, String channelsDetected, String scanSsid, String androidVersion, String deviceModel, Boolean support5g, String mobileNetwork, ArrayList<ChannelsInfo> mCanales, String allChannels, String connectedStatus, String intTech, String intActivity, String intStatusCli, String intMasive, String intSaturacion, String intSpdCont, String intSpdConf, String intStatusCab, String ruidoDown, String ruidoUp, String potenciaDown, String potenciaUp, String intResult) {
      this.ssid = ssid;
      this.macAddress = macAddress;
      this.channelConnected = channelConnected;
      this.channels = channels;
      this.imei = imei;
      this.scanMacAddress = scanMacAddress;
      this.channelsDetected = channelsDetected;
      this.scanSsid = scanSsid;
      this.androidVersion = androidVersion;
      this.deviceModel = deviceModel;
      this.support5g = support5g;
      this.mobileNetwork = mobileNetwork;
      this.mCanales = mCanales;
      this.allChannels = allChannels;
      this.connectedStatus = connectedStatus;
      this.intTech = intTech;
      this.intActivity = intActivity;
      this.intStatusCli = intStatusCli;
      this.intMasive = intMasive;
      this.intSaturacion = intSaturacion;
      this.intSpdCont = intSpdCont;
      this.intSpdConf = intSpdConf;
      this.intStatusCab = intStatusCab;
      this.ruidoDown = ruidoDown;
      this.ruidoUp = ruidoUp;
      this.potenciaDown = potenciaDown;
      this.potenciaUp = potenciaUp;
      this.intResult = intResult;
   }

   public String getSsid() {
      return ssid;
   }

   public void setSsid(String ssid) {
      this.ssid = ssid;
   }

   public String getMacAddress() {
      return macAddress;
   }

   public void setMacAddress(String macAddress) {
      this.macAddress = macAddress;
   }

   public String getChannelConnected() {
      return channelConnected;
   }

   public void setChannelConnected(String channelConnected) {
      this.channelConnected = channelConnected;
   }

   public String getChannels() {
      return channels;
   }

   public void setChannels(String channels) {
      this.channels = channels;
   }

   public String getImei() {
      return imei;
   }

   public void setImei(String imei) {
      this.imei = imei;
   }

   public String getScanMacAddress() {
      return scanMacAddress;
   }

   public void setScanMacAddress(String scanMacAddress) {
      this.scanMacAddress = scanMacAddress;
   }

   public String getChannelsDetected() {
      return channelsDetected;
   }

   public void setChannelsDetected(String channelsDetected) {
      this.channelsDetected = channelsDetected;
   }

   public String getScanSsid() {
      return scanSsid;
   }

   public void setScanSsid(String scanSsid) {
      this.scanSsid = scanSsid;
   }

   public String getAndroidVersion() {
      return androidVersion;
   }

   public void setAndroidVersion(String androidVersion) {
      this.androidVersion = androidVersion;
   }

   public String getDeviceModel() {
      return deviceModel;
   }

   public void setDeviceModel(String deviceModel) {
      this.deviceModel = deviceModel;
   }

   /**
    * Returns null when no value was given, and unboxing that into a boolean throws
    * NullPointerException, so callers must check it first.
    */
   public Boolean isSupport5g() {
      return support5g;
   }

   public void setSupport5g(Boolean support5g) {
      this.support5g = support5g;
   }

   public String getMobileNetwork() {
      return mobileNetwork;
   }

   public void setMobileNetwork(String mobileNetwork) {
      this.mobileNetwork = mobileNetwork;
  }

   public ArrayList<ChannelsInfo> getmCanales() {
      return mCanales;
   }

   /**
    * Replaces the reference without copying, so the caller keeps sharing the new list with this
    * object.
    */
   public void setmCanales(ArrayList<ChannelsInfo> mCanales) {
      this.mCanales = mCanales;
   }

   public String getAllChannels() {
      return allChannels;
   }

   public void setAllChannels(String allChannels) {
      this.allChannels = allChannels;
   }
}
