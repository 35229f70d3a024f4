package me.lake.librestreaming.model;

/**
 * Stand-in of librestreaming's RESConfig (see RESClient): what the stream is pushed with.
 */
public class RESConfig {
    public String rtmpAddr;
    public int targetVideoWidth;
    public int targetVideoHeight;
    public int bitRate;
    public int videoFPS;
    public int videoGOP;
    public int defaultCamera;
}
