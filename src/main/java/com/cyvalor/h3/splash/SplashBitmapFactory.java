/*
 * Returns the given cached bitmap unchanged, or else renders the splash_window_background drawable
 * onto a new ARGB_8888 bitmap of the requested size.
 */
package com.cyvalor.h3.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.cyvalor.h3.R;

/** 启动图：有缓存图时用缓存，否则按屏幕尺寸绘制默认启动图。 */
public final class SplashBitmapFactory {

    private SplashBitmapFactory() {
    }

    public static Bitmap decodeOrDefault(Context context, Bitmap cached, int width, int height) {
        if (cached != null) {
            return cached;
        }
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.splash_window_background);
        // Bitmap.createBitmap throws IllegalArgumentException when width or height is zero or
        // negative, so the fallback needs real screen dimensions.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
