/*
 * Downloads a splash image over HttpURLConnection into memory and stores it only if a bounds-only
 * decode finds a width and height. sync blocks on the network, so it must run off the main thread,
 * where Android rejects network access. cancel may be called from another thread. It sets the
 * volatile flag, which sync checks before the response, inside the read loop and before storing.
 * It also disconnects the connection that sync publishes in the connection field. A non-200
 * status, an IOException or an undecodable body leaves the cache as it was.
 */
package com.cyvalor.h3.splash;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 后台拉取启动图：仅当 HTTP 200 且内容能解码为图片时写入 SplashCache。 */
public class SplashSync {

    private static final String TAG = "SplashSync";
    private static final String DEFAULT_SPLASH_URL = "https://shell-entry.example/splash.png";
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    private final SplashCache splashCache;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public SplashSync(SplashCache splashCache) {
        this.splashCache = splashCache;
    }

    /** splashUrl 为 null 时使用默认地址。 */
    public void sync(String splashUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(splashUrl != null ? splashUrl : DEFAULT_SPLASH_URL).openConnection();
            // Published before the request starts, so that cancel can disconnect a connect or read
            // that is still in progress.
            connection = conn;
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // getResponseCode is what actually connects and sends the request; a cancel seen here
            // returns before any network I/O.
            if (cancelled || conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Stops at end of stream, when read returns -1, or as soon as cancel is seen; a
                // partial body is then kept out by the cancelled check before storing.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    image.write(buffer, 0, n);
                }
            }
            byte[] bytes = image.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeByteArray returns null but fills outWidth and
            // outHeight; on data it cannot decode they are -1, which the > 0 checks reject.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (!cancelled && bounds.outWidth > 0 && bounds.outHeight > 0) {
                splashCache.store(bytes);
            }
        } catch (IOException e) {
            Log.w(TAG, "splash sync failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Safe to call before, during or after sync: a null connection only sets the flag, and sync's
     * finally also disconnects.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }
}
