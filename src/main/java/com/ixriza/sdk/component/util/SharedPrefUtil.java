/*
 * Wraps one private SharedPreferences file by name. Each write opens its own editor and commits
 * before returning.
 */
package com.ixriza.sdk.component.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file, written synchronously.
 */
public class SharedPrefUtil {
    private final SharedPreferences preferences;

    public SharedPrefUtil(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putLong(String key, long value) {
        // commit blocks until the value is written, so a read right after sees it.
        preferences.edit().putLong(key, value).commit();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
