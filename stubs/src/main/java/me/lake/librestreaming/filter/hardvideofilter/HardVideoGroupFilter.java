package me.lake.librestreaming.filter.hardvideofilter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of librestreaming's filter group (see RESClient): each enabled filter draws into a frame
 * buffer the next one reads, the last into the target.
 */
public class HardVideoGroupFilter extends BaseHardVideoFilter {
    private final List<BaseHardVideoFilter> filters;
    private int[] frameBuffers = new int[0];
    private int[] frameTextures = new int[0];

    public HardVideoGroupFilter(List<BaseHardVideoFilter> filters) {
        this.filters = new ArrayList<>(filters);
    }

    public List<BaseHardVideoFilter> getFilters() {
        return filters;
    }

    @Override
    public void onInit(int VWidth, int VHeight) {
        super.onInit(VWidth, VHeight);
        frameBuffers = new int[filters.size()];
        frameTextures = new int[filters.size()];
        // Only names are generated, so the textures get no storage and no framebuffer binding,
        // whereas librestreaming allocates each texture at the frame size and attaches it to its
        // framebuffer.
        GLES20.glGenFramebuffers(frameBuffers.length, frameBuffers, 0);
        GLES20.glGenTextures(frameTextures.length, frameTextures, 0);
        for (BaseHardVideoFilter filter : filters) {
            filter.onInit(VWidth, VHeight);
        }
    }

    @Override
    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {
        List<BaseHardVideoFilter> enabled = new ArrayList<>();
        for (BaseHardVideoFilter filter : filters) {
            if (filter.isFilterEnable()) {
                enabled.add(filter);
            }
        }
        int input = cameraTexture;
        for (int i = 0; i < enabled.size(); i++) {
            boolean last = i == enabled.size() - 1;
            enabled.get(i).onDraw(input, last ? targetFrameBuffer : frameBuffers[i], shapeBuffer, textrueBuffer);
            input = frameTextures[i];
        }
    }

    @Override
    public void onDestroy() {
        for (BaseHardVideoFilter filter : filters) {
            filter.onDestroy();
        }
        GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
        GLES20.glDeleteTextures(frameTextures.length, frameTextures, 0);
    }
}
