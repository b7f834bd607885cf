/*
 * Holds the user's chat preferences in memory as ints: auto-translation, audio autoplay, push, and
 * three VIP display toggles. A value of -1 means not loaded yet. Each getter lazily reads its
 * field from SpManager under a fixed key, falling back to a per-setting default when the stored
 * value is also negative. Setters fed from server config swap negative input for the default.
 * updateUserSetting applies a server UserSetting and persists it, setUpdateTypeStatus applies and
 * persists a local toggle and reports it, and updateVipSetting decodes a bitmask deciding which
 * VIP toggles the settings screen offers.
 */
package com.ixriza.im.chat.cache;

import com.ixriza.im.chat.datareport.DataReportUtil;
import com.ixriza.im.chat.net.api.result.ConfigResult;
import com.ixriza.im.chat.ui.user.Constants;
import com.ixriza.im.client.remote.ChatManager;

/**
 * 用户配置
 */
public class UserSettingManager {
    /**
     * Bit flags tested by updateVipSetting; each is a single distinct bit so they can be combined
     * in one int.
     */
    private static final int VIP_CHAT_BOX = 1;//vip会话框
    private static final int VIP_AVATAR = 2;//vip头像框
    private static final int VIP_LEVEL = 4;//vip等级
    public static final int AUTO_TRANSLATION_OFF = 0;//关
    public static final int AUTO_TRANSLATION_ON = 1;//开
    public static final int AUTO_TRANSLATION_HIDE = 2;//隐藏
    /**
     * Any negative value makes the getter reload from SpManager; once loaded or set, it stays
     * cached in memory.
     */
    private int mAutoTranslation = -1;//0:关闭 1:开启 2:隐藏
    private int mAutoPlayAudio = -1;//0:关闭 1:开启
    private int mPush = -1;//0:关闭 1:开启
    private int mVipNumber = -1;//0:不展示  1:展示
    private int mVipPortraitBox = -1;
    private int mVipChat = -1;
    private boolean showVipLevelSetting;
    private boolean showVipAvatarFrameSetting;
    private boolean showVipChatBoxSetting;


    /**
     * Fallbacks used when both the incoming and the stored value are negative: translation and
     * audio default off, push and the three VIP toggles default on.
     */
    private int defaultAutoTranslation = 0;
    private int defaultAutoPlayAudio = 0;
    private int defaultPush = 1;
    private int defaultVipNumber = 1;
    private int defaultVipPortraitBox = 1;
    private int defaultVipChat = 1;

    private UserSettingManager() {
    }

    /**
     * The holder class is loaded on the first getInstance call, which gives lazy, thread-safe
     * creation without locking.
     */
    private static final class SingletonHolder {
        private static final UserSettingManager INSTANCE = new UserSettingManager();
    }

    public static UserSettingManager getInstance() {
        return UserSettingManager.SingletonHolder.INSTANCE;
    }

    public void updateUserSetting(ConfigResult.UserSetting userSetting) {
        // A null setting leaves every cached value and the stored values unchanged.
        if (userSetting == null) {
            return;
        }
        setAutoTranslation(userSetting.transaction);
        setAutoPlayAudio(userSetting.voice);
        setPush(userSetting.push);
        setVipNumber(userSetting.vipLevel);
        setVipPortraitBox(userSetting.avatarTheme);
        setVipChat(userSetting.chatTheme);
        SpManager.getInstance().putIntUserSetting(userSetting.transaction, userSetting.voice, userSetting.vipLevel, userSetting.avatarTheme
                , userSetting.chatTheme);
    }

    /**
     * 0000 0001(1): 是否可以设置vip会话框关闭、开启  (1:可以 0:不可以)
     * 0000 0010(2): 是否可以设置vip头像框关闭、开启
     * 0000 0100(4): 是否可以设置vip等级  关闭、开启
     * @param configVip
     */
    public void updateVipSetting(int configVip) {
        // Example: configVip = 5 (binary 101) gives level shown, chat box shown, avatar frame
        // hidden.
        showVipLevelSetting = (configVip & VIP_LEVEL) == VIP_LEVEL;
        showVipAvatarFrameSetting = (configVip & VIP_AVATAR) == VIP_AVATAR;
        showVipChatBoxSetting = (configVip & VIP_CHAT_BOX) == VIP_CHAT_BOX;
    }

    public boolean isShowVipLevelSetting() {
        return showVipLevelSetting;
    }

    public boolean isShowVipAvatarFrameSetting() {
        return showVipAvatarFrameSetting;
    }

    public boolean isShowVipChatBoxSetting() {
        return showVipChatBoxSetting;
    }

    /**
     * 0:关闭 1:开启 2:隐藏
     * @param autoTrans
     */
    public void setAutoTranslation(int autoTrans) {
        // Replacing a negative with the default means the getter will not fall back to SpManager
        // afterwards.
        mAutoTranslation = autoTrans;
        if (mAutoTranslation < 0) mAutoTranslation = defaultAutoTranslation;
    }

    /**
     * 0:关闭 1:开启 2:隐藏
     * @return
     */
    public boolean isAutoTranslation() {
        // Example: field -1 and stored value -1 become 0, which returns false; a cached 2 (hide)
        // also returns false, since only 1 counts as on.
        if (mAutoTranslation < 0) {
            mAutoTranslation = SpManager.getInstance().getIntValue("setting_transaction");
            if (mAutoTranslation < 0) {
                mAutoTranslation = defaultAutoTranslation;
            }
        }
        return mAutoTranslation == AUTO_TRANSLATION_ON;
    }

    /**
     * 0:关闭 1:开启 2:隐藏
     * @return
     */
    public int getAutoTranslationSwitch() {
        // Uses the same lazy load as isAutoTranslation but returns the raw value, so callers can
        // tell hide (2) apart from off (0).
        if (mAutoTranslation < 0) {
            mAutoTranslation = SpManager.getInstance().getIntValue("setting_transaction");
            if (mAutoTranslation < 0) {
                mAutoTranslation = defaultAutoTranslation;
            }
        }
        return mAutoTranslation;
    }

    /**
     * 0:关闭 1:开启
     * @param autoPlay
     */
    public void setAutoPlayAudio(int autoPlay) {
        mAutoPlayAudio = autoPlay;
        if (mAutoPlayAudio < 0) mAutoPlayAudio = defaultAutoPlayAudio;
    }

    /**
     * 0:关闭 1:开启
     * @return
     */
    public boolean isAutoPlayAudio() {
        if (mAutoPlayAudio < 0) {
            mAutoPlayAudio = SpManager.getInstance().getIntValue("setting_audio");
            if (mAutoPlayAudio < 0) {
                mAutoPlayAudio = defaultAutoPlayAudio;
            }
        }
        // Any value other than 1, including unexpected ones, reads as off.
        return mAutoPlayAudio == 1;
    }

    /**
     * 0:关闭 1:开启
     * @param push
     */
    public void setPush(int push) {
        mPush = push;
        if (mPush < 0) mPush = defaultPush;
    }

    /**
     * 0:关闭 1:开启
     * @return
     */
    public boolean isPush() {
        // Because defaultPush is 1, a user with nothing stored and no server value gets push
        // enabled.
        if (mPush < 0) {
            mPush = SpManager.getInstance().getIntValue("setting_push");
            if (mPush < 0) {
                mPush = defaultPush;
            }
        }
        return mPush == 1;
    }

    public void setVipNumber(int number) {
        mVipNumber = number;
        if (mVipNumber < 0) mVipNumber = defaultVipNumber;
    }

    public boolean isVipNumber() {
        // Same lazy load, reading from the setting_vipLevel key with a default of shown.
        if (mVipNumber < 0) {
            mVipNumber = SpManager.getInstance().getIntValue("setting_vipLevel");
            if (mVipNumber < 0) {
                mVipNumber = defaultVipNumber;
            }
        }
        return mVipNumber == 1;
    }

    public void setVipChat(int vipChat) {
        mVipChat = vipChat;
        if (mVipChat < 0) mVipChat = defaultVipChat;
    }

    public boolean isVipChat() {
        // Reads the chat-theme key; the field name and key differ from the VIP_CHAT_BOX bit's
        // wording but refer to the same toggle in setUpdateTypeStatus.
        if (mVipChat < 0) {
            mVipChat = SpManager.getInstance().getIntValue("setting_vip_chatTheme");
            if (mVipChat < 0) {
                mVipChat = defaultVipChat;
            }
        }
        return mVipChat == 1;
    }

    public void setVipPortraitBox(int portraitBox) {
        mVipPortraitBox = portraitBox;
        if (mVipPortraitBox < 0) mVipPortraitBox = defaultVipPortraitBox;
    }

    public boolean isVipPortraitBox() {
        // Reads the avatar-theme key with a default of shown.
        if (mVipPortraitBox < 0) {
            mVipPortraitBox = SpManager.getInstance().getIntValue("setting_vip_avatarTheme");
            if (mVipPortraitBox < 0) {
                mVipPortraitBox = defaultVipPortraitBox;
            }
        }
        return mVipPortraitBox == 1;
    }

    /**
     * Maps a settings-screen toggle to its field and SpManager key, updating memory and storage
     * together so the getters and later launches agree.
     */
    public void setUpdateTypeStatus(int type, boolean isChecked) {
        switch (type) {
            case Constants.SETTINGS_AUTO_TRANSLATION:
                // A toggle can only store on or off; the hide state (2) comes only from server
                // config through setAutoTranslation.
                mAutoTranslation = isChecked ? AUTO_TRANSLATION_ON : AUTO_TRANSLATION_OFF;
                SpManager.getInstance().putIntApply("setting_transaction", isChecked ? AUTO_TRANSLATION_ON : AUTO_TRANSLATION_OFF);
                break;
            case Constants.SETTINGS_AUTO_PLAY_AUDIO:
                mAutoPlayAudio = isChecked ? 1 : 0;
                SpManager.getInstance().putIntApply("setting_audio", isChecked ? 1 : 0);
                break;
            case Constants.SETTINGS_NOTIFICATION:
                mPush = isChecked ? 1 : 0;
                SpManager.getInstance().putIntApply("setting_push", isChecked ? 1 : 0);
                break;
            case Constants.SETTINGS_SHOW_VIP_LEVEL:
                mVipNumber = isChecked ? 1 : 0;
                SpManager.getInstance().putIntApply("setting_vipLevel", isChecked ? 1 : 0);
                break;
            case Constants.SETTINGS_SHOW_VIP_AVATAR:
                mVipPortraitBox = isChecked ? 1 : 0;
                SpManager.getInstance().putIntApply("setting_vip_avatarTheme", isChecked ? 1 : 0);
                break;
            case Constants.SETTINGS_SHOW_VIP_BOX:
                mVipChat = isChecked ? 1 : 0;
                SpManager.getInstance().putIntApply("setting_vip_chatTheme", isChecked ? 1 : 0);
                break;
        }
        //上报数据
        DataReportUtil.reportUserSettingClick(ChatManager.Instance().getUserId(), type, isChecked ? 1 : 0);
    }
}
