/*
 * Shared lifecycle for input engines built on BaseEngine. open runs on the caller's thread, which
 * must have an EGL context current. It creates the OES input texture and SurfaceTexture, captures
 * that context, then posts MSG_OPEN so the subclass's doOpen runs on the engine thread. release
 * sets the released flag at once and posts MSG_RELEASE. handleMessage drops every other message
 * while the flag is set, and clears it after doRelease.
 */
package com.lanvitor.android.sdk.sclive.filter.base;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Message;

import com.lanvitor.android.sdk.sclive.utils.OpenGLUtils;

/**
 * Desc: 此类只会有公用代码，多线程和纹理相关的
 */
public abstract class MartletBaseInputEngine extends BaseEngine implements IMartletBaseInputEngine, SurfaceTexture.OnFrameAvailableListener {

    private static final int MSG_OPEN       = 0x01;
    private static final int MSG_RELEASE    = 0x02;

    /**
     * Volatile because it is written on the caller's thread and read on the engine thread.
     */
    public volatile boolean released;

    public OnInputEngineCallback mInputCallback;

    public SurfaceTexture mInputSurfaceTexture;

    public EGLContext mEglContext;

    public int mInputTextureId;

    public MartletBaseInputEngine(String handlerThreadName) {
        super(handlerThreadName);
    }

    public final void createInputTexture(){
        mInputTextureId = OpenGLUtils.createOESTexture();
        mInputSurfaceTexture = new SurfaceTexture(mInputTextureId);
        mInputSurfaceTexture.setOnFrameAvailableListener(this);
    }

    @Override public void open() {
        if(engineHandler == null){
            return;
        }
        createInputTexture();
        // Subclasses read this on the engine thread for their own EGL setup.
        mEglContext = EGL14.eglGetCurrentContext();
        engineHandler.sendMessage(engineHandler.obtainMessage(MSG_OPEN, mInputSurfaceTexture));
    }

    @Override public void release() {
        if(engineHandler == null){
            return;
        }
        released = true;
        engineHandler.sendMessage(engineHandler.obtainMessage(MSG_RELEASE));
    }

    @Override public void addOnInputEngineCallback(OnInputEngineCallback callback) {
        mInputCallback = callback;
    }

    public void doRelease() {
        if(mInputSurfaceTexture != null){
            mInputSurfaceTexture.release();
        }
    }

    //子类不需要重写
    @Override public void handleMessage(Message msg) {
        // 如果已经释放，则不再响应除了Release之外的消息
        if(msg.what != MSG_RELEASE && released){
            return;
        }
        switch (msg.what){
            case MSG_OPEN:{
                doOpen((SurfaceTexture) msg.obj);
            }break;
            case MSG_RELEASE:{
                doRelease();
                // Clearing the flag after cleanup lets a later open be processed again.
                released = false;
            }break;
        }
    }

    //-------- 子类可以重写的异步回调 --------
    public abstract void doOpen(SurfaceTexture inputSurfaceTexture);

    @Override public void onFrameAvailable(SurfaceTexture surfaceTexture) {}
}
