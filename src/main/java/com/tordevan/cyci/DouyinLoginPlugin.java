/*
 * Exposes Douyin authorization login to the web layer as a Capacitor plugin. It initializes the
 * open SDK once, reports whether the Douyin app is installed, and starts an authorize request
 * whose result arrives later through the static handleAuthResp. The pending call, the timeout
 * runnable and the init flag are static, so they are shared across plugin instances and with the
 * callback entry point. login stores the call only after the authorize request has started, then
 * arms a 60-second main-thread timeout. Whichever of the callback or the timeout runs first takes
 * the call and clears it, so the other then finds nothing pending.
 */
package com.tordevan.cyci;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 抖音授权登录插件
 * <p>
 * 前端 API：
 * - isInstalled() -> { installed: boolean }
 * - login()       -> { code: string, state: string }
 * 错误场景 reject：no_activity | sdk_init_failed | douyin_not_installed
 *               | authorize_failed | authorize_exception | auth_resp_null
 *               | auth_failed_<errCode> | user_cancel | auth_timeout
 */
@CapacitorPlugin(name = "DouyinLogin")
public class DouyinLoginPlugin extends Plugin {

    /** 抖音开放平台 Client Key */
    public static final String CLIENT_KEY = "DOUYIN_CLIENT_KEY_PLACEHOLDER";

    /**
     * Sent as the request state; the response's own state is passed back to the caller as-is, or
     * as an empty string when absent.
     */
    private static final String AUTH_STATE = "yijihua_login";
    /**
     * 60,000 ms, one minute, counted from a successful authorize start until the pending call is
     * rejected with auth_timeout.
     */
    private static final long TIMEOUT_MS = 60_000L;

    /** 当前挂起的 login call，仅容一个并发请求 */
    private static volatile PluginCall pendingCall = null;
    /**
     * Handler on the main looper, so timeout runnables posted here run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The currently armed timeout runnable, or null; kept so cancelTimeout can remove exactly that
     * runnable from MAIN.
     */
    private static Runnable timeoutTask = null;
    /**
     * Set only after DouYinOpenApiFactory.init returns without throwing; volatile so the unlocked
     * fast-path check in ensureInit sees the write.
     */
    private static volatile boolean inited = false;

    @Override
    public void load() {
        super.load();
        // Initialization is tried early at load; if it fails, isInstalled and login call
        // ensureInit again with the activity.
        ensureInit(getContext());
    }

    // ==========================================================
    // SDK 初始化 / 可用性
    // ==========================================================

    public static void ensureInit(Context context) {
        // Double-checked locking: the first check skips the lock once initialized, and the second,
        // inside the lock, stops two threads that both saw false from initializing twice.
        if (inited) return;
        synchronized (DouyinLoginPlugin.class) {
            if (inited) return;
            try {
                DouYinOpenConfig config = new DouYinOpenConfig(CLIENT_KEY);
                DouYinOpenApiFactory.init(config);
                inited = true;
            } catch (Throwable ignored) {
                // 失败时下次 login 会再尝试
            }
        }
    }

    @PluginMethod
    public void isInstalled(PluginCall call) {
        JSObject result = new JSObject();
        // installed stays false when there is no activity, the factory returns null, or any step
        // throws; this method always resolves and never rejects.
        boolean installed = false;
        try {
            AppCompatActivity activity = getActivity();
            if (activity != null) {
                ensureInit(activity);
                DouYinOpenApi api = DouYinOpenApiFactory.create(activity);
                installed = api != null && api.isAppInstalled();
            }
        } catch (Throwable ignored) {
            installed = false;
        }
        result.put("installed", installed);
        call.resolve(result);
    }

    // ==========================================================
    // 登录 / 授权
    // ==========================================================

    @PluginMethod
    public void login(final PluginCall call) {
        // 已有在飞请求：拒绝旧的、用新的顶
        if (pendingCall != null) {
            // The earlier login is rejected with "replaced", and its timeout is cancelled first,
            // because that runnable reads pendingCall and would otherwise later reject the new
            // call.
            PluginCall old = pendingCall;
            pendingCall = null;
            cancelTimeout();
            try {
                old.reject("replaced");
            } catch (Throwable ignored) {
            }
        }

        // The old call is already rejected at this point even if this new call fails below, which
        // leaves nothing pending.
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("no_activity");
            return;
        }

        final DouYinOpenApi api;
        try {
            ensureInit(activity);
            api = DouYinOpenApiFactory.create(activity);
        } catch (Throwable t) {
            call.reject("sdk_init_failed");
            return;
        }
        // A null API object is reported the same way as an exception during init or create.
        if (api == null) {
            call.reject("sdk_init_failed");
            return;
        }
        if (!api.isAppInstalled()) {
            call.reject("douyin_not_installed");
            return;
        }

        Authorization.Request req = new Authorization.Request();
        req.scope = "user_info";
        req.state = AUTH_STATE;
        // callerLocalEntry 指定接收回调的本地 Activity 全名
        req.callerLocalEntry = douyinEntryClass();

        boolean started;
        try {
            // A false return or an exception both reject immediately; pendingCall is still null
            // then, so no timeout is armed for a request that never started.
            started = api.authorize(req);
        } catch (Throwable t) {
            call.reject("authorize_exception");
            return;
        }
        if (!started) {
            call.reject("authorize_failed");
            return;
        }

        // 授权结果经 {@link #handleAuthResp} 投递回来
        pendingCall = call;
        // pendingCall is assigned before startTimeout so the timeout runnable finds this call when
        // it fires.
        startTimeout();
    }

    // ==========================================================
    // DouYinEntryActivity 通过本方法投递授权回调
    // ==========================================================

    public static void handleAuthResp(Authorization.Response resp) {
        // The timeout is cancelled and pendingCall cleared before the response is examined, so a
        // later timeout or a duplicate callback finds nothing to settle and returns.
        cancelTimeout();
        PluginCall call = pendingCall;
        pendingCall = null;
        if (call == null) return;

        if (resp == null) {
            call.reject("auth_resp_null");
            return;
        }
        // Success needs both isSuccess and a non-empty authCode; a success flag with an empty code
        // falls through and ends as auth_failed_<errorCode>.
        if (resp.isSuccess() && resp.authCode != null && !resp.authCode.isEmpty()) {
            JSObject out = new JSObject();
            out.put("code", resp.authCode);
            out.put("state", resp.state != null ? resp.state : "");
            call.resolve(out);
            return;
        }
        // -2：用户取消
        if (resp.isCancel() || resp.errorCode == -2) {
            call.reject("user_cancel");
            return;
        }
        // Example: errorCode -2 already became user_cancel above even when isCancel is false,
        // while a code of -4 rejects here as "auth_failed_-4".
        call.reject("auth_failed_" + resp.errorCode);
    }

    // ==========================================================
    // 超时保护
    // ==========================================================

    private static void startTimeout() {
        // Any previous runnable is removed first, so at most one timeout is posted at a time.
        cancelTimeout();
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                // The runnable clears pendingCall and itself before rejecting, so a late
                // handleAuthResp sees null and does nothing.
                PluginCall call = pendingCall;
                pendingCall = null;
                timeoutTask = null;
                if (call != null) call.reject("auth_timeout");
            }
        };
        MAIN.postDelayed(timeoutTask, TIMEOUT_MS);
    }

    /**
     * Does nothing when no timeout is armed, so every settling path can call it unconditionally.
     */
    private static void cancelTimeout() {
        if (timeoutTask != null) {
            MAIN.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    /** callerLocalEntry 使用的入口 Activity 全名 */
    private static String douyinEntryClass() {
        // Fully qualified class name passed as callerLocalEntry; the SDK delivers the authorize
        // result to that activity.
        return "com.tordevan.cyci.douyinapi.DouYinEntryActivity";
    }
}
