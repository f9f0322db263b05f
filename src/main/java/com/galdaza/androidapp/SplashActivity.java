/*
 * Shows a one-second splash screen while building a WebView, then opens MainActivity if the
 * network is reachable or shows a dialog otherwise. initWebView configures the WebView, registers
 * the scanner, printer, push and local-config JavaScript bridges, hands them and the inflated
 * layout to the application object, and loads a home URL read from the "localConfig" preferences.
 * Its WebViewClient serves the home page and static/ files from assets, sends foreign links to
 * other apps and saves cookies after each page. It falls back to the built-in default home when
 * the stored one errors or does not start loading within eight seconds, as tracked by
 * TimeoutCheck.
 */
package com.galdaza.androidapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before the network check and hand-off to MainActivity.
     */
    private final int SPLASH_DISPLAY_LENGHT = 1000; // 延迟一秒
    public WebView webView;
    private CookieManager mCookieManager;
    /**
     * Milliseconds TimeoutCheck waits, in one-second steps, before falling back to the default
     * home; 8000 gives eight checks.
     */
    final int mTimeoutLength = 8000;
    /**
     * Set false before a custom home starts loading and true in onPageStarted; read by
     * TimeoutCheck.onPostExecute on the main thread to decide whether to fall back.
     */
    boolean mPageLoaded = false;
    /**
     * Only created when the home URL differs from the default, so it stays null otherwise;
     * onPageStarted checks the same condition before cancelling it.
     */
    TimeoutCheck timeoutCheckTask;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private static final String defaultHomeUrl = "https://login.app-host.example/";
    /**
     * Home URL in use: the stored "homeUrl" preference, or the default when that is absent or
     * empty.
     */
    private String currentHomeUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The WebView is built here, while the splash is showing, and handed to the application so
        // it can be used outside this activity.
        MyApplication myApplication = (MyApplication) getApplication();
        myApplication.setView(initWebView());
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Runs once after the delay; on success this activity finishes so Back does not
                // return to the splash.
                if (NetUtils.isNetworkAvailable(SplashActivity.this)) {
                    Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                    SplashActivity.this.startActivity(mainIntent);
                    SplashActivity.this.finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                    builder.setMessage("网络无法连接，请在设置中确保网络打开后再试！");
                    // Cancelling the dialog (Back or tapping outside) closes the app's splash
                    // instead of retrying.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            SplashActivity.this.finish();
                        }
                    });
                    builder.show();
                }
            }
        }, SPLASH_DISPLAY_LENGHT);
    }

    private int compareUrl(String srcUrl, String tgtUrl){
        String srcUrlStripped = "", tgtUrlStripped = "";
        String prefixA = "http://", prefixB = "https://";
        if (srcUrl.contains(prefixA)) {
            srcUrlStripped = srcUrl.substring(srcUrl.indexOf(prefixA) + prefixA.length());
        }
        if (srcUrl.contains(prefixB)) {
            srcUrlStripped = srcUrl.substring(srcUrl.indexOf(prefixB) + prefixB.length());
        }

        if (tgtUrl.contains(prefixA)) {
            tgtUrlStripped = tgtUrl.substring(tgtUrl.indexOf(prefixA) + prefixA.length());
        }
        if (tgtUrl.contains(prefixB)) {
            tgtUrlStripped = tgtUrl.substring(tgtUrl.indexOf(prefixB) + prefixB.length());
        }

        if (srcUrlStripped.equals(tgtUrlStripped) || srcUrlStripped.equals(tgtUrlStripped + "/") || (srcUrlStripped + "/").equals(tgtUrlStripped)) {
            return 0;
        }

        return -1;
    }

    private View initWebView() {
        // The activity_main layout is inflated without a parent, so this view lives apart from the
        // splash layout.
        View layoutView = View.inflate(this, R.layout.activity_main, null);
        webView = layoutView.findViewById(R.id.webView);


        WebSettings webSetting = webView.getSettings();
        webSetting.setUseWideViewPort(true);//设定支持viewport
        webSetting.setLoadWithOverviewMode(true);
        // 设置默认的编码
        webSetting.setDefaultTextEncodingName("UTF-8");
        // 允许访问 content 资源
        webSetting.setAllowContentAccess(true);
        // 允许访问 assets 和资源文件
        webSetting.setAllowFileAccess(true);
        // Pages loaded over https may not pull http subresources.
        webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSetting.setJavaScriptEnabled(true);

        // 添加 js 扫码 API 接口
        QrcodeScanAPIs qrcodeScanAPIs = new QrcodeScanAPIs();
        // Each bridge object is exposed to page JavaScript under the given name and also kept on
        // the application object.
        webView.addJavascriptInterface(qrcodeScanAPIs, "QrcodeScan");
        MyApplication myApplication = (MyApplication) getApplication();
        myApplication.setScanAPI(qrcodeScanAPIs);

        // 添加 js 自带打印机 API 接口
        InnerPrinterAPIs innerPrinterAPIs = new InnerPrinterAPIs();
        // The printer is initialised before its bridge is exposed, so page scripts never reach it
        // uninitialised.
        innerPrinterAPIs.init();  // 打印机初始化
        webView.addJavascriptInterface(innerPrinterAPIs, "InnerPrinter");
        myApplication.setPrintAPI(innerPrinterAPIs);

        // 添加极光推送 API
        JPushAPIs jPushAPIs = new JPushAPIs();
        webView.addJavascriptInterface(jPushAPIs, "JPushAPI");
        myApplication.setJPushAPI(jPushAPIs);

        // 添加本地存储 API
        LocalStorageAPIs localStorageAPIs = new LocalStorageAPIs();
        webView.addJavascriptInterface(localStorageAPIs, "LocalConfigAPI");
        myApplication.setLocalStorageAPI(localStorageAPIs);

        webSetting.setLoadsImagesAutomatically(true); //支持自动加载图片

        //设置webview推荐使用的窗口
        webSetting.setUseWideViewPort(true);
        //设置webview加载的页面的模式
        webSetting.setLoadWithOverviewMode(true);

        // 支持保存数据
        webSetting.setSaveFormData(true);

        // 支持多窗口
        webSetting.setSupportMultipleWindows(true);

        // 设置可以访问文件
        webSetting.setAllowFileAccess(true);

        // 配置 webView 信息
        webView.setLongClickable(true);  //支持长按操作
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);  //设置滚动条
        webView.setDrawingCacheEnabled(true); //设置绘制缓存

        // 设置 cookie
        mCookieManager = CookieManager.getInstance();
        mCookieManager.setAcceptCookie(true);
        mCookieManager.setAcceptThirdPartyCookies(webView, true);

        // 本地持久化存储
        sharedPreferences = SplashActivity.this.getSharedPreferences("localConfig", MODE_PRIVATE);
        // The editor is kept in a field so onPageFinished can write the cookie string without
        // reopening preferences.
        editor = sharedPreferences.edit();

        currentHomeUrl = sharedPreferences.getString("homeUrl", defaultHomeUrl);
        // An empty stored value would load nothing, so it is replaced by the default.
        if(currentHomeUrl.equals("")){
            currentHomeUrl = defaultHomeUrl;
        }

        Log.e("#######LoadUrl", currentHomeUrl);
        // The timeout watchdog runs only for a custom home, since falling back from the default to
        // itself would achieve nothing.
        if(currentHomeUrl.compareTo(defaultHomeUrl) !=0){
            mPageLoaded = false;
            timeoutCheckTask = new TimeoutCheck();
            timeoutCheckTask.execute(null,null);
        }
        webView.loadUrl(currentHomeUrl);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                InputStream is = null;
                    if(url.contains("logo.gif")){
                        try {
                            is = getApplicationContext().getAssets().open("images/abc.png");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        WebResourceResponse response = new WebResourceResponse("image/png", "utf-8", is);
                        return  response;
                    }
                return super.shouldInterceptRequest(view, url);
            }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                InputStream is = null;
                String reqUrlStripped = request.getUrl().toString().split("\\?")[0].replaceAll("^http://", "").replaceAll("^https://", "");
                String currentHomeStripped = currentHomeUrl.replaceAll("^http://", "");
                currentHomeStripped = currentHomeStripped.replaceAll("^https://", "");
                // 首页由本地 assets 中的 index.html 提供
                if( reqUrlStripped.equals(currentHomeStripped)){
                    try {
                        is = getApplicationContext().getAssets().open("index.html");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", is);
                    return  response;

                }

                // static/ 下的资源由本地 assets 提供
                if(reqUrlStripped.contains(currentHomeStripped+"static/") ){
                    String[] reqUrlArray = reqUrlStripped.split("\\.");
                    String  SuffixName=reqUrlArray[reqUrlArray.length-1];
                    String staticPrefix = currentHomeStripped + "static/";
                    int prefixLen = staticPrefix.length();
                    String url = reqUrlStripped.substring(prefixLen);
                    try {
                        is = getApplicationContext().getAssets().open(url);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return super.shouldInterceptRequest(view, request);
                    }
                    // Suffixes other than "js" and "css" keep the JavaScript type.
                    String mimeType = "application/javascript";
                    if(SuffixName.equals("js")){
                        mimeType = "application/javascript";
                    }else if(SuffixName.equals("css")){
                        mimeType = "text/css";
                    }
                    WebResourceResponse response = new WebResourceResponse(mimeType, "utf-8", is);
                    return  response;
                }

                return super.shouldInterceptRequest(view, request);
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("#######onPageStarted", url);
                // The page counts as loaded once any URL under the custom home starts, which
                // cancels the watchdog; cancel(true) interrupts its sleep.
                if((url.indexOf(currentHomeUrl)==0) && (currentHomeUrl.compareTo(defaultHomeUrl) !=0)){
                    mPageLoaded = true;
                    timeoutCheckTask.cancel(true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Phone links open the dialer through ACTION_VIEW rather than loading in the
                // WebView.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }else if(url.startsWith("mailto:")){
                    // Everything after "mailto:" is passed as the recipient to an app picked from
                    // a chooser.
                    String email = url.replace("mailto:", "");
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{email});
                    startActivity(Intent.createChooser(emailIntent, "请选择邮件发送软件"));
                    return true;
                }
                // 外部网站用浏览器打开，不在带有本地 API 的 webView 中加载
                String host = Uri.parse(url).getHost();
                // "http" also matches "https". Links whose host differs from both the current and
                // default home hosts open outside, so pages from other sites never get the
                // JavaScript bridges; scheme-relative or hostless URLs stay in the WebView.
                if (url.startsWith("http") && host != null && !host.equals(Uri.parse(currentHomeUrl).getHost()) && !host.equals(Uri.parse(defaultHomeUrl).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                // Returning true after loading manually keeps navigation inside this WebView under
                // this client.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error aborts that load.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("onPageFinished", url);
                String domain = ".app-host.example";
                // Cookies for the app domain are copied into preferences after every finished
                // page; commit writes synchronously.
                String CookieStr = mCookieManager.getCookie(domain);
                if(CookieStr != null) {
                    Log.e("Cookie", "Cookie received");
                    editor.putString("cookie", CookieStr);
                    editor.commit();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedHttpError(WebView view,
                                            WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                Log.e("#### recv http error, currentHomeUrl ", currentHomeUrl + " request URL: " + request.getUrl().toString()+"  defaultHomeUrl: "+defaultHomeUrl);
                // Only a failure of the custom home itself triggers the fallback; requiring a
                // non-default home stops a failing default from reloading in a loop.
                if ((compareUrl(request.getUrl().toString(), currentHomeUrl) == 0) && (currentHomeUrl.compareTo(defaultHomeUrl) !=0)){
                    Utils.toast(MyApplication.getContext(), "连接服务器错误，尝试连接默认服务器中");
                    Log.e("#####", "连接服务器错误，尝试连接默认服务器中");
                    view.loadUrl(defaultHomeUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                int errorCode = error.getErrorCode();
                Log.e("Error", "##### onReceivedError code = " + errorCode + ", " + request.getUrl().toString());
                Log.e("#### recv http error, currentHomeUrl ", currentHomeUrl + " request URL: " + request.getUrl().toString()+"  defaultHomeUrl: "+defaultHomeUrl);
                // Same fallback as for HTTP errors, for network-level failures such as DNS or
                // connection errors.
                if ((compareUrl(request.getUrl().toString(), currentHomeUrl) == 0) && (currentHomeUrl.compareTo(defaultHomeUrl) !=0)){
                    Utils.toast(MyApplication.getContext(), "连接服务器错误，尝试连接默认服务器中");
                    Log.e("#####", "连接服务器错误，尝试连接默认服务器中");
                    view.loadUrl(defaultHomeUrl);
                }else{
                    Log.e("Error", "Cannot connect to login server");
                }
            }

        });

        return layoutView;
    }

    private class TimeoutCheck extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            long now = 0;
            // Sleeps in one-second steps and checks for cancellation after each, so onPageStarted
            // can stop it within about a second; an interrupted sleep is logged and the next check
            // exits.
            while(now < mTimeoutLength) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(this.isCancelled()) break;
                now += 1000;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread only if the task was not cancelled, as AsyncTask calls
            // onCancelled instead; mPageLoaded is checked again before loading the default home.
            if(!mPageLoaded) {
                Log.d("Timeout", String.valueOf(webView.getProgress()));
                Utils.toast(MyApplication.getContext(), "连接服务器超时，尝试连接默认服务器中");
                Log.e("#####", "连接服务器错误，尝试连接默认服务器中");
                webView.loadUrl(defaultHomeUrl);
            }
        }
    }


    /**
     * Clears session cookies, then stores one cookie for the URL with the app domain and root path
     * appended; "sid=1" becomes "sid=1;domain=<app domain>;path=/". Each flush writes the cookie
     * store to disk, and any failure is only logged.
     */
    private void syncCookie(String url, String cookie) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookies(null);
            cookieManager.flush();

            cookie += String.format(";domain=%s", ".app-host.example");
            cookie += String.format(";path=%s", "/");
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(url, cookie);
            cookieManager.flush();

        } catch (Exception e) {
            Log.e("Cookie", "Set Cookie failed.");
            e.printStackTrace();
        }
    }
}
