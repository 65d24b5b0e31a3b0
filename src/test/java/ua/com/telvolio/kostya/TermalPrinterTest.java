package ua.com.telvolio.kostya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import printer.StandInPrinter;
import ua.com.telvolio.SteelTPV_Comandero.MainActivity;

/**
 * Runs the plug-in's jobs as the app's web page does: MainActivity starts, and each call goes
 * through Cordova's _cordovaNative bridge to the stand-in printer on 127.0.0.1:9100.
 */
@RunWith(RobolectricTestRunner.class)
public class TermalPrinterTest {

    private static final String LAUNCH_PAGE = "file:///android_asset/www/index.html";
    private static final String PRINTER = "\"ip\":\"127.0.0.1\"";

    private StandInPrinter printer;
    private WebView webView;
    private ExposedJsApi bridge;
    private int secret;
    private int callbackCount = 0;

    @Before
    public void startApp() throws Exception {
        printer = new StandInPrinter();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.findViewById(100);
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // cordova.js asks for the bridge secret with this prompt when the page loads
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, LAUNCH_PAGE, "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
    }

    @After
    public void stopPrinter() throws Exception {
        printer.close();
    }

    /** Calls TermalPrinter as cordova.js does; returns the answer without its length, e.g. "S01 TermalPrinter1 ssuccess". */
    private String call(String action, String args) throws Exception {
        return answers(bridge.exec(secret, "TermalPrinter", action, "TermalPrinter" + (++callbackCount), args), 1).get(0);
    }

    /** Waits for count answers, starting with those in received; each comes as its length, a space and itself. */
    private List<String> answers(String received, int count) throws Exception {
        List<String> answers = new ArrayList<>();
        for (int wait = 0; wait < 500; wait++) {
            while (received != null && !received.isEmpty()) {
                int space = received.indexOf(' ');
                int end = space + 1 + Integer.parseInt(received.substring(0, space));
                answers.add(received.substring(space + 1, end));
                received = received.substring(end);
            }
            if (answers.size() >= count) return answers;
            Thread.sleep(20);
            received = bridge.retrieveJsMessages(secret, false);
        }
        fail("no answer, only " + answers);
        return answers;
    }

    /** The next job's text, with the printer's ESC/GS/FS commands left out. */
    private String nextJobText() throws Exception {
        byte[] job = printer.nextJob(10000);
        assertNotNull("the printer received no job", job);
        return new String(job, Charset.forName("WINDOWS-1252"))
                .replaceAll("\u001B[a!t3].|\u001DVA\u0010|\u001Cp\u0001\u0000", "");
    }

    @Test
    public void appStartsOnTheLaunchPage() {
        assertEquals(LAUNCH_PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void printTextSendsResolvedTextWithCommandsCodePageAndCut() throws Exception {
        assertEquals("S01 TermalPrinter1 ssuccess", call("printText",
                "[{" + PRINTER + ",\"codePage\":\"128\",\"cut\":true},\"$C;Hola$NL;$DD;/$MM;/$YYYY;\"]"));

        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        byte[] job = printer.nextJob(10000);
        assertEquals("\u001Ba\0\u001B!\0\u001Bt\u0080\u001Ba\0\u001B!\0"
                        + "\u001Ba\u0001Hola\n" + today + "\u001DVA\u0010",
                new String(job, Charset.forName("ISO-8859-1")));
    }

    @Test
    public void printOrderLitePrintsHeaderRowsTaxRowsAndTotal() throws Exception {
        String conParams = "{" + PRINTER + ",\"codePage\":\"200\","
                + "\"setting_printer_comand_2\":\"IVA$NL;\","
                + "\"setting_printer_comand_3\":\"$IVASR3;% $IVABR8; $IVAVR8; $IVATR8;$NL;\"}";
        String orderInfo = "{\"username\":\"Ana\",\"firm_id\":1,\"locale_id\":3,\"terminal_id\":7,\"ticket\":42,"
                + "\"date_added\":\"2026-12-11 14:05:00\",\"products\":["
                + "{\"name\":\"Orphan\",\"quantity\":1,\"depend\":9},"
                + "{\"name\":\"Vino\",\"quantity\":1,\"price\":12.1,\"total\":12.1,\"tax\":21},"
                + "{\"name\":\"Invitacion\",\"quantity\":1,\"price\":0,\"total\":0,\"tax\":4},"
                + "{\"name\":\"Sirope\",\"quantity\":1,\"depend\":3},"
                + "{\"name\":\"Cafe\",\"quantity\":2,\"price\":1.5,\"total\":3,\"tax\":10},"
                + "{\"name\":\"Leche Avena\",\"quantity\":1,\"depend\":5}]}";
        assertEquals("S01 TermalPrinter1 ssuccess", call("printOrderLite", "[" + conParams + "," + orderInfo + "]"));

        String ticket = nextJobText();
        assertTrue(ticket, ticket.contains("|11/12/2026| Ticket: |Le atendio:           Ana|"));
        assertTrue(ticket, ticket.contains("|N 1030726121100042 "));
        assertTrue(ticket, ticket.contains("Descripcion Uds Total \n"
                + String.format("%-30s %6s%10s \n", "Vino", "1.0", "12.10")
                + String.format("%-30s %6s%10s \n", "Cafe", "2.0", "3.00")
                + String.format("%-30s \n", "leche avena")
                + "IVA\n"
                + " 10%     2.73     0.27     3.00\n"
                + " 21%    10.00     2.10    12.10\n"
                + "\nTotal 15.10€\n"));
    }

    @Test
    public void openCashDrawerSendsBothPulses() throws Exception {
        assertEquals("S01 TermalPrinter1 ssuccess", call("openCashDrawer", "[{" + PRINTER + "}]"));

        assertArrayEquals(new byte[]{27, 112, 0, 48, (byte) 250, 27, 112, 1, 49, (byte) 251}, printer.nextJob(10000));
    }

    @Test
    public void errorsAnswerThroughTheCallback() throws Exception {
        assertEquals("F09 TermalPrinter1 sExpected non-empty String text argument.",
                call("printText", "[{" + PRINTER + "},\"\"]"));
        assertEquals("F09 TermalPrinter2 sExpected two non-empty argument (JSONObject conParams, String text).",
                call("printText", "[{" + PRINTER + "}]"));
        assertEquals("F09 TermalPrinter3 sExpected non-empty JSONObject orderInfo argument.",
                call("printOrderLite", "[{" + PRINTER + "},{}]"));
        assertEquals("F09 TermalPrinter4 sExpected non-empty JSONObject conParams argument.",
                call("openCashDrawer", "[{}]"));
        assertEquals("F09 TermalPrinter5 sFiled open connections.",
                call("printText", "[{\"ip\":\" \"},\"Hola\"]"));
        assertEquals("F07 TermalPrinter6 sInvalid action", call("printPdf", "[{" + PRINTER + "}]"));
        assertNull(printer.nextJob(200));
        assertEquals("F09 TermalPrinter7 sExpected a decimal codePage and a known charset: For input string: \"x\"",
                call("printText", "[{" + PRINTER + ",\"codePage\":\"x\"},\"Hola\"]"));
        assertEquals("F09 TermalPrinter8 sExpected a decimal codePage and a known charset: nope",
                call("printOrderLite", "[{" + PRINTER + ",\"charset\":\"nope\"},{\"ticket\":1}]"));

        printer.close();
        String unreachable = call("openCashDrawer", "[{" + PRINTER + "}]");
        assertTrue(unreachable, unreachable.startsWith("F09 TermalPrinter9 sFiled open connections."));
        assertFalse(unreachable, unreachable.endsWith("connections."));
    }

    @Test
    public void fieldModifiersAlignCutAndChangeCase() throws Exception {
        String conParams = "{" + PRINTER + ",\"setting_printer_comand_0\":"
                + "\"[$USERC9;][$USERR9;][$USERRL9;][$USERU3;][$USERl;][$NOPE3;][$DNICIF;]$NL;\","
                + "\"setting_printer_comand_4\":\"\"}";
        assertEquals("S01 TermalPrinter1 ssuccess",
                call("printOrderLite", "[" + conParams + ",{\"username\":\"Ana Paz\",\"dni\":\"1X\",\"dnicif\":\"B2\"}]"));

        assertEquals("[ Ana Paz ][  Ana Paz][Ana Paz  ][ANA][ana paz][$NOPE3;][B2]\n", nextJobText());
    }

    @Test
    public void aJobThatWaitsForAnotherAnswersWithItsOwnResult() throws Exception {
        // 127.0.0.2 is loopback too: a printer there drops the first job's connection while the second waits
        try (ServerSocket droppingPrinter = new ServerSocket(StandInPrinter.PORT, 1, InetAddress.getByName("127.0.0.2"))) {
            bridge.exec(secret, "TermalPrinter", "printText", "TermalPrinter1",
                    "[{\"ip\":\"127.0.0.2\"},\"" + "Hola$NL;".repeat(50) + "\"]");
            try (Socket firstJob = droppingPrinter.accept()) {
                bridge.exec(secret, "TermalPrinter", "printText", "TermalPrinter2", "[{" + PRINTER + "},\"Hola\"]");
                firstJob.setSoLinger(true, 0);
            }
        }
        List<String> answers = answers(null, 2);
        assertTrue(answers.get(0), answers.get(0).startsWith("F09 TermalPrinter1 sError"));
        assertEquals("S01 TermalPrinter2 ssuccess", answers.get(1));
    }
}
