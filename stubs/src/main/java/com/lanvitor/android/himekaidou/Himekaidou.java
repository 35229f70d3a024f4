package com.lanvitor.android.himekaidou;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Stand-in for the maker's object-storage client, which can't be had: putObject sends the file
 * with an HTTP PUT to the storage stand-in (standin.StorageServer) at the `storage.host` setting,
 * which keeps it under its key and serves it back. The callback gets the object key.
 */
public final class Himekaidou {
    private static final Himekaidou DEFAULT = new Himekaidou();

    public static Himekaidou getDefault() {
        return DEFAULT;
    }

    /**
     * @param overwrite not used by the stand-in: a key is always replaced
     */
    public void putObject(File file, String objectKey, boolean overwrite, Callback<String> callback) {
        if (!file.isFile()) {
            callback.onFailure(new FileNotFoundException(file.getPath()));
            return;
        }
        try {
            String host = System.getProperty("storage.host", "http://127.0.0.1:8790/");
            HttpURLConnection connection = (HttpURLConnection) new URL(host + objectKey).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(file.toPath(), out);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code / 100 != 2) {
                throw new IOException("Storage answered " + code);
            }
        } catch (IOException e) {
            callback.onFailure(e);
            return;
        }
        callback.onSuccess(objectKey);
    }
}
