/*
 * Base OpenGL ES 2.0 render pass. It compiles a program from the given sources, owns one frame
 * buffer with a colour texture, and draws an input texture into it, returning that texture so one
 * pass's output can feed the next. The constructor compiles at once, so it must run on a thread
 * with a current GL context. Draws pass the input through until initFrameBuffer has been called.
 * Subclasses hook in through onDrawFrameBegin, onDrawFrameAfter and getTextureType, and any thread
 * can queue work that runs at the start of the next draw.
 */
package com.lanvitor.android.sdk.sclive.filter.sticker;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.lanvitor.android.sdk.sclive.utils.OpenGLUtils;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * A shader program drawing a texture into its own frame buffer, transformed by mMatrix (identity
 * until changed). Tasks queued with runOnDraw run on the GL thread before the next draw.
 */
public class GLImageFilter {
    public final Context mContext;
    public final String mVertexSource;
    public final String mFragmentSource;
    /**
     * Guarded by its own monitor: filled from any thread and drained on the GL thread during a
     * draw.
     */
    public final LinkedList<Runnable> mRunOnDraw = new LinkedList<>();
    /**
     * Column-major 4x4 matrix, uploaded on each draw when the shader declares a mMatrix uniform.
     */
    public float[] mMatrix = new float[16];
    /**
     * -1 means no program. Draws then only bind the frame buffer and clear it when asked.
     */
    public int mProgramHandle = -1;
    public int mPositionHandle = -1;
    public int mTextureCoordinateHandle = -1;
    public int mInputTextureHandle = -1;
    public int mMatrixHandle = -1;
    /**
     * Set by onInputSizeChanged or initFrameBuffer and used as the viewport on every draw.
     */
    public int mFrameWidth = -1;
    public int mFrameHeight = -1;
    /**
     * Null until initFrameBuffer runs and again after release. While null, draws return the input
     * texture unchanged.
     */
    public int[] mFrameBuffers;
    public int[] mFrameBufferTextures;

    public GLImageFilter(Context context, String vertexSource, String fragmentSource) {
        mContext = context;
        mVertexSource = vertexSource;
        mFragmentSource = fragmentSource;
        Matrix.setIdentityM(mMatrix, 0);
        initProgramHandle();
    }

    public void initProgramHandle() {
        // An empty source leaves the filter without a program instead of trying to compile.
        if (TextUtils.isEmpty(mVertexSource) || TextUtils.isEmpty(mFragmentSource)) {
            mProgramHandle = -1;
            return;
        }
        mProgramHandle = OpenGLUtils.createProgram(mVertexSource, mFragmentSource);
        // Lookups give -1 when the shader lacks a name or the compiler drops it as unused. Only
        // the matrix handle is checked for -1 before use.
        mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        mInputTextureHandle = GLES20.glGetUniformLocation(mProgramHandle, "inputTexture");
        mMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "mMatrix");
    }

    public void onInputSizeChanged(int width, int height) {
        // Only records the size. The frame buffer keeps its old size until initFrameBuffer is
        // called again, while draws already use the new viewport.
        mFrameWidth = width;
        mFrameHeight = height;
    }

    /**
     * (Re)creates the frame buffer and its texture at this size.
     */
    public void initFrameBuffer(int width, int height) {
        // Old objects are deleted first, so repeated calls on resize do not leave GL names behind.
        destroyFrameBuffer();
        mFrameWidth = width;
        mFrameHeight = height;
        mFrameBuffers = new int[1];
        mFrameBufferTextures = new int[1];
        GLES20.glGenFramebuffers(1, mFrameBuffers, 0);
        GLES20.glGenTextures(1, mFrameBufferTextures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTextures[0]);
        // Null data allocates storage without filling it, at width x height x 4 bytes. For
        // example, 720x1280 needs about 3.7 MB.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // Linear filtering without mipmaps plus edge clamping also makes non-power-of-two sizes
        // usable in ES 2.0.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFrameBufferTextures[0], 0);
        // Unbinds both objects so later GL calls do not write into them by accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Draws over what the frame buffer holds (no clear), so several draws can be layered.
     *
     * @return the frame buffer's texture
     */
    public int drawFrameBuffer(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        return drawInFrameBuffer(textureId, vertexBuffer, textureBuffer, false);
    }

    /**
     * Clears the frame buffer, then draws.
     */
    public int drawFrameBufferClear(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        return drawInFrameBuffer(textureId, vertexBuffer, textureBuffer, true);
    }

    private int drawInFrameBuffer(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, boolean clear) {
        // Without a frame buffer the input is passed through untouched, and queued tasks stay
        // queued.
        if (mFrameBuffers == null) {
            return textureId;
        }
        // Queued tasks run before binding, so changes they make, such as matrix updates, apply to
        // this very draw.
        runPendingOnDrawTasks();
        GLES20.glViewport(0, 0, mFrameWidth, mFrameHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[0]);
        if (clear) {
            // Clears to fully transparent black.
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        if (mProgramHandle != -1) {
            GLES20.glUseProgram(mProgramHandle);
            // Both buffers are rewound because the attribute pointer reads from the buffer's
            // current position.
            vertexBuffer.position(0);
            // Two floats per vertex for both position and texture coordinates, tightly packed with
            // a stride of 0.
            GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            textureBuffer.position(0);
            GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // The input is bound on unit 0 and the sampler uniform is set to 0 to match it.
            // getTextureType lets subclasses bind other texture targets.
            GLES20.glBindTexture(getTextureType(), textureId);
            GLES20.glUniform1i(mInputTextureHandle, 0);
            // Runs after the program and input texture are bound, so overrides can set extra
            // uniforms.
            onDrawFrameBegin();
            // Vertex count is the buffer capacity divided by 2. For example, an 8-float buffer
            // draws a 4-vertex strip, which is one quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexBuffer.capacity() / 2);
            onDrawFrameAfter();
            // Attributes, texture and program are unbound afterwards so the next pass starts from
            // an unbound state.
            GLES20.glDisableVertexAttribArray(mPositionHandle);
            GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
            GLES20.glBindTexture(getTextureType(), 0);
            GLES20.glUseProgram(0);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return mFrameBufferTextures[0];
    }

    public void onDrawFrameBegin() {
        // Skipped when the shader has no mMatrix uniform. false means the column-major array is
        // not transposed.
        if (mMatrixHandle != -1) {
            GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMatrix, 0);
        }
    }

    /**
     * Empty by default; overrides run right after the draw call, while the program is still in
     * use.
     */
    public void onDrawFrameAfter() {
    }

    /**
     * Target used to bind and unbind the input texture on unit 0. Override it for other kinds of
     * texture.
     */
    public int getTextureType() {
        return GLES20.GL_TEXTURE_2D;
    }

    public void runOnDraw(Runnable runnable) {
        synchronized (mRunOnDraw) {
            // Tasks run in FIFO order on the next draw that has a frame buffer.
            mRunOnDraw.addLast(runnable);
        }
    }

    public void runPendingOnDrawTasks() {
        // Takes one task at a time and runs it outside the lock. A task may therefore queue more
        // tasks, and those run in the same drain.
        while (true) {
            Runnable task;
            synchronized (mRunOnDraw) {
                task = mRunOnDraw.pollFirst();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    private void destroyFrameBuffer() {
        // Each array is nulled after deletion, so repeated calls do nothing.
        if (mFrameBufferTextures != null) {
            GLES20.glDeleteTextures(1, mFrameBufferTextures, 0);
            mFrameBufferTextures = null;
        }
        if (mFrameBuffers != null) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffers, 0);
            mFrameBuffers = null;
        }
    }

    public void release() {
        // The handle is reset to -1 so a second release does not delete the program again.
        // Afterwards draws pass the input through, because the frame buffer is gone too.
        if (mProgramHandle != -1) {
            GLES20.glDeleteProgram(mProgramHandle);
            mProgramHandle = -1;
        }
        destroyFrameBuffer();
    }
}
