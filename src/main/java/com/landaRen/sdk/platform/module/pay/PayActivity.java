package com.landaRen.sdk.platform.module.pay;

import android.content.Intent;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landaRen.sdk.platform.MiHoYoSDKProxy;
import com.landaRen.sdk.platform.SdkActivity;
import com.landaRen.sdk.platform.common.mvp.BaseMvpActivity;
import com.landaRen.sdk.platform.common.utils.MDKTools;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The MDK pay screen: the game's product and one button per pay app (Alipay, WeChat, Huabei).
 * A tap makes the order through the presenter; the pay's end goes to the game through PayManager
 * and closes the screen. Leaving it without a result answers cancelled.
 */
public class PayActivity extends BaseMvpActivity<PayPresenter> {
    public static final String EXTRA_PARAMS = "pay_params";
    private final JSONObject params;
    private final List<Button> payWays = new ArrayList<>();
    private boolean weChatCallback;
    private boolean skipWebViewDestroyDueToPayLimit;

    public PayActivity(SdkActivity sdkActivity, Intent intent) {
        super(sdkActivity);
        JSONObject json;
        try {
            json = new JSONObject(intent.getStringExtra(EXTRA_PARAMS));
        } catch (JSONException | NullPointerException e) {
            json = new JSONObject();
        }
        params = json;
        MiHoYoSDKProxy.getInstance().setLastOrderId(params.optString("order_id"));
        LinearLayout root = new LinearLayout(sdkActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView product = new TextView(sdkActivity);
        product.setText(String.format(Locale.ROOT, "%s  %.2f %s", params.optString("product_name"),
                params.optInt("amount") / 100.0, params.optString("currency")));
        root.addView(product);
        addPayWay(root, "pay_alipay", 1);
        addPayWay(root, "pay_wechat", 2);
        addPayWay(root, "pay_huabei", 3);
        sdkActivity.setContentView(root);
    }

    private void addPayWay(LinearLayout root, String textKey, int payPlat) {
        Button button = new Button(mSdkActivity);
        button.setText(MDKTools.getString(textKey));
        button.setOnClickListener(v -> presenter().createOrder(params.optString("order_id"), payPlat,
                params.optString("currency"), params.optInt("amount"), params.optString("product_id"),
                params.optString("product_name"), params.optString("product_desc"), params.optString("notify_url"),
                params.optString("expend"), payPlat == 3, true, params.optString("price_tier"),
                params.optString("goods_plat"), params.optString("biz_meta")));
        payWays.add(button);
        root.addView(button);
    }

    @Override
    public PayPresenter getPresenter() {
        return new PayPresenter(this);
    }

    /** While an order is made, no other pay app can be chosen. */
    public void setNoPayWayLocked(boolean locked) {
        for (Button button : payWays) button.setEnabled(!locked);
    }

    /** The order's making is over (paid, refused or left): the pay apps can be chosen again. */
    public void createOrderFinish() {
        setNoPayWayLocked(false);
    }

    /** The pay-limit notice is about to cover this screen; its web view (WeChat's page) stays. */
    public void setSkipWebViewDestroyDueToPayLimit(boolean skip) {
        skipWebViewDestroyDueToPayLimit = skip;
    }

    public boolean isWeChatCallback() {
        return weChatCallback;
    }

    public void setWeChatCallback(boolean weChatCallback) {
        this.weChatCallback = weChatCallback;
    }

    public void paySuccess(int payPlat, String orderNo) {
        answer(payPlat, orderNo, "pay success", PayManager.PAID);
    }

    public void payCancel(int payPlat) {
        MDKTools.toastOrLog(MDKTools.getString("pay_cancelled"));
        answer(payPlat, null, "pay cancelled", PayManager.CANCELLED);
    }

    /** The user declined the pay-limit notice: the game is told, without a toast. */
    public void payCancelOnlyCall(int payPlat) {
        answer(payPlat, null, "pay cancelled", PayManager.CANCELLED);
    }

    public void payFailed(int payPlat, String msg) {
        answer(payPlat, null, msg, PayManager.FAILED);
    }

    /** WeChat's payment was not seen paid while the order was checked. */
    public void noResult() {
        answer(2, null, "no pay result", PayManager.NO_RESULT);
    }

    private void answer(int payPlat, String orderNo, String msg, int code) {
        PayManager.getInstance().callback(payPlat, orderNo, params.optString("product_id"), msg, null, code);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PayManager.getInstance().callback(0, null, params.optString("product_id"), "pay cancelled", null, PayManager.CANCELLED);
    }
}
