/*
 * Writes each xlog line to logcat under the tag OneMTIM and appends it, prefixed by epoch
 * milliseconds, to files/xlog/im.log, the dir FileUtils.exportLogsAndDbToSdcard copies;
 * synchronized so concurrent lines do not interleave in the file.
 */
package com.ixriza.im.entry;

import android.util.Log;

import com.ixriza.im.chat.UIKit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The IM's logger; DEBUG adds the detailed connect logs. xlog lines also go to files/xlog/im.log.
 */
public class IMLogUtil {
    public static boolean DEBUG = false;

    public static synchronized void xlogD(String msg) {
        Log.d("OneMTIM", msg);
        // Until UIKit has its application, lines reach logcat only.
        if (UIKit.getApplication() == null) {
            return;
        }
        File dir = new File(UIKit.getApplication().getFilesDir(), "xlog");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "im.log"), true)) {
            writer.write(System.currentTimeMillis() + " " + msg + "\n");
        } catch (IOException e) {
            Log.e("OneMTIM", "xlog: " + e);
        }
    }
}
