package com.lanvitor.android.liveproducer.preview;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.model.LiveChartlet;
import com.lanvitor.android.liveproducer.utils.StorageHelper;

/**
 * 预览直播设置中的贴图文字，位置与直播页一致
 */
public class PreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        ViewGroup container = findViewById(R.id.layout_preview_sticker);
        LiveChartlet chartlet = StorageHelper.getInstance().loadLiveSetting().chartlet;
        if (chartlet == null || TextUtils.isEmpty(chartlet.title)) {
            return;
        }
        View sticker = LayoutInflater.from(this).inflate(R.layout.sticker_activity_desc, container, false);
        ((TextView) sticker.findViewById(R.id.tv_activity_title)).setText(chartlet.title);
        if (TextUtils.isEmpty(chartlet.content1)) {
            sticker.findViewById(R.id.layout_content).setVisibility(View.GONE);
        } else {
            ((TextView) sticker.findViewById(R.id.tv_content1)).setText(chartlet.content1);
        }
        showLine(sticker.findViewById(R.id.tv_content2), chartlet.content2);
        showLine(sticker.findViewById(R.id.tv_content3), chartlet.content3);
        container.addView(sticker);
    }

    private static void showLine(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }
}
