/*
 * Hosts a web app in a WebView behind a native splash screen, and sends the page keyboard and
 * viewport measurements as DOM events. onCreate shows a cached or default splash bitmap, schedules
 * a minimum and a maximum splash timer, exposes a JS bridge as "FireworksNative", and keeps the
 * WebView invisible while the entry load waits for the first posted frame or the reveal. A
 * finished page plus the elapsed minimum timer fades the splash out; the fade reveals the WebView,
 * fires 'fireworks-native-ready' once per load and starts one background splash sync. Main-frame
 * errors show an error overlay and drop the splash at once. A failing bundled JS asset triggers a
 * single cache-clearing reload.
 */
package com.cyvalor.h3;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cyvalor.h3.bridge.FireworksJsBridge;
import com.cyvalor.h3.print.PrintController;
import com.cyvalor.h3.scan.ScanController;
import com.cyvalor.h3.splash.SplashBitmapFactory;
import com.cyvalor.h3.splash.SplashCache;
import com.cyvalor.h3.splash.SplashSync;
import com.cyvalor.h3.support.UrlCacheBust;
import com.cyvalor.h3.ui.StatusBarHelper;
import com.cyvalor.h3.ui.SystemBarChrome;
import com.cyvalor.h3.update.ApkUpdateController;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Preferences file and key that hold the shell version code seen on the previous launch.
     */
    private static final String SHELL_PREFS = "fireworks_h3_shell";
    private static final String PREF_LAST_VERSION_CODE = "last_version_code";

    /**
     * Entry page, also used as the prefix that decides which navigations stay in the WebView and
     * which failing scripts count as runtime assets.
     */
    private static final String H5_ENTRY_URL = "https://shell-entry.example/";

    /** Shell version code compared against the stored one to detect upgrades. */
    private static final int SHELL_VERSION_CODE = 65;

    /** Minimum splash display time. */
    private static final long MIN_SPLASH_MS = 2280L;

    private static final long SPLASH_TARGET_TOTAL_MS = 2500L;

    /**
     * Length of the splash fade-out used by dismissSplash(true).
     */
    private static final long SPLASH_FADE_MS = 220L;

    /**
     * Smallest bottom inset treated as a keyboard, converted with the display density; for example
     * 80dp at density 2.75 rounds to 220px.
     */
    private static final int KEYBOARD_MIN_HEIGHT_DP = 80;

    /** Upper bound on how long the splash may wait for the page. */
    private static final long MAX_SPLASH_WAIT_MS = 10_000L;

    /**
     * Recovery reloads allowed per entry load; the counter is reset only by loadCurrentEntry, so
     * after one recovery further asset failures are ignored until the user retries.
     */
    private static final int MAX_H5_ASSET_RECOVERY_ATTEMPTS = 1;

    private WebView webView;
    private ImageView splashView;
    private View startupGuard;
    private View startupGuardOverlay;
    private View errorOverlay;
    private TextView errorMessage;
    private SystemBarChrome systemBarChrome;

    private FireworksJsBridge jsBridge;
    private ScanController scanController;
    private PrintController printController;
    private ApkUpdateController apkUpdateController;
    private SplashCache splashCache;
    private SplashSync splashSync;
    private String currentUrl;
    private boolean splashDismissed;
    private boolean splashSyncStarted;
    /**
     * Set only by an onPageFinished that is not preceded by a visible error overlay; the splash
     * and native-ready logic require it.
     */
    private boolean pageFinished;
    private boolean minSplashElapsed;
    private boolean nativeReadyDispatched;
    /**
     * Guards the single deferred entry load so that the posted start and revealWebView never both
     * call loadUrl.
     */
    private boolean webViewLoadStarted;
    private int h5AssetRecoveryAttempts;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Marks the minimum splash time as over, but the splash only leaves if the page has also
     * finished.
     */
    private final Runnable minSplashTimeout = () -> {
        minSplashElapsed = true;
        maybeDismissSplash();
    };

    /**
     * Ends the splash even if the page never finished: a finished page fades out normally,
     * otherwise the timeout message is shown and the splash is dropped without animation.
     */
    private final Runnable maxSplashTimeout = () -> {
        if (pageFinished) {
            dismissSplash(true);
        } else {
            showErrorOverlay(getString(R.string.load_timeout));
            dismissSplashForError();
        }
    };

    /**
     * -1 means no measurement yet; computed values are never negative, so the first layout pass
     * always takes the baseline and always dispatches an event.
     */
    private int keyboardInsetBaselinePx = -1;
    private int lastKeyboardInsetPx = -1;
    private int lastWebViewVisibleBottomPx = -1;
    private int lastWebViewHeightPx = -1;
    private Thread splashSyncThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_FireworksH3Shell);
        setContentView(R.layout.activity_main);

        systemBarChrome = new SystemBarChrome(this,
                R.id.statusBarChrome,
                R.id.navigationBarChrome);
        systemBarChrome.attach(findViewById(R.id.rootContainer));
        syncSystemBars();
        // Repeats the system bar sync after the first layout, once the chrome views have sizes.
        findViewById(R.id.rootContainer).post(this::syncSystemBars);

        webView = findViewById(R.id.webView);
        splashView = findViewById(R.id.splashView);
        startupGuard = findViewById(R.id.startupGuard);
        startupGuardOverlay = findViewById(R.id.startupGuardOverlay);
        errorOverlay = findViewById(R.id.errorOverlay);
        errorMessage = findViewById(R.id.errorMessage);
        Button retryButton = findViewById(R.id.retryButton);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        splashCache = new SplashCache(this);
        // The cached splash is requested at the screen's pixel size; decodeOrDefault supplies a
        // fallback when it is null.
        Bitmap cached = splashCache.getCachedBitmap(screenWidth, screenHeight);
        showSplashBitmap(SplashBitmapFactory.decodeOrDefault(this, cached, screenWidth, screenHeight));
        // Both timers start together; because the minimum (2280 ms) is shorter than the maximum
        // (10 s), the minimum normally fires first unless the splash is dismissed earlier.
        mainHandler.postDelayed(minSplashTimeout, MIN_SPLASH_MS);
        mainHandler.postDelayed(maxSplashTimeout, MAX_SPLASH_WAIT_MS);

        scanController = new ScanController(this);
        printController = new PrintController(this);
        apkUpdateController = new ApkUpdateController(this);
        jsBridge = new FireworksJsBridge(this, webView, scanController, printController, apkUpdateController);
        configureWebViewSettings(webView.getSettings());
        // Must run after webView is assigned, since it may clear that WebView's cache.
        clearH5HttpCacheAfterShellUpgrade();
        // The name "FireworksNative" is the global the page script sees; onDestroy removes it
        // under the same name.
        webView.addJavascriptInterface(jsBridge, "FireworksNative");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new ShellWebViewClient());
        attachKeyboardInsetDispatcher();

        retryButton.setOnClickListener(v -> loadCurrentEntry());

        currentUrl = H5_ENTRY_URL;
        // The entry page is loaded once the WebView is revealed, or on the first posted frame.
        webView.setVisibility(View.INVISIBLE);
        // The posted start runs after the first frame even while the splash is still up; if
        // revealWebView runs first, webViewLoadStarted makes this call do nothing.
        webView.post(this::startEntryLoadIfNeeded);
    }

    /**
     * Clears the WebView HTTP cache when the stored shell version code differs from the
     * current one, then records the current version code.
     */
    private void clearH5HttpCacheAfterShellUpgrade() {
        SharedPreferences prefs = getSharedPreferences(SHELL_PREFS, MODE_PRIVATE);
        // The default of 0 differs from any real version code, so a first install also clears the
        // cache.
        int last = prefs.getInt(PREF_LAST_VERSION_CODE, 0);
        if (last != SHELL_VERSION_CODE) {
            webView.clearCache(true);
        }
        // Written on every launch, so the cache is cleared only on the first start after the code
        // changes.
        prefs.edit().putInt(PREF_LAST_VERSION_CODE, SHELL_VERSION_CODE).apply();
    }

    private void attachKeyboardInsetDispatcher() {
        View root = findViewById(R.id.contentHost);
        // Without the content host view no listener is attached and the page never gets keyboard
        // inset events.
        if (root == null || webView == null) return;
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dispatchKeyboardInsetIfChanged();
            }
        });
    }

    private void dispatchKeyboardInsetIfChanged() {
        if (webView == null) return;
        Rect visibleFrame = new Rect();
        webView.getWindowVisibleDisplayFrame(visibleFrame);
        // Height of the root view below the visible frame; this includes any navigation bar, which
        // the baseline below subtracts out.
        int rawKeyboardPx = webView.getRootView().getHeight() - visibleFrame.bottom;
        rawKeyboardPx = Math.max(0, rawKeyboardPx);

        int[] location = new int[2];
        webView.getLocationOnScreen(location);
        int webViewHeightPx = Math.max(0, webView.getHeight());
        // Visible bottom relative to the WebView's top, clamped to 0..height; for example root
        // 2400, visible bottom 1500, WebView top 100 and height 2200 give raw 900 and visible
        // bottom min(2200, 1400) = 1400.
        int visibleWebBottomPx = Math.max(0, Math.min(webViewHeightPx, visibleFrame.bottom - location[1]));

        int threshold = Math.round(KEYBOARD_MIN_HEIGHT_DP * getResources().getDisplayMetrics().density);
        int keyboardPx;
        // On the first pass a raw inset below the threshold (for example a 126px navigation bar)
        // becomes the baseline with keyboard 0; a larger one is taken as a keyboard over a zero
        // baseline.
        if (keyboardInsetBaselinePx < 0) {
            keyboardInsetBaselinePx = rawKeyboardPx >= threshold ? 0 : rawKeyboardPx;
            keyboardPx = rawKeyboardPx >= threshold ? rawKeyboardPx : 0;
        } else if (keyboardInsetPxFromRaw(rawKeyboardPx) < threshold) {
            keyboardInsetBaselinePx = rawKeyboardPx;
            keyboardPx = 0;
        } else {
            // For example baseline 126 and raw 1026 report a 900px keyboard.
            keyboardPx = keyboardInsetPxFromRaw(rawKeyboardPx);
        }
        // Skips the JS call when none of the three measurements changed, since global layout fires
        // often.
        if (keyboardPx == lastKeyboardInsetPx
                && visibleWebBottomPx == lastWebViewVisibleBottomPx
                && webViewHeightPx == lastWebViewHeightPx) {
            return;
        }
        lastKeyboardInsetPx = keyboardPx;
        lastWebViewVisibleBottomPx = visibleWebBottomPx;
        lastWebViewHeightPx = webViewHeightPx;
        String metricsJson = currentViewportMetricsJson();
        // Pages listen for 'fireworks-keyboard-inset' and read px, visibleBottomPx and
        // webViewHeightPx from event.detail.
        webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('fireworks-keyboard-inset',{detail:" + metricsJson + "}))",
                null);
    }

    /**
     * Builds the payload from the last dispatched values, clamping the -1 sentinels to 0 before
     * the first measurement; returns "{}" if JSONObject rejects a put.
     */
    public String currentViewportMetricsJson() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("px", Math.max(0, lastKeyboardInsetPx));
            payload.put("visibleBottomPx", Math.max(0, lastWebViewVisibleBottomPx));
            payload.put("webViewHeightPx", Math.max(0, lastWebViewHeightPx));
        } catch (Exception ignored) {
            return "{}";
        }
        return payload.toString();
    }

    private int keyboardInsetPxFromRaw(int rawKeyboardPx) {
        // Clamped at 0 so a raw value below the baseline never yields a negative inset.
        return Math.max(0, rawKeyboardPx - keyboardInsetBaselinePx);
    }

    private void hideStartupGuardOverlay() {
        if (startupGuardOverlay != null) {
            startupGuardOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Reached only from dismissSplash, so splashDismissed is already true; the page-finished gate
     * inside the two calls at the end decides whether they act now or wait for onPageFinished.
     */
    private void revealWebView() {
        if (startupGuard != null) {
            startupGuard.setVisibility(View.GONE);
        }
        syncSystemBars();
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            startEntryLoadIfNeeded();
        }
        dispatchNativeReadyIfNeeded();
        startSplashSyncIfNeeded();
    }

    private void startEntryLoadIfNeeded() {
        if (webViewLoadStarted || webView == null || isFinishing() || currentUrl == null) {
            return;
        }
        webViewLoadStarted = true;
        // The cache-busted URL is what loadUrl stores in currentUrl, so a later retry reloads that
        // same URL.
        loadUrl(UrlCacheBust.append(currentUrl));
    }

    private void showSplashBitmap(Bitmap bitmap) {
        // A bitmap arriving after dismissal is ignored so the splash cannot reappear over the
        // page.
        if (bitmap == null || splashDismissed) return;
        splashView.setImageBitmap(bitmap);
        splashView.setVisibility(View.VISIBLE);
        hideStartupGuardOverlay();
    }

    /** Starts a background splash sync once the splash is gone and the page has finished. */
    private void startSplashSyncIfNeeded() {
        if (splashSyncStarted || !splashDismissed || !pageFinished || isFinishing()) return;
        // Runs at most once per activity instance, on a named background thread; onDestroy cancels
        // the sync and interrupts the thread.
        splashSyncStarted = true;
        splashSync = new SplashSync(splashCache);
        splashSyncThread = new Thread(() -> splashSync.sync(null), "SplashSync");
        splashSyncThread.start();
    }

    private void dispatchNativeReadyIfNeeded() {
        if (nativeReadyDispatched || !splashDismissed || !pageFinished || webView == null) {
            return;
        }
        // Cleared again by loadCurrentEntry, so each retry dispatches the event once more after
        // its page finishes.
        nativeReadyDispatched = true;
        webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('fireworks-native-ready'));",
                null);
    }

    private void dismissSplashForError() {
        // Removing both timers keeps the max timeout from later replacing the shown error with the
        // timeout message.
        mainHandler.removeCallbacks(minSplashTimeout);
        mainHandler.removeCallbacks(maxSplashTimeout);
        dismissSplash(false);
    }

    private void maybeDismissSplash() {
        if (splashDismissed || !minSplashElapsed || !pageFinished || isFinishing()) {
            return;
        }
        dismissSplash(true);
    }

    private void dismissSplash(boolean animated) {
        // Idempotent: the timers, the page-finished path and the error path can all call this, and
        // only the first call acts.
        if (splashDismissed) return;
        splashDismissed = true;
        mainHandler.removeCallbacks(minSplashTimeout);
        mainHandler.removeCallbacks(maxSplashTimeout);
        syncSystemBars();
        // A second sync after 300 ms repeats the bar styling once the splash has changed the
        // window.
        mainHandler.postDelayed(this::syncSystemBars, 300);

        if (!animated) {
            // Cancels a running fade and restores alpha so the hidden splash view is left in its
            // initial state.
            splashView.animate().cancel();
            splashView.setAlpha(1f);
            splashView.setVisibility(View.GONE);
            revealWebView();
            return;
        }

        splashView.animate()
                .alpha(0f)
                .setDuration(SPLASH_FADE_MS)
                .withEndAction(() -> {
                    // The end action runs after the fade; when the activity is finishing it leaves
                    // the views alone.
                    if (isFinishing()) return;
                    splashView.setVisibility(View.GONE);
                    splashView.setAlpha(1f);
                    revealWebView();
                    syncSystemBars();
                })
                .start();
    }


    private static void configureWebViewSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(false);
        settings.setGeolocationEnabled(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // setOffscreenPreRaster exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settings.setOffscreenPreRaster(false);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        trimWebViewMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        trimWebViewMemory(TRIM_MEMORY_COMPLETE);
    }

    private void trimWebViewMemory(int level) {
        if (webView == null) return;
        // Only TRIM_MEMORY_COMPLETE and above clear the cache; onLowMemory is routed here as that
        // level.
        if (level >= TRIM_MEMORY_COMPLETE) {
            webView.clearCache(true);
        }
    }

    /**
     * Retry path: resets the per-load state, including the recovery budget, and reloads currentUrl
     * as stored, without adding a new cache-bust parameter.
     */
    private void loadCurrentEntry() {
        pageFinished = false;
        nativeReadyDispatched = false;
        h5AssetRecoveryAttempts = 0;
        // Set so the deferred startEntryLoadIfNeeded does not issue a second load after a retry
        // during the splash.
        webViewLoadStarted = true;
        // The WebView is made visible here only once the splash is gone; otherwise revealWebView
        // will do it.
        if (splashDismissed && webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
        loadUrl(currentUrl);
    }

    private void loadUrl(String url) {
        // currentUrl tracks the last URL loaded, so the retry button reloads whatever was loaded
        // last, including a recovery URL.
        currentUrl = url;
        hideErrorOverlay();
        webView.loadUrl(url);
    }

    private void recoverH5AssetLoadOnce() {
        if (webView == null || isFinishing() || h5AssetRecoveryAttempts >= MAX_H5_ASSET_RECOVERY_ATTEMPTS) {
            return;
        }
        // Counted before loading so that a failure during the recovery load itself cannot trigger
        // another reload.
        h5AssetRecoveryAttempts++;
        webView.clearCache(true);
        String targetUrl = webView.getUrl();
        // Falls back to the entry page when the WebView has no real page yet, such as an empty URL
        // or an about: page.
        if (targetUrl == null || targetUrl.isEmpty() || targetUrl.startsWith("about:")) {
            targetUrl = H5_ENTRY_URL;
        }
        loadUrl(UrlCacheBust.append(targetUrl));
    }

    /**
     * Matches entry-prefixed scripts named index-… or pages-… under an assets folder, with an
     * optional query or fragment; for example .../assets/index-a1b2.js?v=3 matches,
     * .../assets/vendor.js does not.
     */
    private static boolean isH5RuntimeAsset(String url) {
        return url != null
                && !url.isEmpty()
                && url.startsWith(H5_ENTRY_URL)
                && url.matches(".*?/assets/(?:index-|pages-)[^/?#]+\\.js(?:[?#].*)?$");
    }

    private void showErrorOverlay(String detail) {
        errorOverlay.setVisibility(View.VISIBLE);
        // With no detail only the generic failure text is shown; otherwise the detail follows it
        // on a new line.
        if (detail == null || detail.isEmpty()) {
            errorMessage.setText(R.string.load_failed);
        } else {
            errorMessage.setText(getString(R.string.load_failed) + "\n" + detail);
        }
    }

    private void hideErrorOverlay() {
        errorOverlay.setVisibility(View.GONE);
    }

    /** Posts a system bar sync to the main thread. */
    public void requestSyncSystemBars() {
        // Posting lets callers off the main thread request the sync; the work runs later on the
        // main looper.
        mainHandler.post(this::syncSystemBars);
    }

    private void syncSystemBars() {
        if (isFinishing()) return;
        if (systemBarChrome != null) {
            // Falls back to StatusBarHelper with the surface color only when no SystemBarChrome
            // exists.
            systemBarChrome.syncWhite();
        } else {
            StatusBarHelper.applyDefaultSystemBars(this,
                    ContextCompat.getColor(this, R.color.surface));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        syncSystemBars();
        webView.onResume();
        webView.resumeTimers();
        // Posted so the inset check runs after the resumed layout and the page receives current
        // metrics.
        webView.post(this::dispatchKeyboardInsetIfChanged);
        scanController.onResume();
    }

    @Override
    protected void onPause() {
        // Scanning is paused before the WebView and before super.onPause, the reverse of the
        // onResume order.
        scanController.onPause();
        webView.onPause();
        webView.pauseTimers();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending timers are removed so they cannot touch the views after destruction.
        mainHandler.removeCallbacks(minSplashTimeout);
        mainHandler.removeCallbacks(maxSplashTimeout);
        if (splashSync != null) {
            splashSync.cancel();
        }
        if (splashSyncThread != null) {
            splashSyncThread.interrupt();
        }
        scanController.onDestroy();
        printController.release();
        if (apkUpdateController != null) {
            apkUpdateController.release();
        }
        // The interface is removed before destroy, and webView is then nulled so the null checks
        // in the keyboard, reveal and recovery paths return early.
        webView.removeJavascriptInterface("FireworksNative");
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            syncSystemBars();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back navigates WebView history first; only when there is none does the activity handle
        // it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class ShellWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            hideErrorOverlay();
            // The viewport fix runs at page start and again at finish, so it reapplies to the
            // page's viewport tag once the document has loaded.
            injectShellViewportFix(view);
            if (splashDismissed) {
                syncSystemBars();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            injectShellViewportFix(view);
            // A load that ended with a visible error overlay does not count as finished, so the
            // splash and native-ready gates stay closed until a retry succeeds.
            if (errorOverlay != null && errorOverlay.getVisibility() == View.VISIBLE) {
                return;
            }
            hideErrorOverlay();
            pageFinished = true;
            if (!splashDismissed) {
                maybeDismissSplash();
            } else {
                syncSystemBars();
                dispatchNativeReadyIfNeeded();
                startSplashSyncIfNeeded();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Main-frame failures show the overlay and drop the splash at once; subresource
            // failures matter only for runtime JS assets.
            if (request.isForMainFrame()) {
                CharSequence desc = error.getDescription();
                showErrorOverlay(desc != null ? desc.toString() : null);
                dismissSplashForError();
                return;
            }
            if (isH5RuntimeAsset(request.getUrl().toString())) {
                recoverH5AssetLoadOnce();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame()) {
                // Any HTTP error on the main document is shown with its status code, for example
                // "HTTP 404".
                showErrorOverlay("HTTP " + response.getStatusCode());
                dismissSplashForError();
                return;
            }
            // Subresources trigger recovery only for status 400 or higher and only when they are
            // runtime assets.
            if (response.getStatusCode() >= 400 && isH5RuntimeAsset(request.getUrl().toString())) {
                recoverH5AssetLoadOnce();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Returning false keeps entry-prefixed URLs in the WebView; any other URL is blocked
            // and its address shown in a short toast.
            if (url.startsWith(H5_ENTRY_URL)) {
                return false;
            }
            Toast.makeText(MainActivity.this, "不支持的链接：" + url, Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    /**
     * Rewrites viewport-fit=cover to viewport-fit=contain in the page's viewport meta tag.
     */
    private static void injectShellViewportFix(WebView wv) {
        // JavaScript's string replace changes only the first occurrence, and any script error is
        // swallowed inside the page.
        wv.evaluateJavascript(
                "(function(){try{var m=document.querySelector('meta[name=viewport]');"
                        + "if(m&&m.content.indexOf('viewport-fit=cover')>=0){"
                        + "m.content=m.content.replace('viewport-fit=cover','viewport-fit=contain');}}"
                        + "catch(e){}})();",
                null);
    }
}
