package com.tordevan.cyci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startLoadsThePageWithThePlugins() {
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());
        for (String plugin : new String[] {"NativeBridge", "UpdateInstall", "WechatLogin", "DouyinLogin"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
    }

    @Test
    public void backGoesBackInTheWebViewThenFinishes() {
        // With two history entries, the first back returns to the root page and keeps the activity
        // open. With no history left, the second back finishes it.
        shadowOf(webView).pushEntryToHistory("http://localhost/");
        shadowOf(webView).pushEntryToHistory("http://localhost/card");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("http://localhost/", webView.getUrl());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
