/*
 * Stand-in for the WeChat OpenSDK (WeChat pay is a billing service, not rebuilt). WeChat counts as
 * installed when package com.tencent.mm is (the console's "install com.tencent.mm"). A pay request
 * is handed to "WeChat", which never completes it: it answers cancelled (-2) by opening the app's
 * <package>.wxapi.WXPayEntryActivity with the answer, as WeChat does; handleIntent reads it there.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

public final class WXAPIFactory {
    private static final String ERR_CODE = "_wxapi_baseresp_errcode";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        final Context app = context.getApplicationContext();
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                return device.TargetApp.installed(app, "com.tencent.mm") != null;
            }

            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled() || !(req instanceof PayReq) || ((PayReq) req).prepayId == null) {
                    return false;
                }
                Intent answer = new Intent().setComponent(new ComponentName(app.getPackageName(),
                        app.getPackageName() + ".wxapi.WXPayEntryActivity"));
                answer.putExtra(ERR_CODE, -2).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(ERR_CODE, -1);
                resp.errStr = resp.errCode == -2 ? "user cancelled" : "";
                handler.onResp(resp);
                return true;
            }
        };
    }
}
