/*
 * Maps updater result codes to the string resource ids an update dialog shows: a message, a
 * positive button label and an optional negative button label. The table is filled once in a
 * static block and only read afterwards. UpdateDialog looks up its code here, passes the entry to
 * its DialogHandler for the message text, and sets the button labels from the ids directly.
 */
package com.ixriza.sdk.component.updater.internal.widget;

import android.util.SparseArray;

import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.R;

public class DocUtil {
    /**
     * Twelve entries are put below, keyed by result code; SparseArray keeps the int keys unboxed.
     */
    private static SparseArray<Resources> resMap = new SparseArray<>(15);

    static {
        // Error codes get a retry label and a negativeId of 0, which UpdateDialog reads as "hide
        // the negative button".
        resMap.put(IxriZaUpdater.RESULT_REQUEST_API_FAILED, new Resources(R.string.sdk_version_check_failed, R.string.sdk_version_btn_retry, 0));
        resMap.put(IxriZaUpdater.RESULT_INSUFFICIENT_STORAGE, new Resources(R.string.sdk_version_insufficient_storage, R.string.sdk_version_btn_retry, 0));
        resMap.put(IxriZaUpdater.RESULT_OBB_UNCOMPRESS_FAILED, new Resources(R.string.sdk_version_download_failed, R.string.sdk_version_btn_retry, 0));
        resMap.put(IxriZaUpdater.RESULT_OBB_DOWNLOAD_FAILED, new Resources(R.string.sdk_version_download_failed, R.string.sdk_version_btn_retry, 0));
        resMap.put(IxriZaUpdater.RESULT_OBB_CHECK_FAILED, new Resources(R.string.sdk_version_download_failed, R.string.sdk_version_btn_retry, 0));
        resMap.put(IxriZaUpdater.RESULT_PATCH_REQUEST_FAILED, new Resources(R.string.sdk_version_check_failed, R.string.sdk_version_btn_retry, 0));
        resMap.put(IxriZaUpdater.RESULT_PATCH_SIZE_MISMATCH, new Resources(R.string.sdk_version_download_failed, R.string.sdk_version_btn_retry, 0));
        resMap.put(IxriZaUpdater.RESULT_PATCH_MD5_MISMATCH, new Resources(R.string.sdk_version_download_failed, R.string.sdk_version_btn_retry, 0));
        resMap.put(IxriZaUpdater.RESULT_PATCH_UNCOMPRESS_FAILED, new Resources(R.string.sdk_version_download_failed, R.string.sdk_version_btn_retry, 0));
        // The content id of this entry is not what the dialog shows: DownloadHintHandler loads the
        // same hint string itself so it can fill in the sizes.
        resMap.put(IxriZaUpdater.RESULT_PROMPT_DOWNLOAD_PATCH, new Resources(R.string.sdk_version_download_patch_hint, R.string.sdk_version_btn_download,
                R.string.sdk_version_btn_exit));
        resMap.put(IxriZaUpdater.RESULT_PROMPT_FORCE_UPDATE, new Resources(R.string.sdk_version_force_update, R.string.sdk_version_btn_download,
                R.string.sdk_version_btn_support));
        // Shares the force-update message id, but RecommendUpdateHandler replaces the message with
        // cached result content.
        resMap.put(IxriZaUpdater.RESULT_PROMPT_RECOMMEND_UPDATE, new Resources(R.string.sdk_version_force_update, R.string.sdk_version_btn_download,
                R.string.sdk_version_btn_ignore));
    }

    /**
     * Returns null for any code not put above; UpdateDialog then keeps the layout's default texts.
     */
    public static Resources getStringRes(int key) {
        return resMap.get(key);
    }

    /**
     * Readers compare each id with 0, so 0 means "no string".
     */
    public static class Resources {
        public int contentId;
        int positiveId;
        int negativeId;

        Resources(int contentId, int positiveId, int negativeId) {
            this.contentId = contentId;
            this.positiveId = positiveId;
            this.negativeId = negativeId;
        }
    }

}
