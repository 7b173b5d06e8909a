package com.torvinor.support.base;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Base of the SDK's own activities; the framework follows them through ComboApplication's
 * lifecycle callbacks like any other activity. From Android 13 the back gesture reaches onBackInvoked.
 */
public class BaseLifeCyleActivity extends Activity implements OnBackInvokedCallback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this);
        }
    }

    @Override
    public void onBackInvoked() {
        onBackPressed();
    }
}
