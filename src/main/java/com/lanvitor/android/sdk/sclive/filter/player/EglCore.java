package com.lanvitor.android.sdk.sclive.filter.player;

import android.annotation.SuppressLint;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * Core EGL state (display, context, config).
 * <p>
 * The EGLContext must only be attached to one thread at a time.  This class is not thread-safe.
 */
@SuppressLint("NewApi")
public final class EglCore {

    // Android-specific extension.
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    // Display 连接层和硬件设备
    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;

    // 对标OpenGL 的contex
    public EGLContext context = EGL14.EGL_NO_CONTEXT;

    public EGLConfig config   = null;

    /**
     * Prepares EGL.  We want a GLES 2.0 or 3.0 context.
     * <p>
     * @param sharedContext The context to share, or null if sharing is not desired.
     * @param withRecordable Whether recordable to MediaCodec.
     * @param tryGles3 Whether Gles3 could be chosen.
     */
    public void init(EGLContext sharedContext, boolean withRecordable, boolean tryGles3) {
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        int[] version = new int[2];
        // The major and minor versions are written into version[0] and version[1].
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = EGL14.EGL_NO_DISPLAY;
            return;
        }

        if (tryGles3) {
            // 想用GLES3 失败时后续会再次尝试GLES2
            EGLConfig config = chooseConfig(withRecordable, 3);
            if (config != null) {
                // Create a GLES 3 context.
                // opengl es 3.0 EGL定义的一个常量 用于版本选择
                int[] attributeList3 = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                        EGL14.EGL_NONE
                };
                EGLContext context3 = EGL14.eglCreateContext(display, config, sharedContext, attributeList3, 0);
                // A failed GLES 3 attempt leaves context as EGL_NO_CONTEXT, which sends init into
                // the GLES 2 path below.
                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                    this.config = config;
                    this.context = context3;
                }
            }
        }
        if (context == EGL14.EGL_NO_CONTEXT) {
            // Created a GLES 2 context.
            EGLConfig config = chooseConfig(withRecordable, 2);
            if (config == null) {
                display = EGL14.EGL_NO_DISPLAY;
                return;
            }
            // opengl es 2.0, EGL定义的一个常量 用于版本选择
            int[] attributeList2 = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            EGLContext context2 = EGL14.eglCreateContext(display, config, sharedContext, attributeList2, 0);
            if (checkError("eglCreateContext")) {
                display = EGL14.EGL_NO_DISPLAY;
                return;
            }
            this.config = config;
            this.context = context2;
        }

    }

    /**
     * Discards all resources held by this class, notably the EGL context.
     */
    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Android is unusual in that it uses a reference-counted EGLDisplay.  So for
            // every eglInitialize() we need an eglTerminate().
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }

        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }


    /**
     * Swaps the buffers of the given surface.
     */
    public boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(display, eglSurface);
    }

    @Override public void finalize() throws Throwable {
        try {
            if (display != EGL14.EGL_NO_DISPLAY) {
                // We're limited here -- finalizers don't run on the thread that holds
                // the EGL state, so if a surface or context is still current on another
                // thread we can't fully release it here.  Exceptions thrown from here
                // are quietly discarded.
                release();
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Destroys the specified surface.  Note the EGLSurface won't actually be destroyed if it's
     * still current in a context.
     */
    public void destroySurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(display, eglSurface);
    }


    /**
     * Configures the device surfaces.
     *
     * @param withRecordable whether recordable.
     * @param majorVersion either 2 or 3.
     * @return the EGLConfig.
     */
    public final EGLConfig chooseConfig(boolean withRecordable, int majorVersion) {
        int renderableType = EGL14.EGL_OPENGL_ES2_BIT;
        if (majorVersion >= 3) {
            renderableType |= EGLExt.EGL_OPENGL_ES3_BIT_KHR;
        }
        // The actual surface is generally RGBA or RGBX, so situationally omitting alpha
        // doesn't really help.  It can also lead to a huge performance hit on glReadPixels()
        // when reading into a GL_RGBA buffer.
        // EGLConfig是一个系列的集合环境，包括上面的color、depth、stencil buffer、多重采样
        // surface 以及创建当前的可用的EGLContext
        int[] attributeList = {
                EGL14.EGL_RED_SIZE, 8, // red color bit depth
                EGL14.EGL_GREEN_SIZE, 8, // green color bit depth
                EGL14.EGL_BLUE_SIZE, 8, // blue  color bit depth
                EGL14.EGL_ALPHA_SIZE, 8, // alpha  color bit depth
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_NONE, 0, // placeholder for recordable [@-3]
                EGL14.EGL_NONE
        };
        if (withRecordable) {
            // Fills the placeholder pair ahead of the final EGL_NONE so the chosen config can feed
            // a MediaCodec input surface.
            attributeList[attributeList.length - 3] = EGL_RECORDABLE_ANDROID;
            attributeList[attributeList.length - 2] = 1;
        }
        EGLConfig[] configList = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for a single config. When none matches, the call can still succeed with numConfigs
        // 0, and configList[0] stays null, so callers get null either way.
        if (!EGL14.eglChooseConfig(display, attributeList, 0, configList, 0, configList.length, numConfigs, 0)) {
            return null;
        }
        return configList[0];
    }

    /**
     * Returns the EGL context.
     */
    public EGLContext getContext() {
        return context;
    }

    /**
     * Creates an EGL surface associated with a Surface.
     */
    public EGLSurface createWindowSurface(Surface surface) {
        int[] surfaceAttributes = {
                EGL14.EGL_NONE
        };
        EGLSurface result = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttributes, 0);
        if (checkError("eglCreateWindowSurface")) {
            return null;
        }
        return result;
    }

    /**
     * Makes our EGL context current, using the supplied surface for both "draw" and "read".
     */
    public void makeCurrent(EGLSurface eglSurface) {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGLContext noContext = EGL14.EGL_NO_CONTEXT;
        }
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
    }

    /**
     * Sends the presentation time stamp to EGL.
     *
     * @param nsecs Timestamp, in nanoseconds.
     */
    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
    }

    /**
     * Queries a surface's attribute.
     *
     * @param eglSurface the EGLSurface.
     * @param attribute The attribute to query, such as EGL14.EGL_WIDTH.
     */
    public int querySurface(EGLSurface eglSurface, int attribute) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(display, eglSurface, attribute, value, 0);
        return value[0];
    }

    /**
     * Checks for EGL errors.
     */
    public final boolean checkError(String msg) {
        // eglGetError also resets the error state, so this must directly follow the call being
        // checked. A true result means an error occurred.
        boolean result = EGL14.eglGetError() != EGL14.EGL_SUCCESS;
        return result;
    }

}
