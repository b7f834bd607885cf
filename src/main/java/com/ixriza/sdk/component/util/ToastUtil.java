/*
 * Shows short toasts from any thread by posting the work to a Handler on the main looper.
 */
package com.ixriza.sdk.component.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Shows the text briefly; callable from any thread.
     */
    public static void showToastShort(final Context context, final String text) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread. The application context is used so the toast does
                // not hold on to a possibly finished activity.
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
