// Stand-in for the Douyin open SDK, which no registry here serves: the members that this app calls.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public final class DouYinOpenApiFactory {
    private static volatile DouYinOpenConfig config;

    private DouYinOpenApiFactory() {}

    public static void init(DouYinOpenConfig openConfig) {
        config = openConfig;
    }

    /** null until {@link #init} has given the client key */
    public static DouYinOpenApi create(Activity activity) {
        DouYinOpenConfig c = config;
        return c == null ? null : new DouYinOpenApi(activity, c.clientKey);
    }
}
