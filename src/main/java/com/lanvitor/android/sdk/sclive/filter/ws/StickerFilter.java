/*
 * Draws the camera frame full screen and then a bitmap sticker on top, blended with premultiplied
 * alpha. The sticker is sized in device pixels and placed a margin in from the right and from the
 * clip-space top. The bitmap is uploaded on the drawing thread through the run-on-draw queue.
 */
package com.lanvitor.android.sdk.sclive.filter.ws;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.lanvitor.android.sdk.sclive.utils.DensityUtil;
import com.lanvitor.android.sdk.sclive.utils.OpenGLUtils;

import java.nio.FloatBuffer;

public class StickerFilter extends BaseGLFilter {




    public int mImageWidth;
    public int mImageHeight;
    public int mTextureId = -1;

    public int mMarginRight;
    public int mMarginTop;
    public int mDeviceWidth;
    public int mDeviceHeight;

    public StickerFilter(Context context) {
        super(context);
        setFilterEnable(false);
        mDeviceWidth = DensityUtil.getDeviceWidth(mContext);
        mDeviceHeight = mDeviceWidth * 16 / 9;

        mMarginRight = DensityUtil.dip2px(mContext, 16);
    }

    @Override
    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {
        // Runs the queued upload before mTextureId is read for the sticker draw.
        runPendingOnDrawTasks();
        Matrix.setIdentityM(mMatrix, 0);

        // The camera frame uses the default CLEAR flag, so the target is first cleared to opaque
        // black.
        drawTargetFrameBuffer(cameraTexture, targetFrameBuffer, mVertexBuffer, mCameraTextureVertices);

        Matrix.setIdentityM(mMatrix, 0);

        // Quad size as a fraction of the assumed 16:9 device. For example, a 270-pixel-wide image
        // on a 1080-wide device gives 0.25 of the width.
        float ratioW = 1.0f * mImageWidth / mDeviceWidth;


        float ratioH = 1.0f * mImageHeight / mDeviceHeight;

        Matrix.scaleM(mMatrix, 0, ratioW, ratioH, 0);

        // Moves the quad so its right edge sits at clip x 1 - 2 * marginRight / deviceWidth and
        // its top at 1 - 2 * marginTop / deviceHeight. With ratioW 0.25 and a 48-pixel margin on
        // 1080, translateX = 4 - 1 - 0.356 ≈ 2.64.
        float translateX = 1 / ratioW - 1f - (mMarginRight * 2) / ratioW / mDeviceWidth;
        float translateY = 1 / ratioH - 1f - (mMarginTop * 2) / ratioH / mDeviceHeight;

        Matrix.translateM(mMatrix,
                0,
                translateX
                ,
                translateY
                , 0.0f);

        drawTargetFrameBuffer(mTextureId, targetFrameBuffer, mVertexBuffer, mTextureBuffer,NOT_CLEAR);
    }


    @Override
    public void onDrawFrameBegin() {
        super.onDrawFrameBegin();
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendEquation(GLES30.GL_FUNC_ADD);
        // Color uses premultiplied-alpha over, src + dst * (1 - srcAlpha), while alpha values are
        // summed.
        GLES30.glBlendFuncSeparate(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA,
                GLES30.GL_ONE, GLES30.GL_ONE);
    }

    @Override
    public void onDrawFrameAfter() {
        super.onDrawFrameAfter();
        GLES30.glDisable(GLES30.GL_BLEND);
    }

    public void setImageBitmap(final Bitmap image) {
        // The size is taken at once, while the upload waits for the next draw. The bitmap is
        // recycled after upload.
        mImageHeight = image.getHeight();
        mImageWidth = image.getWidth();

        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (image != null && !image.isRecycled()) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    mTextureId = OpenGLUtils.createTexture(image, mTextureId);
                    image.recycle();
                }
            }
        });
    }

    public void setImageMarginTop(int marginTop) {
        mMarginTop = marginTop;
    }
}
