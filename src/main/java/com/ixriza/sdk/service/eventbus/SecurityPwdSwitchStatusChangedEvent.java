package com.ixriza.sdk.service.eventbus;

/**
 * Posted when the user's security password was turned on or off.
 */
public class SecurityPwdSwitchStatusChangedEvent {
    public final boolean enabled;

    public SecurityPwdSwitchStatusChangedEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
