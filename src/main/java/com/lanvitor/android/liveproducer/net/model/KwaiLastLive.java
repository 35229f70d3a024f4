/*
 * Prefill data for starting a Kwai live. auditedCoverId matches the field that the form-urlencoded
 * startPush overload accepts.
 */
package com.lanvitor.android.liveproducer.net.model;

public class KwaiLastLive {
    /**
     * 上次已通过审核的封面id
     */
    public String auditedCoverId;

    /**
     * 上次已通过审核的封面图片
     */
    public String imgUrl;

    /**
     * 上次成功提交的标题
     */
    public String title;
}
