/*
 * Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt): no Alipay is here, so a
 * payment never completes. An order string answers 6001 (the user left the payment), an empty one
 * 4000 (payment failed); 9000 (paid) is never answered.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        boolean empty = orderInfo == null || orderInfo.isEmpty();
        result.put("resultStatus", empty ? "4000" : "6001");
        result.put("memo", empty ? "order info missing" : "user cancelled");
        result.put("result", "");
        return result;
    }
}
