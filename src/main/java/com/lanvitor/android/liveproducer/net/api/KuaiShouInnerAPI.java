/*
 * Retrofit declarations for a Kuaishou login flow through the backend: fetch a captcha for a
 * device id, check a mobile number on that device, and log in with mobile and password. The login
 * call is a form-urlencoded POST, so the password travels in the request body, while the other two
 * calls send every value as a query parameter.
 */
package com.lanvitor.android.liveproducer.net.api;

import com.lanvitor.android.liveproducer.model.KsCaptchaInfo;
import com.lanvitor.android.liveproducer.model.KsCheckInfo;
import com.lanvitor.android.liveproducer.model.KsLoginInfo;
import com.lanvitor.android.liveproducer.net.model.BaseResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Every method wraps its payload in BaseResponse, so callers read success and code first and only
 * then use data.
 */
public interface KuaiShouInnerAPI {

    /**
     * 获取图形验证码
     * @param did
     * @return
     */
    @GET("api/kuaishou/user/captcha_iv2e2")
    Call<BaseResponse<KsCaptchaInfo>> captchaIv2E2(@Query("did") String did);

    /**
     * 快手登录
     * @param did
     * @param mobile
     * @param pwd
     * @param captchaToken
     * @param reqProxy
     * @return
     */
    @FormUrlEncoded
    @POST("api/kuaishou/user/login_by_pw")
    Call<BaseResponse<KsLoginInfo>> loginByPassword(@Field("did") String did, @Field("mobile") String mobile, @Field("password") String pwd, @Field("captchaToken") String captchaToken, @Field("reqProxy") String reqProxy);

    /**
     * 验证设备是否需要验证码
     * @param did
     * @param mobile
     * @param captchaToken
     * @param reqProxy
     * @return
     */
    @GET("api/kuaishou/user/mobile_checker")
    Call<BaseResponse<KsCheckInfo>> mobileChecker(@Query("did") String did, @Query("mobile") String mobile, @Query("captchaToken") String captchaToken, @Query("reqProxy") String reqProxy);
}
