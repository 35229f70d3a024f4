/*
 * Result type of taobaoPasswordAnalyze; it declares no fields.
 */
package com.lanvitor.android.liveproducer.net.model;

public class TaoPassResult {}
