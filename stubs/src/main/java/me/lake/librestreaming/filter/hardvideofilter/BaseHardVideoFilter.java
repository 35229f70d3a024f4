package me.lake.librestreaming.filter.hardvideofilter;

import java.nio.FloatBuffer;

/**
 * Stand-in of librestreaming's hard video filter (see RESClient): called on the GL thread with the
 * frame size, then once per frame.
 */
public class BaseHardVideoFilter {
    protected int SIZE_WIDTH;
    protected int SIZE_HEIGHT;
    private boolean filterEnable = true;

    public void onInit(int VWidth, int VHeight) {
        SIZE_WIDTH = VWidth;
        SIZE_HEIGHT = VHeight;
    }

    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {
    }

    public void onDestroy() {
    }

    public void setFilterEnable(boolean enable) {
        filterEnable = enable;
    }

    public boolean isFilterEnable() {
        return filterEnable;
    }
}
