/*
 * Static entry point to the updater. init decrypts the bundled config, parses it with Gson, and
 * adds the OBB and patch unzip directories and a search-path list. It then hands the config and
 * the callback to the UpdaterManager singleton. Most other methods forward to that singleton or to
 * CacheManager. The static context stored by init is what skipToAppStore, openH5Support and the
 * OBB task's file lookups use. The integer constants are the codes passed through the callback.
 */
package com.ixriza.sdk.component.updater;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ixriza.sdk.component.toolkit.OMTToolKit;
import com.ixriza.sdk.component.updater.internal.CacheManager;
import com.ixriza.sdk.component.updater.internal.UpdateConfigUtil;
import com.ixriza.sdk.component.updater.internal.UpdaterManager;
import com.ixriza.sdk.component.updater.internal.model.UpdateConfig;
import com.ixriza.sdk.component.updater.internal.model.UpdateInfo;
import com.ixriza.sdk.component.util.AppUtil;
import com.ixriza.sdk.core.provider.SocialProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IxriZaUpdater {

    /* Task action */
    public static final int ACTION_OBB = 0x0001;
    /**
     * ACTION_* values tell which task a result belongs to; the OBB task puts ACTION_OBB under the
     * action key of its result map.
     */
    public static final int ACTION_PATCH = 0x0002;

    /*  Error code    */
    /* Task start failed */
    public static final int RESULT_UNKNOWN_ERROR = 1000;
    /**
     * The 1000-range codes are failures passed as the first argument of onResult. The 2000-range
     * goes to onProgress and the 3000-range to onReport.
     */
    public static final int RESULT_REQUEST_API_FAILED = 1001;

    /* Obb task failed */
    public static final int RESULT_INSUFFICIENT_STORAGE = 1002;
    public static final int RESULT_OBB_UNCOMPRESS_FAILED = 1003;
    public static final int RESULT_OBB_DOWNLOAD_FAILED = 1004;
    public static final int RESULT_OBB_CHECK_FAILED = 1005;

    /* Patch task failed */
    public static final int RESULT_PATCH_REQUEST_FAILED = 1006;
    public static final int RESULT_PATCH_SIZE_MISMATCH = 1007;
    public static final int RESULT_PATCH_MD5_MISMATCH = 1008;
    public static final int RESULT_PATCH_UNCOMPRESS_FAILED = 1009;

    /*  Progress update code  */
    public static final int RESULT_PROGRESS_DOWNLOAD_OBB = 2000;
    public static final int RESULT_PROGRESS_UNCOMPRESS_OBB = 2001;
    public static final int RESULT_PROGRESS_DOWNLOAD_PATCH = 2002;
    public static final int RESULT_PROGRESS_UNCOMPRESS_PATCH = 2003;

    /*  prompt code   */
    public static final int RESULT_PROMPT_DOWNLOAD_PATCH = 4000;
    public static final int RESULT_PROMPT_FORCE_UPDATE = 4001;
    public static final int RESULT_PROMPT_RECOMMEND_UPDATE = 4002;

    /*  report code   */
    public static final int RESULT_REPORT_DOWNLOAD_OBB_START = 3000;
    public static final int RESULT_REPORT_DOWNLOAD_OBB_OK = 3001;
    public static final int RESULT_REPORT_UNCOMPRESS_OBB_START = 3002;
    public static final int RESULT_REPORT_UNCOMPRESS_OBB_OK = 3003;
    public static final int RESULT_REPORT_CHECK_UPDATE_START = 3004;
    public static final int RESULT_REPORT_CHECK_UPDATE_FAIL = 3005;
    public static final int RESULT_REPORT_FORCE_UPDATE = 3006;
    public static final int RESULT_REPORT_RECOMMEND_UPDATE = 3007;
    public static final int RESULT_REPORT_HOT_UPDATE = 3008;
    public static final int RESULT_REPORT_CLICK_APPSTORE = 3009;
    public static final int RESULT_REPORT_CLICK_DOWNLOAD = 3010;
    public static final int RESULT_REPORT_CLICK_EXIT = 3011;
    public static final int RESULT_REPORT_DOWNLOAD_PATCH_START = 3012;
    public static final int RESULT_REPORT_DOWNLOAD_PATCH_OK = 3013;
    public static final int RESULT_REPORT_DOWNLOAD_PATCH_FAIL = 3014;
    public static final int RESULT_REPORT_UNCOMPRESS_PATCH_START = 3015;
    public static final int RESULT_REPORT_UNCOMPRESS_PATCH_OK = 3016;

    /**
     * Holds the Activity given to init. openH5Support casts it back to Activity, and the OBB task
     * reads it through getContext to build file names and paths.
     */
    public static Context context;

    /**
     * Only IOException from reading the config is rethrown, as IllegalArgumentException. Any other
     * failure, such as a config that is not an UpdateConfig, is printed and reported to the
     * callback as RESULT_UNKNOWN_ERROR.
     */
    public static void init(Activity activity, String obbPath, String patchPath, UpdateCallback callback) {
        try {
            context = activity;
            // Decrypted JSON text of the bundled config asset; a missing asset surfaces as the
            // IOException handled below.
            String configData = UpdateConfigUtil.decryptConfigFile(activity);
            Gson gson = new Gson();
            // A null result, as Gson gives for empty input, fails at the next line and lands in
            // the Throwable branch as RESULT_UNKNOWN_ERROR.
            UpdateConfig config = gson.fromJson(configData, UpdateConfig.class);
            config.setUnzipObbDir(obbPath);
            config.setUnzipPatchDir(patchPath);
            // Empty paths are skipped and the patch directory goes ahead of the OBB directory,
            // e.g. only an OBB path gives a one-entry list.
            List<String> searchPaths = new ArrayList<>();
            if (!TextUtils.isEmpty(patchPath)) {
                searchPaths.add(patchPath);
            }
            if (!TextUtils.isEmpty(obbPath)) {
                searchPaths.add(obbPath);
            }
            config.setSearchPath(searchPaths);
            // The manager keeps this config and callback; the forwarding methods below act on that
            // state.
            UpdaterManager.getInstance().init(config, callback);
        } catch (IOException e) {
            throw new IllegalArgumentException("please place the ixriza-update-config.json in the src/main/assets");
        } catch (Throwable e) {
            e.printStackTrace();
            if (callback != null) callback.onResult(RESULT_UNKNOWN_ERROR, null);
        }
    }

    /**
     * The caller's config is passed as is, without the unzip directories and search paths that
     * init fills in.
     */
    public static void updateConfig(UpdateConfig config) {
        UpdaterManager.getInstance().setConfig(config);
    }

    public static Context getContext() {
        return context;
    }

    public static void executeUpdateWorkflow(String uid) {
        UpdaterManager.getInstance().executeUpdateWorkflow(uid);
    }

    public static boolean checkOBB(Context context) {
        // Negates the manager's check, so true means no valid OBB file is present.
        return !UpdaterManager.getInstance().hasValidObbFile(context);
    }

    public static void checkAndDownloadOBB() {
        UpdaterManager.getInstance().executeObbWorkflow();
    }

    public static void retryOrResume() {
        UpdaterManager.getInstance().retryOrResume();
    }

    public static void skipToAppStore() {
        // Opens the store app with package com.android.vending for this context, then closes every
        // activity and exits through exit().
        OMTToolKit.goToGooglePlay(context, "com.android.vending");
        exit();
    }

    public static String getPatchFilePath() {
        return UpdaterManager.getInstance().getPatchFilePath();
    }

    public static String getObbFilePath() {
        return UpdaterManager.getInstance().getObbFilePath();
    }

    /**
     * 获取最新的更新信息
     */
    public static UpdateInfo getUpdateResult() {
        return CacheManager.getResult();
    }

    public static boolean renamePatchDir() {
        return UpdaterManager.getInstance().renamePatchDir();
    }

    public static void openH5Support() {
        // The cast holds when context was set by init, which only stores an Activity.
        SocialProvider.openFeedback((Activity) context, null);
    }

    public static void exit() {
        // Activities are closed first, then the process exits.
        AppUtil.closeAllActivities();
        AppUtil.exit();
    }
}
