package com.sollavo.v2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Helpers for the pictures of the hero banner.
 */
public class ImageUtils {

    public ImageUtils(Context context) {
    }

    /** Prepares a hero image view: the picture fills it. */
    public static void addImg(ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /** A blurred copy of the bitmap for a background: shrunk to width x height, to be stretched back. */
    public Bitmap getBlurredBackground(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void setBackground(View view, Bitmap bitmap) {
        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
    }
}
