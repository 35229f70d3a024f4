package me.lake.librestreaming.core.listener;

/**
 * Stand-in of librestreaming's connection listener (see RESClient). Results: 0 ok, 1 failed.
 */
public interface RESConnectionListener {
    void onOpenConnectionResult(int result);

    void onWriteError(int errno);

    void onCloseConnectionResult(int result);
}
