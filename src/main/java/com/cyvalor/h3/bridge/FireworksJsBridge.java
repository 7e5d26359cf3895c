/*
 * Exposes native barcode scanning, receipt printing, APK download and install, cache clearing and
 * viewport queries to page JavaScript through WebView interface methods. The constructor hands the
 * WebView to the update controller and registers a scan listener, so scan results flow back into
 * the page as calls to window.onFireworksScanResult. Print outcomes return through
 * window.onFireworksPrintResult. Calls that touch the WebView are posted to its thread with
 * webView.post, because JavascriptInterface methods run on a background thread.
 */
package com.cyvalor.h3.bridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyvalor.h3.MainActivity;
import com.cyvalor.h3.print.PrintController;
import com.cyvalor.h3.scan.ScanController;
import com.cyvalor.h3.support.UrlCacheBust;
import com.cyvalor.h3.update.ApkUpdateController;

import org.json.JSONObject;

public class FireworksJsBridge {

    private final Activity activity;
    private final WebView webView;
    private final ScanController scanController;
    private final PrintController printController;
    private final ApkUpdateController apkUpdateController;

    public FireworksJsBridge(
            Activity activity,
            WebView webView,
            ScanController scanController,
            PrintController printController,
            ApkUpdateController apkUpdateController) {
        this.activity = activity;
        this.webView = webView;
        this.scanController = scanController;
        this.printController = printController;
        this.apkUpdateController = apkUpdateController;
        apkUpdateController.attachWebView(webView);

        // Every decoded scan text goes through dispatchScanResult, which turns it into a guarded
        // JavaScript call.
        scanController.setListener(this::dispatchScanResult);
    }

    @JavascriptInterface
    public boolean isNativeShell() {
        return true;
    }

    @JavascriptInterface
    public String getShellVersion() {
        return "1.0.64";
    }

    @JavascriptInterface
    public int getShellVersionCode() {
        return 65;
    }

    /** 视口尺寸 JSON，由 MainActivity 提供；其他 Activity 返回空对象 */
    @JavascriptInterface
    public String getViewportMetrics() {
        if (activity instanceof MainActivity) {
            return ((MainActivity) activity).currentViewportMetricsJson();
        }
        return "{}";
    }

    @JavascriptInterface
    public void startScan() {
        scanController.startScan();
    }

    @JavascriptInterface
    public void stopScan() {
        scanController.stopScan();
    }

    @JavascriptInterface
    public void setScanContinuous(boolean continuous) {
        scanController.setContinuousMode(continuous);
    }

    @JavascriptInterface
    public void downloadAndInstallApk(String url) {
        // Posted rather than called directly because this method runs on the WebView's background
        // JavaScript thread, not the UI thread.
        webView.post(() -> apkUpdateController.downloadAndInstall(url));
    }

    @JavascriptInterface
    public void cancelApkDownload() {
        webView.post(apkUpdateController::cancelDownload);
    }

    /** 忽略传入的颜色，仅请求 Activity 同步系统栏 */
    @JavascriptInterface
    public void setStatusBarColor(String colorHex) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).requestSyncSystemBars();
        }
    }

    /** 清空 WebView 缓存并带防缓存参数重新加载当前页（无有效地址时加载首页） */
    @JavascriptInterface
    public void clearWebViewCache() {
        // clearCache, getUrl and loadUrl all need the UI thread, so the whole sequence is posted
        // as one block.
        webView.post(() -> {
            webView.clearCache(true);
            String current = webView.getUrl();
            // A null, empty or about: URL (for example about:blank) falls back to the fixed home
            // address, so the page never reloads a blank document.
            String base =
                    (current == null || current.isEmpty() || current.startsWith("about:"))
                            ? "https://shell-home.example/"
                            : current;
            webView.loadUrl(UrlCacheBust.append(base));
        });
    }

    /** Web 端传入小票结构 JSON，原生按票据样式打印 */
    @JavascriptInterface
    public void printReceipt(String jsonText) {
        printController.printReceipt(
                jsonText,
                (success, message) -> {
                    // The flag reaches JavaScript as the quoted string "true" or "false", not a
                    // boolean, and a null message becomes an empty string.
                    String s = success ? "true" : "false";
                    String msg = message != null ? message : "";
                    String script =
                            "window.onFireworksPrintResult && window.onFireworksPrintResult(" + JSONObject.quote(s) + ","
                                    + JSONObject.quote(msg) + ")";
                    // The print callback may arrive on any thread, so evaluation is posted to the
                    // WebView.
                    webView.post(() -> webView.evaluateJavascript(script, null));
                });
    }

    private void dispatchScanResult(String text) {
        // JSONObject.quote escapes quotes and control characters so any scanned text forms a valid
        // string literal. The && guard skips the call when the page defines no handler.
        String quoted = JSONObject.quote(text);
        String script = "window.onFireworksScanResult && window.onFireworksScanResult(" + quoted + ")";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
