package me.lake.librestreaming.ws;

/**
 * Stand-in of librestreaming's stream options (see RESClient).
 */
public class StreamAVOption {
    public static int recordVideoWidth = 544;
    public static int recordVideoHeight = 960;

    public String streamUrl;
    public int videoWidth;
    public int videoHeight;
    public int videoFramerate;
    public int videoGOP;
    public int videoBitrate;
    public int cameraIndex;
}
