/*
 * Receives Douyin's authorization answer and hands it on. onCreate and onNewIntent pass the intent
 * to DouYinOpenApi.handleIntent, which calls onResp only when the intent carries an error-code
 * extra. onResp forwards the response to DouyinLoginPlugin.handleAuthResp, and the activity
 * finishes right after each dispatch.
 */
package com.tordevan.cyci.douyinapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.tordevan.cyci.DouyinLoginPlugin;

/**
 * 抖音回调入口：把授权结果交给 {@link DouyinLoginPlugin#handleAuthResp}
 */
public class DouYinEntryActivity extends Activity implements DouYinOpenApi.EventHandler {

    private DouYinOpenApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DouyinLoginPlugin.ensureInit(this);
        // create returns null until the factory has a config, so api is checked before use both
        // here and in onNewIntent.
        api = DouYinOpenApiFactory.create(this);
        if (api != null) api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (api != null) api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onResp(Authorization.Response resp) {
        DouyinLoginPlugin.handleAuthResp(resp);
    }
}
