/*
 * Builds shell command strings for remounting partitions and replaces the boot animation.
 * updateBootAnimation first checks the given file with isZipFileInvalid, which reads two bytes
 * through readFileRange and folds them with orAllBytes. It then runs a remount, a copy and a chmod
 * through ShellUtils as su, in that order.
 */
package com.lanvitor.android.sdk.lib_device_control;

import com.lanvitor.android.sdk.libbase.bean.Command;
import com.lanvitor.android.sdk.libbase.callback.AsyncCallback;
import com.lanvitor.android.sdk.libbase.utils.LogUtils;
import com.lanvitor.android.sdk.libbase.utils.ShellUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SystemUtils {

    /*
     *重新挂载分区
     * @param path 分区路径
     * @param command 挂载命令行参数
     * */
    public static String getRemountPartitionCommand(String path, String command) {
        // Example: path /system with command rw gives mount -o remount,rw /system. Neither
        // argument is quoted.
        return "mount -o remount," + command + " " + path;
    }

    /*
     *重新挂载分区为只读
     * @param path 分区路径
     * */
    public static String getRemountPartitionAsReadOnlyCommand(String path) {
        return getRemountPartitionCommand(path, "ro");
    }

    /*
     *重新挂载分区为可读可写
     * @param path 分区路径
     * */
    public static String getRemountPartitionAsWritableCommand(String path) {
        return getRemountPartitionCommand(path, "rw");
    }

    private static String quoteShellArgument(String argument) {
        return "'" + String.valueOf(argument).replace("'", "'\\''") + "'";
    }

    public static int orAllBytes(byte[] opBytes) {
        int result = 0;
        for (int i = 0; i < opBytes.length; i++) {
            // Bytes widen with sign extension, so 0x80 adds 0xFFFFFF80. The result is zero only if
            // every byte is zero, and an empty array gives 0.
            result = result | opBytes[i];
        }
        return result;
    }

    /**
     * 读取File文件指定范围内的Buffer
     *
     * @param file        要读取的源文件 FILE 实例
     * @param beginOffset 起始位置，从0开始
     * @param endOffset   结束位置，按长度语法，读取的内容不包括此位置的字节
     * @return 输出Buffer，获取失败返回null
     */
    public static byte[] readFileRange(File file, int beginOffset, int endOffset) {
        int dataLength = endOffset - beginOffset;

        // The buffer is allocated outside the try, so an endOffset below beginOffset throws
        // NegativeArraySizeException to the caller instead of returning null.
        byte[] fileBuffer = new byte[dataLength];

        int readBytesCount;
        try (RandomAccessFile raFile = new RandomAccessFile(file, "r")) {
            raFile.skipBytes(beginOffset);

            // A single read may return fewer bytes, or -1 at end of file; any count other than
            // dataLength ends in null below. Example: (8, 10) on a 9-byte file reads 1 byte and
            // returns null.
            readBytesCount = raFile.read(fileBuffer);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return null;
        }

        if (readBytesCount == dataLength) {
            return fileBuffer;
        }
        return null;
    }

    public static boolean isZipFileInvalid(File path) {
        if (!path.exists()) {
            return false;
        }
        // Reads the bytes at offsets 8 and 9. A missing, unreadable or too-short file gives false.
        byte[] fileHeader = readFileRange(path, 8, 10);
        if (fileHeader == null) {
            return false;
        }
        // True only when both bytes are zero.
        return orAllBytes(fileHeader) == 0;
    }

    /*
     * 更新开机动画
     * @param path 动画文件的路径
     * @param callback 回调函数
     * */
    public static void updateBootAnimation(String path, final AsyncCallback<String> callback) {
        LogUtils.dTag("SystemUtils", "Execute Update Boot Animation Action");
        // The copy goes ahead only when isZipFileInvalid returns true, that is, when the file
        // exists and both checked bytes are zero.
        if (!isZipFileInvalid(new File(path))) {
            callback.onError(-1, "File Path Is Invalid");
            return;
        }
        // Order matters: /system is made writable before the copy, and the file mode is set after
        // it. The partition is not remounted read-only here.
        List<Command> commands = new ArrayList<>();
        commands.add(new Command(true, SystemUtils.getRemountPartitionAsWritableCommand("/system")));
        commands.add(new Command(true, "cp " + quoteShellArgument(path) + " /system/media/bootanimation.zip"));
        commands.add(new Command(true, "chmod 644 /system/media/bootanimation.zip"));

        ShellUtils.executeCommands(commands, new AsyncCallback<HashMap<Command, List<String>>>() {
            @Override
            public void onSuccess(HashMap<Command, List<String>> result) {
                callback.onSuccess("Update Boot Animation Success");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public boolean isCallOnMainThread() {
                return true;
            }
        });
    }
}
