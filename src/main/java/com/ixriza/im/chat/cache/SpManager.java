/*
 * Reads and writes the IM's values in the private SharedPreferences file "ixriza_im", reached
 * through UIKit's application on every call. Int reads default to -1 and string reads to null, so
 * a stored -1 cannot be told apart from a missing key. putIntApply and putIntUserSetting write
 * asynchronously with apply, while putStringCommit writes synchronously on the calling thread.
 */
package com.ixriza.im.chat.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixriza.im.chat.UIKit;

/**
 * The IM's stored values (one SharedPreferences file). Missing ints read as -1.
 */
public class SpManager {
    private static final SpManager INSTANCE = new SpManager();
    private static final String FILE = "ixriza_im";

    public static SpManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        // Looked up on each call rather than held, so UIKit's application must be set before the
        // first use.
        return UIKit.getApplication().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public int getIntValue(String key) {
        return preferences().getInt(key, -1);
    }

    public String getValue(String key) {
        return preferences().getString(key, null);
    }

    public void putIntApply(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public void putStringCommit(String key, String value) {
        // commit writes to disk before returning. Its success flag is dropped here, so a failed
        // write goes unnoticed.
        preferences().edit().putString(key, value).commit();
    }

    /**
     * The user settings from the server config, under the keys UserSettingManager reads.
     */
    public void putIntUserSetting(int transaction, int voice, int vipLevel, int avatarTheme, int chatTheme) {
        // One editor writes all five values, so they land together. The voice value is stored
        // under "setting_audio".
        preferences().edit()
                .putInt("setting_transaction", transaction)
                .putInt("setting_audio", voice)
                .putInt("setting_vipLevel", vipLevel)
                .putInt("setting_vip_avatarTheme", avatarTheme)
                .putInt("setting_vip_chatTheme", chatTheme)
                .apply();
    }
}
