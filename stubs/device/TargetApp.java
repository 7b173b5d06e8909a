/*
 * Stand-in for the other apps on the device that the vendor share SDKs hand a share to (those apps
 * can't be had here): whether one is installed, handing it the share intent, what the user does
 * there with it (share, cancel or fail: the console's `call device.TargetApp setNextAnswer cancel`)
 * and the answer it gives, delivered the way Android delivers an activity result.
 */
package device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Locale;

public final class TargetApp {
    private TargetApp() {
    }

    /** What the user does in the app with a share. */
    public enum Answer { SHARE, CANCEL, FAIL }

    private static Answer next = Answer.SHARE;

    /** The user's answer to the next share: "share" (the default), "cancel" or "fail". */
    public static void setNextAnswer(String answer) {
        next = Answer.valueOf(answer.trim().toUpperCase(Locale.ROOT));
    }

    /** The user's answer to the share at hand; the share after it is shared again. */
    public static Answer takeAnswer() {
        Answer answer = next;
        next = Answer.SHARE;
        return answer;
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
