/*
 * Builds a frame from a source picture and the camera. The source texture fills the output width,
 * letterboxed by its aspect ratio. A previous source can slide out to the left while the new one
 * slides in from the right, and the camera frame is drawn on top as a quarter-size inset near a
 * corner. Each part sets mMatrix and then calls drawTargetFrameBuffer; only the source draw clears
 * the target. TextureWrap holds the id, size and rotation, and Animation counts down each slide's
 * frames.
 */
package com.lanvitor.android.sdk.sclive.filter.ws;

import android.content.Context;
import android.opengl.Matrix;

import com.lanvitor.android.sdk.sclive.utils.DensityUtil;

import java.nio.FloatBuffer;

public class SourceFilter extends BaseGLFilter {


    public TextureWrap sourceTexture;
    public TextureWrap oldTexture;
    public int mDisplayWidth;
    public int mDisplayHeight;

    public Animation sourceShowAnimation;
    public Animation oldHideAnimation;

    public int mCameraMarginRight;
    public OnSourceStateListener mSourceStateListener;

    public SourceFilter(Context context) {
        super(context);
        sourceTexture = new TextureWrap();
        oldTexture = new TextureWrap();

        sourceShowAnimation = new Animation();
        oldHideAnimation = new Animation();


        setFilterEnable(false);

        mDisplayWidth = DensityUtil.getDeviceWidth(mContext);
        // The display height is taken as 16:9 from the device width; for example, 1080 gives 1920.
        mDisplayHeight = mDisplayWidth * 16 / 9;

        mCameraMarginRight = DensityUtil.dip2px(mContext, 16);
    }



    @Override
    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {
        drawSourceTexture(targetFrameBuffer);

        if (oldHideAnimation.isActive()) {
            drawOldTexture(targetFrameBuffer);
        }

        drawCameraTexture(cameraTexture, targetFrameBuffer, shapeBuffer, textrueBuffer);
    }

    public void drawTexture(int cameraTexture, TextureWrap texture,
                            FloatBuffer texturePositions, int clearFlag) {
        if (texture.textureId != -1) {

            Matrix.setIdentityM(mMatrix, 0);

            // Quarter-turn rotations swap width and height. Example: a 720 by 1280 output and a
            // 1280 by 720 texture at rotation 0 give 720 * 720 / 1280 = 405. The ratio is then 405
            // / 1280 ≈ 0.32, so the quad is squeezed vertically to keep the picture's aspect.
            float textureSize = (texture.rotation % 180) == 90 ?
                    SIZE_WIDTH * ((float) texture.width / texture.height) :
                    SIZE_WIDTH * ((float) texture.height / texture.width);

            float ratio = textureSize / SIZE_HEIGHT;

            Matrix.scaleM(mMatrix, 0, 1, ratio, 0);

            if((texture.rotation % 180) == 90) {
                Matrix.rotateM(mMatrix, 0, 360-texture.rotation, 0, 0, 1);
            }


            drawTargetFrameBuffer(texture.textureId, cameraTexture, mVertexBuffer, texturePositions,clearFlag );
        }
    }

    public void drawSourceTexture(int targetFrameBuffer) {
        if (sourceTexture.textureId != -1) {
            Matrix.setIdentityM(mMatrix, 0);

            // Same letterbox scale as drawTexture. An image with the output's aspect gives ratio 1
            // and fills the target.
            float tmp = SIZE_WIDTH * ((float) sourceTexture.height / sourceTexture.width);

            if (sourceTexture.rotation == 90 || sourceTexture.rotation == 270) {
                tmp = SIZE_WIDTH * ((float) sourceTexture.width / sourceTexture.height);
            }

            float ratio = tmp / SIZE_HEIGHT;
            Matrix.scaleM(mMatrix, 0, 1.0f, ratio, 0);

            if (sourceShowAnimation.isActive()) {
                // Slides in from the right. advance returns 8/8 down to 1/8, so the x offset runs
                // 2.0, 1.75 ... 0.25 in clip space, then 0 once the animation ends.
                float translate = sourceShowAnimation.advance() * 2.0f;
                Matrix.translateM(mMatrix, 0, translate, 0, 0);

            }

            if ((sourceTexture.rotation == 90 ||sourceTexture.rotation == 270) ) {

                // rotateM multiplies on the right after the scale and translate, so the rotation
                // applies to the vertices first.
                Matrix.rotateM(mMatrix, 0, 360 - sourceTexture.rotation, 0, 0, 1);
            }

            // The source is drawn first and clears the target to opaque black.
            drawTargetFrameBuffer(sourceTexture.textureId, targetFrameBuffer, mVertexBuffer, mTextureBuffer, CLEAR);
        }
    }

    public void drawOldTexture(int targetFrameBuffer) {

        if (oldTexture.textureId != -1 && oldHideAnimation.isActive()) {
            Matrix.setIdentityM(mMatrix, 0);

            float tmp = SIZE_WIDTH * ((float) oldTexture.height / oldTexture.width);

            if (oldTexture.rotation == 90 ||oldTexture.rotation == 270)
            {
                tmp = SIZE_WIDTH * ((float) oldTexture.width / oldTexture.height);
            }
            float ratio = tmp / SIZE_HEIGHT;
            Matrix.scaleM(mMatrix, 0, 1.0f, ratio, 0);

            // Slides out to the left: the offsets run 0, -0.25 ... -1.75 over the eight frames.
            float translate = oldHideAnimation.advance() * 2.0f - 2;
            Matrix.translateM(mMatrix, 0, translate, 0, 0);


            if (oldTexture.rotation == 90 ||oldTexture.rotation == 270) {

                Matrix.rotateM(mMatrix, 0, 360 - oldTexture.rotation, 0, 0, 1);
            }


            drawTargetFrameBuffer(oldTexture.textureId, targetFrameBuffer, mVertexBuffer, mTextureBuffer,NOT_CLEAR);

            // After the last frame the old texture fields are reset, so it is not drawn again.
            if (!oldHideAnimation.isActive()) {
                oldTexture.clear();
            }
        }
    }

    public void drawCameraTexture(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {
        Matrix.setIdentityM(mMatrix, 0);

        float ratio = 0.25f;
        int w = mDisplayWidth;

        Matrix.scaleM(mMatrix, 0, ratio, ratio, 0);
        // Moves the quarter-size quad toward the corner. Its right edge lands at clip x 1 - 2m/w
        // and its opposite edge at y -1 + 4m/w, where m is the 16dp margin in pixels. Example:
        // with w 1080 and m 48, the x offset is 3 - 0.089/0.25 ≈ 2.64, and the right edge is 0.25
        // * 3.64 ≈ 0.91.
        Matrix.translateM(mMatrix, 0, 3.0f - (float) (mCameraMarginRight * 2) / w / ratio, -(3.0f - (float) (mCameraMarginRight) * 4 / w / ratio), 0);

        // Drawn last without clearing, so the inset sits on top of the source.
        drawTargetFrameBuffer(cameraTexture, targetFrameBuffer, mVertexBuffer, mCameraTextureVertices, NOT_CLEAR);

    }

    public void setSourceStateListener(OnSourceStateListener sourceStateListener) {
        this.mSourceStateListener = sourceStateListener;
    }


    /**
     * Only acts while enabled, so onHideEnd runs once per show.
     */
    public void hide() {
        if (isFilterEnable()) {
            onHideEnd();
            setFilterEnable(false);
        }
    }

    public void onHideEnd() {

    }

    public TextureWrap getSourceTexture() {
        return sourceTexture;
    }

    public void setOldTexture(TextureWrap texture) {
        // Values are copied, so later changes to the passed wrapper do not affect oldTexture. An
        // invalid texture starts no slide-out.
        if (texture.isVaild()) {
            oldTexture.update(texture);
            oldHideAnimation.start();
        }
    }

    /**
     * Used when there is no source: the camera frame fills the whole target under an identity
     * matrix.
     */
    public final void drawOriginCameraTexture(int cameraTexture, int targetFrameBuffer) {

        Matrix.setIdentityM(mMatrix, 0);

        drawTargetFrameBuffer(cameraTexture, targetFrameBuffer, mVertexBuffer, mCameraTextureVertices, CLEAR);
    }


    public interface OnSourceStateListener {
        void onSourceReady(SourceFilter sourceFilter);
    }

    /**
     * textureId -1 means no texture. Both the no-argument constructor and clear set it.
     */
    public static class TextureWrap {
        public int textureId;
        public int width;
        public int height;
        public int rotation = 0;

        public TextureWrap() {
            textureId = -1;
        }

        public boolean isVaild() {
            boolean vaild = textureId != -1;
            return vaild;
        }

        public void clear() {
            textureId = -1;
            width = 0;
            height = 0;
            rotation = 0;
        }

        public void update(TextureWrap src) {
            textureId = src.textureId;
            width = src.width;
            height = src.height;
            rotation = src.rotation;
        }

        public TextureWrap(int textureId) {
            this.textureId = textureId;
        }
    }

    /**
     * Counts down eight frames, and start restarts the count. advance returns the fraction left
     * and then decrements, so isActive turns false after the eighth advance.
     */
    public static class Animation {
        private static final int STEP = 8;

        public int mRemainingFrames = 0;

        public Animation() {
        }

        public void start() {
            mRemainingFrames = STEP;
        }

        public float advance() {
            return mRemainingFrames-- / (float) STEP;
        }

        public boolean isActive() {
            return mRemainingFrames > 0;
        }
    }

}
