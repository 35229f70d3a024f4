package me.lake.librestreaming.ws;

import android.content.Context;
import android.view.TextureView;

/**
 * Stand-in of librestreaming's AspectTextureView (see RESClient): a TextureView that keeps the
 * aspect ratio asked for (mode 1 fit inside, 2 fill) when measured.
 */
public class AspectTextureView extends TextureView {
    public int mode;
    public double ratio;

    public AspectTextureView(Context context) {
        super(context);
    }

    public void setAspectRatio(int mode, double ratio) {
        this.mode = mode;
        this.ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (ratio <= 0 || width == 0 || height == 0) {
            return;
        }
        boolean wider = (double) width / height > ratio;
        if ((mode == 1) == wider) {
            width = (int) (height * ratio);
        } else {
            height = (int) (width / ratio);
        }
        setMeasuredDimension(width, height);
    }
}
