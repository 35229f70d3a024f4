/*
 * Runs shell commands through libsuperuser's pooled sh or su shells and finds a process id by
 * scanning ps output. executeCommands moves work off the main thread, createCommandTask runs the
 * commands in order into a result map, and notifyCommandResult delivers on the thread the callback
 * asks for. findProcessId chains these, retrying with other ps flags when the command fails. Error
 * codes are -1 no commands, -2 no su access, -3 execution failure, -4 a callback threw, -99 no
 * matching process.
 */
package com.lanvitor.android.sdk.libbase.utils;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanvitor.android.sdk.libbase.IOTBase;
import com.lanvitor.android.sdk.libbase.bean.Command;
import com.lanvitor.android.sdk.libbase.bean.CommandExecuteTask;
import com.lanvitor.android.sdk.libbase.callback.AsyncCallback;

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ShellUtils {

    /**
     * Match modes for parseProcessId: TYPE_CONTAIN matches a line containing the name; any other
     * value, TYPE_TAIL included, matches a line ending with it.
     */
    public static final int TYPE_CONTAIN            = 1;
    public static final int TYPE_TAIL               = 2;
    public static boolean isGotSUPermission(){
        return Shell.SU.available();
    }

    public static String extractProcessId(String name, int matchType, List listProcess) {
        return parseProcessId(name, matchType, listProcess);
    }

    public static void executePsCommand(boolean isExecuteBySU, String processName, int matchType, int retry,
                                        AsyncCallback<String> callback){
        String psCommand ;
        // The retry count picks the ps flavour: 0 runs plain ps, 1 runs ps -A, 2 runs ps -a, and
        // any other value also falls back to plain ps.
        switch (retry){
            case 1:
                psCommand = "ps -A";
                break;
            case 2:
                psCommand = "ps -a";
                break;
            default:
                psCommand = "ps";
        }
        Command command = new Command(isExecuteBySU, psCommand);

        // The ps output goes to a callback that parses it and, when the command fails, calls back
        // into this method with retry + 1.
        executeSingleCommand(command, createProcessIdCallback(
                isExecuteBySU, retry, processName, matchType, callback));
    }

    public static void findProcessId(boolean isExecuteBySU, String processName, int matchType, AsyncCallback<String> callback) {
        executePsCommand(isExecuteBySU, processName, matchType, 0, callback);
    }

    public static void executeSingleCommand(Command command, AsyncCallback<List<String>> callback){
        // Wraps the single command in a list and passes on the map entry stored for that same
        // Command object, so callback receives that command's lines.
        List<Command> commandList = Collections.singletonList(command);
        executeCommands(commandList, new AsyncCallback<HashMap<Command, List<String>>>() {

            @Override
            public boolean isCallOnMainThread() {
                return callback.isCallOnMainThread();
            }

            @Override
            public void onSuccess(HashMap<Command, List<String>> ret) {
                callback.onSuccess(ret.get(command));
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    // 执行Shell命令 可能是SU 可能是SH
    public static void executeCommands(List<Command> commandList, AsyncCallback<HashMap<Command, List<String>>> callback) {

        // The map is filled by the task as commands finish; only onSuccess receives it.
        final HashMap<Command, List<String>> result = new HashMap<Command, List<String>>();

        // On the main thread the commands run on the pool; elsewhere they run synchronously, so
        // the callback may fire before this method returns.
        if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()){
            // 主线程使用线程池执行
            IOTBase.getThreadPool().execute(createCommandTask(commandList, result, callback));
        }else {
            createCommandTask(commandList, result, callback).run();
        }
    }

    public static String parseProcessId(String key, int matchType, List<String> listProcess) {
        boolean found = false;
        String processLine = "";

        for (String process : listProcess) {
            boolean isFound;
            if (TYPE_CONTAIN == matchType) {
                isFound = process.contains(key);
            }else {
                isFound = process.endsWith(key);
            }

            if (isFound) {
                processLine = process;
                found = true;
                break;
            }
        }

        if (!found || TextUtils.isEmpty(processLine)) {
            return "";
        }

        // Splitting on single spaces leaves empty strings between runs of spaces; skipping index 0
        // and empties returns the second column, the PID in ps listings. Example: "u0_a5   1234
        // 300" splits to [u0_a5, "", "", 1234, 300] and yields 1234.
        String[] items= processLine.split(" ");

        for (int i = 1; i < items.length; i++) {
            if (items[i].length() != 0) {
                return items[i];
            }
        }
        return "";
    }

    public static void notifyCommandResult(AsyncCallback<HashMap<Command, List<String>>> callback,
                                           int errorCode, HashMap<Command, List<String>> result, String msg){
        if (callback == null) {
            return;
        }

        // Runs in place when the main thread is not needed or is current; otherwise posts the same
        // logic to the main Handler through Message.obtain.
        if ((callback.isCallOnMainThread() && Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId())
                || !callback.isCallOnMainThread()){
            try{
                if (errorCode < 0){
                    callback.onError(errorCode, msg);
                }else {
                    callback.onSuccess(result);
                }
            }catch (Exception e){
                e.printStackTrace();
                callback.onError(-4, e.getMessage());
            }
        }else {
            Message message = Message.obtain(IOTBase.getMainHandler(), ()->{
                try{
                    if (errorCode < 0){
                        callback.onError(errorCode, msg);
                    }else {
                        callback.onSuccess(result);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    callback.onError(-4, e.getMessage());
                }
            });

            IOTBase.getMainHandler().sendMessage(message);
        }
    }

    public static CommandExecuteTask createCommandTask(List<Command> commandList,
                                                       HashMap<Command, List<String>> result,
                                                       AsyncCallback<HashMap<Command, List<String>>> callback){
        return new CommandExecuteTask(commandList, ()->{
            ArrayList<String> succ = new ArrayList<String>();
            ArrayList<String> err  = new ArrayList<String>();
            String msg = "";

            if (commandList != null && commandList.size() > 0){

                for (Command command : commandList){
                    // 检测SU权限
                    if (command.isExecuteBySU && !ShellUtils.isGotSUPermission()){
                        msg = "Not Got SU Permission: " + command.commandContent;
                        notifyCommandResult(callback, -2, result, msg);
                        return;
                    }else try{

                        if (command.isExecuteBySU){
                            Shell.Pool.SU_2.run(command.commandContent, succ, err, true);
                        }else {
                            Shell.Pool.SH.run(command.commandContent, succ, err, true);
                        }

                        // Any stderr output counts as failure, whatever the exit status; the error
                        // text is the command followed by each stderr line.
                        if (!err.isEmpty()){
                            StringBuilder sb = new StringBuilder();
                            sb.append(" Execute Error: ");
                            sb.append(command.commandContent);
                            sb.append("\n");

                            for (String e : err) {
                                sb.append(e);
                                sb.append("\n");
                            }

                            // With isJumpError set, the error text is stored as that command's
                            // only result line and the loop continues; otherwise the list stops
                            // with -3.
                            if (command.isJumpError){
                                result.put(command, Collections.singletonList(sb.toString()));
                            }else {
                                notifyCommandResult(callback, -3, result, sb.toString());
                                return;
                            }
                        }else{
                            result.put(command, new ArrayList<>(succ));
                        }
                    }catch (Throwable e){
                        e.printStackTrace();
                        notifyCommandResult(callback, -3, result, "Execute Error: " + command.commandContent);
                        return;
                    }
                }

                if (callback != null){
                    notifyCommandResult(callback, 0, result, "");
                }

            }else {
                if (callback != null){
                    // A null or empty list is reported straight on the running thread, without
                    // notifyCommandResult's switch to the main thread.
                    callback.onError(-1, "Not Found Command To Execute");
                }
            }
        });
    }

    public static void executePsCommandAsync(boolean isGotSu, String procName, int type, int retry,
                                             AsyncCallback callback){
        executePsCommand(isGotSu, procName, type, retry, callback);
    }

    public static AsyncCallback<List<String>> createProcessIdCallback(boolean isExecuteBySU, int retry, String processName,
                                                                      int type, AsyncCallback<String> callback){
        return new AsyncCallback<List<String>>() {
            @Override
            public boolean isCallOnMainThread() {
                // Forcing the main thread makes the parsed result and any retry start there; the
                // retry's executeCommands then moves the next ps onto the pool.
                return true;
            }

            @Override
            public void onSuccess(List<String> ret) {

                String nextRet = ShellUtils.extractProcessId(processName,
                        type, ret);

                // ps output that ran fine but has no matching line ends the chain with -99 and no
                // retry.
                if (TextUtils.isEmpty(nextRet)){
                    callback.onError(-99, "Not Found Process Id");
                }else{
                    callback.onSuccess(nextRet);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                int tryRetry = retry;

                // findProcessId starts retry at 0, so failures at 0 and 1 each retry once; a
                // failure at 2 ends the chain with -3 and the last message.
                if (tryRetry < 2){
                    tryRetry += 1;
                    ShellUtils.executePsCommandAsync(isExecuteBySU, processName,
                            type, tryRetry, callback);
                }else{
                    callback.onError(-3, "Found Process Id Error: " + message);
                }
            }
        };
    }
}
