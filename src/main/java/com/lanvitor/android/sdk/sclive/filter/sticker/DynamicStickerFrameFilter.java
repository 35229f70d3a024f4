/*
 * Draws a sticker over each input frame: drawFrameBuffer first renders the incoming texture with
 * an identity matrix, then reuses the same base draw for a video sticker texture and, if one
 * exists, an image texture, changing mvpMatrix between draws so that onDrawFrameBegin uploads it
 * with premultiplied-alpha blending on. The video texture arrives through setStickerTexture and
 * the image through setBitmap, whose GPU upload is queued with runOnDraw. Texture coordinates
 * depend on cameraChanged, and setCameraChanged rewrites them in place.
 */
package com.lanvitor.android.sdk.sclive.filter.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import com.lanvitor.android.sdk.sclive.utils.OpenGLUtils;
import com.lanvitor.android.sdk.sclive.utils.Rotation;
import com.lanvitor.android.sdk.sclive.utils.TextureRotationUtils;

import java.nio.FloatBuffer;

/**
 * 动态贴图，视频处理滤镜
 * */
public class DynamicStickerFrameFilter extends GLImageFilter {

    /**
     * This filter's own quad vertices and rotated texture coordinates, used for the sticker draws;
     * the frame draw uses the caller's buffers instead.
     */
    public FloatBuffer vertexBuffer;
    public FloatBuffer textureBuffer;
    public int mvpMatrixHandle;
    public float mvpMatrix[] = new float[16];

    public Bitmap bitmap;
    public int stickerTextureId = -1; // used only for video
    /**
     * Set from any caller by setStickerTexture and copied into stickerTextureId at the start of
     * every drawFrameBuffer, so a new id takes effect on the next frame.
     */
    public int pendingStickerTextureId = -1; // re-play video
    public int bitmapTextureId = -1; // used only for img
    public int stickerWidth;
    public int stickerHeight;
    public boolean cameraChanged;

    public DynamicStickerFrameFilter(Context ctx) {
        super(ctx,
                OpenGLUtils.getShaderFromAssets(ctx, "vertex_sticker_normal.glsl"),
                OpenGLUtils.getShaderFromAssets(ctx, "fragment_sticker_normal.glsl"));

        resetMatrix();
        initBuffers();
    }

    private void resetMatrix() {
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    public final void initBuffers() {

        releaseBuffers();

        vertexBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.CubeVertices);
        // Front-camera mode uses a 270-degree rotation flipped horizontally; otherwise 90 degrees
        // with no flip.
        textureBuffer = OpenGLUtils.createFloatBuffer(cameraChanged
                ? TextureRotationUtils.getRotation(Rotation.ROTATION_270, true, false)
                : TextureRotationUtils.getRotation(Rotation.ROTATION_90, false, false)
        );
    }

    public final void releaseBuffers() {
        if (vertexBuffer != null) {
            vertexBuffer.clear();
            vertexBuffer = null;
        }
        if (textureBuffer != null) {
            textureBuffer.clear();
            textureBuffer = null;
        }
    }

    @Override
    public int drawFrameBuffer(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {

        Log.v("SoLive", "drawFrameBuffer() | textureId = " + textureId);
        resetMatrix();

        // Copying every frame means a video sticker set between frames is picked up without
        // touching GL state from another thread.
        stickerTextureId = pendingStickerTextureId; // re-play

        super.drawFrameBuffer(textureId, vertexBuffer, textureBuffer);


        // 位置变化只关注贴图的ratio
        if (stickerWidth > stickerHeight) {
            // Wide sticker: x is scaled by frameHeight / aspect / frameWidth and y stays 1, e.g. a
            // 200x100 sticker on a 720x1280 frame gives 1280 / 2 / 720 ≈ 0.889; z is scaled to 0.
            Matrix.scaleM(mvpMatrix, 0, (float) (mFrameHeight/ ((double)stickerWidth/stickerHeight) / mFrameWidth), 1, 0);
        } else {
            // Tall or square sticker: x is halved and y is frameHeight / 2 / aspect / frameWidth,
            // e.g. 100x200 on 720x1280 gives 1280 / 2 / 0.5 / 720 ≈ 1.778.
            Matrix.scaleM(mvpMatrix, 0, 0.5f, (float) (mFrameHeight/2.0 / ((double)stickerWidth/stickerHeight) / mFrameWidth), 0);
        }
        // The translation is applied in the already scaled space, so the offset shrinks or grows
        // with the scale above.
        Matrix.translateM(mvpMatrix, 0, 0.5f, 0.5f, 0);
        super.drawFrameBuffer(stickerTextureId, this.vertexBuffer, this.textureBuffer); // 视频贴图

        if (bitmapTextureId != -1) {
            // Moves the image sticker one full unit back on both axes from the video sticker's
            // position before drawing it.
            Matrix.translateM(mvpMatrix, 0, -1f, -1f, 0);
            super.drawFrameBuffer(bitmapTextureId, this.vertexBuffer, this.textureBuffer); // 图片贴图
        }

        return mFrameBufferTextures[0];
    }

    @Override
    public void onDrawFrameBegin() {
        super.onDrawFrameBegin();

        if (mvpMatrixHandle != -1) {
            GLES30.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        }

        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendEquation(GLES30.GL_FUNC_ADD);
        // Colour uses ONE and ONE_MINUS_SRC_ALPHA, which assumes premultiplied alpha; alpha is
        // added.
        GLES30.glBlendFuncSeparate(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA, GLES30.GL_ONE, GLES30.GL_ONE);
    }

    @Override
    public void onDrawFrameAfter() {
        super.onDrawFrameAfter();

        GLES30.glDisable(GLES30.GL_BLEND);
    }

    @Override
    public void onInputSizeChanged(int width, int height) {
        super.onInputSizeChanged(width, height);
    }

    @Override
    public void initProgramHandle() {
        super.initProgramHandle();

        if (mProgramHandle != -1) {
            // If the shader has no uMVPMatrix this returns -1, which also makes onDrawFrameBegin
            // skip the upload.
            mvpMatrixHandle = GLES30.glGetUniformLocation(mProgramHandle, "uMVPMatrix");

        } else {
            mvpMatrixHandle = -1;
        }
    }

    @Override
    public void release () {
        super.release();

        releaseBuffers();
        if (bitmapTextureId != -1) {
            // Only the image texture is deleted; the video sticker texture id was handed in from
            // outside and is left alone.
            GLES20.glDeleteTextures(1, new int[]{bitmapTextureId}, 0);
            bitmapTextureId = -1;
        }
    }

    // 切换摄像头
    public void setCameraChanged(boolean changed) {
        if (cameraChanged != changed) {
            cameraChanged = changed;

            // New coordinates are copied into the existing buffer rather than replacing it; if no
            // buffer exists yet, nothing is written and initBuffers will read the new flag later.
            FloatBuffer updatedTextureBuffer = OpenGLUtils.createFloatBuffer(cameraChanged
                    ? TextureRotationUtils.getRotation(Rotation.ROTATION_270, true, false)
                    : TextureRotationUtils.getRotation(Rotation.ROTATION_90, false, false)
            );
            if (textureBuffer != null) {
                textureBuffer.clear();
                textureBuffer.put(updatedTextureBuffer).position(0);
            }
        }
    }

    public void setBitmap(final Bitmap newBitmap) {
        // A recycled bitmap is ignored entirely, while null clears the reference but leaves any
        // uploaded texture in place.
        if (newBitmap != null && newBitmap.isRecycled()) {
            return;
        }

        bitmap = newBitmap;
        if (newBitmap == null) {
            return;
        }

        // Sticker size is taken now, on the calling thread, so the next frame scales correctly
        // even before the upload runs.
        stickerWidth = newBitmap.getWidth();
        stickerHeight = newBitmap.getHeight();
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Both branches upload into the image texture, reusing it once it exists, and both
                // use texture unit 3.
                if (getStickerTextureId(DynamicStickerFrameFilter.this) == -1) {
                    // Rechecked here because the bitmap may have been recycled between the call
                    // and the deferred run.
                    if (newBitmap == null || newBitmap.isRecycled()) {
                        return;
                    }

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    // Passes the current id so an existing texture is reused; the bitmap is
                    // recycled after upload, so callers must not use it again.
                    setBitmapTextureId(DynamicStickerFrameFilter.this, OpenGLUtils.createTexture(newBitmap, getBitmapTextureId(DynamicStickerFrameFilter.this)));
                    Log.i("SoLive", "imgUpdateTexture A = " + getBitmapTextureId(DynamicStickerFrameFilter.this));

                    newBitmap.recycle(); // recycle here
                } else {
                    if (newBitmap == null || newBitmap.isRecycled()) {
                        return;
                    }

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    setBitmapTextureId(DynamicStickerFrameFilter.this, OpenGLUtils.createTexture(newBitmap, getBitmapTextureId(DynamicStickerFrameFilter.this)));
                    Log.i("SoLive", "imgUpdateTexture B = " + getBitmapTextureId(DynamicStickerFrameFilter.this));

                    newBitmap.recycle(); // recycle here
                }
            }
        });
    }

    public void setStickerSize(int width, int height) {
        stickerWidth = width;
        stickerHeight = height;
    }

    /**
     * Stores the id only; it becomes active when the next drawFrameBuffer copies it.
     */
    public void setStickerTexture(int textureId) {
        pendingStickerTextureId = textureId;
    }

    public static int getStickerTextureId(DynamicStickerFrameFilter dynamicStickerFrameFilter) {
        return dynamicStickerFrameFilter.stickerTextureId;
    }

    public static int getBitmapTextureId(DynamicStickerFrameFilter dynamicStickerFrameFilter) {
        return dynamicStickerFrameFilter.bitmapTextureId;
    }

    public static int setBitmapTextureId(DynamicStickerFrameFilter dynamicStickerFrameFilter, int i) {
        dynamicStickerFrameFilter.bitmapTextureId = i;
        return i;
    }

}
