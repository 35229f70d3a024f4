/*
 * Hands back the SharedPreferences it receives, unchanged, whatever application is passed.
 */
package com.lanvitor.scs.data.storage;

import android.content.SharedPreferences;

import com.lanvitor.scs.data.sandbox.Application2;

/**
 * Decides which SharedPreferences a sandboxed application hands out: its own, redirected ones.
 */
public final class MigrateHelper {

    public static SharedPreferences migrate(Application2 application, SharedPreferences sp) {
        return sp;
    }
}
