/*
 * Draws one texture into a framebuffer through a quad, using a shader program whose 4x4 matrix
 * uniform places the quad, and offers a queue of tasks to run on the drawing thread. onInit builds
 * the program and looks up its handles. Each drawTargetFrameBuffer call then does the same steps
 * in order: it binds the target, clears it if the flag asks, makes the program current, runs the
 * queued tasks, binds the attributes and texture, uploads the matrix, draws, and unbinds
 * everything. Subclasses change mMatrix and the buffers before each draw, and add GL state through
 * the onDrawFrameBegin and onDrawFrameAfter hooks.
 */
package com.lanvitor.android.sdk.sclive.filter.ws;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.TextUtils;

import com.lanvitor.android.sdk.sclive.utils.OpenGLUtils;
import com.lanvitor.android.sdk.sclive.utils.Rotation;
import com.lanvitor.android.sdk.sclive.utils.TextureRotationUtils;

import java.nio.FloatBuffer;
import java.util.LinkedList;

import me.lake.librestreaming.filter.hardvideofilter.BaseHardVideoFilter;

public class BaseGLFilter extends BaseHardVideoFilter {


    public FloatBuffer mVertexBuffer;
    public FloatBuffer mTextureBuffer;
    /**
     * Unrotated texture coordinates, used for camera frames. mTextureBuffer holds the coordinates
     * from getRotation with ROTATION_180 and the two flags given in the constructor.
     */
    public FloatBuffer mCameraTextureVertices;
    /**
     * Any thread fills this queue through runOnDraw, and the drawing thread runs it. Every access
     * synchronizes on the list itself.
     */
    public final LinkedList<Runnable> mRunOnDrawTasks;
    public Context mContext;
    /**
     * 4x4 column-major matrix sent to the mMatrix uniform on each draw. Subclasses rewrite it
     * before calling drawTargetFrameBuffer.
     */
    public float[] mMatrix = new float[16];
    public int mMatrixHandle;
    public int mInputTextureHandle;
    public int mPositionHandle;
    public int mProgramHandle;
    public int mTextureCoordinateHandle;

    /**
     * Bit flags for clearFlag. Bit 0x01 asks for a clear and bit 0x10 makes the clear color
     * transparent. So CLEAR_TRANSPARENT (0x11) clears to (0,0,0,0), CLEAR clears to opaque black,
     * and TRANSPARENT alone clears nothing.
     */
    public static int CLEAR_TRANSPARENT = 0x11;
    public static int CLEAR = 0x01;
    public static int NOT_CLEAR = 0;
    public static int TRANSPARENT = 0x10;

    public int mCoordsPerVertex = 2;
    public int mVertexCount;


    public String mVertexShader;
    public String mFragmentShader;

    public BaseGLFilter(Context context) {
        this(context,
                OpenGLUtils.getShaderFromAssets(context, "vertex_sticker_normal.glsl"),
                OpenGLUtils.getShaderFromAssets(context, "fragment_sticker_normal.glsl"));
    }

    public BaseGLFilter(Context context, String vertexShader, String fragmentShader) {
        float[] CUBE = TextureRotationUtils.CubeVertices;
        // Two floats per vertex, so an 8-float array gives 4 triangle-strip vertices.
        mVertexCount = CUBE.length / 2;
        mVertexBuffer = OpenGLUtils.createFloatBuffer(CUBE);
        mTextureBuffer = OpenGLUtils.createFloatBuffer(
                TextureRotationUtils.getRotation(Rotation.ROTATION_180, true, false));
        mCameraTextureVertices = OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices);
        mContext = context;
        mRunOnDrawTasks = new LinkedList<>();
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    public final void resetMatrix() {
        Matrix.setIdentityM(mMatrix, 0);
    }


    public void drawTargetFrameBuffer(int textureId, int targetId, FloatBuffer vertex, FloatBuffer texture) {
        drawTargetFrameBuffer(textureId, targetId, vertex, texture, CLEAR);
    }

    public void drawTargetFrameBuffer(int textureId, int targetId, FloatBuffer vertex,
                                      FloatBuffer texture, int clearFlag) {

        // The viewport always covers the inherited SIZE_WIDTH by SIZE_HEIGHT output, whatever size
        // the bound target has.
        GLES30.glViewport(0, 0, SIZE_WIDTH, SIZE_HEIGHT);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, targetId);


        {

            if ((clearFlag & CLEAR) == CLEAR) {
                if ((clearFlag & TRANSPARENT) == TRANSPARENT) {
                    GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                } else {
                    GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                }
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            }
        }

        // The program is made current before queued tasks run, so they run with it bound.
        // onDrawTexture unbinds it at the end of every draw.
        GLES30.glUseProgram(mProgramHandle);

        runPendingOnDrawTasks();

        onDrawTexture(textureId, vertex, texture);
        // Restores the default framebuffer so later GL calls do not draw into targetId.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    public void initProgramHandle() {
        // Empty shader source creates no program and marks the attribute and texture handles -1.
        if (TextUtils.isEmpty(mVertexShader) || TextUtils.isEmpty(mFragmentShader)) {
            mPositionHandle = -1;
            mTextureCoordinateHandle = -1;
            mInputTextureHandle = -1;
        } else {
            mProgramHandle = OpenGLUtils.createProgram(mVertexShader, mFragmentShader);
            mPositionHandle = GLES30.glGetAttribLocation(mProgramHandle, "aPosition");
            mTextureCoordinateHandle = GLES30.glGetAttribLocation(mProgramHandle, "aTextureCoord");
            mInputTextureHandle = GLES30.glGetUniformLocation(mProgramHandle, "inputTexture");
        }
        if (mProgramHandle != -1) {
            mMatrixHandle = GLES30.glGetUniformLocation(mProgramHandle, "mMatrix");
        }else{
            mMatrixHandle = -1;
        }
    }

    public void onDrawFrame() {
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, mVertexCount);

    }

    public void onDrawFrameBegin() {
        // Skipped when the shader has no mMatrix uniform, which glGetUniformLocation reports as
        // -1.
        if (mMatrixHandle != -1) {
            GLES30.glUniformMatrix4fv(mMatrixHandle, 1, false, mMatrix, 0);
        }
    }

    public void onDrawFrameAfter() {

    }

    public void onDrawTexture(final int textureId, final FloatBuffer shapeBuffer, final FloatBuffer textureBuffer) {

        // The rewind is needed because glVertexAttribPointer with a Java buffer reads from the
        // buffer's current position.
        shapeBuffer.position(0);
        GLES30.glVertexAttribPointer(mPositionHandle, mCoordsPerVertex,
                GLES30.GL_FLOAT, false, 0, shapeBuffer);
        GLES30.glEnableVertexAttribArray(mPositionHandle);

        textureBuffer.position(0);
        GLES30.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES30.GL_FLOAT, false,
                0, textureBuffer);
        GLES30.glEnableVertexAttribArray(mTextureCoordinateHandle);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        GLES30.glBindTexture(getTextureType(), textureId);
        // The inputTexture sampler reads texture unit 0, where textureId was just bound.
        GLES30.glUniform1i(mInputTextureHandle, 0);

        // The hooks run with attributes, texture and program bound. An override of
        // onDrawFrameBegin must call super, or the matrix is not uploaded.
        onDrawFrameBegin();
        onDrawFrame();
        onDrawFrameAfter();

        GLES30.glDisableVertexAttribArray(mPositionHandle);
        GLES30.glDisableVertexAttribArray(mTextureCoordinateHandle);
        GLES30.glBindTexture(getTextureType(), 0);
        // Unbinds the program, so each draw needs drawTargetFrameBuffer to call glUseProgram
        // again.
        GLES30.glUseProgram(0);

    }

    /**
     * The input texture is bound and later unbound on this target, so an override changes both
     * steps.
     */
    public int getTextureType() {
        return GLES30.GL_TEXTURE_2D;
    }

    /**
     * 把一个runable对象加入待执行队列
     * 待执行队列的任务会在绘制的时候执行
     *
     * @param runable 待执行的任务
     */
    public void runOnDraw(Runnable runable) {
        synchronized (mRunOnDrawTasks) {
            mRunOnDrawTasks.addLast(runable);
        }
    }

    public void runPendingOnDrawTasks() {
        synchronized (mRunOnDrawTasks) {
            // Empties the whole queue under the lock, including tasks that a running task adds on
            // this thread.
            while (!mRunOnDrawTasks.isEmpty()) {
                if (mRunOnDrawTasks.peekFirst() != null) {
                    mRunOnDrawTasks.removeFirst().run();
                }
            }
        }
    }

    @Override
    public void onInit(int VWidth, int VHeight) {
        // Program creation makes GL calls, so this needs the GL context current. The matrix starts
        // as identity.
        super.onInit(VWidth, VHeight);
        initProgramHandle();
        resetMatrix();
    }

}
