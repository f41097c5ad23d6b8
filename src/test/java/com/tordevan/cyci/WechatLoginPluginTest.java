/*
 * Drives the WechatLogin plugin through the bridge, with the test playing WeChat's side.
 * installWeChat registers a package signed with the certificate the SDK expects. answerFromWeChat
 * sends a SendAuth response to WXEntryActivity through the SDK's own MMessageActV2 channel. Logins
 * stay pending until they are answered, replaced or timed out, so they are sent without waiting
 * and polled once with answer(id, 0).
 */
package com.tordevan.cyci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tordevan.cyci.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

public class WechatLoginPluginTest extends AppTestCase {

    /** Installs WeChat with the signing certificate that the SDK checks. */
    private void installWeChat() throws Exception {
        // The certificate is read by reflection from the SDK's private static field, so the
        // installed package carries the signature the SDK compares against.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    /** WeChat's part: answers the app's entry activity as WeChat does. */
    private WXEntryActivity answerFromWeChat(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "yijihua_login";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.tordevan.cyci";
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = new Bundle();
        // toBundle stores the response's fields in args.bundle for send to deliver.
        resp.toBundle(args.bundle);
        args.token = "com.tencent.mm.openapi.token";
        MMessageActV2.send(activity, args);
        // Robolectric records the start instead of launching it, so the intent is fetched and the
        // entry activity is built from it by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The token also goes on the intent under wx_token_key, matching args.token.
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        return Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
    }

    @Test
    public void loginResolvesWithTheCodeThatWeChatSends() throws Exception {
        installWeChat();
        assertTrue(call("WechatLogin", "isInstalled", "{}").getJSONObject("data").getBoolean("installed"));

        String login = send("WechatLogin", "login", "{}");
        assertNull(answer(login, 0));
        // WeChat is started by explicit component. The SendAuth.Req rebuilt from the extras shows
        // the requested scope and state.
        Intent toWeChat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        SendAuth.Req req = new SendAuth.Req(toWeChat.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("yijihua_login", req.state);

        assertTrue(answerFromWeChat(BaseResp.ErrCode.ERR_OK, "CODE123").isFinishing());
        JSONObject data = answer(login, 0).getJSONObject("data");
        assertEquals("CODE123", data.getString("code"));
        assertEquals("yijihua_login", data.getString("state"));
    }

    @Test
    public void loginRejectsWhenWeChatIsMissingFailsOrDoesNotAnswer() throws Exception {
        assertFalse(call("WechatLogin", "isInstalled", "{}").getJSONObject("data").getBoolean("installed"));
        assertEquals("wechat_not_installed", rejection(call("WechatLogin", "login", "{}")));
        installWeChat();

        String login = send("WechatLogin", "login", "{}");
        // The cancel code rejects with user_cancel. Other codes reject with auth_failed_ and the
        // code, which is -1 for ERR_COMM.
        answerFromWeChat(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals("user_cancel", rejection(answer(login, 0)));

        login = send("WechatLogin", "login", "{}");
        answerFromWeChat(BaseResp.ErrCode.ERR_COMM, null);
        assertEquals("auth_failed_-1", rejection(answer(login, 0)));

        // A second login sent while the first is pending rejects the first with replaced. Only the
        // second waits out the 60 seconds.
        String first = send("WechatLogin", "login", "{}");
        String second = send("WechatLogin", "login", "{}");
        assertEquals("replaced", rejection(answer(first, 0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("auth_timeout", rejection(answer(second, 0)));
    }
}
