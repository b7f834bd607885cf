package com.ixriza.im.chat.ui.forbid;

/**
 * The user's mute (forbidden to speak) state.
 */
public class ForbidInstance {
    private static final ForbidInstance INSTANCE = new ForbidInstance();

    public static ForbidInstance getInstance() {
        return INSTANCE;
    }
}
