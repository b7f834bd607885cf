/*
 * Keeps one shared list of game listeners and calls each, in the order added, on the notifying
 * thread with the event value.
 */
package com.ixriza.im.entry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the game's listeners of a user-switch event from the IM server.
 */
public class OnUserSwitchIMListenerManager {
    private static final OnUserSwitchIMListenerManager INSTANCE = new OnUserSwitchIMListenerManager();
    /**
     * Copy-on-write lets listeners be added during a notification while the running loop keeps its
     * snapshot; a listener added twice is called twice.
     */
    private final List<OneMTIMSDK.OnUserSwitchIMListener> listeners = new CopyOnWriteArrayList<>();

    public static OnUserSwitchIMListenerManager getOnUserSwtichIMListenerInstance() {
        return INSTANCE;
    }

    public void addOnUserSwitchListener(OneMTIMSDK.OnUserSwitchIMListener listener) {
        listeners.add(listener);
    }

    public void notifyOnUserSwitchListener(long event) {
        for (OneMTIMSDK.OnUserSwitchIMListener listener : listeners) {
            listener.onUserSwitch(event);
        }
    }
}
