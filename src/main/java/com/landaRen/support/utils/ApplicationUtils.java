/*
 * Reads app metadata from the package manager (the display label and the debuggable flag) and
 * relaunches the app's launcher entry from an activity. Every method first asks m__m whether its
 * index is redirected. If it is, the method returns whatever invocationDispatch gives and skips
 * the local body.
 */
package com.landaRen.support.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.landaren.hotfix.runtime.patch.RuntimeDirector;

public class ApplicationUtils {

    /**
     * Null by default. When set, isRedirect(n) decides per method index (0 name, 1 debug, 2
     * restart) whether the call goes to invocationDispatch instead.
     */
    public static RuntimeDirector m__m;


    /**
     * app名称
     *
     * @param context
     * @return
     */
    public static String getApplicationName(Context context) {
        if (null != m__m && m__m.isRedirect(0)) {
            return (String) m__m.invocationDispatch(0, null, context);
        }
        // 获得当前应用的名字
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        String applicationName;
        try {
            packageManager = context.getPackageManager();
            // Flags 0 requests no extra info. A package that cannot be found makes the method
            // return null.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            applicationName = null;
        }
        return applicationName;
    }

    public static boolean isDebug(Context context) {
        if (null != m__m && m__m.isRedirect(1)) {
            return (boolean) m__m.invocationDispatch(1, null, context);
        }
        // True only when the FLAG_DEBUGGABLE bit is set in flags; a null ApplicationInfo gives
        // false.
        return context.getApplicationInfo() != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

    }

    /**
     * 重启app
     *
     * @param activity
     */
    public static void restartApp(Activity activity) {
        if (null != m__m && m__m.isRedirect(2)) {
            m__m.invocationDispatch(2, null, activity);
            return;
        }
        if (activity != null) {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            // CLEAR_TASK together with NEW_TASK clears the existing task before the launch
            // activity starts, so the restart begins from an empty stack; finish() then ends the
            // calling activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
