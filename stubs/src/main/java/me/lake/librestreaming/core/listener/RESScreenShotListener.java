package me.lake.librestreaming.core.listener;

import android.graphics.Bitmap;

/**
 * Stand-in of librestreaming's screenshot listener (see RESClient).
 */
public interface RESScreenShotListener {
    void onScreenResult(Bitmap bitmap);
}
