package com.lanvitor.android.liveproducer.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvitor.android.liveproducer.R;
import com.lanvitor.android.liveproducer.model.MediaInfo;

/**
 * 修改素材名称（最多6个字），确定后写回同一个MediaInfo
 */
public class EditMediaDialog extends Dialog {
    public MediaInfo mediaInfo;

    public EditMediaDialog(Context context) {
        super(context);
    }

    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_media);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        ImageView thumb = findViewById(R.id.iv_media_thumb);
        EditText titleEdit = findViewById(R.id.et_media_title);
        if (mediaInfo != null) {
            if (mediaInfo.isImage) {
                thumb.setImageBitmap(BitmapFactory.decodeFile(mediaInfo.mediaPath));
            }
            titleEdit.setText(mediaInfo.title);
        }
        findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            if (mediaInfo != null) {
                mediaInfo.title = titleEdit.getText().toString().trim();
            }
            dismiss();
        });
    }
}
