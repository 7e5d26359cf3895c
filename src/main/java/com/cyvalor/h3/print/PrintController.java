package com.cyvalor.h3.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.example.lc_print_sdk.PrintUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * H3 热敏打印：收到 Web 传入的小票结构 JSON 后，解析为逐行内容并调用打印 SDK（PrintUtil）。
 */
public class PrintController implements PrintUtil.PrinterBinderListener {

    private static final String TAG = "PrintController";
    /** 单富文本行内标记：居中整行（后续整行唯一内容）。 */
    private static final String CENTER_LINE_PREFIX = "\u0001C\u0001";
    /**
     * 单富文本行内标记：两端对齐（左列文本 / 右列金额）。
     * 须位于字符串首部；\u0002 为左右栏分隔。
     */
    private static final String TWO_COLUMN_LINE_PREFIX = "\u0001M\u0001";
    /**
     * 单富文本行内标记：商品表格行条，用点阵图保证品名/数量/单价/小计同一条基线打印。
     * \u0002 仅作为四列结构化 payload 的分隔符。
     */
    private static final String TABLE_LINE_PREFIX = "\u0001T\u0001";
    private static final char TWO_COLUMN_SEPARATOR = '\u0002';
    private static final int RECEIPT_LINE_WIDTH = 32;
    /**
     * 商品表格列宽（显示宽度，单位=半角字符宽）。
     * 总宽 = 16 + 7 + 7 + 2(金额) = 32。
     */
    private static final int RECEIPT_NAME_COL_WIDTH = 16;
    private static final int RECEIPT_QTY_COL_WIDTH = 7;
    private static final int RECEIPT_UNIT_COL_WIDTH = 7;
    private static final int RECEIPT_AMOUNT_COL_WIDTH = 2;
    private static final int RECEIPT_MONEY_COL_WIDTH = 10;
    private static final char RECEIPT_PAD_HALFWIDTH = ' ';
    private static final char RECEIPT_PAD_FULLWIDTH = '\u3000';
    /** 每张小票开头走纸行数。 */
    private static final int RECEIPT_TOP_MARGIN_LINES = 4;
    /** 每张小票结尾走纸行数：底部留白。 */
    private static final int RECEIPT_BOTTOM_MARGIN_LINES = 12;
    private static final int RECEIPT_BOTTOM_VISIBLE_LINES = 8;
    private static final int RECEIPT_TEAR_OFFSET_LINES = 4;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PrintUtil printUtil;
    private final Queue<PrintCallback> pendingCallbacks = new ConcurrentLinkedQueue<>();

    public interface PrintCallback {
        void onPrintFinished(boolean success, String message);
    }

    public PrintController(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void printReceipt(String receiptJson, PrintCallback callback) {
        List<String> lines = new ArrayList<>();

        try {
            JSONObject root = new JSONObject(receiptJson != null ? receiptJson : "{}");
            String title = root.optString("title", "");
            if (!TextUtils.isEmpty(title)) {
                lines.add(title);
            }
            JSONArray arr = root.optJSONArray("lines");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String line = arr.optString(i, "");
                    if (line.isEmpty()) {
                        continue;
                    }
                    // 内容为空的富文本行跳过
                    if (line.startsWith(CENTER_LINE_PREFIX)) {
                        if (line.substring(CENTER_LINE_PREFIX.length()).trim().isEmpty()) {
                            continue;
                        }
                    } else if (line.startsWith(TWO_COLUMN_LINE_PREFIX)) {
                        if (!hasTwoColumnPayload(line)) {
                            continue;
                        }
                    } else if (line.startsWith(TABLE_LINE_PREFIX)) {
                        if (!hasTablePayload(line)) {
                            continue;
                        }
                    } else if (line.trim().isEmpty()) {
                        // 普通空行：跳过
                        continue;
                    }
                    lines.add(line);
                }
            }
            if (lines.isEmpty()) {
                // 未识别结构时兜底：打印标题 + 原始 JSON。
                lines.add("烟花助手 · 打印测试");
                lines.add(receiptJson != null ? receiptJson : "");
            }
        } catch (Exception e) {
            callback.onPrintFinished(false, "小票 JSON 无效");
            return;
        }

        pendingCallbacks.add(callback);
        mainHandler.post(() -> doPrint(lines));
    }

    private static boolean hasTwoColumnPayload(String line) {
        if (!line.startsWith(TWO_COLUMN_LINE_PREFIX)) {
            return false;
        }
        int idx = line.indexOf(TWO_COLUMN_SEPARATOR, TWO_COLUMN_LINE_PREFIX.length());
        if (idx < TWO_COLUMN_LINE_PREFIX.length()) {
            return false;
        }
        String left = line.substring(TWO_COLUMN_LINE_PREFIX.length(), idx);
        String right = line.substring(idx + 1);
        return !left.isEmpty() || !right.isEmpty();
    }

    private static boolean hasTablePayload(String line) {
        String[] parts = parseTableFields(line);
        if (parts == null) {
            return false;
        }
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String[] parseTableFields(String line) {
        if (line == null || !line.startsWith(TABLE_LINE_PREFIX)) {
            return null;
        }
        String payload = line.substring(TABLE_LINE_PREFIX.length());
        String[] parts = payload.split(String.valueOf(TWO_COLUMN_SEPARATOR), -1);
        if (parts.length != 4) {
            return null;
        }
        return parts;
    }

    private void doPrint(List<String> lines) {
        try {
            PrintUtil util = getPrintUtil();
            PrintUtil.setPrintEventListener(this);
            PrintUtil.printEnableMark(false);
            // 顶部留白
            PrintUtil.printLine(RECEIPT_TOP_MARGIN_LINES);
            for (String line : lines) {
                printLine(util, line);
            }
            // 每单结尾走纸一段，留出撕纸空间。
            PrintUtil.printLine(RECEIPT_BOTTOM_MARGIN_LINES);
            PrintUtil.start();
        } catch (Exception e) {
            Log.e(TAG, "print failed", e);
            finishCallback(false, e.getMessage() != null ? e.getMessage() : "打印失败");
        }
    }

    private void printLine(PrintUtil util, String line) throws Exception {
        if (line == null || line.isEmpty()) {
            return;
        }
        if (line.startsWith(CENTER_LINE_PREFIX)) {
            String body = line.substring(CENTER_LINE_PREFIX.length()).trim();
            if (!body.isEmpty()) {
                PrintUtil.printText(2, 3, false, false, body + "\n");
            }
            return;
        }
        if (line.startsWith(TWO_COLUMN_LINE_PREFIX)) {
            int idx = line.indexOf(TWO_COLUMN_SEPARATOR, TWO_COLUMN_LINE_PREFIX.length());
            if (idx >= TWO_COLUMN_LINE_PREFIX.length()) {
                String left = line.substring(TWO_COLUMN_LINE_PREFIX.length(), idx);
                String right = line.substring(idx + 1);
                PrintUtil.printText(buildTwoColumnLine(left, right) + "\n");
                return;
            }
        }
        if (line.startsWith(TABLE_LINE_PREFIX)) {
            String[] parts = parseTableFields(line);
            if (parts != null) {
                PrintUtil.printBitmap(buildTableBitmap(parts[0], parts[1], parts[2], parts[3]));
                return;
            }
        }
        if (!line.trim().isEmpty()) {
            PrintUtil.printText(line + "\n");
        }
    }

    /**
     * 左列 + 若干空格 + 右列（用于「品名 … 应收」）。显示宽度与 {@link #RECEIPT_LINE_WIDTH} 对齐，
     * 中文按 2 计，使同一张小票里多行的右列尽量在同一列对齐（等宽字体下才完全像素一致）。
     */
    private static String buildTwoColumnLine(String left, String right) {
        String r = formatReceiptMoneyColumn(right == null ? "" : right);
        String l = truncateReceiptDisplay(left == null ? "" : left, RECEIPT_LINE_WIDTH - RECEIPT_MONEY_COL_WIDTH - 1);
        int used = receiptDisplayWidth(l);
        int mid = Math.max(1, RECEIPT_LINE_WIDTH - used - RECEIPT_MONEY_COL_WIDTH);
        return l + padReceiptWidth(mid) + r;
    }

    /** 品名 / 数量 / 单价 / 小计，按固定列宽拼成一行文本。 */
    private static String buildTableLine(String name, String qty, String unit, String amount) {
        String qtyCell = fitLeftColumn(qty, RECEIPT_QTY_COL_WIDTH);
        String unitCell = fitLeftColumn(unit, RECEIPT_UNIT_COL_WIDTH);
        return fitGoodsNameColumn(name) + qtyCell + unitCell + (amount == null ? "" : amount);
    }

    private static Bitmap buildTableBitmap(String name, String qty, String unit, String amount) {
        // 384px 打印宽度，34px 行高。
        Bitmap bitmap = Bitmap.createBitmap(384, 34, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(20f);
        paint.setTypeface(Typeface.MONOSPACE);
        // 表头行改用 18px 字号。
        if ("品名".equals(name) && "数量".equals(qty) && "单价".equals(unit) && "小计".equals(amount)) {
            paint.setTextSize(18f);
        }

        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = (34f - metrics.bottom - metrics.top) / 2f;
        float unitWidth = 55f;
        float qtyWidth = 77f;
        float amountWidth = 104f;
        String qtyText = qty == null ? "" : qty;

        drawFittedText(canvas, fitGoodsNameColumn(name).trim(), paint, 0f, baseline, 154f);
        drawFittedText(canvas, unit == null ? "" : unit, paint, 154f, baseline, unitWidth);
        // 数量在其列内水平居中
        drawFittedText(canvas, qtyText, paint, (qtyWidth - paint.measureText(qtyText)) / 2f + 209f, baseline, qtyWidth);
        drawFittedText(canvas, amount == null ? "" : amount, paint, 280f, baseline, amountWidth);
        return bitmap;
    }

    private static void drawFittedText(Canvas canvas, String text, Paint paint, float left, float baseline, float maxWidth) {
        String value = text == null ? "" : text;
        float width = paint.measureText(value);
        paint.setTextScaleX(width > maxWidth && width > 0 ? maxWidth / width : 1f);
        canvas.drawText(value, left, baseline, paint);
        paint.setTextScaleX(1f);
    }

    /** 按显示宽度固定列宽；超过即截断，较短则右侧补空格。 */
    private static String fitLeftColumn(String s, int widthChars) {
        String value = s != null ? s : "";
        if (receiptDisplayWidth(value) > widthChars) {
            value = truncateReceiptDisplay(value, widthChars);
        }
        int used = receiptDisplayWidth(value);
        return used < widthChars ? value + padTableWidth(widthChars - used) : value;
    }

    /** 品名超过 6 个字时保留前 6 个字并追加 ".."，再按名称列宽补齐。 */
    private static String fitGoodsNameColumn(String s) {
        String value = s != null ? s : "";
        int cutOffset = value.offsetByCodePoints(0, Math.min(6, value.codePointCount(0, value.length())));
        String display = value.codePointCount(0, value.length()) > 6 ? value.substring(0, cutOffset) + ".." : value;
        return fitLeftColumn(display, RECEIPT_NAME_COL_WIDTH);
    }

    private static String ensureExactLineDisplayWidth(String line, int widthChars) {
        String value = line != null ? line : padReceiptWidth(widthChars);
        int used = receiptDisplayWidth(value);
        if (used >= widthChars) {
            return value;
        }
        return value + padTableWidth(widthChars - used);
    }

    /** 表格列补白只用半角空格。 */
    private static String padTableWidth(int spaces) {
        if (spaces <= 0) {
            return "";
        }
        return " ".repeat(spaces);
    }

    /** 右对齐：较短时左侧补白；长于列宽时按显示宽度截断。 */
    private static String fitRightColumn(String s, int widthChars) {
        String value = s != null ? s : "";
        int used = receiptDisplayWidth(value);
        if (used > widthChars) {
            return truncateReceiptDisplay(value, widthChars);
        }
        if (used == widthChars) {
            return value;
        }
        return padReceiptWidth(widthChars - used) + value;
    }

    /** 金额列至少 {@link #RECEIPT_MONEY_COL_WIDTH} 个半角字符宽：较短时左侧补白使其贴右；超长不截断。 */
    private static String formatReceiptMoneyColumn(String s) {
        int used = receiptDisplayWidth(s);
        if (used >= RECEIPT_MONEY_COL_WIDTH) {
            return s;
        }
        return padReceiptWidth(RECEIPT_MONEY_COL_WIDTH - used) + s;
    }

    /**
     * 热敏同一行内：半角字符为 1 格，全角字（CJK、«￥» 等）为 2 格。
     * 用全角空格补白，剩余奇数格补一个半角空格。
     */
    private static String padReceiptWidth(int cells) {
        if (cells <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int n = cells;
        while (n >= 2) {
            sb.append(RECEIPT_PAD_FULLWIDTH);
            n -= 2;
        }
        if (n == 1) {
            sb.append(RECEIPT_PAD_HALFWIDTH);
        }
        return sb.toString();
    }

    /** 半角=1、全角/宽字=2；用于左列截断与两端对齐时的「列宽」近似。 */
    private static int receiptDisplayWidth(String s) {
        if (s == null || s.isEmpty()) {
            return 0;
        }
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            w += (c > 0xFF) ? 2 : 1;
        }
        return w;
    }

    private static String truncateReceiptDisplay(String s, int maxWidth) {
        if (s.isEmpty() || receiptDisplayWidth(s) <= maxWidth) {
            return s;
        }
        String ellipsis = "..";
        int targetWidth = maxWidth - receiptDisplayWidth(ellipsis);
        if (targetWidth < 1) {
            return ellipsis;
        }
        StringBuilder value = new StringBuilder();
        int used = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int width = c > 0xFF ? 2 : 1;
            if (used + width > targetWidth) {
                break;
            }
            value.append(c);
            used += width;
        }
        return value.append(ellipsis).toString();
    }

    private PrintUtil getPrintUtil() {
        if (printUtil == null) {
            printUtil = PrintUtil.getInstance(appContext);
        }
        return printUtil;
    }

    private void finishCallback(boolean success, String message) {
        PrintCallback cb = pendingCallbacks.poll();
        if (cb != null) {
            cb.onPrintFinished(success, message);
        }
    }

    @Override
    public void onPrintCallback(int code) {
        boolean success = (code == 0);
        String message = success ? "打印完成" : ("打印失败(code=" + code + ")");
        finishCallback(success, message);
        if (printUtil != null && pendingCallbacks.isEmpty()) {
            PrintUtil.removePrintListener(this);
        }
    }

    @Override
    public void onVersion(String version) {
        Log.d(TAG, "print sdk version: " + version);
    }

    public void release() {
        if (printUtil != null) {
            PrintUtil.removePrintListener(this);
            printUtil = null;
        }
        pendingCallbacks.clear();
    }
}
