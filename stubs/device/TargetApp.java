/*
 * Stand-in for the other apps on the device that the vendor share SDKs hand a share to (those apps
 * can't be had here): whether one is installed, handing it the share intent, and the answer it
 * gives once it has the share, delivered the way Android delivers an activity result.
 */
package device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public final class TargetApp {
    private TargetApp() {
    }

    /** The first of packages installed on the device, or null. */
    public static String installed(Context context, String... packages) {
        for (String pkg : packages) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }

    /** Hands the intent to its app. */
    public static void open(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Runs r on the main thread after what is queued there now. */
    public static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The app's answer to a share started for a result: activity.onActivityResult(requestCode, resultCode, data). */
    public static void answer(Activity activity, int requestCode, int resultCode, Intent data) {
        later(() -> {
            try {
                Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                method.setAccessible(true);
                method.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
