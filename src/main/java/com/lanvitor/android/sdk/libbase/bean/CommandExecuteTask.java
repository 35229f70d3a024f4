/*
 * Adapts an Executor callback to Runnable so it can be handed to a thread pool; run does nothing
 * when no executor was given.
 */
package com.lanvitor.android.sdk.libbase.bean;

import java.util.List;

public class CommandExecuteTask implements Runnable {

    public Executor executor;

    public CommandExecuteTask(List<Command> commandList, Executor executor) {
        this.executor = executor;
    }

    @Override
    public void run() {
        if (executor != null) {
            executor.execute();
        }
    }

    public interface Executor {
        void execute();
    }
}
