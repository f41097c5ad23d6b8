/*
 * Drives the DouyinLogin plugin through the bridge as the web layer would, with the test playing
 * Douyin's side. installDouyin adds the package to the shadow package manager, and
 * answerFromDouyin starts DouYinEntryActivity with the extras that DouYinOpenApi.handleIntent
 * reads. A login stays pending until that answer or a timeout arrives, so the tests send it
 * without waiting and poll with answer(id, 0), which checks once after idling the main looper.
 */
package com.tordevan.cyci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.tordevan.cyci.douyinapi.DouYinEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class DouyinLoginPluginTest extends AppTestCase {

    private void installDouyin() {
        PackageInfo douyin = new PackageInfo();
        douyin.packageName = "com.ss.android.ugc.aweme";
        // DouYinOpenApi.isAppInstalled only looks up getPackageInfo for this name, so a bare
        // PackageInfo is enough.
        shadowOf(activity.getPackageManager()).installPackage(douyin);
    }

    /** Douyin's part: starts the caller's entry activity with its answer. */
    private DouYinEntryActivity answerFromDouyin(int errorCode, String authCode) {
        Intent intent = new Intent()
                .putExtra(Authorization.EXTRA_ERROR_CODE, errorCode)
                .putExtra(Authorization.EXTRA_AUTH_CODE, authCode)
                .putExtra(Authorization.EXTRA_STATE, "yijihua_login");
        // create() alone runs onCreate, which dispatches the answer and calls finish.
        return Robolectric.buildActivity(DouYinEntryActivity.class, intent).create().get();
    }

    @Test
    public void loginResolvesWithTheCodeThatDouyinSends() throws Exception {
        installDouyin();
        assertTrue(call("DouyinLogin", "isInstalled", "{}").getJSONObject("data").getBoolean("installed"));

        String login = send("DouyinLogin", "login", "{}");
        assertNull(answer(login, 0));
        // The start intent is recorded rather than launched, and its extras are the ones
        // DouYinOpenApi.authorize sets from the request.
        Intent toDouyin = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ss.android.ugc.aweme", toDouyin.getPackage());
        assertEquals("user_info", toDouyin.getStringExtra("scope"));
        assertEquals("yijihua_login", toDouyin.getStringExtra("state"));
        assertEquals(DouYinEntryActivity.class.getName(), toDouyin.getStringExtra("callerLocalEntry"));

        assertTrue(answerFromDouyin(0, "CODE456").isFinishing());
        JSONObject data = answer(login, 0).getJSONObject("data");
        assertEquals("CODE456", data.getString("code"));
        assertEquals("yijihua_login", data.getString("state"));
    }

    @Test
    public void loginRejectsWhenDouyinIsMissingFailsOrDoesNotAnswer() throws Exception {
        assertFalse(call("DouyinLogin", "isInstalled", "{}").getJSONObject("data").getBoolean("installed"));
        assertEquals("douyin_not_installed", rejection(call("DouyinLogin", "login", "{}")));
        installDouyin();

        String login = send("DouyinLogin", "login", "{}");
        // Error code -2 is what Response.isCancel treats as a cancel. Any other non-zero code,
        // such as 10004 below, rejects with auth_failed_ followed by the code.
        answerFromDouyin(-2, null);
        assertEquals("user_cancel", rejection(answer(login, 0)));

        login = send("DouyinLogin", "login", "{}");
        answerFromDouyin(10004, null);
        assertEquals("auth_failed_10004", rejection(answer(login, 0)));

        login = send("DouyinLogin", "login", "{}");
        // Nobody answers this login, so 60 seconds of main-looper time pass before it rejects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("auth_timeout", rejection(answer(login, 0)));
    }
}
