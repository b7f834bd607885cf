/*
 * Handles the force-update prompt: the positive button reports the click and sends the user to the
 * app store, and the negative button opens the feedback screen.
 */
package com.ixriza.sdk.component.updater.internal.widget;

import android.app.Activity;

import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.internal.UpdaterManager;
import com.ixriza.sdk.component.updater.internal.widget.callback.DialogHandler;
import com.ixriza.sdk.core.provider.SocialProvider;

class ForceUpdateHandler extends DialogHandler {

    @Override
    public void onPositiveClicked() {
        UpdaterManager.getInstance().report(IxriZaUpdater.RESULT_REPORT_CLICK_APPSTORE);
        // Unlike the negative button, this path is reported before leaving.
        IxriZaUpdater.skipToAppStore();
    }

    @Override
    public void onNegativeClicked() {
        // IxriZaUpdater.context must be an Activity here, or the cast throws ClassCastException.
        SocialProvider.openFeedback((Activity) IxriZaUpdater.context, null);
    }
}
