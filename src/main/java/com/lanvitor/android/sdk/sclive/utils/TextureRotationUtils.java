/*
 * Supplies the coordinate arrays for drawing a full-frame quad as a four-vertex triangle strip,
 * two floats per vertex, and derives texture coordinates for a rotated or mirrored image.
 * getRotation picks a base array for the rotation, copies it and mirrors its s or t values, so it
 * never changes the shared static arrays.
 */
package com.lanvitor.android.sdk.sclive.utils;

/**
 * Vertex and texture coordinates of the full-frame quad (triangle strip), and the texture
 * coordinates for a rotation and flip.
 */
public class TextureRotationUtils {

    /**
     * Clip-space corners in strip order: bottom-left, bottom-right, top-left, top-right. Every
     * texture array below lists its corners in the same order.
     */
    public static final float[] CubeVertices = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static final float[] TextureVertices = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Same corners as TextureVertices with s mirrored, which gives a horizontally flipped image.
     */
    public static final float[] TextureVertices_flipx = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private static final float[] TEXTURE_ROTATED_90 = {
            1.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            0.0f, 1.0f,
    };

    private static final float[] TEXTURE_ROTATED_180 = {
            1.0f, 1.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_270 = {
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f,
    };

    /**
     * Flips are applied after the rotation, on each (s, t) pair: ROTATION_90 with flipHorizontal
     * turns its first pair (1, 0) into (0, 0). NORMAL falls to the default branch; a null rotation
     * throws NullPointerException at the switch.
     */
    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] rotated;
        switch (rotation) {
            case ROTATION_90:
                rotated = TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
                rotated = TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
                rotated = TEXTURE_ROTATED_270;
                break;
            default:
                rotated = TextureVertices;
        }
        // Cloning gives each caller its own array to change and leaves the static tables as they
        // are.
        float[] result = rotated.clone();
        for (int i = 0; i < result.length; i += 2) {
            if (flipHorizontal) {
                result[i] = 1.0f - result[i];
            }
            if (flipVertical) {
                result[i + 1] = 1.0f - result[i + 1];
            }
        }
        return result;
    }
}
