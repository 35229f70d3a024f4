/*
 * Caches one device id in a static field backed by a private SharedPreferences file. The id is
 * loaded lazily on first read and written through on save. Storage needs BaseCapabilityKit to
 * supply a Context; without one, reads return null and saves stay in memory only.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvitor.android.sdk.lib_device_control.BaseCapabilityKit;

import java.util.UUID;

/**
 * Keeps the device id: in memory, and in the app's preferences so it survives a restart.
 */
public final class DeviceIdStore {
    private static final String PREFS = "lanvitor_device_id";
    private static final String KEY = "device_id";
    /**
     * Volatile so an id saved on one thread is seen by others. Two threads may still both load it
     * from preferences, and both get the same value.
     */
    private static volatile String cachedId;

    private static SharedPreferences prefs() {
        Context context = BaseCapabilityKit.getContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasCachedId() {
        return getCachedId() != null;
    }

    public static String getCachedId() {
        if (cachedId == null) {
            SharedPreferences prefs = prefs();
            // A null result is not cached, so the next call tries preferences again.
            cachedId = prefs == null ? null : prefs.getString(KEY, null);
        }
        return cachedId;
    }

    public static void saveId(String id) {
        cachedId = id;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // apply writes to disk asynchronously; the in-memory copy is already updated.
            prefs.edit().putString(KEY, id).apply();
        }
    }

    /**
     * A random id, saved so that this device keeps it.
     */
    public static String generateId() {
        // 32 hex characters: a random UUID with its dashes removed.
        String id = UUID.randomUUID().toString().replace("-", "");
        saveId(id);
        return id;
    }
}
