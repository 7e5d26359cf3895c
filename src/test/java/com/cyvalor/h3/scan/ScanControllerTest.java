/*
 * Tests ScanController as the page drives it through the bridge, playing the scan engine with real
 * broadcasts on the Robolectric application. A result broadcast stands for a code the engine read.
 * The engine's state is taken from the last START or STOP command the controller broadcast.
 */
package com.cyvalor.h3.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cyvalor.h3.Shell;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The scan engine reads a code. */
    private void engineReads(String code) {
        // Registered receivers run on the main looper, so the result only reaches the controller
        // after idle.
        app.sendBroadcast(new Intent(ScanController.ACTION_SCAN_RESULT).putExtra(ScanController.EXTRA_SCAN_DATA, code));
        Shell.idle();
    }

    /**
     * Walks the recorded broadcasts newest first, skipping the result broadcasts the test sends
     * itself; it returns null if no command was ever sent.
     */
    private String lastEngineCommand() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            String action = sent.get(i).getAction();
            if (action.equals(ScanController.ACTION_START_SCAN) || action.equals(ScanController.ACTION_STOP_SCAN)) {
                return action;
            }
        }
        return null;
    }

    @Test
    public void scannedCodeReachesPage() {
        Shell shell = new Shell();
        shell.bridge().startScan();
        assertEquals(ScanController.ACTION_START_SCAN, lastEngineCommand());

        engineReads("6901234567892");

        assertEquals("window.onFireworksScanResult && window.onFireworksScanResult(\"6901234567892\")",
                shell.web.getLastEvaluatedJavascript());
    }

    @Test
    public void singleModeStopsAfterOneResultContinuousKeepsScanning() {
        Shell shell = new Shell();
        shell.bridge().startScan();
        engineReads("A1");
        assertEquals(ScanController.ACTION_STOP_SCAN, lastEngineCommand());

        shell.bridge().setScanContinuous(true);
        shell.bridge().startScan();
        engineReads("A2");
        engineReads("A3");
        assertEquals(ScanController.ACTION_START_SCAN, lastEngineCommand());

        shell.bridge().stopScan();
        assertEquals(ScanController.ACTION_STOP_SCAN, lastEngineCommand());
    }

    @Test
    public void noResultWhilePaused() {
        Shell shell = new Shell();
        shell.bridge().startScan();
        // Pausing the activity unregisters the result receiver, so B1 is never delivered.
        // String.valueOf covers the case where no script was evaluated yet and the value is null.
        shell.controller.pause();

        engineReads("B1");

        assertFalse(String.valueOf(shell.web.getLastEvaluatedJavascript()).contains("B1"));
    }
}
