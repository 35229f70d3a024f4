/*
 * Gives each engine its own HandlerThread. The constructor starts the thread and binds an
 * EngineHandler to its looper, and the handler forwards every message to handleMessage. As a
 * result, subclass work runs serially on that one thread.
 */
package com.lanvitor.android.sdk.sclive.filter.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Desc: 基础Engine，使用Handler+HandlerThread实现一个伪EventLoop<br/>
 * 子类只需要创建一个EventLoop即可，具体方式是在构造方法中调用super("my-loop-name")
 */
public abstract class BaseEngine {

    public static class EngineHandler extends Handler {

        public final BaseEngine engine;

        public EngineHandler(BaseEngine engine, Looper looper){
            super(looper);
            this.engine = engine;
        }

        @Override public void handleMessage(Message msg) {
            engine.handleMessage(msg);
        }
    }

    public HandlerThread handlerThread;
    public EngineHandler engineHandler;

    /**
     * The thread must be started before getLooper is called, since getLooper waits until the
     * looper exists. The handler is ready once the constructor returns.
     */
    public BaseEngine(String threadName) {
        handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        engineHandler = new EngineHandler(this, handlerThread.getLooper());
    }

    /**
     * EventLoop处理事件，子类继承时需要做的主要逻辑就在这里
     * @param msg msg
     */
    public void handleMessage(Message msg) {}
}
