/*
 * Entries arrive through submit, go to the first registered plugin whose entry type matches, are
 * flattened by reflection into one CSV row in the CsvTable SQLite table, and then tryUpload
 * decides whether that plugin's rows go to the server. Plugins and entries that arrive before init
 * are parked in plugins and pending, then replayed on the worker once init has built the database,
 * preferences and network service. The plugin and pending collections are guarded by the class
 * lock, while strategies and timeouts are only touched from the single worker thread. A plugin's
 * strategy, from the preference cache or the server, drives both its periodic triggering and when
 * its rows are uploaded.
 */
package com.lanvitor.android.sdk.dataupload.upload;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.lanvitor.android.sdk.dataupload.collect.CollectPlugin;
import com.lanvitor.android.sdk.dataupload.collect.InformationCollector;
import com.lanvitor.android.sdk.dataupload.collect.db.CsvDbHelper;
import com.lanvitor.android.sdk.dataupload.collect.db.CsvEntity;
import com.lanvitor.android.sdk.dataupload.collect.db.PluginExtraInfo;
import com.lanvitor.android.sdk.dataupload.collect.db.StrategyInfo;
import com.lanvitor.android.sdk.dataupload.collect.entity.ExtraMetaInfo;
import com.lanvitor.android.sdk.dataupload.storage.FilePreference;
import com.lanvitor.android.sdk.dataupload.upload.network.UploadService;
import com.lanvitor.android.sdk.dataupload.upload.network.entity.StrategyDTO;
import com.lanvitor.android.sdk.network.NetworkSdk;
import com.lanvitor.android.sdk.sdkbase.BaseUrlSelector;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Response;

/**
 * Stores submitted entries as CSV rows of their plugin's code and uploads them as each plugin's
 * strategy says: when the rows reach the barrier, or when the barrier timeout has passed, on Wi-Fi
 * only if asked. Accepted rows are deleted; rows of a failed upload wait for the next one. All work
 * runs on one background thread.
 */
public final class UploadManager {
    public static final String DEFAULT_HOST = "https://upload.example/";

    /**
     * Keyed by pluginCode with insertion order kept, so pluginFor prefers the plugin registered
     * first when several entry types accept an entry; registering again under the same code
     * replaces the plugin but keeps its original position.
     */
    public static final Map<String, CollectPlugin<?>> plugins = new LinkedHashMap<>();
    public static final Map<String, StrategyInfo> strategies = new HashMap<>();
    /**
     * At most one live barrier-timeout task per plugin code; a finished future is simply replaced
     * by the next one.
     */
    public static final Map<String, ScheduledFuture<?>> timeouts = new HashMap<>();
    /**
     * Filled only while application is null; init copies and clears it under the class lock.
     */
    public static final List<Object> pending = new ArrayList<>();
    /**
     * Every database read and write, strategy lookup, timer and upload runs here in turn, so a
     * slow network call delays all other queued work.
     */
    public static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    public static final Gson gson = new Gson();

    /**
     * Null until init; register and submit test it under the class lock to choose between parking
     * work and handing it to the worker.
     */
    public static Application application;
    public static ExtraMetaInfo extraMetaInfo;
    public static CsvDbHelper dbHelper;
    public static FilePreference preference;
    public static UploadService service;

    public static void init(Context context, ExtraMetaInfo metaInfo) {
        final Application app = (Application) context.getApplicationContext();
        final List<Object> early;
        // Assigning application and copying pending in one locked block means any submit that
        // still saw application as null has already added its entry before the copy, so no entry
        // is lost or stored twice.
        synchronized (UploadManager.class) {
            application = app;
            extraMetaInfo = metaInfo;
            dbHelper = new CsvDbHelper(app);
            preference = new FilePreference(new File(app.getFilesDir(), "dataupload"));
            // The host can be replaced through the system property upload.host; otherwise
            // DEFAULT_HOST is used.
            NetworkSdk.putServiceFactory(UploadService.class, new BaseUrlSelector.Builder()
                    .setCustomUrl(System.getProperty("upload.host", DEFAULT_HOST)).build());
            service = NetworkSdk.getService(UploadService.class);
            early = new ArrayList<>(pending);
            pending.clear();
        }
        // Strategies are cleared so each one is loaded again, and plugins are scheduled before the
        // parked entries are stored, so every plugin's timer and upload check starts first.
        worker.execute(() -> {
            strategies.clear();
            for (CollectPlugin<?> plugin : pluginList()) {
                schedule(plugin);
            }
            for (Object entry : early) {
                store(entry);
            }
        });
    }

    /**
     * May come before init: the plugin is kept and started by init.
     */
    public static void register(CollectPlugin<?> plugin) {
        // The plugin is always recorded, so an init that comes later finds it through pluginList;
        // after init it is also scheduled right away on the worker.
        synchronized (UploadManager.class) {
            plugins.put(plugin.pluginCode(), plugin);
            if (application == null) {
                return;
            }
        }
        worker.execute(() -> schedule(plugin));
    }

    public static CollectPlugin<?> getCollectPluginByCode(String code) {
        synchronized (UploadManager.class) {
            return plugins.get(code);
        }
    }

    /**
     * Never touches storage on the caller's thread: before init the entry waits in pending, after
     * init its storing is queued on the worker.
     */
    public static <T> void submit(T entry) {
        synchronized (UploadManager.class) {
            if (application == null) {
                pending.add(entry);
                return;
            }
        }
        worker.execute(() -> store(entry));
    }

    /**
     * Each element goes through submit separately, so every stored row runs its own upload check.
     */
    public static <T> void submitList(List<T> entries, Class<T> type) {
        for (T entry : entries) {
            submit(entry);
        }
    }

    /**
     * Static synchronized locks UploadManager.class, the same lock register uses, so the copy is
     * consistent and can be iterated without holding the lock.
     */
    private static synchronized List<CollectPlugin<?>> pluginList() {
        return new ArrayList<>(plugins.values());
    }

    /**
     * A subclass instance also matches a plugin for its superclass; null means no plugin accepts
     * the entry.
     */
    private static CollectPlugin<?> pluginFor(Object entry) {
        for (CollectPlugin<?> plugin : pluginList()) {
            if (plugin.entryType().isInstance(entry)) {
                return plugin;
            }
        }
        return null;
    }

    // ---- work on the worker thread ----

    private static void store(Object entry) {
        // An entry that no plugin accepts is dropped without a row or an upload check.
        CollectPlugin<?> plugin = pluginFor(entry);
        if (plugin == null) {
            return;
        }
        try {
            List<String> fields = new ArrayList<>();
            List<String> values = new ArrayList<>();
            // Fields come back sorted by name, so csvFields and csvValues of one entry line up
            // column by column; a null field is stored as an empty string.
            for (Field field : fieldsOf(entry.getClass())) {
                Object value = field.get(entry);
                fields.add(field.getName());
                values.add(value == null ? "" : String.valueOf(value));
            }
            ContentValues row = new ContentValues();
            row.put("code", plugin.pluginCode());
            // Stored as decimal text of epoch milliseconds; rows parses it back with
            // Long.parseLong, and the oldest row's value starts the barrier timeout.
            row.put("addTime", String.valueOf(System.currentTimeMillis()));
            row.put("csvFields", toCsv(fields));
            row.put("csvValues", toCsv(values));
            dbHelper.getWritableDatabase().insert("CsvTable", null, row);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Checking after every insert means the insert that brings the count up to the barrier is
        // the one that starts the upload.
        tryUpload(plugin.pluginCode(), false);
    }

    /**
     * Only fields declared on the entry's own class become columns, inherited ones do not; static
     * and synthetic fields are skipped, and setAccessible lets private fields be read.
     */
    private static List<Field> fieldsOf(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        // Example: fields zeta and alpha become the columns alpha,zeta whatever their declaration
        // order.
        fields.sort(Comparator.comparing(Field::getName));
        return fields;
    }

    /**
     * Comma-separated values; a value with a comma, quote or line break is quoted, its quotes
     * doubled.
     */
    public static String toCsv(List<String> values) {
        // Example: ["a", "b,c", "say \"hi\""] gives a,"b,c","say ""hi""" and an empty list gives
        // an empty string; store never passes a null element, which contains would reject.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            if (i > 0) {
                sb.append(',');
            }
            if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                sb.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else {
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Loading the strategy may block the worker on a server call. A positive collect interval
     * triggers the plugin at once and then every interval seconds, each delay counted from the end
     * of the previous run; zero or less means the plugin is never triggered by time. The closing
     * upload check sends rows left over from an earlier run.
     */
    private static void schedule(CollectPlugin<?> plugin) {
        StrategyInfo strategy = strategy(plugin.pluginCode());
        if (strategy.getCollectInterval() > 0) {
            worker.scheduleWithFixedDelay(() -> trigger(plugin), 0, strategy.getCollectInterval(), TimeUnit.SECONDS);
        }
        tryUpload(plugin.pluginCode(), false);
    }

    /**
     * The collect time is saved before onTriggered runs, and whatever the plugin hands back goes
     * through submit like any other entry.
     */
    @SuppressWarnings("unchecked")
    private static <T> void trigger(CollectPlugin<T> plugin) {
        PluginExtraInfo extra = extraInfo(plugin.pluginCode());
        extra.setLastCollectTime(System.currentTimeMillis());
        saveExtraInfo(plugin.pluginCode(), extra);
        plugin.onTriggered(application, UploadManager::submit);
    }

    /**
     * The plugin's strategy: kept for its cache lifetime, else asked from the server; the defaults
     * when the server has none or can't be reached.
     */
    private static StrategyInfo strategy(String code) {
        // Once in strategies, the same StrategyInfo is returned until init clears the map, even
        // after its cache lifetime has passed.
        StrategyInfo strategy = strategies.get(code);
        if (strategy != null) {
            return strategy;
        }
        String key = "strategy_" + code;
        StrategyDTO dto = null;
        if (preference.contains(key)) {
            CachedStrategy cached = gson.fromJson(preference.getAsString(key), CachedStrategy.class);
            if (cached != null && cached.dto != null && cached.dto.cache != null
                    && System.currentTimeMillis() - cached.savedAt < cached.dto.cache.lifetime * 1000) {
                dto = cached.dto;
            }
        }
        if (dto == null) {
            try {
                // Runs synchronously on the worker; a network, HTTP or parse failure all count as
                // no answer.
                Response<StrategyDTO> response = service.strategy(code).execute();
                dto = response.isSuccessful() ? response.body() : null;
            } catch (Exception e) {
                dto = null;
            }
            // Only answers with a positive cache lifetime are written to preferences; other
            // answers live only in strategies until the next init.
            if (dto != null && dto.cache != null && dto.cache.lifetime > 0) {
                CachedStrategy cached = new CachedStrategy();
                cached.dto = dto;
                cached.savedAt = System.currentTimeMillis();
                preference.putString(key, gson.toJson(cached));
            }
        }
        if (dto == null) {
            // A bare StrategyDTO has null cache, upload and collect parts, so the fallback values
            // are whatever StrategyInfo makes of that.
            dto = new StrategyDTO();
        }
        // Overwritten so the strategy always carries the code it was asked for, whether it came
        // from the cache, the server or the fallback.
        dto.code = code;
        strategy = new StrategyInfo(dto);
        strategies.put(code, strategy);
        return strategy;
    }

    /**
     * timedOut is true only when called from the barrier-timeout task, and lets rows below the
     * barrier go. Example: barrier 50 with 12 stored rows, so a store only schedules the timeout;
     * when it fires the 12 rows are sent if their JSON text is at most Qos characters long.
     */
    private static void tryUpload(String code, boolean timedOut) {
        StrategyInfo strategy = strategy(code);
        List<CsvEntity> rows = rows(code);
        if (rows.isEmpty()) {
            return;
        }
        boolean barrierReached = rows.size() >= strategy.getUploadBarrier();
        if (!barrierReached && !timedOut) {
            // Rows are read in _id order, so rows.get(0) is the oldest and the timeout counts from
            // its addTime.
            scheduleTimeout(code, strategy, rows.get(0).getAddTime());
            return;
        }
        // Off Wi-Fi the rows stay and are not retried until the next store, schedule or timeout
        // call.
        if (strategy.isUploadWifiOnly() && !onWifi()) {
            return;
        }
        // Every stored row of the plugin goes in one request, with no batching.
        JSONObject body = payload(code, rows);
        // The Qos limit applies only to uploads forced by the timeout and is compared with the
        // character length of the JSON text.
        if (!barrierReached && body.toString().length() > strategy.getUploadQos()) {
            return;
        }
        PluginExtraInfo extra = extraInfo(code);
        boolean accepted = false;
        try {
            Response<JSONObject> response = service.upload(RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"), body.toString())).execute();
            // Accepted only when the HTTP call succeeds and the answer's code is 0; a missing code
            // reads as -1 and counts as refused.
            accepted = response.isSuccessful() && response.body() != null && response.body().optInt("code", -1) == 0;
        } catch (Exception e) {
            accepted = false;
        }
        if (accepted) {
            // Exactly the rows that were sent are deleted, matched by _id.
            delete(rows);
            extra.setLastUploadTime(System.currentTimeMillis());
            extra.setUploadRetryTime(0);
        } else {
            // Counts consecutive failed attempts; an accepted upload resets it to 0.
            extra.setUploadRetryTime(extra.getUploadRetryTime() + 1);
        }
        saveExtraInfo(code, extra);
    }

    /**
     * A barrier timeout of zero or less means rows below the barrier wait only for the barrier.
     */
    private static void scheduleTimeout(String code, StrategyInfo strategy, long firstAddTime) {
        if (strategy.getUploadBarrierTimeout() <= 0) {
            return;
        }
        ScheduledFuture<?> timeout = timeouts.get(code);
        // A timeout already waiting is kept rather than moved, so it still fires from the oldest
        // row's time.
        if (timeout != null && !timeout.isDone()) {
            return;
        }
        // Example: timeout 60 s, oldest row added at T, now T+20 s gives a delay of 40000 ms; a
        // row older than 60 s gives 0 and the task runs right away. 1000L keeps the product in
        // long.
        long delay = Math.max(0, firstAddTime + strategy.getUploadBarrierTimeout() * 1000L - System.currentTimeMillis());
        timeouts.put(code, worker.schedule(() -> tryUpload(code, true), delay, TimeUnit.MILLISECONDS));
    }

    /**
     * Only the active network counts; a missing connectivity service or no active network counts
     * as not on Wi-Fi.
     */
    private static boolean onWifi() {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * fields and values are sent as the stored CSV strings, not split, and the device id is
     * fetched anew for every upload.
     */
    private static JSONObject payload(String code, List<CsvEntity> rows) {
        try {
            JSONArray array = new JSONArray();
            for (CsvEntity row : rows) {
                array.put(new JSONObject().put("addTime", row.getAddTime())
                        .put("fields", row.getCsvFields()).put("values", row.getCsvValues()));
            }
            return new JSONObject().put("code", code)
                    .put("deviceId", InformationCollector.getInstance().getDeviceId(application))
                    .put("appChannel", extraMetaInfo.getAppChannel())
                    .put("appEdition", extraMetaInfo.getAppEdition())
                    .put("thirdPartyDeviceId", extraMetaInfo.getThirdPartyDeviceId())
                    .put("rows", array);
        } catch (Exception e) {
            // Thrown before any request is made, so tryUpload stops, the rows stay and the running
            // worker task ends.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Try-with-resources closes the cursor even when a column is missing or addTime does not
     * parse.
     */
    private static List<CsvEntity> rows(String code) {
        List<CsvEntity> rows = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().query("CsvTable", null, "code = ?",
                new String[]{code}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                CsvEntity row = new CsvEntity();
                row.set_id(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                row.setCode(code);
                row.setAddTime(Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("addTime"))));
                row.setCsvFields(cursor.getString(cursor.getColumnIndexOrThrow("csvFields")));
                row.setCsvValues(cursor.getString(cursor.getColumnIndexOrThrow("csvValues")));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * One delete statement per row, keyed by _id, outside a transaction.
     */
    private static void delete(List<CsvEntity> rows) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (CsvEntity row : rows) {
            db.delete("CsvTable", "_id = ?", new String[]{String.valueOf(row.get_id())});
        }
    }

    /**
     * An empty stored value, or JSON that Gson reads as null, gives a fresh PluginExtraInfo, so
     * callers never receive null.
     */
    private static PluginExtraInfo extraInfo(String code) {
        String json = preference.getAsString("extra_" + code);
        PluginExtraInfo extra = json.isEmpty() ? null : gson.fromJson(json, PluginExtraInfo.class);
        return extra == null ? new PluginExtraInfo() : extra;
    }

    private static void saveExtraInfo(String code, PluginExtraInfo extra) {
        preference.putString("extra_" + code, gson.toJson(extra));
    }

    /**
     * Preference record for one strategy: the server answer plus the epoch milliseconds it was
     * saved at, compared with the answer's cache lifetime.
     */
    private static final class CachedStrategy {
        StrategyDTO dto;
        long savedAt;
    }
}
