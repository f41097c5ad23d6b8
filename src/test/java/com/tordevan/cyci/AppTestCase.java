package com.tordevan.cyci;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Starts the app from the launcher intent and talks to its plugins as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected MainActivity activity;
    protected WebView webView;
    private int callbackId;

    @Before
    public void startApp() throws Exception {
        // the device's part: the system WebView
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // FileProvider caches the roots of the previous test's data dir
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tordevan.cyci");
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts the web layer's message to the bridge and lets the plugin method run; returns its callback id. */
    protected String send(String pluginId, String methodName, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        awaitPluginThread();
        return id;
    }

    private void awaitPluginThread() throws InterruptedException {
        CountDownLatch idle = new CountDownLatch(1);
        activity.getBridge().execute(idle::countDown);
        idle.await();
    }

    /** The bridge's answer to a call, waited for up to timeoutMs; null while there is none. */
    protected JSONObject answer(String id, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return answer(send(pluginId, methodName, options), 10_000);
    }

    /** The message that a call was rejected with, or null when it resolved. */
    protected String rejection(JSONObject answer) throws Exception {
        return answer.getBoolean("success") ? null : answer.getJSONObject("error").getString("message");
    }
}
