/*
 * Retrofit interface with two GET endpoints keyed by plate and liveId: one stops a broadcast, also
 * sending cookie and uid, and the other returns an Integer status. Each method only builds a Call,
 * and nothing is sent until the caller executes or enqueues it.
 */
package com.lanvitor.android.liveproducer.net.api;

import com.lanvitor.android.liveproducer.net.model.BaseResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CommonAPI {
    /**
     * Fields in an interface are implicitly public static final, so callers read these as
     * CommonAPI.STATUS_LIVING and so on; the constants skip the value 2.
     */
    int STATUS_LIVING = 0;
    int STATUS_FINISH = 1;
    int STATUS_PAUSE = 3;
    int STATUS_NOT_START = 4;

    /**
     * 停止直播
     *
     * @param cookie
     * @param uid
     * @param plate
     * @param liveId
     */
    @GET("api/broadcast/stop.json")
    Call<BaseResponse<Object>> liveStop(@Query("cookie") String cookie, @Query("uid") String uid, @Query("plate") String plate, @Query("liveId") String liveId);

    /**
     * 验证直播当前状态
     * @param plateCode
     * @param liveId
     */
    @GET("api/broadcast/liveStatus/get.json")
    Call<BaseResponse<Integer>> liveStatus(@Query("plate") String plateCode, @Query("liveId") String liveId);
}
