package com.ixriza.im.chat.net.api.result;

/**
 * The IM config of the app and user: the user's settings, the vip flags (see
 * UserSettingManager.updateVipSetting) and the feature switches (1 on).
 */
public class ConfigResult {
    public UserSetting userSetting;
    public int vip;
    public int langChannel;
    public int blacklist;

    /**
     * Each value 0 off, 1 on; transaction may be 2, hidden. -1 when the server has none.
     */
    public static class UserSetting {
        public int transaction = -1;
        public int voice = -1;
        public int push = -1;
        public int vipLevel = -1;
        public int avatarTheme = -1;
        public int chatTheme = -1;
    }
}
