/*
 * Stand-in for the terminal's thermal printer SDK (a device driver that no registry serves).
 * It keeps what a job sends, "prints" it to the log on start() and reports code 0 to the listener.
 */
package com.example.lc_print_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PrintUtil {

    private static final String TAG = "PrintUtil";
    private static final List<String> queue = new ArrayList<>();
    private static PrintUtil instance;
    private static PrinterBinderListener listener;

    public interface PrinterBinderListener {
        void onPrintCallback(int code);

        void onVersion(String version);
    }

    private PrintUtil() {
    }

    public static synchronized PrintUtil getInstance(Context context) {
        if (instance == null) {
            instance = new PrintUtil();
        }
        return instance;
    }

    public static void setPrintEventListener(PrinterBinderListener printListener) {
        listener = printListener;
    }

    public static void removePrintListener(PrinterBinderListener printListener) {
        if (listener == printListener) {
            listener = null;
        }
    }

    public static void printEnableMark(boolean enable) {
        queue.add("mark " + enable);
    }

    public static void printLine(int lines) {
        queue.add("feed " + lines);
    }

    public static void printText(String text) {
        queue.add("text " + text);
    }

    public static void printText(int align, int size, boolean bold, boolean underline, String text) {
        queue.add("text(" + align + "," + size + "," + bold + "," + underline + ") " + text);
    }

    public static void printBitmap(Bitmap bitmap) {
        queue.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public static void start() {
        for (String item : queue) {
            Log.i(TAG, item);
        }
        queue.clear();
        if (listener != null) {
            listener.onPrintCallback(0);
        }
    }
}
