/*
 * Sets up the base filter with an external-texture shader pair loaded from assets, for camera
 * frames delivered as OES textures; the second constructor accepts other shader sources.
 */
package com.lanvitor.android.sdk.sclive.filter.sticker;

import android.content.Context;
import android.opengl.GLES11Ext;

import com.lanvitor.android.sdk.sclive.utils.OpenGLUtils;

/**
 * 用于处理OES纹理:摄像头
 */
public class GLImageOESInputFilter extends GLImageFilter {

    public GLImageOESInputFilter(Context ctx) {
        this(ctx,
                OpenGLUtils.getShaderFromAssets(ctx, "vertex_oes_input.glsl"),
                OpenGLUtils.getShaderFromAssets(ctx, "fragment_oes_input.glsl"));
    }

    public GLImageOESInputFilter(Context ctx, String vertexSource, String fragmentSource) {
        super(ctx, vertexSource, fragmentSource);
    }

    @Override
    public int getTextureType() {
        // Returns the external OES target, not a plain 2D one, as the texture type of this filter.
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }
}
