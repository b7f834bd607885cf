/*
 * Handles the recommended-update prompt, whose message comes from the cached update result rather
 * than from the resource table.
 */
package com.ixriza.sdk.component.updater.internal.widget;

import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.internal.CacheManager;
import com.ixriza.sdk.component.updater.internal.UpdaterManager;
import com.ixriza.sdk.component.updater.internal.widget.callback.DialogHandler;

class RecommendUpdateHandler extends DialogHandler {

    @Override
    public String getContent(DocUtil.Resources resources) {
        // Yields "" when nothing is cached, so the dialog shows an empty message instead of
        // failing.
        return CacheManager.getResult() == null ? "" : CacheManager.getResult().getContent();
    }

    @Override
    public void onPositiveClicked() {
        UpdaterManager.getInstance().report(IxriZaUpdater.RESULT_REPORT_CLICK_APPSTORE);
        IxriZaUpdater.skipToAppStore();
    }

    @Override
    public void onNegativeClicked() {
        // The ignore button resumes the update flow, and no click is reported.
        IxriZaUpdater.retryOrResume();
    }
}
