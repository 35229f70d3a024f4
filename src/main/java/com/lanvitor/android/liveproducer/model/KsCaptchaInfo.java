/*
 * Plain holder of two strings, used as the payload of Gete2Response.
 */
package com.lanvitor.android.liveproducer.model;

public class KsCaptchaInfo {
    public String e2;
    public String iv2;
}
