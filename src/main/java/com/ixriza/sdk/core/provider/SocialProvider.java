/*
 * Forwards a feedback request to the SocialActionProviderService that ARouterUtil finds, and only
 * logs an error when none is registered.
 */
package com.ixriza.sdk.core.provider;

import android.app.Activity;
import android.os.Bundle;

import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.service.provider.ARouterUtil;
import com.ixriza.sdk.service.provider.SocialActionProviderService;

public class SocialProvider {

    /**
     * Opens the help desk's feedback page; logs when no help desk is registered.
     */
    public static void openFeedback(Activity activity, Bundle extras) {
        // The lookup repeats on every call, and each time ARouterUtil runs a fresh ServiceLoader
        // scan.
        SocialActionProviderService service = ARouterUtil.navigation(SocialActionProviderService.class);
        if (service == null) {
            LogUtil.e("no SocialActionProviderService registered");
            return;
        }
        service.openFeedback(activity, extras);
    }
}
