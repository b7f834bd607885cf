/*
 * Turns an updater result code into a shown dialog. showDialog posts to the main thread, so
 * callers may use any thread. Prompt codes get a handler chosen by code, error codes get a retry
 * dialog, and any other code shows nothing.
 */
package com.ixriza.sdk.component.updater.internal.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.internal.Constants;
import com.ixriza.sdk.component.updater.internal.UpdaterUtil;
import com.ixriza.sdk.core.widget.dialog.BaseDialog;

import java.util.Map;

public class UpdateDialogFactory {
    public static final int ACTION_SHOW_TIP = 10;

    public static final int TYPE_RESUME = 1;
    public static final int TYPE_RETRY = 2;
    public static final int TYPE_GOTO_APPSTORE = 3;

    /**
     * Bound to the main looper, so the dialog is built and shown on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void showDialog(final Activity activity, final int resultCode, final Map<String, Object> extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 更新提示
                if (UpdaterUtil.isPrompt(resultCode)) {
                    UpdateDialog updateDialog = null;
                    switch (resultCode) {
                        case IxriZaUpdater.RESULT_PROMPT_DOWNLOAD_PATCH:
                            // The sizes default to 0 and are passed on as they stand.
                            long total = 0, downloaded = 0;

                            try {
                                if (extra != null) {
                                    // A missing key unboxes null and throws, which is swallowed.
                                    // If only the downloaded key is missing, total keeps its value
                                    // and downloaded stays 0.
                                    total = (Long) extra.get(Constants.KEY_PATCH_TOTAL);
                                    downloaded = (Long) extra.get(Constants.KEY_PATCH_DOWNLOADED);
                                }

                            } catch (Exception ignored) {
                            }

                            updateDialog = new UpdateDialog(activity, resultCode, new DownloadHintHandler(total, downloaded));
                            break;
                        case IxriZaUpdater.RESULT_PROMPT_FORCE_UPDATE:
                            // 强制升级
                            updateDialog = new UpdateDialog(activity, resultCode, new ForceUpdateHandler());
                            break;
                        case IxriZaUpdater.RESULT_PROMPT_RECOMMEND_UPDATE:
                            // 建议升级
                            updateDialog = new UpdateDialog(activity, resultCode, new RecommendUpdateHandler());
                            break;
                        // An unmatched prompt code leaves updateDialog null, and the null check in
                        // showDialog then skips it.
                        default:
                    }

                    showDialog(updateDialog);
                } else if (UpdaterUtil.isError(resultCode)) {
                    // 更新失败
                    showDialog(createRetryDialog(activity, resultCode));
                }
            }
        });
    }

    /**
     * Only builds the dialog; the caller must show it.
     */
    public static UpdateDialog createRetryDialog(Activity activity, int status) {
        // Also used above for every error code.
        return new UpdateDialog(activity, status, new RetryHandler());
    }

    /**
     * Treats null as "nothing to show".
     */
    private static void showDialog(BaseDialog dialog) {
        if (dialog != null) {
            dialog.show();
        }
    }
}
