package com.ixriza.sdk.component.util;

import android.util.Log;

/**
 * The SDK's logger. Messages without a tag go under "ixriza".
 */
public class LogUtil {
    private static final String TAG = "ixriza";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
