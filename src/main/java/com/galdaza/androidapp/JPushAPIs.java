/*
 * Lets the page set its JPush alias; each call gets the next sequence number, starting at 1.
 */
package com.galdaza.androidapp;

import android.webkit.JavascriptInterface;

import cn.jpush.android.api.JPushInterface;

// 极光推送 API
public class JPushAPIs {
    private int sequence = 0;

    @JavascriptInterface
    public void setAlias(String alias) {
        JPushInterface.setAlias(MyApplication.getContext(), ++sequence, alias);
    }
}
