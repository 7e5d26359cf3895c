package com.cyvalor.h3.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvalor.h3.Shell;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PrintControllerTest {

    private static final String CENTER = "\u0001C\u0001";
    private static final String TWO_COLUMN = "\u0001M\u0001";
    private static final String TABLE = "\u0001T\u0001";

    /** What the printer put out, one entry per text, bitmap or feed. */
    private static List<String> printed() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PrintUtil")) {
            out.add(item.msg);
        }
        return out;
    }

    private static List<String> print(String json) {
        ShadowLog.clear();
        new PrintController(RuntimeEnvironment.getApplication()).printReceipt(json, (success, message) -> { });
        Shell.idle();
        return printed();
    }

    private static String receipt(String... lines) throws Exception {
        return new JSONObject().put("title", "烟花店").put("lines", new JSONArray(lines)).toString();
    }

    @Test
    public void receiptFromPageIsPrintedAndReported() throws Exception {
        Shell shell = new Shell();
        ShadowLog.clear();
        shell.bridge().printReceipt(receipt(CENTER + "欢迎光临", TWO_COLUMN + "合计\u0002￥12.00",
                TABLE + "礼花弹\u00022\u00026.00\u000212.00"));
        Shell.idle();

        List<String> printed = printed();
        assertEquals("feed 4", printed.get(1));
        assertEquals("text 烟花店\n", printed.get(2));
        assertEquals("text(2,3,false,false) 欢迎光临\n", printed.get(3));
        assertTrue(printed.get(4).startsWith("text 合计"));
        assertEquals("bitmap 384x34", printed.get(5));
        assertEquals("feed 12", printed.get(6));
        assertEquals("window.onFireworksPrintResult && window.onFireworksPrintResult(\"true\",\"打印完成\")",
                shell.web.getLastEvaluatedJavascript());

        shell.bridge().printReceipt("{not json");
        Shell.idle();
        assertEquals("window.onFireworksPrintResult && window.onFireworksPrintResult(\"false\",\"小票 JSON 无效\")",
                shell.web.getLastEvaluatedJavascript());
    }

    @Test
    public void blankAndEmptyRichLinesAreSkipped() throws Exception {
        List<String> printed = print(receipt("", "   ", CENTER + "  ", TWO_COLUMN + "\u0002", TABLE + "\u0002\u0002\u0002",
                TABLE + "only three\u0002parts\u00021", "门店"));
        assertEquals(List.of("mark false", "feed 4", "text 烟花店\n", "text 门店\n", "feed 12"), printed);
    }

    @Test
    public void twoColumnLinesFillThirtyTwoCellsWithCjkCountingTwo() throws Exception {
        for (String left : new String[] {"", "Total", "合计金额", "一二三四五六七八九十一二三"}) {
            String text = print(receipt(TWO_COLUMN + left + "\u0002￥12.00")).get(3);
            text = text.substring("text ".length(), text.length() - 1);
            int cells = 0;
            for (char c : text.toCharArray()) {
                cells += c > 0xFF ? 2 : 1;
            }
            assertEquals(text, 32, cells);
            assertTrue(text.endsWith("￥12.00"));
        }
    }

    @Test
    public void secondReceiptSentBeforeTheFirstIsReportedGetsItsOwnResult() throws Exception {
        PrintController controller = new PrintController(RuntimeEnvironment.getApplication());
        List<String> results = new ArrayList<>();
        controller.printReceipt(receipt("一"), (success, message) -> results.add("first " + message));
        controller.printReceipt(receipt("二"), (success, message) -> results.add("second " + message));
        Shell.idle();
        assertEquals(List.of("first 打印完成", "second 打印完成"), results);
    }

    @Test
    public void receiptWithNoLineLeftPrintsFallback() {
        String json = "{\"lines\":[\"\",\" \"]}";
        List<String> printed = print(json);
        assertEquals("text 烟花助手 · 打印测试\n", printed.get(2));
        assertEquals("text " + json + "\n", printed.get(3));
    }
}
