/*
 * Declares two Retrofit calls resolved against the client's base URL: a form-encoded POST carrying
 * the two login fields, and a plain GET. Neither reads a response body.
 */
package com.draritra.toolboxchile.wifidesign.network;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface API {

    @FormUrlEncoded
    @POST("te_acceso_router.cgi")
    Call<Void> login(@Field("loginUsername") String username, @Field("loginPassword") String password);

    @GET("te_acceso_router.html")
    Call<Void> logout();

}
