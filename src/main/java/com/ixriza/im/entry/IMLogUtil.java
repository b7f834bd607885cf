package com.ixriza.im.entry;

import android.util.Log;

/**
 * The IM's logger; DEBUG adds the detailed connect logs.
 */
public class IMLogUtil {
    public static boolean DEBUG = false;

    public static void xlogD(String msg) {
        Log.d("OneMTIM", msg);
    }
}
