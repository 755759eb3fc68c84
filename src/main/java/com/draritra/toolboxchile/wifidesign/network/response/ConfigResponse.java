/*
 * Gson target for a configuration reply. It holds a data object with IMEI, version, app type, APK
 * URL and minimum sector values, plus a response object with a code and a description.
 */
package com.draritra.toolboxchile.wifidesign.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConfigResponse {


   @Expose
   private Data data;
   @Expose
   private Response response;

   public Data getData() {
      return data;
   }

   public Response getResponse() {
      return response;
   }

   public class Data {

      @SerializedName("IMEI")
      @Expose
      private String imei;
      @Expose
      private String version;
      @SerializedName("tipoApp")
      @Expose
      private String appType;
      @Expose
      private String urlApk;
      /**
       * Gson leaves minSectors at 0 when sectorMin is absent, just as a missing data or response
       * object leaves its getter returning null.
       */
      @SerializedName("sectorMin")
      @Expose
      private int minSectors;

      public String getImei() {
         return imei;
      }

      public String getVersion() {
         return version;
      }

      public String getAppType() {
         return appType;
      }

      public String getUrlApk() {
         return urlApk;
      }

      public int getMinSectors() {
         return minSectors;
      }
   }

   public class Response {

      @Expose
      private int code;
      @Expose
      private String description;

      public int getCode() {
         return code;
      }

      public String getDescription() {
         return description;
      }
   }
}
