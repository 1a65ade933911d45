/*
 * Wraps android.util.Log behind one process-wide switch: every d, i, w and e overload forwards to
 * the platform logger with "X:" prefixed to the tag, but only while the static flag is true. The
 * flag can be set directly through enable, or derived from the app's version code so that odd
 * version codes log and even ones stay quiet.
 */
package com.elravik.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class LogX {
    private static final String TAG = LogX.class.getSimpleName();
    private static final String TAG_PREFIX = "X:";

    /**
     * Static and unsynchronized, so one setting applies to every caller in the process; it starts
     * true, so messages logged before any enable call are emitted.
     */
    private static boolean LOGGING_ENABLED = true;

    public static void enable(boolean enable) {
        LOGGING_ENABLED = enable;
        if (LOGGING_ENABLED) {
            d(TAG, "Logging enabled");
        } else {
            // Goes straight to the platform logger because d would drop the message once the flag
            // is false.
            android.util.Log.d(TAG, "Logging disabled");
        }
    }

    public static boolean isOddVersion(Context context) {
        String pkg = context.getPackageName();
        PackageManager manager = context.getPackageManager();
        // Stays 0 when the package manager is null or the name lookup fails, and 0 counts as even,
        // so those cases turn logging off in enableForOddVersions.
        int version = 0;
        try {
            if (manager != null) {
                PackageInfo packageInfo = manager.getPackageInfo(pkg, 0);
                version = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogX.w(TAG, e.toString(), e);
        }
        // Java's remainder keeps the sign, so a negative odd code gives -1 and counts as even; for
        // example 7 gives true and 8 gives false.
        return (version % 2) == 1;
    }

    public static void enableForOddVersions(Context context) {
        enable(isOddVersion(context));
    }

    public static void d(String tag, String msg) {
        if (LOGGING_ENABLED) {
            android.util.Log.d(TAG_PREFIX + tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable e) {
        if (LOGGING_ENABLED) {
            android.util.Log.d(TAG_PREFIX + tag, msg, e);
        }
    }

    public static void i(String tag, String msg) {
        if (LOGGING_ENABLED) {
            android.util.Log.i(TAG_PREFIX + tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable e) {
        if (LOGGING_ENABLED) {
            android.util.Log.i(TAG_PREFIX + tag, msg, e);
        }
    }

    public static void w(String tag, String msg) {
        if (LOGGING_ENABLED) {
            android.util.Log.w(TAG_PREFIX + tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable e) {
        if (LOGGING_ENABLED) {
            android.util.Log.w(TAG_PREFIX + tag, msg, e);
        }
    }

    public static void e(String tag, String msg) {
        if (LOGGING_ENABLED) {
            android.util.Log.e(TAG_PREFIX + tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable e) {
        if (LOGGING_ENABLED) {
            android.util.Log.e(TAG_PREFIX + tag, msg, e);
        }
    }
}
