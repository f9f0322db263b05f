/*
 * Robolectric tests that drive the app from its splash screen. Each test may seed homeUrl, builds
 * SplashActivity and takes its WebView and WebViewClient. It then calls the client's callbacks or
 * the page's JavaScript bridges directly and checks loaded URLs, intents, dialogs, toasts and
 * logs. Timeout tasks wait on a paused executor until a test runs them.
 */
package com.galdaza.androidapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * HOME is the default the app falls back to; BACKUP is a configured home URL on another host.
     */
    static final String HOME = "https://login.app-host.example/";
    static final String BACKUP = "https://backup.app-host.example/";

    /**
     * Queues AsyncTask work instead of running it, so a timeout fires only at timeouts.runAll().
     */
    final PausedExecutorService timeouts = new PausedExecutorService();
    SplashActivity splash;
    WebView webView;
    WebViewClient client;

    @Before
    public void holdTimeouts() {
        // Runs before every test, so tasks queued while start() sets up the splash land here.
        ShadowPausedAsyncTask.overrideExecutor(timeouts);
    }

    /**
     * null leaves the stored homeUrl untouched, which lets a second start pick up what the page
     * saved.
     */
    void start(String homeUrl) {
        if (homeUrl != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("localConfig", Context.MODE_PRIVATE)
                    .edit().putString("homeUrl", homeUrl).commit();
        }
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        webView = splash.webView;
        // Tests call this client's callbacks by hand in place of real network events.
        client = shadowOf(webView).getWebViewClient();
    }

    MainActivity openMain() {
        // Advances the main looper one second so the splash's delayed launch runs; Robolectric
        // records the intent instead of starting it, so MainActivity is built from it here.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    Object api(String name) {
        return shadowOf(webView).getJavascriptInterface(name);
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "connect"; }
        };
    }

    static String read(WebResourceResponse response) {
        // \A matches only at the start of input, so next() returns the whole stream as one token.
        return new Scanner(response.getData()).useDelimiter("\\A").next();
    }

    @Test
    public void startWithNetworkOpensMainActivityWithTheWebView() {
        start(null);
        MainActivity main = openMain();
        assertTrue(splash.isFinishing());
        // The splash hands its own WebView to MainActivity and finishes itself.
        assertSame(webView, main.findViewById(R.id.webView));
    }

    @Test
    public void startWithoutNetworkShowsDialogAndCancelClosesSplash() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        start(null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("网络无法连接，请在设置中确保网络打开后再试！",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog alone keeps the splash open; cancelling it finishes the splash once the main
        // looper runs the listener.
        assertFalse(splash.isFinishing());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void homePageIsServedFromAssets() {
        start("");
        assertEquals(HOME, loaded());
        // The query string, and below it an http URL on the same host, still map to asset files; a
        // foreign host gets null, so the WebView fetches it itself.
        WebResourceResponse page = client.shouldInterceptRequest(webView, request(HOME + "?from=app"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(read(page).contains("<img src=\"logo.gif\">"));
        WebResourceResponse css = client.shouldInterceptRequest(webView, request("http://login.app-host.example/static/style.css"));
        assertEquals("text/css", css.getMimeType());
        assertTrue(read(css).contains("body"));
        WebResourceResponse logo = client.shouldInterceptRequest(webView, request(HOME + "logo.gif"));
        assertEquals("image/png", logo.getMimeType());
        assertNotNull(logo.getData());
        assertNull(client.shouldInterceptRequest(webView, request("https://other.example/a.js")));
    }

    @Test
    public void errorsOnTheHomeUrlFallBackToTheDefault() {
        start(BACKUP);
        assertEquals(BACKUP, loaded());
        // Neither a failing subpage nor a failing subresource is the home URL, so BACKUP stays
        // loaded.
        client.onReceivedError(webView, request(HOME + "other"), error());
        client.onReceivedHttpError(webView, request("https://backup.app-host.example/x.js"), new WebResourceResponse("text/html", "utf-8", 500, "err", null, null));
        assertEquals(BACKUP, loaded());
        // The http scheme and a missing trailing slash still match the home URL, so the client
        // falls back to HOME with a toast.
        client.onReceivedHttpError(webView, request("http://backup.app-host.example"), new WebResourceResponse("text/html", "utf-8", 500, "err", null, null));
        assertEquals(HOME, loaded());
        assertEquals("连接服务器错误，尝试连接默认服务器中", ShadowToast.getTextOfLatestToast());

        start(BACKUP);
        // A network error, not just an HTTP status, triggers the same fallback.
        client.onReceivedError(webView, request(BACKUP), error());
        assertEquals(HOME, loaded());
    }

    @Test
    public void defaultHomeUrlErrorsChangeNothing() {
        start(null);
        // When the home URL is already HOME there is nothing to fall back to: no reload and no
        // toast.
        client.onReceivedError(webView, request(HOME), error());
        assertEquals(HOME, loaded());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPageStartWithinTimeoutFallsBackToTheDefault() {
        start(BACKUP);
        // A page start before the timeout task runs keeps BACKUP.
        client.onPageStarted(webView, BACKUP + "index", null);
        timeouts.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BACKUP, loaded());

        // With no page start, the timeout falls back to HOME and shows the timeout toast.
        start(BACKUP);
        timeouts.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, loaded());
        assertEquals("连接服务器超时，尝试连接默认服务器中", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenDialerMailOrWebViewAndSslErrorsAreCancelled() {
        start(null);
        // tel: links go to the dialer as ACTION_VIEW; returning true keeps the WebView from
        // loading them.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // mailto: opens a chooser around ACTION_SEND, with the address in EXTRA_EMAIL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:shop@app-host.example"));
        Intent chooser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"shop@app-host.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Links on the home host stay in this WebView; other hosts open externally and leave the
        // page as it was.
        assertTrue(client.shouldOverrideUrlLoading(webView, HOME + "orders"));
        assertEquals(HOME + "orders", loaded());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        assertEquals("https://other.example/page", shadowOf(splash).getNextStartedActivity().getDataString());
        assertEquals(HOME + "orders", loaded());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        boolean[] cancelled = {false};
        // A certificate error must be answered with cancel; the handler only records that call.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void finishedPageSavesTheCookies() {
        start(null);
        // After onPageFinished, the page's cookie header, name=value pairs only, is kept in
        // localConfig under cookie.
        CookieManager.getInstance().setCookie(HOME, "sid=42; domain=.app-host.example; path=/");
        client.onPageFinished(webView, HOME);
        assertEquals("sid=42", splash.getSharedPreferences("localConfig", Context.MODE_PRIVATE).getString("cookie", null));
    }

    @Test
    public void pageSetsHomeUrlForTheNextStart() {
        start(null);
        LocalStorageAPIs localConfig = (LocalStorageAPIs) api("LocalConfigAPI");
        // An unset key reads as an empty string.
        assertEquals("", localConfig.getItem("homeUrl"));
        // The bridge writes to the same localConfig file the splash reads homeUrl from, so the
        // next start loads BACKUP.
        localConfig.setItem("homeUrl", BACKUP);
        assertEquals(BACKUP, localConfig.getItem("homeUrl"));
        start(null);
        assertEquals(BACKUP, loaded());
    }

    @Test
    public void pagePrintsOnTheBuiltInPrinter() {
        start(null);
        // The printer here writes to standard output, so that is swapped for a buffer and restored
        // in finally; the call succeeds only if setup already connected the printer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            ((InnerPrinterAPIs) api("InnerPrinter")).printText("order 7: 2 x tea");
        } finally {
            System.setOut(out);
        }
        assertEquals("order 7: 2 x tea", printed.toString().trim());
    }

    @Test
    public void scanResultReachesThePageCallback() {
        start(null);
        // MainActivity must exist first: its onCreate gives the scan bridge an activity to start
        // the scanner from.
        MainActivity main = openMain();
        QrcodeScanAPIs scan = (QrcodeScanAPIs) api("QrcodeScan");
        scan.scan("onScan");
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", started.getAction());
        // A cancelled result is dropped, so the page still shows HOME and no callback runs.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(HOME, loaded());

        scan.scan("onScan");
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A\"1"));
        // The quote in the scanned text arrives escaped inside a JSON string literal.
        assertEquals("javascript:onScan(\"A\\\"1\")", loaded());
    }

    @Test
    public void pageSetsTheJPushAlias() {
        start(null);
        // JPush is initialised at startup, before any page call.
        assertTrue(ShadowLog.getLogsForTag("JPush").stream().anyMatch(log -> log.msg.startsWith("init")));
        ((JPushAPIs) api("JPushAPI")).setAlias("shop-7");
        assertTrue(ShadowLog.getLogsForTag("JPush").stream().anyMatch(log -> log.msg.endsWith("shop-7")));
    }
}
