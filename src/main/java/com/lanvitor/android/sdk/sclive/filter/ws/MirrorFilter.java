/*
 * Draws the input texture full screen with horizontally flipped texture coordinates, giving a
 * mirror image.
 */
package com.lanvitor.android.sdk.sclive.filter.ws;

import android.content.Context;
import android.opengl.Matrix;

import com.lanvitor.android.sdk.sclive.utils.OpenGLUtils;
import com.lanvitor.android.sdk.sclive.utils.TextureRotationUtils;

import java.nio.FloatBuffer;

public class MirrorFilter extends BaseGLFilter {

    public FloatBuffer mFlipTextureBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices_flipx);

    public MirrorFilter(Context context) {
        super(context);
    }

    public MirrorFilter(Context context, String vertexShader, String fragmentShader) {
        super(context, vertexShader, fragmentShader);
    }

    @Override
    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {
        // Uses the identity matrix, this filter's own quad and the flipped coordinates; the
        // buffers passed to onDraw are ignored. The target is cleared to opaque black first.
        Matrix.setIdentityM(mMatrix, 0);

        drawTargetFrameBuffer(cameraTexture, targetFrameBuffer, mVertexBuffer, mFlipTextureBuffer);
    }
}
