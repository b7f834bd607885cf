/*
 * Shared string constants for the updater: the preferences file and entry names, the keys of the
 * data maps given to InternalUpdateCallback.onResult, the download folder name under the cache
 * directory, and the event names in EventValue grouped into check, patch and OBB steps.
 */
package com.ixriza.sdk.component.updater.internal;

public class Constants {

    public static final String KEY_APP_VERSION = "version_cache";
    public static final String KEY_OBB_EXPORTED = "obb_exported";

    public static final String SP_UPDATE = "ixriza_update";
    /**
     * KEY_PATCH_TOTAL and KEY_PATCH_DOWNLOADED fill the download prompt map in
     * BasePatchTask.notifyStartDownload; KEY_ACTION and KEY_PATCH_NEED_UNZIP fill the completion
     * map in notifyComplete.
     */
    public static final String KEY_PATCH_TOTAL = "total";
    public static final String KEY_PATCH_DOWNLOADED = "downloaded";
    public static final String KEY_PATCH_NEED_UNZIP = "needUnzip";
    public static final String KEY_ACTION = "action";


    /**
     * BasePatchTask appends this to the cache directory, so renaming it changes where patches are
     * stored and deleted.
     */
    public static final String DOWNLOAD_DIR = "ixriza_download";

    public static class EventValue {
        public static final String EVENT_START_CHECK_UPDATE = "startCheckUpdate";
        public static final String EVENT_FORCE_UPDATE = "forceUpdate";
        public static final String EVENT_RECOMMEND_UPDATE = "recommendUpdate";
        public static final String EVENT_HOT_UPDATE = "hotUpdate";
        public static final String EVENT_GO_TO_APPSTORE = "gotoAppStore";
        public static final String EVENT_CLICK_DOWNLOAD_PATCH = "clickDownloadPatch";
        public static final String EVENT_START_DOWNLOAD_PATCH = "startDownloadPatch";
        public static final String EVENT_DOWNLOAD_PATCH_OK = "downloadPatchOk";
        public static final String EVENT_START_UNCOMPRESS_PATCH = "startUncompressPatch";
        public static final String EVENT_UNCOMPRESS_PATCH_OK = "uncompressPatchOk";


        public static final String EVENT_CHECK_UPDATE_FAIL = "checkUpdateFail";
        public static final String EVENT_DOWNLOAD_PATCH_FAIL = "downloadPatchFail";


        public static final String EVENT_START_DOWNLOAD_OBB = "startDownloadObb";
        public static final String EVENT_DOWNLOAD_OBB_OK = "downloadObbOk";
        public static final String EVENT_START_UNCOMPRESS_OBB = "startUncompressObb";
        public static final String EVENT_UNCOMPRESS_OBB_OK = "uncompressObbOk";
    }

}
