package com.ixriza.sdk.component.updater.internal.widget;

import android.util.SparseArray;

import com.ixriza.sdk.component.updater.R;

/**
 * Maps updater result codes to the string resources of the dialog that reports them.
 */
public class DocUtil {
    private static SparseArray<Resources> resMap = new SparseArray<>(15);

    static {
        // Codes 1001-1009 show one retry button; a negativeId of 0 makes UpdateDialog hide the
        // negative button.
        resMap.put(1001, new Resources(R.string.sdk_version_check_failed, R.string.sdk_version_btn_retry, 0));
        resMap.put(1002, new Resources(R.string.sdk_version_insufficient_storage, R.string.sdk_version_btn_retry, 0));
        resMap.put(1003, new Resources(R.string.sdk_version_download_failed, R.string.sdk_version_btn_retry, 0));
        resMap.put(1004, new Resources(R.string.sdk_version_download_failed, R.string.sdk_version_btn_retry, 0));
        resMap.put(1005, new Resources(R.string.sdk_version_download_failed, R.string.sdk_version_btn_retry, 0));
        resMap.put(1006, new Resources(R.string.sdk_version_check_failed, R.string.sdk_version_btn_retry, 0));
        resMap.put(1007, new Resources(R.string.sdk_version_download_failed, R.string.sdk_version_btn_retry, 0));
        resMap.put(1008, new Resources(R.string.sdk_version_download_failed, R.string.sdk_version_btn_retry, 0));
        resMap.put(1009, new Resources(R.string.sdk_version_download_failed, R.string.sdk_version_btn_retry, 0));
        // Codes 4000-4002 are prompts with two buttons, and each pairs with its own handler in
        // UpdateDialogFactory.
        resMap.put(4000, new Resources(R.string.sdk_version_download_patch_hint, R.string.sdk_version_btn_download,
                R.string.sdk_version_btn_exit));
        resMap.put(4001, new Resources(R.string.sdk_version_force_update, R.string.sdk_version_btn_download,
                R.string.sdk_version_btn_support));
        resMap.put(4002, new Resources(R.string.sdk_version_force_update, R.string.sdk_version_btn_download,
                R.string.sdk_version_btn_ignore));
    }

    /**
     * Returns null for any code not listed, and UpdateDialog then keeps the layout's own texts.
     */
    public static Resources getStringRes(int key) {
        return resMap.get(key);
    }

    /**
     * An id of 0 means "not used": no text for content, and a hidden button.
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
