/*
 * Retrofit GET declarations for the backend's Taobao live endpoints. Four calls pass the user's
 * cookie and uid as query parameters: listing prevues, getting the input stream URL, and starting
 * or ending a live. The last three of these also take a liveId that selects the broadcast. Two
 * calls parse text the user pasted, sent as content: one returns per-definition play URLs and the
 * other a TaoPassResult. taobaoGetLiveStatus needs only liveId.
 */
package com.lanvitor.android.liveproducer.net.api;

import com.lanvitor.android.liveproducer.net.model.BaseResponse;
import com.lanvitor.android.liveproducer.net.model.LiveDetailInfo;
import com.lanvitor.android.liveproducer.net.model.PrevueInfo;
import com.lanvitor.android.liveproducer.net.model.TaoPassResult;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Every method is a GET, so the cookie and any pasted content travel in the URL query string,
 * where Retrofit URL-encodes them.
 */
public interface TaoLiveAPI {
    /**
     * 获取直播预告列表
     *
     * @param cookie
     * @param uid
     * @return
     */
    @GET("api/tobao/broadcast/notice/list.json")
    Call<BaseResponse<List<PrevueInfo>>> taobaoGetPrevueList(@Query("cookie") String cookie, @Query("uid") String uid);

    /**
     * 获取推流地址，播放地址
     *
     * @param cookie
     * @param uid
     * @param liveId
     * @return
     */
    @GET("api/tobao/inputStreamUrl/get.json")
    Call<BaseResponse<String>> taobaoGetInputStreamUrl(@Query("cookie") String cookie,
                                                       @Query("uid") String uid,
                                                       @Query("liveId") String liveId);

    /**
     * 解析用户拷贝的内容中的直播地址（不同清晰度）
     *
     * @param content
     * @return
     */
    @GET("api/tobao/liveUrl/get.json")
    Call<BaseResponse<LiveDetailInfo>> taobaoLiveUrlParse(@Query("content") String content);

    /**
     * 开始直播
     *
     * @param cookie
     * @param uid
     * @param liveId
     * @return
     */
    @GET("api/tobao/broadcast/start.json")
    Call<BaseResponse<Object>> taobaoStartLive(@Query("cookie") String cookie,
                                               @Query("uid") String uid,
                                               @Query("liveId") String liveId);

    /**
     * 结束直播
     *
     * @param cookie
     * @param uid
     * @param liveId
     * @return
     */
    @GET("api/tobao/broadcast/end.json")
    Call<BaseResponse<Object>> taobaoEndLive(@Query("cookie") String cookie,
                                             @Query("uid") String uid,
                                             @Query("liveId") String liveId);

    /**
     * 获取直播状态
     *
     * @param liveId
     */
    @GET("api/tobao/liveStatus/get.json")
    Call<BaseResponse<Integer>> taobaoGetLiveStatus(@Query("liveId") String liveId);

    /**
     * 解析用户拷贝的淘宝粘贴信息
     * @param content
     * @return
     */
    @GET("api/tobao/password/analyze.json")
    Call<BaseResponse<TaoPassResult>> taobaoPasswordAnalyze(@Query("content") String content);
}
