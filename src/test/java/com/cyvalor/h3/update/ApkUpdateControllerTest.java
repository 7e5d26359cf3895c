/*
 * Tests the bridge's APK update path against Robolectric's DownloadManager shadow. A download
 * request is enqueued, and the test creates the file and marks the request successful. The
 * controller's polling then starts the package installer through a FileProvider content URI.
 * Phases reach the page as JSON inside the evaluated script.
 */
package com.cyvalor.h3.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.cyvalor.h3.Shell;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    private final ShadowDownloadManager downloads = shadowOf(downloadManager);

    @Test
    public void finishedDownloadStartsInstallerThroughFileProvider() throws Exception {
        Shell shell = new Shell();
        shell.bridge().downloadAndInstallApk("https://shell-entry.example/h3.apk");
        Shell.idle();
        // An https URL results in exactly one enqueued request and a downloading phase report.
        assertEquals(1, downloads.getRequestCount());
        assertTrue(shell.web.getLastEvaluatedJavascript().contains("\"phase\":\"downloading\""));

        // The download service writes the file and reports it done.
        new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "fireworks-h3-update.apk").createNewFile();
        long id;
        // The unfiltered query returns the only request, and its id is needed to change that
        // request's status in the shadow.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query())) {
            cursor.moveToFirst();
            id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Half a second lets the controller's periodic status check run and see the successful
        // state.
        Shell.idleFor(500);

        // The installer intent must use the APK MIME type and a content URI from the app's
        // fileprovider authority, not a file path.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.cyvalor.h3.fileprovider", install.getData().getAuthority());
        assertTrue(shell.web.getLastEvaluatedJavascript().contains("\"phase\":\"done\""));
        // Progress polling ends with the download.
        Shell.idleFor(20_000);
        // Duration.ZERO from the shadow looper means no task is left queued after 20 seconds.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void emptyOrPlainHttpUrlGivesErrorPhase() {
        Shell shell = new Shell();
        // Both the empty URL and the plain-http URL are rejected before anything is enqueued, each
        // with an error phase.
        for (String url : new String[] {"", "http://shell-entry.example/h3.apk"}) {
            shell.bridge().downloadAndInstallApk(url);
            Shell.idle();
            String script = shell.web.getLastEvaluatedJavascript();
            assertTrue(script, script.contains("\"phase\":\"error\""));
        }
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void cancelRemovesDownload() {
        Shell shell = new Shell();
        shell.bridge().downloadAndInstallApk("https://shell-entry.example/h3.apk");
        Shell.idle();

        // Cancelling removes the enqueued request from DownloadManager, so the request count drops
        // back to 0.
        shell.bridge().cancelApkDownload();
        Shell.idle();

        assertEquals(0, downloads.getRequestCount());
    }
}
