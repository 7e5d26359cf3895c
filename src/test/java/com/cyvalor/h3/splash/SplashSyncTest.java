/*
 * Tests SplashSync against a local JDK HttpServer on loopback. The sync writes into the real
 * SplashCache file of the Robolectric application. The result is read back through a newly
 * launched MainActivity or a fresh SplashCache.
 */
package com.cyvalor.h3.splash;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cyvalor.h3.MainActivity;
import com.cyvalor.h3.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so each test starts its own server here and stopServer
     * shuts it down afterwards.
     */
    private final HttpServer server = startServer();
    /**
     * Read by the handler at request time, so syncFrom must set it before calling sync.
     */
    private byte[] body;

    private HttpServer startServer() {
        try {
            // Port 0 makes the system pick a free port, read back through getAddress; a backlog of
            // 0 means the system default.
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/splash.png", exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            http.start();
            return http;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void syncFrom(byte[] answer) {
        body = answer;
        // sync runs on the test thread and returns only after the response is handled, so the
        // cache file is written before the next line.
        new SplashSync(new SplashCache(context)).sync("http://127.0.0.1:" + server.getAddress().getPort() + "/splash.png");
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void syncedImageIsShownOnNextLaunch() {
        syncFrom(png(40, 30));

        // getCachedBitmap subsamples only while half the image still covers the requested size. A
        // 40x30 image is therefore decoded whole for any request larger than 20x15, and the splash
        // keeps exactly 40x30.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ImageView splash = activity.findViewById(R.id.splashView);
        Bitmap shown = ((BitmapDrawable) splash.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }

    @Test
    public void answerThatIsNoImageLeavesCacheAsItWas() {
        syncFrom(png(40, 30));
        // The server still answers 200, but HTML gives no bounds, so store is never called and the
        // earlier 40x30 file stays.
        syncFrom("<html>not an image</html>".getBytes());

        // Asking for 40x30 keeps the sample size at 1, so the width read back is the stored
        // image's own.
        assertEquals(40, new SplashCache(context).getCachedBitmap(40, 30).getWidth());
    }
}
