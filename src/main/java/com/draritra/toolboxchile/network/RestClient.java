/*
 * Builds a single shared Retrofit API instance when the class is first loaded. The base URL comes
 * from the Hawk key "LocalDeviceAddress" with a trailing slash. Requests go through an OkHttp
 * client with fixed timeouts and basic logging.
 */
package com.draritra.toolboxchile.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.wifidesign.network.API;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.jaxb.JaxbConverterFactory;

public class RestClient {

    /**
     * Static, so every RestClient returns the same proxy.
     */
    private static API api;
    private static Retrofit retrofit;

    private static final int WRITE_TIME_OUT = 10;
    private static final int READ_TIME_OUT = 10;
    private static final int CONNECT_TIME_OUT = 15;

    /**
     * An instance method that reads static state, so a new RestClient() is only a handle to the
     * shared API.
     */
    public API get() {
        return api;
    }

    static {
        // Runs once per class load. A later change to the stored address has no effect on the
        // client that was already built.
        setup();
    }

    private static void setup() {

        String localDeviceAddress = Hawk.get("LocalDeviceAddress");
        // The slash is added because Retrofit requires the base URL to end with "/".
        String address = String.format(Locale.getDefault(), "%s/", localDeviceAddress);

        OkHttpClient client = new OkHttpClient();
        OkHttpClient.Builder builder = client.newBuilder();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs only the request line and response status, never the bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        // All three limits are in seconds, connecting gets 15 and each read or write gets 10.
        builder.writeTimeout(WRITE_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIME_OUT, TimeUnit.SECONDS)
                .addInterceptor(logging);

        retrofit = new Retrofit.Builder()
                .baseUrl(address)
                .addConverterFactory(JaxbConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(builder.build())
                // Callbacks run on the main thread, as Retrofit does on a device.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();

        api = retrofit.create(API.class);

    }

}
