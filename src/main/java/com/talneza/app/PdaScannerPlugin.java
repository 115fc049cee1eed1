package com.talneza.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;

/**
 * Native PDA scanner listener. Listens for vendor scan-result broadcasts and
 * forwards each scan to JS as a "scan" event: { code, action }.
 */
@CapacitorPlugin(name = "PdaScanner")
public class PdaScannerPlugin extends Plugin {

  // Vendor scan-result broadcast actions.
  private static final String[] ACTIONS = {
      "android.intent.ACTION_DECODE_DATA",
      "android.intent.action.SCANRESULT",
      "android.intent.action.SCAN_RESULT",
      "com.android.server.scannerservice.broadcast",
      "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED",  // Sunmi
      "nlscan.action.SCANNER_RESULT",                 // Newland
      "com.honeywell.decode.intent.action.EDIT_DATA", // Honeywell
      "com.talneza.app.SCAN",                        // app's own scan action
      "com.symbol.datawedge.api.RESULT_ACTION",       // Zebra DataWedge
      "scan.rcv.message",
      "com.scanner.broadcast",
      "com.ygf.scanner.result",
      "com.kte.scan.result",
      "com.barcode.sendBroadcast",
      "android.intent.action.BARCODEDATA",
      "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST",
      "com.rscja.android.DATA_RESULT"
  };

  // Extras carrying the decoded barcode across the various OEM payloads
  private static final String[] KEYS = {
      "barcode_string","value","scannerdata","data","SCAN_BARCODE1","data_string",
      "com.symbol.datawedge.data_string","barcodeData","barcode","scan_result",
      "SCAN_RESULT","decode_data","result","text",
      "EXTRA_BARCODE_DECODING_DATA"
  };

  private BroadcastReceiver receiver;

  /** Intent -> scanned text, or null if no barcode could be read from the intent. */
  static String readScanResult(Intent intent) {
    return extract(intent);
  }

  private static String extract(Intent intent) {
    Bundle b = intent.getExtras();
    if (b == null) return null;
    // 1) well-known extra keys first
    for (String k : KEYS) {
      String s = asText(b.get(k), b);
      if (s != null && !s.trim().isEmpty()) return s;
    }
    // 2) fallback: any extra that looks like a barcode string
    for (String k : b.keySet()) {
      String v = asText(b.get(k), b);
      if (v != null && v.trim().length() >= 4) return v;
    }
    return null;
  }

  private static String asText(Object o, Bundle b) {
    if (o instanceof String) return (String) o;
    if (o instanceof byte[]) {
      byte[] bb = (byte[]) o;
      int len = b.getInt("length", bb.length);
      if (len <= 0 || len > bb.length) len = bb.length;
      return new String(bb, 0, len, StandardCharsets.UTF_8);
    }
    return null;
  }

  @Override
  public void load() {
    receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context ctx, Intent intent) {
        String code = readScanResult(intent);
        if (code == null) return;
        code = code.trim();
        if (code.isEmpty()) return;
        JSObject data = new JSObject();
        data.put("code", code);
        data.put("action", intent.getAction());
        notifyListeners("scan", data, true); // true -> retained until a listener is added
      }
    };
    IntentFilter f = new IntentFilter();
    for (String a : ACTIONS) f.addAction(a);
    Context ctx = getContext();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // system scanner broadcasts come from another app -> must be exported
      ctx.registerReceiver(receiver, f, Context.RECEIVER_EXPORTED);
    } else {
      ctx.registerReceiver(receiver, f);
    }
  }

  @Override
  protected void handleOnDestroy() {
    try { if (receiver != null) getContext().unregisterReceiver(receiver); } catch (Exception ignored) {}
    super.handleOnDestroy();
  }

  @PluginMethod
  public void ping(PluginCall call) {
    JSObject r = new JSObject();
    r.put("ok", true);
    call.resolve(r);
  }
}
