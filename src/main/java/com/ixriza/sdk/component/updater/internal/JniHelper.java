/*
 * Loads the native updater library when the class loads and gives native code a static bridge to
 * Android. init runs once an Activity is available as IxriZaUpdater.context: it passes the APK
 * path, the context and the AssetManager to native code and keeps the activity for later calls.
 * The other static methods expose app and device details, an activity-visible flag driven by
 * onResume and onPause, URL opening, process exit and typed access to one private preferences
 * file. Methods that use sActivity need init to have succeeded first.
 */
package com.ixriza.sdk.component.updater.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.util.LogUtil;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class JniHelper {

    /**
     * Every typed get and set below uses this one file in MODE_PRIVATE.
     */
    private static final String PREFS_NAME = "IxrizaPrefsFile";
    private static String sFileDirectory;
    private static String sPackageName;
    private static AssetManager sAssetManager;

    static {
        LogUtil.e("updater", "load library updater");
        // Runs before any native method can be called; if the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError at first use of this class.
        System.loadLibrary("updater");
    }

    private static Activity sActivity = null;
    /**
     * LinkedHashSet keeps listeners in the order added and ignores a repeated add; the getter
     * returns this same set, not a copy.
     */
    private static Set<PreferenceManager.OnActivityResultListener> onActivityResultListeners = new LinkedHashSet<>();
    private static boolean sActivityVisible;
    /**
     * Set only after an Activity context was handled, so init with a non-Activity context changes
     * nothing and can be called again later.
     */
    private static boolean sInited = false;

    public static native void nativeSetApkPath(final String apkPath);

    public static native void nativeSetContext(final Context context, final AssetManager assetManager);

    public static void init() {
        if (!sInited) {
            if (IxriZaUpdater.context instanceof Activity) {
                Activity context = (Activity) IxriZaUpdater.context;
                ApplicationInfo appInfo = context.getApplicationInfo();
                sPackageName = appInfo.packageName;
                sFileDirectory = context.getFilesDir().getAbsolutePath();
                LogUtil.e("JniHelper", "nativeSetApkPath");
                // The two native calls are wrapped separately, so an exception from the first
                // still lets the context and AssetManager reach native code.
                try {
                    nativeSetApkPath(appInfo.sourceDir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sAssetManager = context.getAssets();
                try {
                    nativeSetContext(context, sAssetManager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The activity is stored and init marked done only after both native calls were
                // attempted.
                sActivity = context;
                sInited = true;
            }
        }
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void addOnActivityResultListener(PreferenceManager.OnActivityResultListener onActivityResultListener) {
        onActivityResultListeners.add(onActivityResultListener);
    }

    public static Set<PreferenceManager.OnActivityResultListener> getOnActivityResultListeners() {
        return onActivityResultListeners;
    }

    public static boolean isActivityVisible() {
        return sActivityVisible;
    }

    public static String getPackageName() {
        return sPackageName;
    }

    public static String getWritablePath() {
        return sFileDirectory;
    }

    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static AssetManager getAssetManager() {
        return sAssetManager;
    }

    public static boolean openURL(String url) {
        boolean ret = false;
        // Returns true only if startActivity did not throw; a null sActivity or no app able to
        // open the URI gives false.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            sActivity.startActivity(i);
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    public static void onResume() {
        sActivityVisible = true;
    }

    public static void onPause() {
        sActivityVisible = false;
    }

    public static void terminateProcess() {
        // Ends the app's own process at once, with no further lifecycle callbacks.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static int getDPI() {
        if (sActivity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = sActivity.getWindowManager();
            if (wm != null) {
                Display d = wm.getDefaultDisplay();
                if (d != null) {
                    d.getMetrics(metrics);
                    // DENSITY_DEFAULT is 160, so a density of 2.0 gives 320. The method returns -1
                    // when there is no activity, window manager or display.
                    return (int) (DisplayMetrics.DENSITY_DEFAULT * metrics.density);
                }
            }
        }

        return -1;
    }

    /*
     * get preference value by key.
     * return the default value if not found. return bool/int/float/string value
     * according to the key
     */
    public static boolean getBoolForKey(String key, boolean defaultValue) {
        // All accessors share the PREFS_NAME file.
        SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getBoolean(key, defaultValue);
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getInt(key, defaultValue);
    }

    public static float getFloatForKey(String key, float defaultValue) {
        SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getFloat(key, defaultValue);
    }

    public static double getDoubleForKey(String key, double defaultValue) {
        SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Doubles are kept as floats, so 0.1 reads back as 0.10000000149011612; a key written by a
        // different typed setter makes getFloat throw ClassCastException.
        return settings.getFloat(key, (float) defaultValue);
    }

    public static String getStringForKey(String key, String defaultValue) {
        SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getString(key, defaultValue);
    }

    /*
     * set values to preference. set bool/int/float/string value to preference
     */
    public static void setBoolForKey(String key, boolean value) {
        SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }

    public static void setIntegerForKey(String key, int value) {
        SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(key, value);
        editor.commit();
    }

    public static void setFloatForKey(String key, float value) {
        SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putFloat(key, value);
        editor.commit();
    }

    public static void setDoubleForKey(String key, double value) {
        SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Narrowed to float so getDoubleForKey can read it back with getFloat.
        editor.putFloat(key, (float) value);
        editor.commit();
    }

    public static void setStringForKey(String key, String value) {
        SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(key, value);
        editor.commit();
    }

}
