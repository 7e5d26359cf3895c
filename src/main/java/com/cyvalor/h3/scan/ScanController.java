/*
 * Drives an external scan engine by broadcasting start and stop commands, and hands back the codes
 * it reports through a result broadcast. The receiver for that broadcast is registered in onResume
 * and dropped in onPause, so no result arrives before the first onResume or while paused. Each
 * non-empty result goes to the listener first. Then, while a scan is in progress, the controller
 * sends start again in continuous mode or stop in single mode. The scanning flag is set only by
 * startScan and cleared only by stopScan, so a result arriving after stopScan still reaches the
 * listener but sends no further command.
 */
package com.cyvalor.h3.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

/**
 * 终端扫码头：通过广播启动 / 停止扫码引擎，并把引擎广播回来的条码交给监听者。
 * 连续模式下每次出结果后重新开始扫码，直到 stopScan；单次模式出一个结果即停止。
 */
public class ScanController {

    /** 扫码引擎的广播动作与结果附加字段。 */
    public static final String ACTION_START_SCAN = "com.scanner.action.START_SCAN";
    public static final String ACTION_STOP_SCAN = "com.scanner.action.STOP_SCAN";
    public static final String ACTION_SCAN_RESULT = "com.scanner.action.SCAN_RESULT";
    public static final String EXTRA_SCAN_DATA = "scan_data";

    public interface Listener {
        void onScanResult(String text);
    }

    private final Context appContext;
    /**
     * Reads the scan_data extra, which is null when the broadcast carries none; handleResult drops
     * null and empty values.
     */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleResult(intent.getStringExtra(EXTRA_SCAN_DATA));
        }
    };
    private Listener listener;
    private boolean continuousMode;
    private boolean scanning;
    private boolean receiverRegistered;

    public ScanController(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setContinuousMode(boolean continuous) {
        this.continuousMode = continuous;
    }

    public void startScan() {
        scanning = true;
        appContext.sendBroadcast(new Intent(ACTION_START_SCAN));
    }

    public void stopScan() {
        scanning = false;
        appContext.sendBroadcast(new Intent(ACTION_STOP_SCAN));
    }

    /**
     * The listener is called before the next engine command is sent. For example, with continuous
     * mode on and a scan running, a result "A2" reaches the listener and then START_SCAN is
     * broadcast again.
     */
    private void handleResult(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (listener != null) {
            listener.onScanResult(text);
        }
        if (scanning && continuousMode) {
            startScan();
        } else if (scanning) {
            stopScan();
        }
    }

    public void onResume() {
        // Keeps registration and the flag in step, so a second onResume does not register again
        // and onPause unregisters exactly once.
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_SCAN_RESULT);
        // 结果由扫码引擎（另一进程）发出
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver can be marked exported, which lets broadcasts from
            // the engine's own process reach it.
            appContext.registerReceiver(resultReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(resultReceiver, filter);
        }
        receiverRegistered = true;
    }

    public void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so it is called only while the flag is set.
        if (receiverRegistered) {
            appContext.unregisterReceiver(resultReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Sends STOP even when no scan is running; after this, results are no longer passed on because
     * the listener is gone.
     */
    public void onDestroy() {
        stopScan();
        listener = null;
    }
}
