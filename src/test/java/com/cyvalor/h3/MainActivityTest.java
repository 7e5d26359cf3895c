/*
 * Robolectric tests of MainActivity through Shell: launch and splash, error overlay and retry, the
 * load timeout, cache-clearing reloads, back and link handling, the bridge's shell info, system
 * bar styling and upgrade-time cache clearing. Requests and errors are hand-built fakes passed
 * straight to the activity's WebViewClient. Timers fire only when a test advances the main looper
 * with Shell.idle or idleFor.
 */
package com.cyvalor.h3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cyvalor.h3.bridge.FireworksJsBridge;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ENTRY = "https://shell-entry.example/";

    /**
     * The proxy answers getUrl with the parsed URL and every other method with the mainFrame flag,
     * so it only fits getUrl and boolean methods such as isForMainFrame.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private static WebResourceError error(String description) {
        // Only the description matters to the assertions: the overlay shows it under the 页面加载失败
        // line.
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        };
    }

    private static String errorText(Shell shell) {
        return ((TextView) shell.activity.findViewById(R.id.errorMessage)).getText().toString();
    }

    /**
     * The entry URL carries a _fwcb cache-bust parameter. finishPage fires onPageFinished and then
     * idles 3000 ms; after that the splash is hidden and the page gets the fireworks-native-ready
     * event.
     */
    @Test
    public void startLoadsEntryThenRevealsWebViewAfterSplash() {
        Shell shell = new Shell();
        assertTrue(shell.web.getLastLoadedUrl().startsWith(ENTRY + "?_fwcb="));
        assertTrue(shell.shows(R.id.splashView));

        shell.finishPage();

        assertFalse(shell.shows(R.id.splashView));
        assertTrue(shell.shows(R.id.webView));
        assertEquals("window.dispatchEvent(new CustomEvent('fireworks-native-ready'));",
                shell.web.getLastEvaluatedJavascript());
    }

    @Test
    public void mainFrameErrorShowsOverlayAndRetryReloadsEntry() {
        Shell shell = new Shell();
        String entry = shell.web.getLastLoadedUrl();
        // A main-frame failure shows the overlay. Retry then loads exactly the same entry URL,
        // with the same bust value, unlike the script-failure case, which gets a new one.
        shell.web.getWebViewClient().onReceivedError(shell.webView, request(entry, true), error("net::ERR_FAILED"));
        Shell.idle();

        assertTrue(shell.shows(R.id.errorOverlay));
        assertFalse(shell.shows(R.id.splashView));
        assertEquals("页面加载失败\nnet::ERR_FAILED", errorText(shell));

        shell.activity.findViewById(R.id.retryButton).performClick();

        assertFalse(shell.shows(R.id.errorOverlay));
        assertEquals(entry, shell.web.getLastLoadedUrl());
    }

    @Test
    public void noPageWithinSplashLimitShowsTimeout() {
        Shell shell = new Shell();
        // No onPageFinished ever fires, so only the activity's timer can show the timeout message
        // within these 10 seconds.
        Shell.idleFor(10_000);

        assertTrue(shell.shows(R.id.errorOverlay));
        assertEquals("页面加载失败\n页面加载超时", errorText(shell));
    }

    @Test
    public void failedEntryScriptClearsCacheAndReloadsOnce() {
        Shell shell = new Shell();
        String entry = shell.web.getLastLoadedUrl();
        // A failed script under ENTRY/assets/ reloads the entry with a different bust value. A
        // second such failure a second later loads nothing new, so the clear-and-reload happens
        // once.
        Shell.idleFor(1000);
        shell.web.getWebViewClient().onReceivedError(shell.webView,
                request(ENTRY + "assets/index-3f2a.js", false), error("net::ERR_FAILED"));
        String reloaded = shell.web.getLastLoadedUrl();
        assertTrue(reloaded.startsWith(ENTRY + "?_fwcb="));
        assertNotEquals(entry, reloaded);

        Shell.idleFor(1000);
        shell.web.getWebViewClient().onReceivedError(shell.webView,
                request(ENTRY + "assets/pages-77c1.js", false), error("net::ERR_FAILED"));
        assertEquals(reloaded, shell.web.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackAndOtherSchemesAndSitesAreNotLoaded() {
        Shell shell = new Shell();
        shell.web.setCanGoBack(true);
        // With canGoBack true, the back key is consumed and turned into exactly one goBack.
        assertTrue(shell.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shell.web.getGoBackInvocations());

        // true means the shell handles the link itself and the WebView does not load it: a tel:
        // link only shows a toast, while a path on the entry origin returns false and loads
        // normally.
        assertTrue(shell.web.getWebViewClient().shouldOverrideUrlLoading(shell.webView, request("tel:10086", true)));
        assertEquals("不支持的链接：tel:10086", ShadowToast.getTextOfLatestToast());
        assertFalse(shell.web.getWebViewClient().shouldOverrideUrlLoading(shell.webView, request(ENTRY + "a", true)));
        // Another site would get the bridge: it is not loaded in the shell.
        assertTrue(shell.web.getWebViewClient().shouldOverrideUrlLoading(shell.webView, request("https://other.example/", true)));
    }

    @Test
    public void shellInfoAndViewportMetrics() throws Exception {
        FireworksJsBridge bridge = new Shell().bridge();
        assertTrue(bridge.isNativeShell());
        assertEquals("1.0.64", bridge.getShellVersion());
        assertEquals(65, bridge.getShellVersionCode());
        JSONObject metrics = new JSONObject(bridge.getViewportMetrics());
        assertEquals(0, metrics.getInt("px"));
        assertTrue(metrics.getInt("visibleBottomPx") >= 0 && metrics.getInt("webViewHeightPx") >= 0);
    }

    @Test
    public void systemBarsPaintedWithSurfaceAndChromeSizedFromInsets() {
        Shell shell = new Shell();
        Window window = shell.activity.getWindow();
        // The bars start black, so the white result shows the activity repainted them itself
        // rather than using the #000000 the page asked for, with dark status-bar icons on the
        // light bar.
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        shell.bridge().setStatusBarColor("#000000");
        Shell.idle();

        assertEquals(Color.WHITE, window.getStatusBarColor());
        assertEquals(Color.WHITE, window.getNavigationBarColor());
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());

        View root = shell.activity.findViewById(R.id.rootContainer);
        // A 50 px status-bar inset and a 30 px navigation-bar inset must size the two chrome views
        // to exactly those heights.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 50, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 30)).build());
        assertEquals(50, shell.activity.findViewById(R.id.statusBarChrome).getLayoutParams().height);
        assertEquals(30, shell.activity.findViewById(R.id.navigationBarChrome).getLayoutParams().height);
    }

    @Test
    public void clearWebViewCacheReloadsCurrentPageWithNewCacheBust() {
        Shell shell = new Shell();
        // The URL already has _fwcb=1 and a fragment. The reload must keep the path, id=7 and
        // #top, and replace only the bust value with a new number.
        shell.webView.loadUrl(ENTRY + "orders?id=7&_fwcb=1#top");
        Shell.idleFor(1000);

        shell.bridge().clearWebViewCache();
        Shell.idle();

        assertTrue(shell.web.wasClearCacheCalled());
        String url = shell.web.getLastLoadedUrl();
        assertTrue(url, url.matches("https://shell-entry\\.example/orders\\?id=7&_fwcb=\\d+#top"));
        assertNotEquals(ENTRY + "orders?id=7&_fwcb=1#top", url);
    }

    @Test
    public void shellUpgradeClearsCacheOnce() {
        // A stored code of 64, lower than the shell's 65, makes the first launch clear the cache.
        // The second Shell does not clear it, which shows the stored code was updated on that
        // first launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("fireworks_h3_shell", Context.MODE_PRIVATE)
                .edit().putInt("last_version_code", 64).commit();
        assertTrue(new Shell().web.wasClearCacheCalled());
        assertFalse(new Shell().web.wasClearCacheCalled());
    }
}
