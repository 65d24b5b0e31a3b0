/*
 * Prints to a network receipt printer through a raw TCP socket and can send a cash-drawer byte
 * sequence, as a Cordova plugin. execute hands each of its three actions to a new thread, and that
 * thread locks the plugin while the job runs. Each job connects, builds a list of byte chunks,
 * sends them with printBytes and disconnects, then reports through its callback. The chunks are
 * printer command constants plus text encoded in printerCharset. Order tickets come from templates
 * whose $-tokens parseFormat expands from orderInfo, from one product, or from one tax group. The
 * jobs share the socket, the stream, the connected flag, lastError and printerCharset.
 */
package ua.com.telvolio.kostya;

import android.os.StrictMode;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TermalPrinter extends CordovaPlugin {

    /**
     * Milliseconds printBytes waits after writing each chunk.
     */
    private static final int SLEEP_TIME = 50;

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //  Printer's Comands
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final byte[] LINE_FEED = {0x0A};
    private static final byte[] SET_LINE_SPACE_24 = {0x1B, 0x33, 24};
    private static final byte[] SET_LINE_SPACE_30 = {0x1B, 0x33, 30};
    private static final byte[] DOUBLE_SIZE_ON = {0x1B, 0x21, 0x10};
    private static final byte[] DOUBLE_SIZE_OFF = {0x1B, 0x21, 0x00};
    private static final byte[] DOUBLE_WIDTH_ON = {0x1B, 0x21, 0x20};
    private static final byte[] DOUBLE_WIDTH_OFF = {0x1B, 0x21, 0x00};
    private static final byte[] SET_LEFT = new byte[]{0x1B, 0x61, 0x00};
    private static final byte[] SET_RIGHT = new byte[]{0x1B, 0x61, 0x02};
    private static final byte[] SET_CENTER = new byte[]{0x1B, 0x61, 0x01};
    private static final byte[] CUT = {0x1D, 0x56, 65, 0x10};
    private static final byte[] CUT_PAPER = new byte[]{0x1D, 0x56, 65, 16};
    private static final byte[] LOGO = {0x1c, 'p', 1, 0};
    private static final byte[] SELECT_BIT_IMAGE_MODE = {0x1B, 0x2A, 33};
    /**
     * These are sent one value at a time with OutputStream.write(int), which sends only the low
     * eight bits of each value; every value in both arrays fits in a byte.
     */
    private static final int[] OPEN1 = {27, 112, 0, 48, 250};
    private static final int[] OPEN2 = {27, 112, 1, 49, 251};

    /**
     * Each suffix is appended to the prefix "setting_printer_comand_" to find one ticket section's
     * template in conParams. For example, dependent product rows are read from
     * "setting_printer_comand_1_1".
     */
    private final String WHAT_HEADER = "0";
    private final String WHAT_BODY_ROW = "1";
    private final String WHAT_BODY_ROW_DEPEND = "1_1";
    private final String WHAT_TAX = "2";
    private final String WHAT_TAX_ROW = "3";
    private final String WHAT_FOOTER = "4";

    /**
     * connect sets this and disconnect clears it. While it is true, connect returns at once
     * without opening a new socket.
     */
    private boolean connected = false;
    private Socket sock = null;
    /**
     * The stream of sock. Every write goes here, and it is null whenever no connection is open.
     */
    private OutputStream mmOutputStream = null;
    /**
     * Holds the message of the latest failure in the current job. A job reports success only while
     * this stays null.
     */
    private String lastError = null;
    /**
     * Encodes every text chunk and newline. Each print job may overwrite it from its "charset"
     * parameter, so it keeps its value between jobs.
     */
    private String printerCharset = "WINDOWS-1252";

    /**
     * Returns true for each of the three known actions, whether a worker thread was started or an
     * argument error was already reported. Any other action returns false. A print result arrives
     * later through callbackContext, not through the return value.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // With no arguments, every action gets this usage message as its error.
        if (args == null) {
            callbackContext.error("Available Functions: printText(JSONObject conParams, String text); printOrderLite(JSONObject conParams, JSONObject orderInfo)");
            return true;
        }

        if (action.equals("printText")) {
            if (args.length() < 2) {
                callbackContext.error("Expected two non-empty argument (JSONObject conParams, String text).");
                return true;
            }
            // getJSONObject and getString throw JSONException when an element is missing or has
            // the wrong type. That happens here on the calling thread, before any worker starts.
            final JSONObject conParams = args.getJSONObject(0);
            final String text = args.getString(1);

            Thread workThread = new Thread(new Runnable() {
                public void run() {
                    // Jobs run off the calling thread. Locking on the plugin serializes them, so
                    // only one job at a time uses the shared socket, lastError and printerCharset.
                    // lastError is cleared per job. A callback reports success only if nothing set
                    // it during connect or writes. parseFormat reads printerCharset when encoding
                    // text and newlines.
                    synchronized (TermalPrinter.this) {
                        lastError = null; // reset error
                        // A missing "charset" leaves the value the previous job set, not the
                        // initial default.
                        printerCharset = conParams.optString("charset",printerCharset);
                        printText(conParams, text, callbackContext);
                    }
                }
            });
            workThread.start();

            return true;

        } else
            if (action.equals("printOrderLite")) {
                if (args.length() < 2) {
                    callbackContext.error("Expected two non-empty argument (JSONObject conParams, JSONObject orderInfo).");
                    return true;
                }
                final JSONObject conParams = args.getJSONObject(0);
                final JSONObject orderInfo = args.getJSONObject(1);

                Thread workThread = new Thread(new Runnable() {
                    public void run() {
                        // This uses the same per-job locking and error reset as the printText
                        // worker.
                        synchronized (TermalPrinter.this) {
                            lastError = null; // reset error
                            printerCharset = conParams.optString("charset",printerCharset);
                            printOrderLite(conParams, orderInfo, callbackContext);
                        }
                    }
                });
                workThread.start();

                return true;

            } else
            if (action.equals("openCashDrawer")) {
                // Only conParams is needed, because the drawer job sends fixed bytes and no text.
                if (args.length() < 1) {
                    callbackContext.error("Expected two non-empty argument (JSONObject conParams).");
                    return true;
                }
                final JSONObject conParams = args.getJSONObject(0);

                Thread workThread = new Thread(new Runnable() {
                    public void run() {
                        // printerCharset is left untouched because nothing this job sends is
                        // encoded.
                        synchronized (TermalPrinter.this) {
                            lastError = null; // reset error
                            openCashDrawer(conParams, callbackContext);
                        }
                    }
                });
                workThread.start();

                return true;
            }

        return false;
    }


    /**
     * Validates conParams, opens the connection, writes the drawer sequences and closes the
     * connection, then reports the result.
     */
    private void openCashDrawer(JSONObject conParams, CallbackContext callbackContext) {

        if (conParams == null || conParams.length() == 0) {
            callbackContext.error("Expected non-empty JSONObject conParams argument.");
            return;
        }

        boolean res = connect(conParams);

        if (!res) {
            // For an empty "ip", connectIP fails without setting lastError, so the message is only
            // the fixed prefix.
            callbackContext.error("Filed open connections." + ((lastError == null || lastError.length() == 0) ? "" : lastError));
            return;
        }


        // Write failures inside doOpenCashDrawer are only logged and do not set lastError. The
        // callback below therefore reports success once the connection has opened.
        doOpenCashDrawer();

        // Closing here makes the next job open a fresh socket, because connect reuses an open one.
        disconnect();

        if (lastError == null)
            callbackContext.success("success");
        else
            callbackContext.error("Error" + ((lastError == null || lastError.length() == 0) ? "" : ": " + lastError));
    }

    /**
     * The two sequences are in separate try blocks, so a failure while writing OPEN1 still lets
     * OPEN2 be attempted. No pause is inserted between the bytes.
     */
    private void doOpenCashDrawer() {
        try {
            for (int data : OPEN1) {
                mmOutputStream.write(data);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            for (int data : OPEN2) {
                mmOutputStream.write(data);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }


    /**
     * Builds the whole ticket in memory before sending. First come resets, the code page and a
     * centred logo. Then five template sections follow in print order: header, product rows, tax
     * summary, tax rows and footer. An optional cut comes last. The chunks are then written and
     * the connection closed.
     */
    private void printOrderLite(JSONObject conParams, JSONObject orderInfo, CallbackContext callbackContext) {

        if (orderInfo == null || orderInfo.length() == 0) {
            callbackContext.error("Expected non-empty JSONObject orderInfo argument.");
            return;
        }

        if (conParams == null || conParams.length() == 0) {
            callbackContext.error("Expected non-empty JSONObject conParams argument.");
            return;
        }

        // The connection opens before codePage is checked, so every later early return has to call
        // disconnect, as the catch below does.
        boolean res = connect(conParams);

        if (!res) {
            callbackContext.error("Filed open connections." + ((lastError == null || lastError.length() == 0) ? "" : lastError));
            return;
        }

        ArrayList<byte[]> bytes = new ArrayList<>();
        bytes.add(SET_LEFT);
        bytes.add(DOUBLE_SIZE_OFF);

        String codePage = conParams.optString("codePage", "0");
        if (codePage == null) codePage = "0";
        // codePage is a decimal from 0 to 255. One that is not a number, or a charset that Java
        // does not know, ends the job with an error.
        int codePageNumber;
        try { codePageNumber = Integer.parseInt(codePage); Charset.forName(printerCharset); }
        catch (IllegalArgumentException e) { disconnect(); callbackContext.error("Expected a decimal codePage and a known charset: " + e.getMessage()); return; }
        // The cast keeps only the low eight bits, so 256 sends 0 and 300 sends 44.
        final byte[] SELECT_PRINTER_CODE_PAGE = {0x1B, 0x74, (byte) codePageNumber };
        bytes.add(SELECT_PRINTER_CODE_PAGE);


        bytes.add(SET_LEFT);
        bytes.add(DOUBLE_SIZE_OFF);
        bytes.add(SET_CENTER);
        bytes.add(LOGO);
        bytes.add(SET_LEFT);


        // For example, the header template is read from "setting_printer_comand_0", and the
        // default below is used when that key is absent.
        final String PRINTER_COMMANDS_PREF = "setting_printer_comand_";
        String cmdHeader = getTemplate(conParams, PRINTER_COMMANDS_PREF, WHAT_HEADER, "$N;$NL;$C;$B;FACTURA PROFORMA$NL;$N;$NL;$L;$N;------------------------------------------------$NL;|$DD;/$MM;/$YYYY;| Ticket: |Le atendio: $USERR13;|$NL;| $TIME; |$IDXC9;|Posicion $ZONER13;|$NL;------------------------------------------------$NL;|N $NUM34; Cites $CITES3;|$NL;------------------------------------------------$NL;Descripcion Uds Total $NL;$N;");
        String cmdBodyRow = getTemplate(conParams, PRINTER_COMMANDS_PREF, WHAT_BODY_ROW, "$PRODUCT30; $CANDIDADR6;$COSTR10; $NL;$N;");
        String cmdBodyRowDepend = getTemplate(conParams, PRINTER_COMMANDS_PREF, WHAT_BODY_ROW_DEPEND, "PRODUCTl30; $NL;$N;");
        // Both tax templates default to empty, so addTax and addTaxRows produce nothing unless
        // conParams supplies them.
        String cmdTax = getTemplate(conParams, PRINTER_COMMANDS_PREF, WHAT_TAX, "");
        String cmdTaxRow = getTemplate(conParams, PRINTER_COMMANDS_PREF, WHAT_TAX_ROW, "");
        String cmdFooter = getTemplate(conParams, PRINTER_COMMANDS_PREF, WHAT_FOOTER, "$B;$R;$NL;Total $TOTAL;€$NL;$NL;$NL;$N;$L;");

        // Each add method appends to the same list, so the order of these calls is the order on
        // paper.
        addHeader(bytes, orderInfo, cmdHeader);
        addProductsWithPriceAndQuantity(bytes, orderInfo, cmdBodyRow, cmdBodyRowDepend);
        addTax(bytes, orderInfo, cmdTax);
        addTaxRows(bytes, orderInfo, cmdTaxRow);
        addFooter(bytes, orderInfo, cmdFooter);


        // The cut is added only when conParams has "cut" set to true.
        if (conParams.optBoolean("cut", false))
            bytes.add(CUT);


        byte[][] data = new byte[bytes.size()][];
        bytes.toArray(data);

        // Failed writes do not stop printBytes. They only leave a message in lastError, which
        // decides the callback below.
        printBytes(data);

        disconnect();

        if (lastError == null)
            callbackContext.success("success");
        else
            callbackContext.error("Error" + ((lastError == null || lastError.length() == 0) ? "" : ": " + lastError));


    }

    /**
     * Returns defaultValue when the key prefix+mark is absent from conParams.
     */
    private String getTemplate(JSONObject conParams, String prefix, String mark, String defaultValue) {
        return conParams.optString(prefix + mark, defaultValue);
    }

    /**
     * Follows the same steps as printOrderLite, but the whole text is a single template. It has no
     * logo, product rows or tax groups.
     */
    private void printText(JSONObject conParams, String text, CallbackContext callbackContext) {

        if (text == null || text.length() == 0) {
            callbackContext.error("Expected non-empty String text argument.");
            return;
        }

        if (conParams == null || conParams.length() == 0) {
            callbackContext.error("Expected non-empty JSONObject conParams argument.");
            return;
        }

        boolean res = connect(conParams);

        if (!res) {
            callbackContext.error("Filed open connections." + ((lastError == null || lastError.length() == 0) ? "" : lastError));
            return;
        }

        ArrayList<byte[]> bytes = new ArrayList<>();
        bytes.add(SET_LEFT);
        bytes.add(DOUBLE_SIZE_OFF);

        // Integer.parseInt throws NumberFormatException, and Charset.forName throws
        // IllegalCharsetNameException or UnsupportedCharsetException. All three extend
        // IllegalArgumentException, so one catch covers both checks. The Charset result is
        // discarded, because the call only proves that parseFormat can encode later.
        String codePage = conParams.optString("codePage", "0");
        if (codePage == null) codePage = "0";
        int codePageNumber;
        try { codePageNumber = Integer.parseInt(codePage); Charset.forName(printerCharset); }
        catch (IllegalArgumentException e) { disconnect(); callbackContext.error("Expected a decimal codePage and a known charset: " + e.getMessage()); return; }
        final byte[] SELECT_PRINTER_CODE_PAGE = {0x1B, 0x74, (byte) codePageNumber};
        bytes.add(SELECT_PRINTER_CODE_PAGE);


        bytes.add(SET_LEFT);
        bytes.add(DOUBLE_SIZE_OFF);

        // An empty orderInfo makes data tokens print their defaults, such as 0 or an empty string.
        // Date tokens print the current device time because "date_added" is missing. For example,
        // "Hi$NL;$B;BIG" prints "Hi", a newline, then "BIG" in double width.
        addCustom(bytes, new JSONObject(), text);


        if (conParams.optBoolean("cut", false))
            bytes.add(CUT);

        byte[][] data = new byte[bytes.size()][];
        bytes.toArray(data);

        printBytes(data);

        disconnect();

        if (lastError == null)
            callbackContext.success("success");
        else
            callbackContext.error("Error" + ((lastError == null || lastError.length() == 0) ? "" : ": " + lastError));
    }

    /**
     * Opens a socket only when none is open, and records the outcome in connected.
     */
    private boolean connect(JSONObject conParams) {

        if (connected) return true;

        return (connected = connectIP(conParams));
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //  Device's
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean connectIP(JSONObject conParams) {

        // A blank or missing ip returns false without setting lastError.
        String ip = conParams.optString("ip", "");
        if (ip.trim().length() == 0) return false;

        try {

            // Lifts the StrictMode thread policy for the current thread, so StrictMode does not
            // flag the blocking socket calls below.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            sock = new Socket();
            // setSoTimeout limits blocking reads to 5000 ms. The 5000 passed to connect separately
            // limits how long connecting may take.
            sock.setSoTimeout(5000);
            // The port is fixed, and only the host comes from conParams.
            int port = 9100;
            sock.connect(new InetSocketAddress(ip, port), 5000);
            mmOutputStream = sock.getOutputStream();

        } catch (Exception e) {
            lastError = e.getMessage();
            e.printStackTrace();
            return false;
        }


        return true;
    }

    /**
     * Does nothing when no connection is open. It closes the stream and then the socket, and a
     * failure in either is only logged. Clearing connected at the end makes the next connect open
     * a new socket.
     */
    public void disconnect() {
        if (!connected) return;

        try {
            if (mmOutputStream != null) {
                mmOutputStream.close();
                mmOutputStream = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if (sock != null) {
                sock.close();
                sock = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        connected = false;
    }


    /**
     * Writes the chunks in list order and pauses after each one. A failure does not stop the loop,
     * so later chunks are still attempted.
     */
    private void printBytes(byte[][] bytes) {
        if (bytes == null) return;

        for (byte[] chunk : bytes) {
            try {

                mmOutputStream.write(chunk);
                Thread.sleep(SLEEP_TIME);

            } catch (IOException e) {
                // Each failure overwrites lastError, so after several failures only the last
                // message is reported.
                lastError = e.getMessage();
                e.printStackTrace();
            } catch (Exception e) {
                lastError = e.getMessage();
                e.printStackTrace();
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // $IDX<LR><9,10,<>><;>
    // $USER<LR><13,15,20<>><;>
    // $DNI<LR><13,15,20,<>><;>
    // $ClteNombre (ClteNombre|CLIENTE)
    // $ClteFNac
    // $clteDire
    // $cltepobl
    // $clteprov
    // $cltepostal
    // $cltetel
    // $cltemovil
    // $cltemail
    // $cltetipo
    // $ctrlActivo
    // $dnicif
    // $factNombre
    // $factdire
    // $factpobl
    // $factprov
    // $factpostal
    //
    //
    // $ZONE<LR><13,15,20,<>><;>
    // $MESA<LR><13,15,20,<>><;>
    // $NUM<LR><34<>><;>
    // $CITES<LR><3<>><;>
    // $TOTAL<LR><><;>
    //
    //
    //  From products
    // $PRODUCT<LR><30<>><;>
    // $CANDIDAD<LR><6<>><;>
    // $PRICE<LR><10<>><;>
    // $COST<LR><10<>><;>
    //
    //  From tax
    // $IVAS<LR><10<>><;>
    // $IVAT<LR><10<>><;>
    // $IVAB<LR><10<>><;>
    // $IVAV<LR><10<>><;>
    //
    //
    //  Datetime
    // $DD<;>
    // $MM<;>
    // $YY<;>
    // $YYYY<;>
    // $TIME<;>
    //
    //
    //  Commands
    // $C<;>       - comand senter
    // $L<;>       - set left
    // $R<;>       - set right
    // $B<;>       - set double width
    // $N<;>       - set normal size
    // $NL<;>      - new line
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////


    private void addCustom(ArrayList<byte[]> bytes, JSONObject orderInfo, String custom) {


        // Splitting on "$" removes the dollar signs. Segment 0 is plain text before the first "$",
        // and each later segment begins with a token name. A template with no "$" is a single
        // literal segment.
        String[] cmds = custom.split("\\$");

        for (int i = 0; i < cmds.length; i++) {

            parseFormat(bytes, cmds[i], i, orderInfo, null, null);

        }
    }

    /**
     * Unlike the other sections, an empty header is not skipped. "".split gives one empty segment,
     * and that segment adds no bytes.
     */
    private void addHeader(ArrayList<byte[]> bytes, JSONObject orderInfo, String format) {

        String[] cmds = format.split("\\$");

        for (int i = 0; i < cmds.length; i++) {

            parseFormat(bytes, cmds[i], i, orderInfo, null, null);

        }

    }

    /**
     * Prints one row per main product. Products whose "depend" is positive print with the
     * dependent template, but only after a main product that was itself printed. Both templates
     * must be non-blank, or no rows print at all.
     */
    private void addProductsWithPriceAndQuantity(ArrayList<byte[]> bytes, JSONObject orderInfo, String format, String formatDepend) {

        if (format == null || format.trim().length() == 0) return;
        if (formatDepend == null || formatDepend.trim().length() == 0) return;

        String[] cmds = format.split("\\$");
        String[] cmdsDepend = formatDepend.split("\\$");

        JSONArray products = orderInfo.optJSONArray("products");
        if (products == null) return;

        // This flag carries across loop turns. Each main product sets it, and the dependent
        // products that follow read it. A dependent product that comes before any main product
        // sees false and is skipped.
        boolean dependCanPrint = false;
        for (int pI = 0; pI < products.length(); pI++) {
            JSONObject product = products.optJSONObject(pI);
            if (product == null) continue;

            double price = product.optDouble("price", 0);
            double quantity = product.optDouble("quantity", 0);

            long depend = product.optLong("depend", 0);
            if (depend > 0) price = 0;

            if (depend <= 0) {
                // A main product prints only when its quantity is at least 0.001 and its price is
                // not within 0.01 of zero. For example, quantity 2 at price 0 is skipped, and so
                // are the dependents after it.
                dependCanPrint = (!((quantity < 0.001) || (price < 0.01 && price > -0.01)));
                if (dependCanPrint) {

                    for (int i = 0; i < cmds.length; i++) {

                        parseFormat(bytes, cmds[i], i, orderInfo, product, null);

                    }
                }
            }
            else {
                // Dependent rows see the same orderInfo and their own product. They are never
                // checked for quantity or price.
                if (depend > 0 && dependCanPrint){
                    for (int i = 0; i < cmdsDepend.length; i++) {

                        parseFormat(bytes, cmdsDepend[i], i, orderInfo, product, null);

                    }
                }
            }
        }
    }

    /**
     * Prints one summary block from orderInfo alone, or nothing when the template is blank.
     */
    private void addTax(ArrayList<byte[]> bytes, JSONObject orderInfo, String format) {

        if (format == null || format.trim().length() == 0) return;

        String[] cmds = format.split("\\$");

        for (int i = 0; i < cmds.length; i++) {

            parseFormat(bytes, cmds[i], i, orderInfo, null, null);

        }

    }

    /**
     * Sums "total" per integer tax rate and prints the template once per rate, in ascending rate
     * order. Each print gets a taxObj holding "tax" and "total".
     */
    private void addTaxRows(ArrayList<byte[]> bytes, JSONObject orderInfo, String format) {

        if (format == null || format.trim().length() == 0) return;

        String[] cmds = format.split("\\$");

        JSONArray products = orderInfo.optJSONArray("products");
        if (products == null) return;

        Map<Integer, Double> totalByTax = new HashMap<>();
        for (int pI = 0; pI < products.length(); pI++) {
            JSONObject product = products.optJSONObject(pI);
            if (product == null) continue;

            int tax = product.optInt("tax", 0);
            double sum = 0;
            double total = product.optDouble("total", 0);

            double quantity = product.optDouble("quantity", 0);
            // Products with quantity below 0.001 or total below 0.001 are left out. A zero or
            // negative line therefore never reaches any tax group.
            if (quantity < 0.001 || total < 0.001) continue;

            if (totalByTax.containsKey(tax)) sum = totalByTax.get(tax);
            sum = sum + total;

            totalByTax.put(tax, sum);
        }

        if (totalByTax.isEmpty()) return;

        // HashMap keys have no defined order, so the rates are sorted ascending before printing.
        List<Integer> keyList = new ArrayList<Integer>(totalByTax.keySet());
        Collections.sort(keyList, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs.compareTo(rhs);
            }
        });

        // For example, products with tax 21 and total 10, tax 10 and total 5, and tax 21 and total
        // 2.5 print rate 10 with total 5.0, then rate 21 with total 12.5.
        for (int t : keyList) {
            JSONObject taxObj;
            try {
                taxObj = new JSONObject();
                taxObj.put("tax", t);
                // JSONObject.put rejects NaN and infinite doubles with JSONException. Such a rate
                // is skipped instead of ending the ticket.
                taxObj.put("total", totalByTax.get(t).doubleValue());
            } catch (Exception e) {
                continue;
            }

            for (int i = 0; i < cmds.length; i++) {

                parseFormat(bytes, cmds[i], i, orderInfo, null, taxObj);

            }
        }
    }

    /**
     * Prints the closing block, or nothing when the template is blank.
     */
    private void addFooter(ArrayList<byte[]> bytes, JSONObject orderInfo, String format) {

        if (format == null || format.trim().length() == 0) return;

        String[] cmds = format.split("\\$");

        for (int i = 0; i < cmds.length; i++) {

            parseFormat(bytes, cmds[i], i, orderInfo, null, null);

        }

    }

    /**
     * Expects the form yyyy-MM-dd HH:mm:ss. It returns null when parsing fails, and both of its
     * callers rely on that null.
     */
    private Date strToDate(String date_added) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date res = null;
        try {
            res = sdf.parse(date_added);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Expands one segment that split left after a "$" and appends its bytes to the list. It first
     * checks for a fixed marker (alignment, size, newline or a date part). If there is none, it
     * reads a field token up to the first ";" and applies optional alignment, case and width. i
     * tells whether a "$" was removed in front of this segment.
     */
    private void parseFormat(ArrayList<byte[]> bytes, String cmd, int i, JSONObject orderInfo, JSONObject product, JSONObject taxObj) {

        String txt = cmd;

        // When "date_added" is missing or does not parse, the calendar keeps its initial value,
        // the current device time.
        Date date = strToDate(orderInfo.optString("date_added", ""));
        Calendar calendar = new GregorianCalendar();
        if (date != null) calendar.setTime(date);


        // Each marker chunk is added before the marker text is removed. Text that follows a marker
        // in the same segment prints after the command takes effect.
        if (cmd.startsWith("C;")) {
            bytes.add(SET_CENTER);
            txt = cmd.replace("C;", "");
        } else
        if (cmd.startsWith("L;")) {
            bytes.add(SET_LEFT);
            txt = cmd.replace("L;", "");
        } else
        if (cmd.startsWith("R;")) {
            bytes.add(SET_RIGHT);
            txt = cmd.replace("R;", "");
        } else
        if (cmd.startsWith("B;")) {
            bytes.add(DOUBLE_WIDTH_ON);
            txt = cmd.replace("B;", "");
        } else
        if (cmd.startsWith("NL;")) {
            // The newline is encoded in printerCharset like all other text.
            bytes.add("\n".getBytes(Charset.forName(printerCharset)));
            txt = cmd.replace("NL;", "");
        } else
        if (cmd.startsWith("T;")) {
            bytes.add(DOUBLE_SIZE_ON);
            txt = cmd.replace("T;", "");
        } else
        if (cmd.startsWith("N;")) {
            bytes.add(DOUBLE_WIDTH_OFF);
            bytes.add(DOUBLE_SIZE_OFF);
            txt = cmd.replace("N;", "");
        } else
        if (cmd.startsWith("DD;")) {
            // Padding with zeros and keeping the last two characters gives two digits. For
            // example, "00"+5 is "005", which becomes "05".
            String dd = "00" + calendar.get(Calendar.DAY_OF_MONTH);
            txt = cmd.replace("DD;", dd.substring(dd.length()-2));
        } else
        if (cmd.startsWith("MM;")) {
            String mm = "00" + (calendar.get(Calendar.MONTH)+1);
            txt = cmd.replace("MM;", mm.substring(mm.length()-2));
        } else
        if (cmd.startsWith("YY;")) {
            // Keeps only the last two digits of the year.
            String yy = "00" + calendar.get(Calendar.YEAR);
            txt = cmd.replace("YY;", yy.substring(yy.length()-2));
        } else
        if (cmd.startsWith("YYYY;")) {
            String yyyy = "0000" + calendar.get(Calendar.YEAR);
            txt = cmd.replace("YYYY;", yyyy.substring(yyyy.length()-4));
        } else
        if (cmd.startsWith("TIME;")) {
            // Calendar.HOUR_OF_DAY is 24-hour and is padded with spaces, not zeros. 9:05 prints as
            // " 9:05".
            String h = "  " + calendar.get(Calendar.HOUR_OF_DAY);
            String m = "00" + calendar.get(Calendar.MINUTE);
            txt = cmd.replace("TIME;", h.substring(h.length()-2) + ":" + m.substring(m.length()-2));
        } else
        if (cmd.indexOf(";") > 0) {

            // PRE is the token up to and including the first ";". For example, the segment
            // "USERR13;|" gives PRE "USERR13;".
            String PRE = cmd.substring(0, cmd.indexOf(";")+1);
            String data = null;
            String PF = "";

            // The prefixes are compared case-sensitively in upper case, so a token must be written
            // in upper case to match. "DNICIF" is tested before "DNI" so it is not taken as DNI.
            // Product fields need a product, and IVA fields need a taxObj. An unmatched token is
            // kept as text with its "$" put back, and PF stays empty so no formatting applies.
            if (PRE.startsWith("IDX")) { data = "" + orderInfo.optInt("ticket", 0); PF = "IDX"; }
            else
            if (PRE.startsWith("NUM")) { data = makeTicket(orderInfo); PF = "NUM"; }
            else
            if (PRE.startsWith("USER")) { data = orderInfo.optString("username", ""); PF = "USER"; }
            else
            if (PRE.startsWith("CLIENTE")) { data = orderInfo.optString("clientname", ""); PF = "CLIENTE"; }
            else
            if (PRE.startsWith("ClteNombre".toUpperCase())) { data = orderInfo.optString("cltenombre", ""); PF = "ClteNombre".toUpperCase(); }
            else
            if (PRE.startsWith("ClteFNac".toUpperCase())) { data = orderInfo.optString("cltefnac", ""); PF = "ClteFNac".toUpperCase(); }
            else
            if (PRE.startsWith("cltedire".toUpperCase())) { data = orderInfo.optString("cltedire", ""); PF = "cltedire".toUpperCase(); }
            else
            if (PRE.startsWith("cltepobl".toUpperCase())) { data = orderInfo.optString("cltepobl", ""); PF = "cltepobl".toUpperCase(); }
            else
            if (PRE.startsWith("clteprov".toUpperCase())) { data = orderInfo.optString("clteprov", ""); PF = "clteprov".toUpperCase(); }
            else
            if (PRE.startsWith("cltepostal".toUpperCase())) { data = orderInfo.optString("cltepostal", ""); PF = "cltepostal".toUpperCase(); }
            else
            if (PRE.startsWith("cltetel".toUpperCase())) { data = orderInfo.optString("cltetel", ""); PF = "cltetel".toUpperCase(); }
            else
            if (PRE.startsWith("cltemovil".toUpperCase())) { data = orderInfo.optString("cltemovil", ""); PF = "cltemovil".toUpperCase(); }
            else
            if (PRE.startsWith("cltemail".toUpperCase())) { data = orderInfo.optString("cltemail", ""); PF = "cltemail".toUpperCase(); }
            else
            if (PRE.startsWith("cltetipo".toUpperCase())) { data = orderInfo.optString("cltetipo", ""); PF = "cltetipo".toUpperCase(); }
            else
            if (PRE.startsWith("ctrlActivo".toUpperCase())) { data = orderInfo.optString("ctrlactivo", ""); PF = "ctrlActivo".toUpperCase(); }
            else
            if (PRE.startsWith("dnicif".toUpperCase())) { data = orderInfo.optString("dnicif", ""); PF = "dnicif".toUpperCase(); }
            else
            if (PRE.startsWith("DNI")) { data = orderInfo.optString("dni", ""); PF = "DNI"; }
            else
            if (PRE.startsWith("factNombre".toUpperCase())) { data = orderInfo.optString("factnombre", ""); PF = "factNombre".toUpperCase(); }
            else
            if (PRE.startsWith("factdire".toUpperCase())) { data = orderInfo.optString("factdire", ""); PF = "factdire".toUpperCase(); }
            else
            if (PRE.startsWith("factpobl".toUpperCase())) { data = orderInfo.optString("factpobl", ""); PF = "factpobl".toUpperCase(); }
            else
            if (PRE.startsWith("factprov".toUpperCase())) { data = orderInfo.optString("factprov", ""); PF = "factprov".toUpperCase(); }
            else
            if (PRE.startsWith("factpostal".toUpperCase())) { data = orderInfo.optString("factpostal", ""); PF = "factpostal".toUpperCase(); }

            else
            if (PRE.startsWith("ZONE")) { data = getZoneName(orderInfo); PF = "ZONE"; }
            else
            if (PRE.startsWith("MESA")) { data = getTableName(orderInfo); PF = "MESA"; }
            else
            if (PRE.startsWith("CITES")) { data = "" + orderInfo.optInt("person_count", 0); PF = "CITES"; }
            else
            if (PRE.startsWith("TOTAL")) { data = String.format("%.2f", getTotal(orderInfo)); PF = "TOTAL"; }

            else
            if (product != null && PRE.startsWith("PRODUCT")) { data = product.optString("name", ""); PF = "PRODUCT"; }
            else
            if (product != null && PRE.startsWith("CANDIDAD")) { data = "" + product.optDouble("quantity", 0); PF = "CANDIDAD"; }
            else
            if (product != null && PRE.startsWith("PRICE")) { data = String.format("%.2f", product.optDouble("price", 0)); PF = "PRICE"; }
            else
            if (product != null && PRE.startsWith("COST")) { data = String.format("%.2f", product.optDouble("total", 0)); PF = "COST"; }

            else
            if (taxObj != null && PRE.startsWith("IVAS")) { data = "" + taxObj.optInt("tax"); PF = "IVAS"; }
            else
            if (taxObj != null && PRE.startsWith("IVAT")) { data = String.format("%.2f", (taxObj.optDouble("total") * 100) / 100); PF = "IVAT"; }
            else
            if (taxObj != null && PRE.startsWith("IVAB")) { double total = (taxObj.optDouble("total") * 100);
                                                            int tax = taxObj.optInt("tax");
                                                            // The amounts are in cents. The tax share is
                                                            // total*tax/(tax+100), rounded to a whole cent, and
                                                            // IVAB prints what remains. For example, a total of
                                                            // 12.10 at rate 21 is 1210 cents, the share is 210,
                                                            // and the output is "10.00". String.format uses the
                                                            // device's default locale, so the decimal separator
                                                            // may be a comma.
                                                            double t = total * tax / (tax + 100);
                                                            t = Math.round(t);
                                                            data = String.format("%.2f", (total - t) / 100); PF = "IVAB"; }
            else
            if (taxObj != null && PRE.startsWith("IVAV")) { double total = (taxObj.optDouble("total") * 100);
                                                            int tax = taxObj.optInt("tax");
                                                            // The tax share is computed the same way as for IVAB
                                                            // and printed on its own. With the same figures,
                                                            // this prints "2.10".
                                                            double v = total * tax / (tax + 100);
                                                            v = Math.round(v);
                                                            data = String.format("%.2f", v / 100); PF = "IVAV"; }
            else
                data = (i > 0 ? "$" : "") + PRE;

            // Guards against a field that produced no data, so the padding and replace below
            // always receive a string.
            if (data == null) data = "";

            // alignment, case and width modifiers follow the field name
            if (PF.length() > 0) {
                // Removing the field name leaves the modifiers. "USERR13;" minus "USER" gives
                // "R13;".
                String fmt = PRE.replace(PF, "");

                String align = "L"; // default
                int lenLast = 0;
                // The loop repeats until a pass removes nothing. Each replace removes every copy
                // of that letter, not just the leading one, and the last alignment letter seen
                // wins.
                while (lenLast != fmt.length()) {
                    lenLast = fmt.length();

                    if (fmt.startsWith("L")) {
                        align = "L";
                        fmt = fmt.replace("L", "");
                    } else
                    if (fmt.startsWith("C")) {
                        align = "C";
                        fmt = fmt.replace("C", "");
                    } else
                    if (fmt.startsWith("R")) {
                        align = "R";
                        fmt = fmt.replace("R", "");
                    } else
                    if (fmt.startsWith("l")) {
                        data = data.toLowerCase();
                        fmt = fmt.replace("l", "");
                    } else
                    if (fmt.startsWith("U")) {
                        data = data.toUpperCase();
                        fmt = fmt.replace("U", "");
                    }
                }

                fmt = fmt.replace(";", "");

                int len = 0;
                // A width that is not a number leaves len at 0, and then no padding or cutting
                // happens.
                try { if (fmt.length() > 0) len = Integer.parseInt(fmt); } catch (Exception e) { }

                if (len > 0) {
                    // R pads on the left, L on the right, and C alternates between them. For
                    // example, "Ana" at width 6 becomes "   Ana" with R and " Ana  " with C.
                    for (;data.length() < len; ) {
                        if (align.equals("R")) { // R
                            data = " " + data;
                        } else
                        if (align.equals("C")) { // C
                            data = data + " ";
                            if (data.length() < len) data = " " + data;
                        }
                        else { // L
                            data = data + " ";
                        }
                    }
                    // Text longer than the width is cut from the right, so the column stays
                    // exactly len characters wide.
                    data = data.substring(0,len);
                }
            }


            // Every copy of PRE in the segment is replaced, and any text after the token is kept.
            // For example, "NUM34; Cites" becomes the padded ticket number followed by " Cites".
            txt = cmd.replace(PRE,data);

        } else {
            // This restores the "$" that split removed, so "a$$b" prints unchanged.
            if (i > 0) txt = "$" + cmd;
        }

        // Empty results add no chunk. All other text passes through replaceNonPrint and is encoded
        // in printerCharset.
        if (txt.length() > 0) bytes.add(replaceNonPrint(txt).getBytes(Charset.forName(printerCharset)));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //  data functions
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    private String getZoneName(JSONObject orderInfo) {
        // A missing or non-object "zone" prints as an empty string.
        JSONObject zone = orderInfo.optJSONObject("zone");
        if (zone == null) return "";
        return zone.optString("name", "");
    }

    private String getTableName(JSONObject orderInfo) {
        JSONObject table = orderInfo.optJSONObject("table");
        if (table == null) return "";
        return table.optString("name", "");
    }

    /**
     * Sums "total" over every product, including zero-quantity and dependent products that the row
     * printer does not show.
     */
    private double getTotal(JSONObject orderInfo) {
        JSONArray products = orderInfo.optJSONArray("products");
        if (products == null) return 0;

        double sum = 0;
        for (int pI = 0; pI < products.length(); pI++) {
            JSONObject product = products.optJSONObject(pI);
            if (product == null) continue;

            sum = sum + product.optDouble("total", 0);
        }
        return sum;
    }

    private String makeTicket(JSONObject orderInfo) {
        // firm (1 digit) + locale (2) + terminal (2) + yyMMdd (6) + ticket (5)

        String r = "";
        // Each part is padded with zeros and cut to its last digits. For example, firm 3, locale
        // 7, terminal 12 and ticket 45 give "3", "07" and "12", then six date digits, then
        // "00045". A locale of 123 would keep only "23".
        String firm = "0" + orderInfo.optInt("firm_id", 0);
        r = r + firm.substring(firm.length()-1);
        String locale = "00" + orderInfo.optInt("locale_id", 0);
        r = r + locale.substring(locale.length()-2);
        String terminal = "000" + orderInfo.optInt("terminal_id", 0);
        r = r + terminal.substring(terminal.length()-2);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String date = "000000";
        // When the date does not parse, strToDate returns null and format throws. The exception is
        // caught, so the date part stays "000000".
        try { date = date + sdf.format(strToDate(orderInfo.optString("date_added", ""))); } catch (Exception e) { e.printStackTrace(); }
        r = r + date.substring(date.length()-6);

        String ticket = "00000" + orderInfo.optInt("ticket", 0);
        r = r + ticket.substring(ticket.length()-5);

        return r;
    }


    /**
     * Returns its input unchanged. Every text chunk from parseFormat passes through it before
     * encoding.
     */
    public static String replaceNonPrint(String text) {
        return text;
    }


}
