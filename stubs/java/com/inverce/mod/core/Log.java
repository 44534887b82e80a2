// Stand-in for the IM core library's Log: forwards to android.util.Log.
package com.inverce.mod.core;

import java.util.Locale;

public final class Log {
    private static final String TAG = "IM";

    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    /**
     * Logs under the library's tag; with arguments the message is a String.format pattern.
     */
    public static void w(String format, Object... args) {
        android.util.Log.w(TAG, args.length == 0 ? format : String.format(Locale.US, format, args));
    }
}
