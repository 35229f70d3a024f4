/*
 * Loads an image file on a background HandlerThread and shows it as the source picture of a
 * SourceFilter. The texture upload waits for the drawing thread through the run-on-draw queue.
 * setImagePath posts the load, and applyBitmap swaps the texture wrappers and notifies the
 * listener. The next onDraw then uploads the bitmap and starts the slide animations.
 */
package com.lanvitor.android.sdk.sclive.filter.ws;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.lanvitor.android.sdk.sclive.utils.ImageUtil;
import com.lanvitor.android.sdk.sclive.utils.OpenGLUtils;

import java.nio.FloatBuffer;

public class ImageSourceFilter extends SourceFilter {

    public Handler mLoadHandler;
    public HandlerThread mLoadThread;

    public ImageSourceFilter(Context context) {
        super(context);
        mLoadThread = new HandlerThread("load-image");
        mLoadThread.start();
        mLoadHandler = new Handler(mLoadThread.getLooper());
    }

    @Override
    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {
        // Queued uploads must run before super.onDraw reads sourceTexture.textureId and the
        // animation state. drawTargetFrameBuffer would run them only after the first matrix is
        // built.
        runPendingOnDrawTasks();
        super.onDraw(cameraTexture, targetFrameBuffer, shapeBuffer, textrueBuffer);
    }

    public void setImagePath(final String path) {

        // A null or empty path disables the filter instead of loading anything.
        if (TextUtils.isEmpty(path)) {
            setFilterEnable(false);
        } else {
            mLoadHandler.post(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap;
                    // Runs on the load-image thread, so decoding never blocks the drawing thread.
                    bitmap = ImageUtil.loadBitmap(path, 720, 1280);
                    applyBitmap(bitmap);

                }
            });

        }

    }

    public final void applyBitmap(final Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            setFilterEnable(false);
        } else {
            // When an image is already shown, the current source moves to oldTexture, and the
            // source takes the former old values. Its texture id is then passed to createTexture
            // on upload.
            if (isFilterEnable()) {

                TextureWrap tmp = new TextureWrap();

                tmp.update(oldTexture);
                oldTexture.update(sourceTexture);
                sourceTexture.update(tmp);
            }

            setFilterEnable(true);
            sourceTexture.height = bitmap.getHeight();
            sourceTexture.width = bitmap.getWidth();

            // Called on the thread that called applyBitmap, before the texture exists.
            if (mSourceStateListener != null) {
                mSourceStateListener.onSourceReady(this);
            }

            runOnDraw(new Runnable() {
                @Override
                public void run() {

                    if (bitmap != null && !bitmap.isRecycled()) {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                        sourceShowAnimation.start();
                        if (oldTexture.isVaild()) {
                            oldHideAnimation.start();
                        }

                        sourceTexture.textureId = OpenGLUtils.createTexture(bitmap, sourceTexture.textureId);
                        // The bitmap is consumed here: it is recycled right after upload, so
                        // callers must not reuse it.
                        bitmap.recycle();
                    }

                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets loads that are already due finish before the looper stops.
        mLoadThread.quitSafely();
    }
}
