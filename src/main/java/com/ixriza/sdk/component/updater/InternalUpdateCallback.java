/*
 * Receives updater events: download or unzip progress, action results with a parameter map,
 * fetched update info, and report codes.
 */
package com.ixriza.sdk.component.updater;

import com.ixriza.sdk.component.updater.internal.model.UpdateInfo;

import java.util.Map;

public interface InternalUpdateCallback {

    void onProgress(int action, long cur, long total);

    void onResult(int action, Map<String, Object> params);

    void onUpdateInfo(UpdateInfo updateInfo);

    void onReport(int action);

}
