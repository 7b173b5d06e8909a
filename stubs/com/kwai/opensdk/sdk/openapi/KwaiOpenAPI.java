/* Stand-in for the Kwai (Kuaishou) open SDK (not served by Maven Central). */
package com.kwai.opensdk.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.model.postshare.MultiPictureEdit;
import com.kwai.opensdk.sdk.model.postshare.PostShareReq;
import com.kwai.opensdk.sdk.model.socialshare.KwaiWebpageObject;
import com.kwai.opensdk.sdk.model.socialshare.ShareMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import device.TargetApp;

/**
 * Hands a request to the first installed Kuaishou app the request names ("kwai_app",
 * "nebula_app"); the answer goes to every listener: 1 done, 0 cancelled, -1 failed (the user's
 * answer, TargetApp), -1005 no app.
 */
public class KwaiOpenAPI implements IKwaiOpenAPI {
    private final Context context;
    private final String sessionId = UUID.randomUUID().toString();
    private final List<IKwaiAPIEventListener> listeners = new ArrayList<>();

    public KwaiOpenAPI(Context context) {
        this.context = context;
    }

    @Override
    public String getOpenAPISessionId() {
        return sessionId;
    }

    @Override
    public void addKwaiAPIEventListener(IKwaiAPIEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean isAppSupportEditMultiPicture(Context context, MultiPictureEdit.Req req) {
        return app(req) != null;
    }

    @Override
    public boolean sendReq(BaseReq req, Activity activity) {
        String pkg = app(req);
        BaseResp resp = new BaseResp(-1005, "kuaishou app is not installed");
        if (pkg != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(pkg);
            intent.putExtra("session_id", req.sessionId).putExtra("transaction", req.transaction);
            if (req instanceof ShareMessage.Req) {
                ShareMessage.Req share = (ShareMessage.Req) req;
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TITLE, share.message.title);
                intent.putExtra(Intent.EXTRA_TEXT, share.message.description + " " + ((KwaiWebpageObject) share.message.mediaObject).webpageUrl);
                intent.putExtra("thumb", share.message.thumbData);
            } else {
                ArrayList<Uri> assets = new ArrayList<>();
                for (String asset : ((PostShareReq) req).mediaInfo.mMultiMediaAssets) {
                    assets.add(Uri.parse(asset));
                }
                intent.setAction(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, assets);
            }
            TargetApp.open(activity, intent);
            // The response sent to the listeners is made here from TargetApp's recorded user
            // choice, whereas with the real SDK it comes back from the Kuaishou app; a missing app
            // still gets its -1005 response on the same delayed path.
            TargetApp.Answer user = TargetApp.takeAnswer();
            resp = user == TargetApp.Answer.SHARE ? new BaseResp(1, "")
                    : user == TargetApp.Answer.CANCEL ? new BaseResp(0, "cancelled by the user") : new BaseResp(-1, "share failed");
        }
        BaseResp answer = resp;
        TargetApp.later(() -> {
            for (IKwaiAPIEventListener listener : listeners) {
                listener.onRespResult(answer);
            }
        });
        return pkg != null;
    }

    private String app(BaseReq req) {
        for (String platform : req.platformArray) {
            String pkg = TargetApp.installed(context, "kwai_app".equals(platform) ? "com.smile.gifmaker" : "com.kuaishou.nebula");
            if (pkg != null) {
                return pkg;
            }
        }
        return null;
    }
}
