/*
 * Keeps the app-wide Context in a static field and holds objects that must outlive one activity:
 * the page View and the JavaScript bridge objects. MainActivity takes the View and the scan bridge
 * from here, so both must be set before it is created.
 */
package com.galdaza.androidapp;

import android.app.Application;
import android.content.Context;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

public class MyApplication extends Application {
    private static Context context;
    private View view;
    private QrcodeScanAPIs scanAPI;
    private InnerPrinterAPIs printAPI;
    private JPushAPIs jPushAPI;
    private LocalStorageAPIs localStorageAPI;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity starts; getContext returns null until then, and the JPush and
        // storage bridges rely on it.
        context = getApplicationContext();
        JPushInterface.init(this);
    }

    public static Context getContext() {
        return context;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public QrcodeScanAPIs getScanAPI() {
        return scanAPI;
    }

    public void setScanAPI(QrcodeScanAPIs scanAPI) {
        this.scanAPI = scanAPI;
    }

    public void setPrintAPI(InnerPrinterAPIs printAPI) {
        this.printAPI = printAPI;
    }

    public void setJPushAPI(JPushAPIs jPushAPI) {
        this.jPushAPI = jPushAPI;
    }

    public void setLocalStorageAPI(LocalStorageAPIs localStorageAPI) {
        this.localStorageAPI = localStorageAPI;
    }
}
