/*
 * Lets page JavaScript print text on the built-in printer; init, which is not exposed to
 * JavaScript, must connect it first.
 */
package com.galdaza.androidapp;

import android.webkit.JavascriptInterface;

import printer.BuiltInPrinter;

// 自带打印机 API
public class InnerPrinterAPIs {
    private final BuiltInPrinter printer = new BuiltInPrinter();

    // 打印机初始化：连接终端内置打印机
    public void init() {
        printer.connect();
    }

    @JavascriptInterface
    public void printText(String text) {
        printer.printText(text);
    }
}
