/*
 * Drives PdaScannerPlugin through real broadcasts on a started MainActivity. Each test sends the
 * intent a scanner app would send, runs the main looper for a second, and checks the scan events a
 * bridge listener got. The cases cover where the code is read from (a known extra, a byte array
 * cut to a given length, an unknown extra) and when nothing is sent.
 */
package com.talneza.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdaScannerPluginTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own started activity, closed
     * again in stop().
     */
    private final RunningApp app = new RunningApp();

    @After
    public void stop() {
        app.close();
    }

    /** Sends the broadcast as a scanner app would and returns the scan events the web app got. */
    private List<JSObject> scan(Intent broadcast) throws Exception {
        // The listener is added before the broadcast, and the returned list keeps filling as
        // events arrive.
        List<JSObject> events = app.call("PdaScanner", "addListener", "{eventName:'scan'}");
        app.activity.sendBroadcast(broadcast);
        RunningApp.idle(1);
        return events;
    }

    @Test
    public void scanInAKnownExtraReachesTheListenerTrimmed() throws Exception {
        List<JSObject> events = scan(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "  6901234567892 \n"));
        assertEquals(1, events.size());
        assertEquals("6901234567892", events.get(0).getString("code"));
        assertEquals("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED", events.get(0).getString("action"));
    }

    @Test
    public void scanBeforeAnyListenerIsKeptUntilOneIsAdded() throws Exception {
        app.activity.sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "A-100"));
        RunningApp.idle(1);
        List<JSObject> events = app.call("PdaScanner", "addListener", "{eventName:'scan'}");
        assertEquals(1, events.size());
        assertEquals("A-100", events.get(0).getString("code"));
    }

    @Test
    public void codeIsReadFromBytesUpToTheGivenLength() throws Exception {
        // Only the first 8 bytes count, so the NULs and the text after them are dropped.
        byte[] raw = "12345678\0\0garbage".getBytes(StandardCharsets.UTF_8);
        List<JSObject> events = scan(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", raw).putExtra("length", 8));
        assertEquals("12345678", events.get(0).getString("code"));
    }

    @Test
    public void unknownExtraCountsFromFourCharacters() throws Exception {
        assertEquals("QR42", scan(new Intent("scan.rcv.message").putExtra("vendor_payload", "QR42")).get(0).getString("code"));
        // The same unknown extra with three characters yields no event at all.
        assertEquals(List.of(), scan(new Intent("scan.rcv.message").putExtra("vendor_payload", "Q42")));
    }

    @Test
    public void blankCodeSendsNothing() throws Exception {
        assertEquals(List.of(), scan(new Intent("com.talneza.app.SCAN").putExtra("barcode", "   ")));
    }

    @Test
    public void pingAnswersOk() throws Exception {
        assertEquals("{\"ok\":true}", app.call("PdaScanner", "ping", "{}").get(0).toString());
    }
}
