/*
 * Serializable holder of a title and three content strings.
 */
package com.lanvitor.android.liveproducer.model;

import java.io.Serializable;

public class LiveChartlet implements Serializable {
    public String title;
    public String content1;
    public String content2;
    public String content3;
}
