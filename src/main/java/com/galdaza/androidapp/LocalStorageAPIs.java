/*
 * Lets page JavaScript keep string settings in the private localConfig preferences, which survive
 * restarts; a missing key reads as an empty string, not null.
 */
package com.galdaza.androidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

// 本地存储 API：页面读写 localConfig
public class LocalStorageAPIs {
    private SharedPreferences localConfig() {
        return MyApplication.getContext().getSharedPreferences("localConfig", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        // commit writes to disk before returning.
        localConfig().edit().putString(key, value).commit();
    }

    @JavascriptInterface
    public String getItem(String key) {
        return localConfig().getString(key, "");
    }
}
