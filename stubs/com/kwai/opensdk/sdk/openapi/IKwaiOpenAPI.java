/* Stand-in for the Kwai (Kuaishou) open SDK (not served by Maven Central). */
package com.kwai.opensdk.sdk.openapi;

import android.app.Activity;
import android.content.Context;

import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.postshare.MultiPictureEdit;

public interface IKwaiOpenAPI {
    String getOpenAPISessionId();

    boolean sendReq(BaseReq req, Activity activity);

    boolean isAppSupportEditMultiPicture(Context context, MultiPictureEdit.Req req);

    void addKwaiAPIEventListener(IKwaiAPIEventListener listener);
}
