/*
 * Decides whether the activity's screen has a notch. isLiuHaiScreen first asks the platform for a
 * display cutout on API 28+, and only if none is found falls back to deal. deal runs four
 * vendor-specific probes, by reflection or a system feature, and counts a notch only in portrait
 * orientation. It can also clear fullscreen window flags so the status bar shows. Each probe
 * catches and logs its own errors and then reports no notch.
 */
package com.landaRen.support.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.WindowManager;

import com.landaren.hotfix.runtime.patch.RuntimeDirector;

import java.lang.reflect.Method;

/**
 * Des:刘海屏判断工具类
 */

public class LiuHaiScreenUtils {
    /**
     * Redirect indices run from 0 for isLiuHaiScreen to 7 for xiaomiHasNotchInScreen.
     */
    public static RuntimeDirector m__m;

    public static boolean isLiuHaiScreen(Activity activity) {
        if (null != m__m && m__m.isRedirect(0)) {
            return (boolean) m__m.invocationDispatch(0, null, activity);
        }
        // getRootWindowInsets is null until the decor view is attached, so an early call skips
        // straight to the vendor probes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && activity.getWindow().getDecorView().getRootWindowInsets() != null
                && activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null) {
            return true;
        }
        // Passing false means this fallback never changes window flags.
        return deal(activity, false);
    }

    /**
     * 处理刘海屏
     *
     * @param activity
     * @return
     */
    public static boolean deal(Activity activity, boolean needSetFullScreen) {
        if (null != m__m && m__m.isRedirect(1)) {
            return (boolean) m__m.invocationDispatch(1, null, activity, needSetFullScreen);
        }
        // The probes short-circuit left to right: the first one reporting a notch stops the rest.
        // If all four report none, the method returns false without checking orientation.
        if (!huaweiHasNotchInScreen(activity) && !oppoHasNotchInScreen(activity) && !vivoHasNotchInScreen(activity) && !xiaomiHasNotchInScreen(activity)) {
            return false;
        }
        // A notched device in landscape returns false, and needSetFullScreen is then ignored.
        if (isPortrait(activity)) {
            if (needSetFullScreen) {
                showStatusBar(activity);
            }
            return true;
        }
        return false;
    }

    private static boolean isPortrait(Activity activity) {
        if (null != m__m && m__m.isRedirect(2)) {
            return (boolean) m__m.invocationDispatch(2, null, activity);
        }
        boolean result = false;
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            result = true;
        }
        return result;
    }

    /**
     * 显示状态栏
     *
     * @param activity
     */
    private static void showStatusBar(Activity activity) {
        if (null != m__m && m__m.isRedirect(3)) {
            m__m.invocationDispatch(3, null, activity);
            return;
        }
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Clearing the bit in the attributes and reapplying them leaves fullscreen mode.
        // FLAG_LAYOUT_NO_LIMITS is then cleared so the window no longer draws beyond the system
        // bars.
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().setAttributes(params);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * 判断是否是华为手机还有刘海
     *
     * @param context
     * @return
     */
    private static boolean huaweiHasNotchInScreen(Context context) {
        if (null != m__m && m__m.isRedirect(4)) {
            return (boolean) m__m.invocationDispatch(4, null, context);
        }
        if (context == null) {
            return false;
        }
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            // The class is looked up by name through the context's class loader. Where it is
            // absent, ClassNotFoundException leads to false.
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // hasNotchInScreen is invoked as a static method, so the receiver passed to invoke is
            // ignored.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
            LogUtils.i("huawei hasNotchInScreen:" + ret);
        } catch (ClassNotFoundException e) {
            LogUtils.e("huawei hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            LogUtils.e("huawei hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            LogUtils.e("huawei hasNotchInScreen Exception");
        }
        return ret;
    }

    private static boolean oppoHasNotchInScreen(Context context) {
        if (null != m__m && m__m.isRedirect(5)) {
            return (boolean) m__m.invocationDispatch(5, null, context);
        }
        if (context == null) {
            return false;
        }
        boolean ret = false;
        try {
            // The result is whether the package manager reports the named system feature; no
            // reflection is needed.
            ret = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
            LogUtils.i("oppo hasNotchInScreen:" + ret);
        } catch (Exception e) {
            LogUtils.e("oppo hasNotchInScreen Exception");
        }
        return ret;
    }

    private static boolean vivoHasNotchInScreen(Context context) {
        if (null != m__m && m__m.isRedirect(6)) {
            return (boolean) m__m.invocationDispatch(6, null, context);
        }
        if (context == null) {
            return false;
        }
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", int.class);
            // The static isFeatureSupport is called with the fixed int argument. A missing class
            // or method gives false.
            ret = (boolean) get.invoke(ftFeature, 0x00000020);
            LogUtils.i("vivo hasNotchInScreen:" + ret);
        } catch (ClassNotFoundException e) {
            LogUtils.e("vivo hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            LogUtils.e("vivo hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            LogUtils.e("vivo hasNotchInScreen Exception");
        }
        return ret;
    }

    private static boolean xiaomiHasNotchInScreen(Context context) {
        if (null != m__m && m__m.isRedirect(7)) {
            return (boolean) m__m.invocationDispatch(7, null, context);
        }
        if (context == null) {
            return false;
        }
        int ret = 0;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            Method getInt = SystemProperties.getMethod("getInt", String.class, int.class);
            // Reads the property through SystemProperties.getInt with default 0. A missing
            // property or failed reflection leaves 0, and only exactly 1 counts as a notch, e.g. 2
            // gives false.
            ret = (int) getInt.invoke(SystemProperties, "ro.miui.notch", 0);
            LogUtils.i("xiaomi hasNotchInScreen:" + ret);
        } catch (Exception e) {
            LogUtils.e("xiaomi hasNotchInScreen Exception");
        }
        return ret == 1;
    }
}
