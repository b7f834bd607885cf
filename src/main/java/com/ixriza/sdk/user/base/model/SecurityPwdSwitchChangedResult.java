package com.ixriza.sdk.user.base.model;

/**
 * The open or close security password flow has finished: the switch is now enabled or not.
 */
public class SecurityPwdSwitchChangedResult {
    public final boolean enabled;

    public SecurityPwdSwitchChangedResult(boolean enabled) {
        this.enabled = enabled;
    }
}
