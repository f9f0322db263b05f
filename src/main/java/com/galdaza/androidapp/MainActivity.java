/*
 * Shows the View held by MyApplication instead of inflating a layout, and routes QR scan results
 * back to the scan bridge.
 */
package com.galdaza.androidapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication myApplication = (MyApplication) getApplication();
        setContentView(myApplication.getView());
        // Rebinding the scan bridge to this activity makes the scanner's result arrive in this
        // activity's onActivityResult.
        myApplication.getScanAPI().setActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and other request codes are dropped, so the page callback never runs for
        // them.
        if (requestCode == QrcodeScanAPIs.SCAN_REQUEST_CODE && resultCode == RESULT_OK) {
            MyApplication myApplication = (MyApplication) getApplication();
            myApplication.getScanAPI().onScanResult(data.getStringExtra("SCAN_RESULT"));
        }
    }
}
