/*
 * Exposes WeChat authorization login to the web layer. load creates and registers the SDK API
 * object, isInstalled and login query it, and login sends an auth request whose result comes back
 * through the static handleAuthResp. The pending call and the timeout runnable are static and
 * shared with that callback, and only one login can be pending, because a newer one rejects the
 * older as "replaced". Unlike the Douyin plugin, the call is stored and the 60-second timeout
 * armed before sending, and both are undone if sending fails.
 */
package com.tordevan.cyci;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信授权登录插件
 * <p>
 * 前端 API：
 * - isInstalled() -> { installed: boolean }
 * - login()       -> { code: string, state: string }
 * 错误场景 reject：wechat_api_init_failed | wechat_not_installed | user_cancel
 *                  | auth_failed_<errCode> | send_req_failed | auth_timeout | auth_resp_null
 */
@CapacitorPlugin(name = "WechatLogin")
public class WechatLoginPlugin extends Plugin {

    /** 微信开放平台 AppID */
    public static final String APP_ID = "WECHAT_APP_ID_PLACEHOLDER";
    /** 授权请求携带的 state */
    private static final String AUTH_STATE = "yijihua_login";

    /** 60s 超时，避免调用一直挂起 */
    private static final long TIMEOUT_MS = 60_000L;

    /** 当前挂起的 login call；仅容一个并发请求 */
    private static volatile PluginCall pendingCall = null;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Runnable timeoutTask = null;

    /**
     * Per-instance SDK handle created in load; login rejects wechat_api_init_failed while it is
     * null.
     */
    private IWXAPI api;

    @Override
    public void load() {
        super.load();
        // The third argument turns on the SDK's signature checking, and registerApp then registers
        // APP_ID with WeChat so requests can be sent.
        api = WXAPIFactory.createWXAPI(getContext(), APP_ID, true);
        api.registerApp(APP_ID);
    }

    // ==========================================================
    // 微信 App 安装状态
    // ==========================================================

    @PluginMethod
    public void isInstalled(PluginCall call) {
        JSObject result = new JSObject();
        // Resolves false, rather than rejecting, when the API object is missing.
        boolean installed = api != null && api.isWXAppInstalled();
        result.put("installed", installed);
        call.resolve(result);
    }

    // ==========================================================
    // 登录 / 授权
    // ==========================================================

    @PluginMethod
    public void login(PluginCall call) {
        // The availability checks run before pendingCall is touched, so a failing check leaves any
        // earlier pending login in place.
        if (api == null) {
            call.reject("wechat_api_init_failed");
            return;
        }
        if (!api.isWXAppInstalled()) {
            call.reject("wechat_not_installed");
            return;
        }
        // 已有在飞请求：拒绝旧的、用新的顶
        if (pendingCall != null) {
            PluginCall old = pendingCall;
            pendingCall = null;
            cancelTimeout();
            try { old.reject("replaced"); } catch (Throwable ignored) {}
        }

        // The call is stored and the timer armed before sendReq, so a response that arrives
        // quickly still finds the pending call.
        pendingCall = call;
        startTimeout();

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = AUTH_STATE;
        boolean sent = api.sendReq(req);
        // When the request cannot be sent, both are rolled back so the timeout cannot fire later
        // for this already rejected call.
        if (!sent) {
            pendingCall = null;
            cancelTimeout();
            call.reject("send_req_failed");
        }
    }

    private static void startTimeout() {
        // Removes any earlier runnable so at most one timeout is posted.
        cancelTimeout();
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                // pendingCall is cleared before the rejection, so a late handleAuthResp ignores
                // the result.
                PluginCall call = pendingCall;
                pendingCall = null;
                timeoutTask = null;
                if (call != null) call.reject("auth_timeout");
            }
        };
        MAIN.postDelayed(timeoutTask, TIMEOUT_MS);
    }

    private static void cancelTimeout() {
        if (timeoutTask != null) {
            MAIN.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    // ==========================================================
    // WXEntryActivity 通过本方法投递授权回调
    // ==========================================================

    public static void handleAuthResp(SendAuth.Resp resp) {
        // Taking and clearing the call first means a second response for the same login is
        // ignored.
        cancelTimeout();
        PluginCall call = pendingCall;
        pendingCall = null;
        if (call == null) return; // 没有挂起的调用，忽略

        if (resp == null) {
            call.reject("auth_resp_null");
            return;
        }
        // ERR_OK with an empty code is still a failure and ends below as "auth_failed_0".
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp.code != null && !resp.code.isEmpty()) {
            JSObject out = new JSObject();
            out.put("code", resp.code);
            out.put("state", resp.state != null ? resp.state : "");
            call.resolve(out);
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            call.reject("user_cancel");
            return;
        }
        // Any other code, such as ERR_AUTH_DENIED, is reported with its number appended.
        call.reject("auth_failed_" + resp.errCode);
    }
}
