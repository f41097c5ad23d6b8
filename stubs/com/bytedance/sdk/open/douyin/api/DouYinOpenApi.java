// Stand-in for the Douyin open SDK, which no registry here serves: the members that this app calls.
// Douyin's authorize screen is asked for with ACTION_AUTHORIZE and the request's extras; Douyin
// answers by starting the caller's callerLocalEntry with Authorization's EXTRA_* extras.
package com.bytedance.sdk.open.douyin.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;

public class DouYinOpenApi {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    public static final String ACTION_AUTHORIZE = DOUYIN_PACKAGE + ".action.AUTHORIZE";

    public interface EventHandler {
        void onResp(Authorization.Response resp);
    }

    private final Activity activity;
    private final String clientKey;

    public DouYinOpenApi(Activity activity, String clientKey) {
        this.activity = activity;
        this.clientKey = clientKey;
    }

    public boolean isAppInstalled() {
        try {
            activity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** starts Douyin's authorize screen; false when there is none */
    public boolean authorize(Authorization.Request req) {
        Intent intent = new Intent(ACTION_AUTHORIZE).setPackage(DOUYIN_PACKAGE)
                .putExtra("clientKey", clientKey)
                .putExtra("scope", req.scope)
                .putExtra("state", req.state)
                .putExtra("callerPackage", activity.getPackageName())
                .putExtra("callerLocalEntry", req.callerLocalEntry);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** hands Douyin's answer in the intent to the handler; false when the intent holds none */
    public boolean handleIntent(Intent intent, EventHandler handler) {
        if (intent == null || !intent.hasExtra(Authorization.EXTRA_ERROR_CODE)) return false;
        Authorization.Response resp = new Authorization.Response();
        resp.authCode = intent.getStringExtra(Authorization.EXTRA_AUTH_CODE);
        resp.state = intent.getStringExtra(Authorization.EXTRA_STATE);
        resp.errorCode = intent.getIntExtra(Authorization.EXTRA_ERROR_CODE, 0);
        handler.onResp(resp);
        return true;
    }
}
