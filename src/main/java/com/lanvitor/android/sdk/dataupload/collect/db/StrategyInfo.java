/*
 * Turns a StrategyDTO into a per-plugin strategy with defaults filled in. The constructor reads
 * three optional sections, cache, upload and collect. A missing section gives a fixed default
 * block, and a present section has its numbers clamped to a lower bound. The setters later store
 * values as given with no clamping, so the constructor's bounds hold only until a setter is
 * called.
 */
package com.lanvitor.android.sdk.dataupload.collect.db;

import com.lanvitor.android.sdk.dataupload.upload.network.entity.StrategyDTO;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StrategyInfo {

    /**
     * 插件的标识
     */
    public String code;

    /**
     * 采集时机 及 频率
     */
    public long collectInterval;  // 距离上次采集的时间间隔，默认:0
    public List<String> collectOnEvent; //监听的业务时机，默认：空列表

    /**
     * 上传频率控制
     */
    public int uploadBarrier; // 数据条数的阈值，达到此阈值才可能触发上传，默认：1
    public int uploadBarrierTimeout; // 数据未达到阈值时强制上传的超时，默认:0

    /**
     * 上传要求控制
     */
    public int uploadQos; // 可容忍的强制上传所产生的流量的最大值, 默认：Integer.MAX_VALUE（不限制）
    public boolean uploadWifiOnly; // 是否仅在wifi下上传


    /**
     * 缓存时间，默认:0（不缓存）
     */
    public long cacheLifetime;


    /**
     * dto itself must be non-null, because its code is read before any null check; only its
     * sections may be null.
     */
    public StrategyInfo(StrategyDTO dto) {

        this.code = dto.code;

        // 缓存时长
        if (dto.cache != null) {
            // A negative lifetime becomes 0; for example, -5 becomes 0 and 300 stays 300.
            this.cacheLifetime = Math.max(dto.cache.lifetime, 0);
        } else {
            // 默认0， 不缓存
            this.cacheLifetime = 0;
        }

        // 上传控制
        if (dto.upload != null) {
            // The barrier is at least 1, so a configured 0 or -3 becomes 1 and a single record is
            // enough; the timeout below is floored at 0.
            this.uploadBarrier = Math.max(dto.upload.barrier, 1);
            this.uploadBarrierTimeout = Math.max(dto.upload.barrierTimeout, 0);
            // Qos is copied with no bound, unlike the Integer.MAX_VALUE used when the upload
            // section is missing.
            this.uploadQos = dto.upload.Qos;
            this.uploadWifiOnly = dto.upload.wifiOnly;
        } else {
            // 上传默认控制信息：1条数据即上传，无流量限制，不限网络
            this.uploadBarrier = 1;
            this.uploadBarrierTimeout = 0;
            this.uploadQos = Integer.MAX_VALUE;
            this.uploadWifiOnly = false;
        }

        // collect on event
        if (dto.collect != null) {
            String[] s = dto.collect.onEvent;
            if (s == null)
                this.collectOnEvent = Collections.emptyList();
            else
                this.collectOnEvent = Collections.unmodifiableList(Arrays.asList(s));
            // A negative interval becomes 0.
            this.collectInterval = Math.max(dto.collect.interval, 0);
        } else {
            this.collectOnEvent = Collections.emptyList();
            this.collectInterval = 0;
        }
    }

    public long getCacheLifetime() {
        return cacheLifetime;
    }

    public String getCode() {
        return code;
    }

    public long getCollectInterval() {
        return collectInterval;
    }

    public List<String> getCollectOnEvent() {
        return collectOnEvent;
    }

    public int getUploadBarrier() {
        return uploadBarrier;
    }

    public int getUploadBarrierTimeout() {
        return uploadBarrierTimeout;
    }

    public int getUploadQos() {
        return uploadQos;
    }

    public boolean isUploadWifiOnly() {
        return uploadWifiOnly;
    }

    public void setCacheLifetime(long cacheLifetime) {
        this.cacheLifetime = cacheLifetime;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCollectInterval(long collectInterval) {
        this.collectInterval = collectInterval;
    }

    public void setCollectOnEvent(List<String> collectOnEvent) {
        // Stores the list as given, so it may be changeable or null, unlike the lists the
        // constructor builds.
        this.collectOnEvent = collectOnEvent;
    }

    public void setUploadBarrier(int uploadBarrier) {
        this.uploadBarrier = uploadBarrier;
    }

    public void setUploadBarrierTimeout(int uploadBarrierTimeout) {
        this.uploadBarrierTimeout = uploadBarrierTimeout;
    }

    public void setUploadQos(int uploadQos) {
        this.uploadQos = uploadQos;
    }

    public void setUploadWifiOnly(boolean uploadWifiOnly) {
        this.uploadWifiOnly = uploadWifiOnly;
    }

    @Override
    public String toString() {
        return "StrategyInfo{" +
                "code='" + code + '\'' +
                ", cacheLifetime=" + cacheLifetime +
                ", uploadBarrier=" + uploadBarrier +
                ", uploadBarrierTimeout=" + uploadBarrierTimeout +
                ", uploadQos=" + uploadQos +
                ", uploadWifiOnly=" + uploadWifiOnly +
                ", collectOnEvent=" + collectOnEvent +
                '}';
    }
}
