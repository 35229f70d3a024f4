/*
 * Composites several layers into the filter's framebuffer on each drawFrameBuffer call. The bottom
 * layer is a full-frame source, either an uploaded still bitmap or a camera texture. Above it go
 * an older bitmap sliding away, the caller's frame (drawn as an inset or full picture) and an
 * optional sticker on top. Setters update sizes and flags at once and queue texture work with
 * runOnDraw, which drawFrameBuffer drains before it reads any texture id. Motion comes from four
 * ten-frame AnimationTimer counters, each advanced one step per frame that reads it, and blending
 * is switched on and off around every frame.
 */
package com.lanvitor.android.sdk.sclive.filter.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;

import com.lanvitor.android.sdk.sclive.utils.DensityUtil;
import com.lanvitor.android.sdk.sclive.utils.OpenGLUtils;
import com.lanvitor.android.sdk.sclive.utils.Rotation;
import com.lanvitor.android.sdk.sclive.utils.TextureRotationUtils;

import java.nio.FloatBuffer;

/**
 * 功能描述：没有美颜效果，只有普通绘制
 */
public class LiveFilter extends GLImageFilter {

    //是否前置摄像头
    public boolean frontCamera = true;

    /**
     * Quad and texture coordinates used for every layer except the caller's frame; rebuilt by
     * initBuffers and nulled by releaseBuffers.
     */
    public FloatBuffer vertexBuffer, textureBuffer; //顶点Buffer、纹理坐标Buffer
    public LiveFilter.TextureInfo stickerInfo = new LiveFilter.TextureInfo();
    public boolean stickerShow = false;
    public LiveFilter.TextureInfo bitmapInfo = new LiveFilter.TextureInfo();//返回结果画面的贴图
    public LiveFilter.TextureInfo videoInfo = new LiveFilter.TextureInfo();//预览画面的贴图
    /**
     * Holds the texture of the bitmap shown before the current one, so it can still be drawn while
     * sourceFadeAnimation runs.
     */
    public LiveFilter.TextureInfo lastSourceInfo = new LiveFilter.TextureInfo(); //保存上一张预览的图片

    public LiveFilter.AnimationTimer sourceAnimation = new LiveFilter.AnimationTimer();//源动画（检测返回的图片，以及把预览小窗变成全屏的动画）
    public LiveFilter.AnimationTimer sourceFadeAnimation = new LiveFilter.AnimationTimer();//上一个图片消失的动画（上一个预览的图片要滑走的动画）
    /**
     * Started by activeCameraShrinkAnimation and read only while a source texture exists.
     */
    public LiveFilter.AnimationTimer cameraShrinkAnimation = new LiveFilter.AnimationTimer();//摄像头绘制区域缩小的动画(开启视频录制的时候，摄像头要变成左上角的小图的动画)
    public LiveFilter.AnimationTimer cameraMagnifyAnimation = new LiveFilter.AnimationTimer(); //摄像头绘制区域放大的动画(结束视频录制，左上角小图变回全屏画面的动画)

    /**
     * Sixteen dp in pixels, set in initDeviceSize; together with deviceWidth it sets the inset and
     * sticker margins.
     */
    public int marginPx;
    public int stickerMarginTop;
    public int deviceWidth;

    //是否有图片（true:关键帧检测上传的图片，false:camera预览图片）
    public boolean sourceSet;

    public LiveFilter(Context context) {
        super(context, OpenGLUtils.getShaderFromAssets(context, "vertex_sticker_normal.glsl"), OpenGLUtils.getShaderFromAssets(context, "fragment_sticker_normal.glsl"));
        initBuffers();
        initDeviceSize();
    }

    //当摄像头切换的时候
    public void setCameraChanged(boolean frontCamera) {
        // Only a real change rewrites coordinates; after releaseBuffers textureBuffer is null, so
        // the new orientation is stored but applied only when initBuffers runs again.
        if (this.frontCamera != frontCamera) {
            this.frontCamera = frontCamera; //切换前置or后置摄像头
            //按摄像头方向生成纹理坐标（Texture  Coordinate）
            FloatBuffer texBuf = OpenGLUtils.createFloatBuffer(frontCamera
                    ? TextureRotationUtils.getRotation(Rotation.ROTATION_270, true, false)
                    : TextureRotationUtils.getRotation(Rotation.ROTATION_90, false, false));
            //更新纹理坐标Buffer
            if (textureBuffer != null) {
                textureBuffer.clear();
                // Coordinates are copied into the existing buffer and its position reset to 0 so
                // the next draw reads from the start.
                textureBuffer.put(texBuf).position(0);
            }
        }
    }

    public void setSourceBitmap(final Bitmap source) {
        //检查图片有效性
        if (source == null || source.isRecycled()) {
            // A missing or recycled bitmap turns the still picture off, so the next frame falls
            // back to videoInfo.
            sourceSet = false;
            return;
        }

        final LiveFilter.TextureInfo previous = new LiveFilter.TextureInfo();

        //检测上一张保存的图片区域(lastSourceInfo)，是否有效
        if (lastSourceInfo.isValid()) {
            /*如果有效，保存这个图片的纹理ID到previous，
            后面创建新纹理时传入*/
            previous.setTextureId(lastSourceInfo.getTextureId());

            // The fade starts only when a bitmap was actually on screen; a camera-only frame has
            // nothing to slide away.
            if (sourceSet) {
                /*启动 source fade out 动画*/
                sourceFadeAnimation.startAnimation();  //启动动画
            }
        }
        //启动 source animation 动画
        sourceAnimation.startAnimation();

        //如果当前图片的纹理有效
        if (bitmapInfo.isValid()) {
            // previous was taken from lastSourceInfo first and is handed to createTexture for the
            // new upload; bitmapInfo is then copied here before its size is overwritten, so
            // lastSourceInfo keeps the outgoing picture.
            lastSourceInfo.setTextureId(bitmapInfo.getTextureId());//更新旧记录的id
            lastSourceInfo.setWidth(bitmapInfo.getWidth());//更新旧记录的宽
            lastSourceInfo.setHeight(bitmapInfo.getHeight());//更新旧记录的高
        }

        //记录当前图片的尺寸
        bitmapInfo.setWidth(source.getWidth());
        bitmapInfo.setHeight(source.getHeight());

        //设置这张图片有效
        sourceSet = true;

        //为新上传的这个图片，重新创建纹理
        runOnDraw(new Runnable() {
            public void run() {
                // Checked again because the task runs later on the GL thread and the bitmap may
                // have been recycled meanwhile.
                if (source == null || source.isRecycled()) {
                    return;
                }
                //删除当前摄像头显示的texture纹理
                if (videoInfo.isValid()) {
                    // Only the record is reset, with no GL delete for the video texture; sourceSet
                    // is already true, so the bitmap stays selected.
                    clearVideoTexture(); //把所有videoTextrue相关的信息全部置空
                }
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);//激活纹理单元
                //创建纹理，传入previous的纹理
                bitmapInfo.setTextureId(OpenGLUtils.createTexture(source, previous.getTextureId()));
                // The bitmap is recycled after upload, so callers must not use it after passing it
                // in.
                source.recycle(); //回收原图
            }
        });
    }

    public void setStickerBitmap(final Bitmap sticker) {
        //删除上一次贴图生成的纹理
        runOnDraw(new Runnable() {
            // Queued before the null check, so passing null or a recycled bitmap just removes the
            // current sticker; tasks run in queue order, so the old texture goes before the new
            // one is made.
            public void run() {
                releaseTexture(LiveFilter.this, stickerInfo);
            }
        });
        //检查图片有效性
        if (sticker == null || sticker.isRecycled()) {
            return;
        }

        //记录当前图片的尺寸
        stickerInfo.setWidth(sticker.getWidth());
        // Size is recorded now while the texture id arrives later; the sticker is drawn only once
        // the id is set.
        stickerInfo.setHeight(sticker.getHeight());

        //生成新贴图的纹理
        runOnDraw(new Runnable() {
            public void run() {
                if (sticker == null || sticker.isRecycled()) {
                    return;
                }
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);//激活纹理单元3
                //新贴图生成纹理
                stickerInfo.setTextureId(OpenGLUtils.createTexture(sticker, TextureInfo.NO_TEXTURE));
            }
        });
    }

    public void setStickerMarginTop(int stickerMarginTop) {
        this.stickerMarginTop = stickerMarginTop;
    }

    /**
     * A valid id makes the camera feed the source and hides any bitmap; passing NO_TEXTURE leaves
     * sourceSet unchanged.
     */
    public void setVideoTexture(int tex) {
        //设置纹理
        videoInfo.setTextureId(tex);
        //如果纹理有效
        if (videoInfo.isValid()) {
            //不显示上一次上传的画面
            sourceSet = false;
        }
    }

    public void setVideoTextureInfo(int width, int height, int rotation) {
        //设置videoInfo 的宽、高、角度
        videoInfo.setWidth(width);
        videoInfo.setHeight(height);
        // Only 90 and 270 are treated specially in drawFrameBuffer; other values draw without
        // rotation or size swap.
        videoInfo.setRotation(rotation);
    }

    public void setStickerShow(boolean stickerShow) {
        this.stickerShow = stickerShow;
    }

    /**
     * Only bookkeeping is reset; no GL call is made.
     */
    public void clearVideoTexture() {
        videoInfo.setTextureId(TextureInfo.NO_TEXTURE);
        videoInfo.setWidth(0);
        videoInfo.setHeight(0);
        videoInfo.setRotation(0);
    }

    public void activeCameraShrinkAnimation() { cameraShrinkAnimation.startAnimation(); }

    public void activeCameraMagnifyAnimation() { cameraMagnifyAnimation.startAnimation(); }

    @Override
    public int drawFrameBuffer(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // Queued uploads and deletions run first, so the ids read below are current for this
        // frame.
        runPendingOnDrawTasks();

        //如果bitmap纹理有效，就用bitmap的纹理绘制
        /*如果没有bitmap，而上传了camera纹理，就用camera的纹理绘制*/
        //bitmapInfo用来画面的上传后的画面纹理
        //videoInfo用来绘制摄像头预览的画面纹理
        LiveFilter.TextureInfo drawSource = sourceSet ? bitmapInfo : videoInfo;

        //如果有纹理，绘制bitmap或video
        // 如果不重置，则矩阵会积累起来
        // 所以后面的绘制步骤也要重置下MVPMatrix矩阵
        if (drawSource.getTextureId() != TextureInfo.NO_TEXTURE) {
            //每次绘制前，把矩阵重置
            Matrix.setIdentityM(mMatrix, 0);

            float scale = 1f;
            //计算缩放比例（高 / 宽） 宽填充支持，高自适应支持
            scale = mFrameWidth * ((float) drawSource.getHeight() / drawSource.getWidth()) / mFrameHeight;
            // Example: a 1080x1920 frame and a 1000x1000 bitmap give 1080*1.0/1920 = 0.5625,
            // applied to x only.
            float textureScale = scale;

            //如果返回画面的是视频流
            if (drawSource.getRotation() == 90 || drawSource.getRotation() == 270) {
                //更新纹理缩放比例
                textureScale = mFrameWidth * ((float) drawSource.getWidth() / drawSource.getHeight()) / mFrameHeight;
            }
            // For a rotated camera texture width and height swap: 1280x720 at rotation 90 in a
            // 1080x1920 frame gives 1080*1.778/1920 = 1.0.
            scale = textureScale;//更新缩放比

            //设置MVPMatrix 矩阵。
            Matrix.scaleM(mMatrix, 0, scale, 1f, 0);

            //判断是否需要动画
            //如果锁动画正在执行，则给计算它的偏移量。GL 坐标的中点是0，然后分别往 + - 2
            if (sourceAnimation.isRunning()) {
                // Progress runs 1.0, 0.9 … 0.1, so the picture moves from y offset 2.0 (a full NDC
                // height) down to 0.2, then sits at 0 once the timer stops.
                Matrix.translateM(mMatrix, 0, 0, sourceAnimation.nextProgress() * 2f, 0);
            }

            //如果图片是通过照相机获得的，不填充逻辑
            if (drawSource.getRotation() == 90 || drawSource.getRotation() == 270) {
                if (frontCamera) {
                    // Front camera uses the opposite angle: rotation 90 turns 270 degrees about z,
                    // while the back camera turns 90.
                    Matrix.rotateM(mMatrix, 0, 360 - drawSource.getRotation(), 0, 0, 1);
                } else {
                    Matrix.rotateM(mMatrix, 0, drawSource.getRotation(), 0, 0, 1);
                }
            }
            /*通过矩阵渲染纹理*/
            super.drawFrameBufferClear(drawSource.getTextureId(), this.vertexBuffer, this.textureBuffer);
        }

        // Drawn with drawFrameBuffer rather than drawFrameBufferClear, over the source just drawn.
        if (sourceFadeAnimation.isRunning() && lastSourceInfo.isValid()) {
            Matrix.setIdentityM(mMatrix, 0);
            float scale = 1f;
            //宽填充，高自适应
            float temp = mFrameWidth * ((float) lastSourceInfo.getHeight() / lastSourceInfo.getWidth());
            float textureScale = temp;
            scale = textureScale / mFrameHeight;
            Matrix.scaleM(mMatrix, 0, scale, 1, 0);
            // Offset goes 0, -0.2 … -1.8 over ten frames, moving the old picture down as the new
            // one comes in from above.
            Matrix.translateM(mMatrix, 0, 0, (1 - sourceFadeAnimation.nextProgress()) * -2, 0);
            super.drawFrameBuffer(lastSourceInfo.getTextureId(), this.vertexBuffer, this.textureBuffer);
        }

        // Matrix reset so the caller's frame does not inherit the source transform.
        Matrix.setIdentityM(mMatrix, 0);
        if (drawSource.getTextureId() != TextureInfo.NO_TEXTURE) {
            // With a source on screen the caller's frame becomes an inset; once the shrink ends
            // progress is 0 and it stays at quarter size.
            float progress = cameraShrinkAnimation.isRunning() ? cameraShrinkAnimation.nextProgress() : 0;
            // ratio = (3p+1)/4: p=1 gives 1.0 (full frame), p=0.1 gives 0.325, p=0 gives 0.25.
            float ratio = ((progress * 3) + 1) * 0.25f;
            float scaleX = ratio;
            float scaleY = ratio;
            Matrix.scaleM(mMatrix, 0, scaleX, scaleY, 0);

            // (1/ratio - 1) times ratio is 1 - ratio, which puts the quad edge on the frame edge;
            // the margin terms pull it inward. Example: ratio 0.25, marginPx 48, deviceWidth 1080
            // give xSet 3 - 0.711 = 2.289 and ySet 3 - 0.356 = 2.644.
            float xSet = ((1.0f / scaleX) - 1);
            float ySet = ((1.0f / scaleY) - 1);
            xSet = xSet - 4.0f * marginPx / deviceWidth / scaleX;
            ySet = ySet - 2.0f * marginPx / deviceWidth / scaleX;
            // Front camera puts the inset at negative x, back camera at positive x; y is negative
            // for both.
            if (frontCamera) {
                Matrix.translateM(mMatrix, 0, -xSet, -ySet, 0);
            } else {
                Matrix.translateM(mMatrix, 0, xSet, -ySet, 0);
            }
        } else if (cameraMagnifyAnimation.isRunning()) {
            // Runs only while no source texture exists; ratio = (4-3p)/4 goes 0.25, 0.325 … 0.925,
            // and identity gives full size once the timer stops.
            float progress = cameraMagnifyAnimation.nextProgress();
            float ratio = (4 - progress * 3) * 0.25f;
            Matrix.scaleM(mMatrix, 0, ratio, ratio, 0);

            float xSet = ((1.0f / ratio) - 1);
            float ySet = ((1.0f / ratio) - 1);
            xSet = xSet - 4.0f * marginPx / deviceWidth / ratio;
            ySet = ySet - 2.0f * marginPx / deviceWidth / ratio;
            if (frontCamera) {
                Matrix.translateM(mMatrix, 0, -xSet, -ySet, 0);
            } else {
                Matrix.translateM(mMatrix, 0, xSet, -ySet, 0);
            }
        }
        // The caller's texture is drawn with the caller's buffers, not this filter's.
        super.drawFrameBuffer(textureId, vertexBuffer, textureBuffer);

        // Drawn last so the sticker sits above every other layer.
        if (stickerShow && stickerInfo.getTextureId() != TextureInfo.NO_TEXTURE) {
            //设置MVPMatrix 矩阵。
            Matrix.setIdentityM(mMatrix, 0);
            // Sticker height over frame height scales x, and width over frame width scales y.
            // Example: a 200-pixel-tall sticker in a 1920 frame gives 0.104 on x.
            float porportionW = stickerInfo.getHeight() * 1.0f / mFrameHeight;
            float porportionH = stickerInfo.getWidth() * 1.0f / mFrameWidth;
            Matrix.scaleM(mMatrix, 0, porportionW, porportionH, 0);
            float xSet = ((1.0f / porportionW) - 1);
            float ySet = ((1.0f / porportionH) - 1);
            // stickerMarginTop is measured against a 16:9 height derived from deviceWidth; the x
            // direction per camera is the reverse of the inset's.
            xSet = xSet - stickerMarginTop * 2 / porportionW / (deviceWidth * 16.0f / 9.0f);
            ySet = ySet - marginPx * 2 / porportionH / deviceWidth;
            if (frontCamera) {
                Matrix.translateM(mMatrix, 0, xSet, -ySet, 0);
            } else {
                Matrix.translateM(mMatrix, 0, -xSet, -ySet, 0);
            }
            super.drawFrameBuffer(stickerInfo.getTextureId(), this.vertexBuffer, this.textureBuffer);
        }
        // The result is the framebuffer's first texture, not the input id.
        return mFrameBufferTextures[0];
    }

    @Override
    public void onDrawFrameAfter() {
        super.onDrawFrameAfter();
        // Disabled so the blending set in onDrawFrameBegin does not carry into later GL drawing.
        GLES30.glDisable(GLES30.GL_BLEND);
    }

    @Override
    public void onDrawFrameBegin() {
        super.onDrawFrameBegin();
        GLES20.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendEquation(GLES30.GL_FUNC_ADD);
        // Color uses premultiplied-alpha over (source plus destination times one minus source
        // alpha), while alpha values are summed.
        GLES30.glBlendFuncSeparate(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA, GLES30.GL_ONE, GLES30.GL_ONE);
    }

    @Override
    public void release() {
        // videoInfo's texture is not deleted here; its id comes in through setVideoTexture.
        super.release();
        releaseBuffers();
        deleteTexture(bitmapInfo);
        deleteTexture(lastSourceInfo);
        deleteTexture(stickerInfo);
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

    /**
     * Static helper called from the queued sticker task.
     */
    private static void releaseTexture(LiveFilter owner, TextureInfo info) {
        owner.deleteTexture(info);
    }

    //纹理信息类：设置纹理ID、宽、高、旋转角度
    public static class TextureInfo {
        /**
         * NO_TEXTURE (-1) marks an empty slot; id 0 counts as valid, and isValid ignores width and
         * height.
         */
        public int textureId = NO_TEXTURE;
        public int width;
        public int height;
        public int rotation = 0;

        private static final int NO_TEXTURE = -1;

        public boolean isValid() {
            return textureId != NO_TEXTURE;
        }

        int getTextureId() {
            return textureId;
        }

        void setTextureId(int textureId) {
            this.textureId = textureId;
        }

        int getWidth() {
            return width;
        }

        void setWidth(int width) {
            this.width = width;
        }

        int getHeight() {
            return height;
        }

        void setHeight(int height) {
            this.height = height;
        }

        int getRotation() {
            return rotation;
        }

        void setRotation(int rotation) {
            this.rotation = rotation;
        }
    }


    //动画计时器
    public static class AnimationTimer {
        /**
         * Frames left to play; 0 means idle, and startAnimation restarts at 10 even mid-run.
         */
        public int frames = 0;

        public void startAnimation() {
            frames = 10;
        }

        public float nextProgress() {
            // Post-decrement returns 1.0, 0.9 … 0.1 over ten calls, after which isRunning is
            // false; each call advances the animation, so it is read once per frame.
            return frames-- / 10f; //这个函数的返回值是一个0~1,0%,10%…100%的小数
        }

        public boolean isRunning() {
            return frames > 0;
        }
    }

    public final void initDeviceSize() {
        // Used as a divisor in the margin math of drawFrameBuffer.
        deviceWidth = DensityUtil.getDeviceWidth(mContext);
        DensityUtil.getDeviceHeight(mContext);
        marginPx = DensityUtil.dip2px(mContext, 16.0f);
    }

    public final void initBuffers() {
        // Existing buffers are dropped first so repeat calls replace them.
        releaseBuffers();
        //创建初始化使用的CubeBuf 顶点坐标（Vertex Coordinate）
        vertexBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.CubeVertices);
        //创建初始化使用的TextureBuf 纹理坐标（Texture  Coordinate）
        textureBuffer = OpenGLUtils.createFloatBuffer(frontCamera ? TextureRotationUtils.getRotation(Rotation.ROTATION_270, true, false)
                : TextureRotationUtils.getRotation(Rotation.ROTATION_90, false, false));
    }

    public final void deleteTexture(TextureInfo info) {
        // The id is reset to NO_TEXTURE, so a second call on the same record does nothing.
        if (info.isValid()) {
            GLES20.glDeleteTextures(1, new int[]{info.getTextureId()}, 0);
            info.setTextureId(TextureInfo.NO_TEXTURE);
        }
    }
}
