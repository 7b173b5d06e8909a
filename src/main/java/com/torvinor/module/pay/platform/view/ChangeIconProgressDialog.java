/*
 * Shows a small loading dialog that the user cannot cancel, with a ChangeIconLoadingLayout as its
 * content, no dim behind it, and a square size based on the screen's shorter side.
 */
package com.torvinor.module.pay.platform.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.landaRen.support.utils.LogUtils;
import com.landaRen.support.utils.ScreenUtils;
import com.landaren.hotfix.runtime.patch.RuntimeDirector;

public class ChangeIconProgressDialog extends AlertDialog {
    /**
     * When this is set and isRedirect returns true for a method's index, that method forwards its
     * call here and skips its own body.
     */
    public static RuntimeDirector m__m;

    public ChangeIconProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle bundle) {
        if (m__m != null && m__m.isRedirect(0)) {
            m__m.invocationDispatch(0, this, bundle);
            return;
        }
        super.onCreate(bundle);
        LogUtils.d("ProgressDialog onCreate");
        setContentView(new ChangeIconLoadingLayout(getContext()));
        setCancelable(false);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(17170445);
            getWindow().setDimAmount(0.0f);
            int minScreenPx = ScreenUtils.getMinScreenPx(getContext());
            // Each side is minScreenPx * 64 / 375 with integer division. For example, 1080 px
            // gives 69120 / 375 = 184 px, and a 375 px screen gets exactly 64.
            getWindow().setLayout((minScreenPx * 64) / 375, (minScreenPx * 64) / 375);
            getWindow().setGravity(17);
            // Immersive full-screen system UI flags
            getWindow().getDecorView().setSystemUiVisibility(5894);
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = 1;
            getWindow().setAttributes(attributes);
        }
    }
}
