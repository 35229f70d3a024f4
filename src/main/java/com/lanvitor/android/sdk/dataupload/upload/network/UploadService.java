/*
 * Retrofit declaration of the two endpoints UploadManager calls synchronously on its worker: a GET
 * of one plugin's strategy, passing its code as the code query parameter, and a POST of a prepared
 * JSON body whose answer is read as a JSONObject.
 */
package com.lanvitor.android.sdk.dataupload.upload.network;

import com.lanvitor.android.sdk.dataupload.upload.network.entity.StrategyDTO;

import org.json.JSONObject;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The strategy and upload server.
 */
public interface UploadService {
    @GET("strategy")
    Call<StrategyDTO> strategy(@Query("code") String code);

    /**
     * Body: {"code", "deviceId", "appChannel", "appEdition", "thirdPartyDeviceId",
     * "rows": [{"addTime", "fields", "values"}]}; the answer's "code" 0 means accepted.
     */
    @POST("upload")
    Call<JSONObject> upload(@Body RequestBody body);
}
