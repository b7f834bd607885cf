/*
 * Drives the patch-download prompt: it shows the hint with the patch sizes filled in. Its exit
 * button reports the click and quits, and its download button reports the click and resumes the
 * update.
 */
package com.ixriza.sdk.component.updater.internal.widget;

import android.text.TextUtils;

import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.R;
import com.ixriza.sdk.component.updater.internal.UpdaterManager;
import com.ixriza.sdk.component.updater.internal.widget.callback.DialogHandler;
import com.ixriza.sdk.component.util.StringUtil;

import java.util.Locale;

class DownloadHintHandler extends DialogHandler {

    private long total;
    private long downloaded;

    /**
     * Both sizes are stored as given and are divided by 1024 only when shown.
     */
    DownloadHintHandler(long total, long downloaded) {
        this.total = total;
        this.downloaded = downloaded;
    }

    @Override
    public String getContent(DocUtil.Resources resources) {
        // The resources argument is ignored; the hint id is fixed here.
        String hint = IxriZaUpdater.getContext().getString(R.string.sdk_version_download_patch_hint);
        if (!TextUtils.isEmpty(hint)) {
            // Locale.ENGLISH keeps a dot as the decimal separator. For example, total 1536 gives
            // "1.50" and downloaded 512 gives "0.50", passed to documentReplace in that order.
            return StringUtil.documentReplace(hint, String.format(Locale.ENGLISH, "%.2f", total * 1.0 / 1024.0),
                    String.format(Locale.ENGLISH, "%.2f", downloaded * 1.0 / 1024.0));
        }
        return "";
    }

    @Override
    public void onNegativeClicked() {
        // The report comes before exit so the click is recorded before the updater exits.
        UpdaterManager.getInstance().report(IxriZaUpdater.RESULT_REPORT_CLICK_EXIT);
        IxriZaUpdater.exit();
    }

    @Override
    public void onPositiveClicked() {
        UpdaterManager.getInstance().report(IxriZaUpdater.RESULT_REPORT_CLICK_DOWNLOAD);
        IxriZaUpdater.retryOrResume();
    }
}
