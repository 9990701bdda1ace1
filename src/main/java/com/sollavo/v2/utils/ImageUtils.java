package com.sollavo.v2.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.sollavo.core.utils.SollavoApplication;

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
        // The filter flag gives bilinear smoothing. Width and height must be above 0, or
        // createScaledBitmap throws.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The address of a bundled drawable. */
    public static String generateLocalPath(@DrawableRes int resId) {
        Context context = SollavoApplication.getAppContext();
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId;
    }

    public static Uri generateLocalUri(String path) {
        // A null or empty path gives null rather than an empty Uri.
        return TextUtils.isEmpty(path) ? null : Uri.parse(path);
    }

    public static void setBackground(View view, Bitmap bitmap) {
        // Passing the view's resources gives the drawable the screen density.
        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
    }
}
