package me.lake.librestreaming.encoder;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of librestreaming's recording muxer (see MediaEncoder): names the output file in the
 * movies folder and starts and stops its encoders.
 */
public class MediaMuxerWrapper {
    private final String filePath;
    private final List<MediaEncoder> encoders = new ArrayList<>();
    private boolean recording;

    public MediaMuxerWrapper(String ext) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("No folder for the recording: " + dir);
        }
        // Only the path is made and nothing is ever written there, whereas the library's muxer
        // records the encoders' output into this file with Android's MediaMuxer.
        filePath = new File(dir, "live_" + System.currentTimeMillis() + ext).getPath();
    }

    void addEncoder(MediaEncoder encoder) {
        encoders.add(encoder);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : encoders) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        recording = true;
    }

    public void stopRecording() {
        if (recording) {
            recording = false;
            for (MediaEncoder encoder : encoders) {
                encoder.stop();
            }
        }
    }

    public String getFilePath() {
        return filePath;
    }
}
