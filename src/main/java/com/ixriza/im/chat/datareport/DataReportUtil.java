package com.ixriza.im.chat.datareport;

import com.ixriza.sdk.component.util.LogUtil;

/**
 * Analytics of the IM: each event is written to the SDK's logger.
 */
public class DataReportUtil {
    public static void reportUserSettingClick(String userId, int type, int value) {
        LogUtil.d("IMReport", "userSettingClick userId=" + userId + " type=" + type + " value=" + value);
    }
}
