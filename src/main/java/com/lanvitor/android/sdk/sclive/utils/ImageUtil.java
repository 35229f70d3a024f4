/*
 * Loads an image file into a bitmap of exactly the target size. It decodes a subsampled copy, with
 * the sample factor chosen from the image's dimensions, and applies the EXIF rotation. It then
 * crops the middle if the image is too tall for the target aspect, scales it to the target width
 * and centres it vertically on a black canvas. Each intermediate bitmap is recycled once its
 * replacement exists, so only the returned bitmap stays alive.
 */
package com.lanvitor.android.sdk.sclive.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.IOException;

public class ImageUtil {

    /**
     * Picks a decode subsample factor from the dimensions alone, rounding odd sides up to even and
     * branching on the short-to-long side ratio r; for example 3000x2000 gives r≈0.667 and a long
     * side under 4990, so 2.
     */
    public static int calculateInSampleSize(final int width, final int height) {
        int w = width;
        int h = height;

        if (w % 2 == 1)
            w++;
        if (h % 2 == 1)
            h++;

        int maxSide = Math.max(w, h);
        int minSide = Math.min(w, h);
        float rMax = maxSide;
        float rMin = minSide;
        float r = rMin / rMax;

        int size = 1;

        if (r <= 1 && r > 0.5625f) {
            if (maxSide < 1664) {
                size = 1;
            } else if (maxSide < 4990) {
                size = 2;
            } else if (maxSide > 4990 && maxSide < 10240) {
                size = 4;
            } else if (maxSide / 1280 == 0) {
                size = 1;
            } else {
                size = maxSide / 1280;
            }
        } else if (r <= 0.5625 && r > 0.5) {
            size = maxSide / 1280;
            if (size == 0)
                size = 1;
        } else {
            // maxSide / (1280 / r) equals minSide / 1280 rounded up: 8000x2000 gives r=0.25 and
            // ceil(2000/1280)=2.
            size = (int) Math.ceil(maxSide / (1280.0 / (float) r));
        }

        return size;

    }


    /**
     * 得到图片旋转的角度
     */
    public static int getBitmapDegree(String path) {
        // Mirrored or transposed orientations, a missing tag and an unreadable file all leave 0.
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientationState = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientationState) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return degree;
    }

    /**
     * targetWidth must be nonzero because it is used as a divisor below; the returned bitmap is
     * always exactly targetWidth by targetHeight.
     */
    public static Bitmap loadBitmap(String imagePath, int targetWidth, int targetHeight) {
        if (TextUtils.isEmpty(imagePath)) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the sample size can be chosen before any
        // pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        options.inJustDecodeBounds = false;

        options.inSampleSize = calculateInSampleSize(imageWidth, imageHeight);
        Bitmap sampleSizeBmp = BitmapFactory.decodeFile(imagePath, options);
        // A missing or undecodable file gives no bitmap.
        if (sampleSizeBmp == null) return null;

        // Rotation happens after subsampling, so the widths and heights used below are those of
        // the upright image.
        int degree = getBitmapDegree(imagePath);
        if (degree != 0) {
            Bitmap ori = rotateBitmap(sampleSizeBmp, degree);
            sampleSizeBmp.recycle();
            sampleSizeBmp = ori;
        }

        // The product is taken before the division: 1280x960 against a 640x360 target allows
        // 1280*360/640=720 rows, and since 960 is more, the middle 720 rows starting at row 120
        // are kept.
        if (sampleSizeBmp.getHeight() > sampleSizeBmp.getWidth() * targetHeight / targetWidth) {
            int executePaddingHeight = sampleSizeBmp.getWidth() * targetHeight / targetWidth;
            Bitmap ori = Bitmap.createBitmap(
                    sampleSizeBmp, 0, (sampleSizeBmp.getHeight() - executePaddingHeight) / 2,
                    sampleSizeBmp.getWidth(), executePaddingHeight, null, false);
            sampleSizeBmp.recycle();
            sampleSizeBmp = ori;
        }

        // Scaling uses width only; after the crop the height is at most the target height, so
        // 1280x600 at scale 0.5 becomes 640x300.
        float scale = targetWidth / (float) sampleSizeBmp.getWidth();
        Bitmap destBmp = scaleBitmap(sampleSizeBmp, scale);
        // At scale 1 the source itself comes back.
        if (destBmp != sampleSizeBmp) sampleSizeBmp.recycle();

        Bitmap correctBmp = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
        correctBmp.eraseColor(0xff000000);
        Canvas canvas = new Canvas(correctBmp);

        int leftOffset = 0;
        // A shorter image is centred with black bars: 640x300 on a 360-high canvas starts at y=30.
        float topOffset = (targetHeight - destBmp.getHeight()) / 2.0F;
        canvas.drawBitmap(destBmp, leftOffset, topOffset, null);
        destBmp.recycle();

        return correctBmp;
    }


    /**
     * For 90 and 270 degrees the width and height swap; the filter flag smooths the resampled
     * pixels.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Applies the same scale to both axes with filtering, so the output size is the source size
     * times scale.
     */
    public static Bitmap scaleBitmap(Bitmap srcBmp, float scale) {
        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);
        return Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
    }
}
