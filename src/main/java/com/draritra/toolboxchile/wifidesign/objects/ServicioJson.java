/*
 * Declares the Retrofit HTTP interface: four POST calls, all named productos and told apart only
 * by their body type. Fields in an interface are implicitly public static final, so the
 * GsonBuilder, Gson and Retrofit instances are built once when the interface is first used and
 * shared by every caller.
 */
package com.draritra.toolboxchile.wifidesign.objects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ServicioJson {

    // desa
    String ENDPOINT = "https://app001.wifi-service.example/toolbox/rest/wifidesign/v11.1.desa/api.php/";

    GsonBuilder builder = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation();

    Gson gson = builder.create();

    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(ENDPOINT)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();

    /**
     * Call<Void> means the response body is not converted; the overload is chosen at compile time
     * from the argument's declared type.
     */
    @POST("saveHouseSector")
    Call<Void> productos(@Body Example example);

    @POST("saveDeviceConnected")
    Call<DevicesResult> productos(@Body NetworkDevices networkDevices);

    @POST("saveTestVelocidad")
    Call<SpeedTestResponse> productos(@Body SpeedTest speedTest);

    @POST("saveRecommendedChannels")
    Call<SpeedTestResponse> productos(@Body Channels channels);
}
