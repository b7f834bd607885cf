/*
 * Logs a throwable with its stack trace to logcat at error level.
 */
package com.ixriza.sdk.component.logger;

import android.util.Log;

public class IxriZaLogger {
    public static void logError(Throwable throwable) {
        Log.e("ixriza", "error", throwable);
    }
}
