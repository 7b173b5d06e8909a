package com.torvinor.support.base;

import android.app.Activity;

/**
 * Base of the SDK's own activities; the framework follows them through ComboApplication's
 * lifecycle callbacks like any other activity.
 */
public class BaseLifeCyleActivity extends Activity {
}
