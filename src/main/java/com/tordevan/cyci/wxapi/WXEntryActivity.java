/*
 * Receives WeChat's callbacks. Each incoming intent goes to IWXAPI.handleIntent, which calls onReq
 * or onResp, and only SendAuth responses are forwarded to WechatLoginPlugin.handleAuthResp. The
 * activity finishes after every dispatch.
 */
package com.tordevan.cyci.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tordevan.cyci.WechatLoginPlugin;

/**
 * 微信回调入口：把授权结果交给 {@link WechatLoginPlugin#handleAuthResp}
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The final true asks the SDK to check WeChat's signature, which is why the tests install
        // WeChat with the SDK's own certificate.
        api = WXAPIFactory.createWXAPI(this, WechatLoginPlugin.APP_ID, true);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Other response types are dropped.
        if (resp instanceof SendAuth.Resp) {
            WechatLoginPlugin.handleAuthResp((SendAuth.Resp) resp);
        }
    }
}
