package com.landaRen.sdk.platform.module.pay;

import android.content.Context;
import android.os.Bundle;

import com.landaRen.sdk.platform.SdkActivity;
import com.torvinor.module.platform.CallbackManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MDK platform's own pay: the pay screen for the game's order, answered once to "login_pay"
 * with ret 0 paid, -1 failed, -2 cancelled, -3 no result known, or the pay server's refusal.
 */
public class PayManager {
    public static final int PAID = 0, FAILED = -1, CANCELLED = -2, NO_RESULT = -3;
    private static final PayManager INSTANCE = new PayManager();
    private boolean pending;

    public static PayManager getInstance() {
        return INSTANCE;
    }

    /** Opens the pay screen for params: order_id, product_id, product_name, product_desc, amount (cents), currency, price_tier, notify_url, expend, goods_plat, biz_meta. */
    public synchronized void pay(Context context, JSONObject params) {
        pending = true;
        Bundle extras = new Bundle();
        extras.putString(PayActivity.EXTRA_PARAMS, params.toString());
        SdkActivity.open(context, PayActivity.class, extras);
    }

    /** The pay's end, told the game once. */
    public void callback(int payPlat, String orderNo, String productId, String msg, String data, int code) {
        synchronized (this) {
            if (!pending) return;
            pending = false;
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put("pay_plat", payPlat).put("order_no", orderNo).put("product_id", productId).put("data", data);
        } catch (JSONException ignored) {
        }
        CallbackManager.INSTANCE.callback("login_pay", code, msg == null ? "" : msg, answer);
    }
}
