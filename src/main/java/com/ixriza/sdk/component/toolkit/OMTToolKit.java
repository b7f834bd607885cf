package com.ixriza.sdk.component.toolkit;

import android.content.Context;

public class OMTToolKit {

    /**
     * Opens this app's page in the given market app (or any market when it is empty).
     */
    public static void goToGooglePlay(Context context, String marketPackageName) {
        DeviceUtil.openMarket(context, context.getPackageName(), marketPackageName);
    }
}
