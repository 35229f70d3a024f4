package com.lanvitor.android.sdk.sclive.filter.player;

import android.annotation.SuppressLint;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.view.Surface;

import com.lanvitor.android.sdk.sclive.utils.OpenGLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Recordable EGL window surface.
 * <p/>
 * It's good practice to explicitly release() the surface, preferably from a
 * "finally" block.
 */
@SuppressLint("NewApi")
public class WindowSurface {
        public EglCore mEglCore;

        public Surface mSurface;

        public boolean mOwnsSurface;

        /**
         * -1 means no cached size: getWidth() and getHeight() then ask EGL on every call.
         * releaseEglSurface() sets both back to -1.
         */
        public int mWidth = -1;

        public int mHeight = -1;

        // EGLSurface
        public EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

        /**
         * Associates an EGL surface with the native window surface. Set owns to true if
         * this object is responsible for releasing the surface.
         */
        public WindowSurface(Surface surface, boolean owns) {
                mSurface = surface;
                mOwnsSurface = owns;
        }

        /**
         * Creates window surface, destroying the previous one if any.
         */
        public final void replaceEglSurface(Surface surface) {
                // On the first call mEGLSurface is still EGL_NO_SURFACE, so nothing is destroyed.
                // Later calls destroy the old surface before creating the new one, so each object
                // holds at most one EGL surface.
                if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
                        mEglCore.destroySurface(mEGLSurface);
                }
                // The EGL surface is built from the argument. mSurface still refers to the Surface
                // given to the constructor.
                mEGLSurface = mEglCore.createWindowSurface(surface);
        }

        /**
         * Captures the current frame to a pixel buffer.
         */
        public ByteBuffer getCurrentFrame() {
                int width = getWidth();
                int height = getHeight();
                // Four bytes per RGBA pixel. For example, 1280x720 gives 3,686,400 bytes.
                ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
                buf.order(ByteOrder.LITTLE_ENDIAN);
                GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf);
                OpenGLUtils.checkGlError("glReadPixels");
                ((Buffer) buf).rewind();

                return buf;
        }

        public EGLContext getEGLContext () {
                return mEglCore.getContext();
        }

        /**
         * Returns the surface's height, in pixels.
         */
        public int getHeight() {
                if (mHeight < 0) {
                        return mEglCore.querySurface(mEGLSurface, EGL14.EGL_HEIGHT);
                } else {
                        return mHeight;
                }
        }

        /**
         * Returns the surface's width, in pixels.
         * <p/>
         * If this is called on a window surface, and the underlying surface is in the process
         * of changing size, we may not see the new size right away (e.g. in the "surfaceChanged"
         * callback).  The size should match after the next buffer swap.
         */
        public int getWidth() {
                if (mWidth < 0) {
                        return mEglCore.querySurface(mEGLSurface, EGL14.EGL_WIDTH);
                } else {
                        return mWidth;
                }
        }

        /**
         * Must run before any other method, because they all use mEglCore. Each call creates a new
         * EglCore and attaches mSurface to it.
         */
        public void initEGL (EGLContext eglContext, boolean recordable, boolean openGLES3) {
                mEglCore = new EglCore();
                mEglCore.init(eglContext, recordable, openGLES3);
                replaceEglSurface(mSurface);
        }

        /**
         * Makes our EGL context and surface current.
         */
        public void makeCurrent() {
                mEglCore.makeCurrent(mEGLSurface);
        }


        /**
         * Releases the EGL core. Only supported when this object was created with a Surface.
         */
        public void recreate() {
                // Only the core is released here. mSurface and mEGLSurface keep their values.
                if (mSurface == null) {
                        throw new RuntimeException("not yet implemented for SurfaceTexture");
                }
                if (mEglCore != null) {
                        mEglCore.release();
                        mEglCore = null;
                }
        }

        /**
         * Discards all resources held by this class, notably the EGL context.  Also releases the
         * Surface that was passed to our constructor if this object owns it.
         */
        public void release() {
                // The EGL surface goes first, because destroying it needs mEglCore, which is
                // cleared further down.
                releaseEglSurface();

                if (mSurface != null) {
                        // A Surface this object does not own is left to the caller. The reference
                        // is dropped either way.
                        if (mOwnsSurface) {
                                mSurface.release();
                        }
                        mSurface = null;
                }
                if (mEglCore != null) {
                        mEglCore.release();
                        mEglCore = null;
                }
        }

        /**
         * Releases the EGL surface.
         */
        public void releaseEglSurface() {
                // After recreate the core is gone, and the surface with it.
                if (mEglCore != null) {
                        mEglCore.destroySurface(mEGLSurface);
                }
                mEGLSurface = EGL14.EGL_NO_SURFACE;
                mHeight = mWidth = -1;
        }

        /**
         * Sends the presentation time stamp to EGL. Time is expressed in nanoseconds.
         */
        public void setPresentationTime(long nsecs) {
                mEglCore.setPresentationTime(mEGLSurface, nsecs);
        }

        /**
         * Calls eglSwapBuffers.  Use this to "publish" the current frame.
         *
         * @return false on failure
         */
        public boolean swapBuffers() {
                return mEglCore.swapBuffers(mEGLSurface);
        }
}
