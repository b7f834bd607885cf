/*
 * Reads device facts for the SDK: memory in megabytes from the ActivityManager, screen density and
 * rotation from the context's resources and window, and model and OS release from Build. It also
 * launches a market details page for a package. Each method stands alone, except the used-memory
 * figure, which calls the total and available methods. Where a null context or a missing system
 * service is checked, the method returns 0 (or the unconverted dp) instead of throwing.
 */
package com.ixriza.sdk.component.toolkit;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

public class DeviceUtil {
    /**
     * get available memory size
     *
     * @param context
     * @return unit: M
     */
    static double getAvailableMemoryMb(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);

        // Bytes divided by 1024 twice gives megabytes as a double, e.g. 2147483648 bytes becomes
        // 2048.0.
        return memoryInfo.availMem / 1024.0 / 1024.0;
    }

    public static int dpToPx(Context ctx, int dp) {
        if (ctx == null) {
            // With no context there is no density, so the dp value comes back unchanged as pixels.
            return dp;
        }

        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating, e.g.
        // density 1.5 and 3 dp gives 4.5 + 0.5 = 5.0, so 5.
        return (int) (getDensity(ctx) * dp + 0.5);
    }

    static String getModel() {
        return Build.MODEL;
    }

    static void openMarket(Context context, String packageName, String marketPackageName) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                return;
            }

            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPackageName)) {
                // When a store package is given, the intent is pinned to that app instead of
                // letting the system choose a handler.
                intent.setPackage(marketPackageName);
            }
            // NEW_TASK lets the launch work from a non-Activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no app handling the market URI, is printed and swallowed, so
            // callers get no signal.
            e.printStackTrace();
        }
    }

    public static float getDensity(Context ctx) {
        return ctx != null ? ctx.getResources().getDisplayMetrics().density : 0.0F;
    }

    static String getPlatform() {
        return "android";
    }

    public static int getRotation(Context ctx) {
        if (ctx == null) {
            return 0;
        }

        WindowManager wmgr = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wmgr == null) {
            return 0;
        }

        Display display = wmgr.getDefaultDisplay();
        if (display == null) {
            return 0;
        }

        // The value is a Surface.ROTATION_* constant; the 0 fallbacks above are indistinguishable
        // from the natural orientation.
        return display.getRotation();
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * get total memory size
     *
     * @param context
     * @return unit: M
     */
    static double getTotalMemoryMb(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);

        return memoryInfo.totalMem / 1024.0 / 1024.0;
    }

    /**
     * get used memory size
     *
     * @param context
     * @return unit: M
     */
    static double getUsedMemoryMb(Context context) {
        // Total and available come from two separate getMemoryInfo snapshots; if the
        // ActivityManager is missing, both are 0 and so is the difference.
        return getTotalMemoryMb(context) - getAvailableMemoryMb(context);
    }
}
