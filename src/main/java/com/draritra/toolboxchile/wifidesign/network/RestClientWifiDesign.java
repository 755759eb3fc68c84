/*
 * Builds one shared Retrofit client for the API interface when the class is first loaded, then
 * hands out the resulting API, Retrofit and Gson. The static block calls setup once. setup picks
 * the server by release mode, configures OkHttp timeouts and logging, and builds a Gson that only
 * sees @Expose fields. The getters just return those static fields.
 */
package com.draritra.toolboxchile.wifidesign.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.draritra.toolboxchile.wifidesign.utils.GlobalData;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClientWifiDesign {

    private static final String SERVER_PRODUCTION = "http://api.example/toolbox/rest/wifidesign/v11.1.desa/api.php/";
    private static final String SERVER_DEVELOP = "http://api.example/toolbox/rest/wifidesign/v11.1.desa/api.php/";
    private static final String SERVER_TESTING = "http://testing.example/toolbox/rest/wifidesign/v11.1.desa/api.php/";
    private static final String PORT_DEVELOP = "80";

    private static final String VERSION = "";

    private static final int WRITE_TIME_OUT = 10;
    private static final int READ_TIME_OUT = 10;
    private static final int CONNECT_TIME_OUT = 15;
    private static Retrofit retrofit;
    private static Gson gson;
    private static API api;

    private RestClientWifiDesign() {

    }

    public static API get() {
        return api;
    }

    private static void setup() {
        // Retrofit's baseUrl rejects a URL that does not end in a slash, so SERVER followed by
        // VERSION must keep a trailing slash.
        String SERVER = (GlobalData.isOnReleaseMode()) ? SERVER_PRODUCTION : SERVER_DEVELOP;
        String ENDPOINT = SERVER + VERSION;


        OkHttpClient.Builder okHttBuilder = new OkHttpClient().newBuilder();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        // BASIC logs only the request line and response status, never the bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Writes and reads fail after 10 seconds without progress, and connecting fails after 15
        // seconds.
        okHttBuilder.writeTimeout(WRITE_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIME_OUT, TimeUnit.SECONDS)
                .addInterceptor(logging);

        // Only fields marked @Expose are read or written, which is why ConfigResponse and Channels
        // mark every field they map.
        gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();


        retrofit = new Retrofit.Builder()
                .baseUrl(ENDPOINT)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttBuilder.build())
                .build();

        api = retrofit.create(API.class);
    }

    public static Retrofit getRetrofit() {
        return retrofit;
    }

    public static Gson getGson() {
        return gson;
    }


    static {
        // setup is private and runs only here, so get() returns a built API from its first call
        // and the chosen endpoint stays fixed for the life of the process.
        setup();
    }

}
