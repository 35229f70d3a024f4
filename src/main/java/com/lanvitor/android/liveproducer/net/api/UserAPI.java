/*
 * Retrofit declarations for the app's own account: send a verify code to a phone, log in with
 * phone and code, and log out by phone.
 */
package com.lanvitor.android.liveproducer.net.api;

import com.lanvitor.android.liveproducer.net.model.AppLoginInfo;
import com.lanvitor.android.liveproducer.net.model.BaseResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface UserAPI {

    /**
     * Posts phone and code as form fields. The reply's data carries uid, token and accountType.
     */
    @FormUrlEncoded
    @POST("api/account/login.json")
    Call<BaseResponse<AppLoginInfo>> userLogin(@Field("telephone") String mobile, @Field("verifyCode") String code);

    @GET("api/account/exit.json")
    Call<BaseResponse<Object>> userLogout(@Query("telephone") String mobile);

    /**
     * Declares its data as Object, so no typed payload is read from the reply.
     */
    @FormUrlEncoded
    @POST("api/verifyCode/send.json")
    Call<BaseResponse<Object>> sendVerifyCode(@Field("telephone") String phone);
}
