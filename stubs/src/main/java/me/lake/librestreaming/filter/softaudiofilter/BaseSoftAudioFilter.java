package me.lake.librestreaming.filter.softaudiofilter;

/**
 * Stand-in of librestreaming's soft audio filter (see RESClient).
 */
public class BaseSoftAudioFilter {

    public void onInit(int size) {
    }

    /**
     * @return true when the result is in targetBuff, false when orignBuff was changed in place
     */
    public boolean onFrame(byte[] orignBuff, byte[] targetBuff, long presentationTimeUs, int sequenceNum) {
        return false;
    }

    public void onDestroy() {
    }
}
