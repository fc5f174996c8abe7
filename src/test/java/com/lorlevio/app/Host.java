package com.lorlevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** What a device gives the app before it starts, and the web layer's side of the bridge. */
final class Host {
    private Host() {}

    /** Starts MainActivity (create, start, resume) with a WebView installed, as on a device. */
    static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts a KinoPip call as the page does and returns the JavaScript the bridge answers with. */
    static String call(MainActivity activity, String id, String method, String options) {
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"KinoPip\",\"methodName\":\""
                + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
        return answer(activity, id);
    }

    /** Waits for the bridge's plugin thread and the UI thread until an answer to callback id comes. */
    static String answer(MainActivity activity, String id) {
        long end = System.nanoTime() + 5_000_000_000L;
        String js;
        do {
            LockSupport.parkNanos(10_000_000);
            shadowOf(Looper.getMainLooper()).idle();
            js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        } while ((js == null || !js.contains("\"callbackId\":\"" + id + "\""))
                && System.nanoTime() < end);
        return js;
    }
}
