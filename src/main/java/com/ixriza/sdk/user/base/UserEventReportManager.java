package com.ixriza.sdk.user.base;

import com.ixriza.sdk.component.util.LogUtil;

/**
 * Analytics of the user center: each event is written to the SDK's logger.
 */
public class UserEventReportManager {
    private static final UserEventReportManager INSTANCE = new UserEventReportManager();

    public static UserEventReportManager getInstance() {
        return INSTANCE;
    }

    public void logSecurityCodeClick(String from, String action) {
        LogUtil.d("UCReport", "securityCodeClick from=" + from + " action=" + action);
    }
}
