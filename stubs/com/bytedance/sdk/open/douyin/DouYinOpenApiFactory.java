/* Stand-in for the Douyin open SDK (not served by Maven Central). */
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

public class DouYinOpenApiFactory {
    private static DouYinOpenConfig config;

    public static void init(DouYinOpenConfig config) {
        DouYinOpenApiFactory.config = config;
    }

    public static DouYinOpenApi create(Activity activity) {
        return new DouYinOpenApi(activity, config);
    }
}
