package com.ixriza.im.chat.cache;

/**
 * The IM features the server config turns on: language channels and the blacklist.
 */
public class SwitchManager {
    private static final SwitchManager INSTANCE = new SwitchManager();
    private volatile boolean langChannelSwitch;
    private volatile boolean blackSwitch;

    public static SwitchManager getInstance() {
        return INSTANCE;
    }

    public void update(int langChannel, int blacklist) {
        langChannelSwitch = langChannel == 1;
        blackSwitch = blacklist == 1;
    }

    public boolean isLangChannelSwitch() {
        return langChannelSwitch;
    }

    public boolean blackSwitch() {
        return blackSwitch;
    }
}
