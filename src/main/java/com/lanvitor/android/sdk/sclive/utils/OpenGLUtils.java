/*
 * Wraps the GLES 2.0 setup steps a renderer needs: reading shader text from assets, packing vertex
 * data into direct float buffers, creating external (OES) or 2D textures with linear filtering and
 * edge clamping, and compiling and linking a program. Every GL call here must run on a thread with
 * a current GL context. Failures are only logged under TAG: the shader reader returns null, and
 * the program and texture methods still return the handles GL gave, so callers check results
 * themselves or call checkGlError after a step.
 */
package com.lanvitor.android.sdk.sclive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

/**
 * GL helpers: shaders from assets, buffers, textures and programs.
 */
public class OpenGLUtils {
    private static final String TAG = "OpenGLUtils";

    /**
     * @return the shader source in assets, or null when it can't be read
     */
    public static String getShaderFromAssets(Context context, String assetName) {
        // Try-with-resources closes the stream on every path, including the failure path that
        // returns null.
        try (InputStream in = context.getAssets().open(assetName)) {
            // The buffer is sized from available(), and the loop fills it until it is full or read
            // returns -1. Decoding uses only the read count, so a stream that ends early gives a
            // shorter string, not trailing zero bytes.
            byte[] buffer = new byte[in.available()];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Can't read shader " + assetName, e);
            return null;
        }
    }

    /**
     * Uses four bytes per float, so 8 coordinates take a 32-byte direct buffer in native byte
     * order, the layout glVertexAttribPointer reads. Position is reset to 0 after put so GL reads
     * from the first value.
     */
    public static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        buffer.position(0);
        return buffer;
    }

    /**
     * The new texture is left bound to GL_TEXTURE_EXTERNAL_OES on the active unit, unlike
     * createTexture, which unbinds.
     */
    public static int createOESTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        return textures[0];
    }

    /**
     * Uploads the bitmap into a new 2D texture (reuseTextureId -1) or into the given one.
     */
    public static int createTexture(Bitmap bitmap, int reuseTextureId) {
        // -1 asks for a new texture, which gets the filter and wrap parameters; a reused id is
        // only rebound and keeps the parameters it already had.
        int textureId = reuseTextureId;
        if (textureId == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            setTextureParameters(GLES20.GL_TEXTURE_2D);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        // A null bitmap skips the upload, so a new texture has no storage yet and a reused one
        // keeps its old image.
        if (bitmap != null) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
        // Unbinding frees GL_TEXTURE_2D so later calls on this unit don't change this texture by
        // accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textureId;
    }

    /**
     * LINEAR minification needs no mipmaps, so a 2D texture with one level is complete and
     * samples. Clamp-to-edge is also the only wrap mode external OES textures accept.
     */
    private static void setTextureParameters(int target) {
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Compile and link errors are only logged, so the returned handle may be an unlinked program;
     * callers who need to know query GL_LINK_STATUS.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // Deleting attached shaders only flags them; GL frees them together with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    /**
     * Returns the handle even when compilation fails, after logging GL's info log; the failure
     * then shows again at link time in createProgram.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * glGetError returns and clears one pending flag per call, so this logs at most one error,
     * which may come from an earlier step.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
