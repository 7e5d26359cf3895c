/*
 * Keeps a single splash image file in the app's files directory. store writes it through a
 * temporary file followed by a rename. getCachedBitmap reads only the image bounds first, then
 * decodes with the largest power-of-two subsample that still covers the requested size.
 */
package com.cyvalor.h3.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** 启动图缓存：保存在应用 files 目录，按屏幕尺寸解码。 */
public class SplashCache {

    private static final String FILE_NAME = "splash_cache.img";

    private final File file;

    public SplashCache(Context context) {
        this.file = new File(context.getApplicationContext().getFilesDir(), FILE_NAME);
    }

    /** 按屏幕尺寸解码缓存的启动图；没有缓存或无法解码时返回 null。 */
    public Bitmap getCachedBitmap(int width, int height) {
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // The sample size doubles only while the halved image still covers the target in both
        // dimensions. For example, a 1600x1200 file and a 400x300 target give 2, then 4 (400x300),
        // then stop, since 200 < 400. A zero or negative target keeps 1, meaning full size. An
        // unreadable file leaves outWidth at -1, so the size stays 1 and the final decode returns
        // null.
        int sampleSize = 1;
        while (width > 0 && height > 0
                && options.outWidth / (sampleSize * 2) >= width
                && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /** 先写临时文件再替换，写入失败时保留原缓存。 */
    boolean store(byte[] image) {
        // The temporary file sits next to the cache file, and the return value is whatever
        // renameTo reports.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(image);
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(file);
    }
}
