/*
 * Bridges QR scanning for the page. setActivity must run first. scan records the name of a
 * JavaScript callback and starts the zxing SCAN intent. MainActivity later passes the result to
 * onScanResult, which calls that function in the WebView.
 */
package com.galdaza.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

// 扫码 API：调起扫码应用，结果交给页面的回调函数
public class QrcodeScanAPIs {
    public static final int SCAN_REQUEST_CODE = 1;
    private Activity activity;
    private String callback;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void scan(String callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), SCAN_REQUEST_CODE);
    }

    public void onScanResult(String text) {
        WebView webView = activity.findViewById(R.id.webView);
        // For callback onScan and text A"1, this loads javascript:onScan("A\"1").
        webView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(text) + ")");
    }
}
