/*
 * Downloads an update package over HTTPS with the system DownloadManager into the app's Downloads
 * folder, then opens the package installer on it. Completion is detected two ways: a completion
 * broadcast and a 500 ms status poll on the main looper. Whichever reaches a final state first
 * stops both and clears downloadId, so the other path then does nothing. Each phase is reported to
 * the page through a script callback with a JSON payload, and outcomes and progress also go to the
 * optional ProgressListener. A downloadId of -1 means no download is tracked.
 */
package com.cyvalor.h3.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;

/**
 * 使用 DownloadManager 下载安装包并拉起安装器。
 */
public class ApkUpdateController {
    /**
     * onComplete(true) is sent before the installer is started, so a later install failure reaches
     * only the page; onProgress gets 0 to 99 from polling.
     */
    public interface ProgressListener {
        void onComplete(boolean ok, String message);
        void onProgress(int percent);
    }

    private final Context appContext;
    /**
     * Polling and script evaluation are both posted here, so they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private ProgressListener progressListener;
    private long downloadId = -1L;
    private BroadcastReceiver downloadReceiver;
    /**
     * The poll reschedules itself only while it is still the value of this field.
     */
    private Runnable progressRunnable;

    public ApkUpdateController(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void attachWebView(WebView webView) {
        this.webView = webView;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void cancelDownload() {
        // Polling and the receiver are stopped before the download is removed, so neither reacts
        // to the removed id.
        stopProgressPolling();
        unregisterReceiver();
        if (downloadId >= 0) {
            DownloadManager dm = getDownloadManager();
            if (dm != null) {
                dm.remove(downloadId);
            }
            downloadId = -1L;
        }
    }

    public void release() {
        cancelDownload();
        webView = null;
        progressListener = null;
    }

    public void downloadAndInstall(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl)) {
            notifyJs("error", 0, false, "下载地址为空");
            dispatchComplete(false, "下载地址为空");
            return;
        }
        if (!downloadUrl.startsWith("https://")) {
            notifyJs("error", 0, false, "仅支持 HTTPS 下载");
            dispatchComplete(false, "仅支持 HTTPS 下载");
            return;
        }
        // Any earlier download is cancelled so that only one id is tracked at a time.
        cancelDownload();

        DownloadManager dm = getDownloadManager();
        if (dm == null) {
            notifyJs("error", 0, false, "系统不支持下载");
            dispatchComplete(false, "系统不支持下载");
            return;
        }

        // Falls back to internal storage when external app storage is unavailable; that path is
        // used only below Q.
        File downloadsDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDir == null) {
            downloadsDir = appContext.getFilesDir();
        }
        File destFile = new File(downloadsDir, "fireworks-h3-update.apk");
        if (destFile.exists()) {
            destFile.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setTitle("烟花助手更新");
        request.setDescription("正在下载新版本");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        // On Q and later the destination is named through the Downloads folder of app-specific
        // external storage; below Q the file URI of destFile is used directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalFilesDir(
                appContext,
                Environment.DIRECTORY_DOWNLOADS,
                "fireworks-h3-update.apk"
            );
        } else {
            request.setDestinationUri(Uri.fromFile(destFile));
        }

        // If enqueue throws, the failure is reported and neither the receiver nor polling is
        // started.
        try {
            downloadId = dm.enqueue(request);
        } catch (Exception e) {
            notifyJs("error", 0, false, "无法开始下载");
            dispatchComplete(false, "无法开始下载");
            return;
        }

        // Both the receiver and the poll compare against downloadId, so they start only after it
        // is set.
        registerReceiver();
        startProgressPolling();
        notifyJs("downloading", 0, true, "开始下载");
    }

    private DownloadManager getDownloadManager() {
        return (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private void registerReceiver() {
        unregisterReceiver();
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other downloads, or ones arriving after this download was
                // finished or cancelled, are ignored.
                if (intent == null || downloadId < 0) {
                    return;
                }
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                if (id != downloadId) {
                    return;
                }
                handleDownloadFinished();
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered as not exported, so other apps cannot send to it while the system completion
        // broadcast still arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(downloadReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        if (downloadReceiver != null) {
            // Unregistering a receiver that is no longer registered throws; that is ignored and
            // the field is cleared either way.
            try {
                appContext.unregisterReceiver(downloadReceiver);
            } catch (Exception ignored) {
                // 已注销
            }
            downloadReceiver = null;
        }
    }

    private void startProgressPolling() {
        stopProgressPolling();
        progressRunnable = new Runnable() {
            // Runs once right away, then every 500 ms. Because stopProgressPolling nulls the
            // field, a stop made inside pollProgress, as the finish and failure handlers do, ends
            // the loop after this run.
            @Override
            public void run() {
                pollProgress();
                if (progressRunnable == this) {
                    mainHandler.postDelayed(this, 500L);
                }
            }
        };
        mainHandler.post(progressRunnable);
    }

    private void stopProgressPolling() {
        if (progressRunnable != null) {
            mainHandler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    private void pollProgress() {
        if (downloadId < 0) {
            return;
        }
        DownloadManager dm = getDownloadManager();
        if (dm == null) {
            return;
        }
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = dm.query(query)) {
            // No row yet is not treated as a failure; the next poll tries again.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            int statusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int totalCol = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int soFarCol = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            // A missing status column counts as failed.
            int status = statusCol >= 0 ? cursor.getInt(statusCol) : DownloadManager.STATUS_FAILED;
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                handleDownloadFinished();
                return;
            }
            if (status == DownloadManager.STATUS_FAILED) {
                handleDownloadFailed();
                return;
            }
            // Any other status, such as pending, running or paused, falls through to a progress
            // report.
            long total = totalCol >= 0 ? cursor.getLong(totalCol) : 0L;
            long soFar = soFarCol >= 0 ? cursor.getLong(soFarCol) : 0L;
            int percent = 0;
            // Example: 5,000,000 of 10,000,000 bytes gives 50. The result is capped at 99 so 100
            // is sent only on completion, and an unknown total of 0 or less keeps it at 0.
            if (total > 0) {
                percent = (int) Math.min(99, (soFar * 100L) / total);
            }
            notifyJs("downloading", percent, true, "下载中");
            if (progressListener != null) {
                progressListener.onProgress(percent);
            }
        }
    }

    private void handleDownloadFailed() {
        stopProgressPolling();
        unregisterReceiver();
        downloadId = -1L;
        notifyJs("error", 0, false, "下载失败");
        dispatchComplete(false, "下载失败");
    }

    /**
     * Reached from both the receiver and polling; the status is queried again because the receiver
     * path has not checked it.
     */
    private void handleDownloadFinished() {
        stopProgressPolling();
        unregisterReceiver();
        DownloadManager dm = getDownloadManager();
        if (dm == null || downloadId < 0) {
            handleDownloadFailed();
            return;
        }
        // The id is copied and cleared before the query so that any later broadcast or poll finds
        // nothing to act on.
        long id = downloadId;
        downloadId = -1L;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        try (Cursor cursor = dm.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                handleDownloadFailed();
                return;
            }
            int statusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int uriCol = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            int status = statusCol >= 0 ? cursor.getInt(statusCol) : DownloadManager.STATUS_FAILED;
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                handleDownloadFailed();
                return;
            }
            // A missing or empty local URI is treated as a failed download.
            String localUriString = uriCol >= 0 ? cursor.getString(uriCol) : null;
            Uri localUri = TextUtils.isEmpty(localUriString) ? null : Uri.parse(localUriString);
            if (localUri == null) {
                handleDownloadFailed();
                return;
            }
            // The page sees download done and installing before the listener gets success and the
            // installer is launched.
            notifyJs("downloading", 100, true, "下载完成");
            notifyJs("installing", 100, true, "准备安装");
            dispatchComplete(true, "下载完成");
            launchInstall(localUri);
        }
    }

    private void launchInstall(Uri apkUri) {
        Uri installUri = apkUri;
        // A file URI is turned into a content URI through FileProvider, with the package name plus
        // ".fileprovider" as the authority; a missing file is reported only to the page.
        if ("file".equalsIgnoreCase(apkUri.getScheme())) {
            File file = new File(apkUri.getPath() == null ? "" : apkUri.getPath());
            if (!file.exists()) {
                notifyJs("error", 0, false, "安装包不存在");
                return;
            }
            installUri = FileProvider.getUriForFile(
                appContext,
                appContext.getPackageName() + ".fileprovider",
                file
            );
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(installUri, "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from the application context, and the read grant
        // lets the installer open a content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            appContext.startActivity(intent);
            notifyJs("done", 100, true, "请在系统界面确认安装");
        } catch (Exception e) {
            notifyJs("error", 0, false, "无法打开安装器");
        }
    }

    private void dispatchComplete(boolean ok, String message) {
        if (progressListener != null) {
            progressListener.onComplete(ok, message);
        }
    }

    private void notifyJs(String phase, int percent, boolean ok, String message) {
        // webView is read once into a local, so the posted lambda uses the same view even if
        // release clears the field.
        WebView view = webView;
        if (view == null) {
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("phase", phase);
            payload.put("progress", percent);
            payload.put("ok", ok);
            payload.put("message", message == null ? "" : message);
            // The script calls the page callback only if it is defined, and the JSON text is a
            // valid object literal, for example
            // {"phase":"downloading","progress":50,"ok":true,"message":"..."}.
            String script =
                "window.onFireworksApkUpdateResult && window.onFireworksApkUpdateResult("
                + payload.toString()
                + ")";
            mainHandler.post(() -> view.evaluateJavascript(script, null));
        } catch (Exception ignored) {
            // ignore bridge callback failure
        }
    }
}
