package com.lanvitor.android.liveproducer.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;

import com.lanvitor.android.liveproducer.R;

/**
 * 调节麦克风与视频音量（0~100），可一键静音
 */
public class AdjustVolDialog extends Dialog {
    public static final int TYPE_MIC = 0;
    public static final int TYPE_VIDEO = 1;

    public OnVolumeAdjustListener listener;
    public SeekBar micBar;
    public SeekBar videoBar;
    public boolean muted;

    public AdjustVolDialog(Context context) {
        super(context);
    }

    public void setVolumeAdjustListener(OnVolumeAdjustListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_adjust_volume);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        micBar = findViewById(R.id.sb_mic_volume);
        videoBar = findViewById(R.id.sb_video_volume);
        micBar.setOnSeekBarChangeListener(new VolumeChange(TYPE_MIC));
        videoBar.setOnSeekBarChangeListener(new VolumeChange(TYPE_VIDEO));
        findViewById(R.id.tv_mute).setOnClickListener(v -> {
            if (muted) {
                micBar.setProgress(100);
                videoBar.setProgress(100);
            } else {
                micBar.setProgress(0);
                videoBar.setProgress(0);
            }
        });
    }

    private void updateMute() {
        boolean nowMuted = micBar.getProgress() == 0 && videoBar.getProgress() == 0;
        if (nowMuted != muted) {
            muted = nowMuted;
            findViewById(R.id.tv_mute).setSelected(muted);
            if (listener != null) {
                listener.onMute(muted);
            }
        }
    }

    private final class VolumeChange implements SeekBar.OnSeekBarChangeListener {
        private final int type;

        VolumeChange(int type) {
            this.type = type;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (listener != null) {
                listener.onVolumeAdjust(type, progress);
            }
            updateMute();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    public interface OnVolumeAdjustListener {
        void onMute(boolean isMuted);

        /**
         * @param volumeType 0 microphone, 1 video
         * @param volume     0 to 100
         */
        void onVolumeAdjust(int volumeType, int volume);
    }
}
