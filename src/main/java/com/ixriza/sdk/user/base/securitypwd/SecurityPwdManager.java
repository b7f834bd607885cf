package com.ixriza.sdk.user.base.securitypwd;

import com.ixriza.sdk.core.config.SDKConfigManager;

/**
 * The security password: the game supports it (SDK setting "security_pwd") and the user has
 * switched it on or not (set by the account module and the open/close flows).
 */
public class SecurityPwdManager {
    public static final String FEATURE = "security_pwd";
    private static final SecurityPwdManager INSTANCE = new SecurityPwdManager();
    private volatile boolean switchChecked;

    public static SecurityPwdManager getInstance() {
        return INSTANCE;
    }

    public boolean isSecurityPwdEnable() {
        return SDKConfigManager.isSupported(FEATURE);
    }

    public boolean isSecurityPwdSwitchChecked() {
        return switchChecked;
    }

    public void setSecurityPwdSwitchChecked(boolean checked) {
        switchChecked = checked;
    }

    public boolean isUserEnableSecurityPwd() {
        return isSecurityPwdEnable() && switchChecked;
    }
}
