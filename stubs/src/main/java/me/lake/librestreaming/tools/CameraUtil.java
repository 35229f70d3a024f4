package me.lake.librestreaming.tools;

import android.hardware.Camera;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in of librestreaming's CameraUtil (see RESClient): this host has no camera, so it lists no
 * sizes and keeps the asked size.
 */
public class CameraUtil {
    public static boolean hasSupportedFrontVideoSizes = true;
    private static final CameraUtil INSTANCE = new CameraUtil();

    public static CameraUtil getInstance() {
        return INSTANCE;
    }

    public static List<Camera.Size> getFrontCameraSize() {
        return Collections.emptyList();
    }

    /**
     * @return the smallest size at least targetWidth wide, or null when there is none
     */
    public Camera.Size getBestSize(List<Camera.Size> sizes, int targetWidth) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (size.width >= targetWidth && (best == null || size.width < best.width)) {
                best = size;
            }
        }
        return best;
    }
}
