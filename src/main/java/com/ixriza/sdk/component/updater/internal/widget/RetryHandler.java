/*
 * Handles error dialogs, whose only visible button retries or resumes the update.
 */
package com.ixriza.sdk.component.updater.internal.widget;

import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.internal.widget.callback.DialogHandler;

class RetryHandler extends DialogHandler {
    @Override
    public void onPositiveClicked() {
        IxriZaUpdater.retryOrResume();
    }

    /**
     * Left empty because UpdateDialog hides the negative button whenever its handler is a
     * RetryHandler.
     */
    @Override
    public void onNegativeClicked() {
    }
}
