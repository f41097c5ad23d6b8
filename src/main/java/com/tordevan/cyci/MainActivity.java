/*
 * Hosts the Capacitor web app: it registers the four local plugins before the bridge starts, and
 * sends the back button through WebView history before it closes the activity.
 */
package com.tordevan.cyci;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // 本地插件在 super.onCreate 之前注册
    registerPlugin(UpdateInstallPlugin.class);
    registerPlugin(NativeBridgePlugin.class);
    registerPlugin(WechatLoginPlugin.class);
    registerPlugin(DouyinLoginPlugin.class);
    // The plugin registrations above have to happen before this call.
    super.onCreate(savedInstanceState);
    // 返回键先交给 WebView 历史记录；
    // 没有 canGoBack 时结束 MainActivity。
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // bridge may still be null, in which case back simply finishes the activity.
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView != null && webView.canGoBack()) {
          webView.goBack();
        } else {
          finish();
        }
      }
    });
  }
}
