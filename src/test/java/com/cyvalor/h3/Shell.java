package com.cyvalor.h3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.cyvalor.h3.bridge.FireworksJsBridge;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity launched as Android launches it, with the page's side played through ShadowWebView. */
public final class Shell {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final WebView webView = activity.findViewById(R.id.webView);
    public final ShadowWebView web = shadowOf(webView);

    public Shell() {
        idle();
    }

    /** The object the page reaches as window.FireworksNative. */
    public FireworksJsBridge bridge() {
        return (FireworksJsBridge) web.getJavascriptInterface("FireworksNative");
    }

    /** The WebView reports that the page loaded, then the splash time passes. */
    public void finishPage() {
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        idleFor(3000);
    }

    public boolean shows(int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
