/*
 * Quarter-turn rotations, used by TextureRotationUtils to choose texture coordinates.
 */
package com.lanvitor.android.sdk.sclive.utils;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
