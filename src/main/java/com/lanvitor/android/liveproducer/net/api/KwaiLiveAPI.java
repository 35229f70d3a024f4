/*
 * Retrofit declarations for the backend's Kwai live endpoints: phone verify-code login with an
 * account-selection call, authorization info and audit status, the last title and audited cover,
 * starting a push, and polling stream status. The two startPush overloads post to the same path.
 * The form-urlencoded one reuses an audited cover id. The multipart one uploads a new cover part
 * next to the caption.
 */
package com.lanvitor.android.liveproducer.net.api;

import com.lanvitor.android.liveproducer.net.model.BaseResponse;
import com.lanvitor.android.liveproducer.net.model.KwaiLastLive;
import com.lanvitor.android.liveproducer.net.model.KwaiLoginInfo;
import com.lanvitor.android.liveproducer.net.model.KwaiPushInfo;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Every path is relative to the Retrofit base URL, and every method returns an unexecuted Call.
 */
public interface KwaiLiveAPI {

    /**
     * Takes no parameters and returns KwaiLoginInfo, the same type that kwaiVerifyCode and
     * selectAccount return.
     */
    @GET("api/kwai/broadcast/authInfo/get.json")
    Call<BaseResponse<KwaiLoginInfo>> getAuthInfo();

    /**
     * 获取直播审核结果
     *
     * @return result
     */
    @GET("api/kwai/broadcast/authStatus/get.json")
    Call<BaseResponse<String>> getAuthStatus();

    /**
     * 获取进入列表页前的信息（页面主要元素：直播间封面+标题）
     * 标题：默认上一次直播的标题
     * 封面：默认上一次直播已通过审核的封面
     *
     * @return 上次直播的信息
     */
    @GET("api/kwai/beforeDetail/get.json")
    Call<BaseResponse<KwaiLastLive>> getLastAuditedCover();

    /**
     * 发送验证码
     *
     * @return response
     */
    @FormUrlEncoded
    @POST("api/kwai/login/verifyCode/get.json")
    Call<BaseResponse<Object>> kwaiSendVerifyCode(@Field("telephone") String phone);

    /**
     * Posts the phone and the received code as form fields. selectAccount later takes a userId
     * together with the same telephone field.
     */
    @FormUrlEncoded
    @POST("api/kwai/login/verifyCode/check.json")
    Call<BaseResponse<KwaiLoginInfo>> kwaiVerifyCode(@Field("telephone") String mobile, @Field("verifyCode") String code);

    /**
     * 使用手机 + 用户 id 选择账号
     *
     * @param userId
     * @param telephone
     * @return
     */
    @FormUrlEncoded
    @POST("api/kwai/login/selectAccount.json")
    Call<BaseResponse<KwaiLoginInfo>> selectAccount(@Field("userId") String userId, @Field("telephone") String telephone);

    /**
     * 指定封面 id 并开始推流
     *
     * @param caption       推流标题
     * @param auditedCoverId 封面 id
     */
    @FormUrlEncoded
    @POST("api/kwai/broadcast/start.json")
    Call<BaseResponse<KwaiPushInfo>> startPush(@Field("caption") String caption, @Field("auditedCoverId") String auditedCoverId);

    /**
     * 开始推流
     *
     * @param caption
     * @param cover
     * @return
     */
    @Multipart
    @POST("api/kwai/broadcast/start.json")
    Call<BaseResponse<KwaiPushInfo>> startPush(@Part("caption") RequestBody caption, @Part MultipartBody.Part cover);

    /**
     * 查询直播状态
     *
     * @param liveStreamId
     * @param retryCount   查询重试第几次
     * @return response
     */
    @FormUrlEncoded
    @POST("api/kwai/liveStatus/check.json")
    Call<BaseResponse<String>> checkLiveStatus(@Field("liveStreamId") String liveStreamId, @Field("count") String retryCount);
}
