/*
 * Runs a one-shot scan. onCreate starts the scanner intent and asks for a QR code.
 * onActivityResult turns the reply into a code or an error tag, passes both to
 * WearHFBridge.sendScan and then finishes. Every completed path reports exactly once and then
 * closes the activity.
 */
package com.jaltazo.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launches the RealWear device barcode / QR scanner via a startActivityForResult
 * intent, then forwards the scanned value back through {@link WearHFBridge}.
 */
public class ScanCodeActivity extends Activity {
    private static final String ACTION_SCAN = "com.realwear.barcodereader.intent.action.SCAN_BARCODE";
    private static final String EXTRA_RESULT = "com.realwear.barcodereader.intent.extra.RESULT";
    private static final String EXTRA_QR = "com.realwear.barcodereader.intent.extra.CODE_QR";
    private static final int REQUEST = 1984;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return; // config change; don't relaunch

        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra(EXTRA_QR, true); // ask for a QR code
        try {
            startActivityForResult(intent, REQUEST);
        } catch (Exception e) {
            // No barcode scanner available -- report it back to Unity instead of crashing.
            WearHFBridge.sendScan("", "no_scanner");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request started in onCreate is handled here. Any other request code returns
        // without finishing the activity.
        if (requestCode != REQUEST) return;

        String result = null;
        // A cancelled scan, a null data intent, or RESULT_OK without the result extra all leave
        // result null. Each of these is reported as "cancelled" with an empty code.
        if (resultCode == Activity.RESULT_OK && data != null) {
            result = data.getStringExtra(EXTRA_RESULT);
        }
        // Example: a read of "ABC" sends ("ABC", "") to the Scan handler. A back press sends ("",
        // "cancelled") to the ScanError handler.
        WearHFBridge.sendScan(result != null ? result : "", result == null ? "cancelled" : "");
        finish();
    }
}
