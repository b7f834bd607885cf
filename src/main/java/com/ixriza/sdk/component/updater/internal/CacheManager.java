/*
 * Keeps static updater state shared by all tasks in the process: the last UpdateInfo, the expected
 * patch size and download progress. Progress is written to the SP_UPDATE preferences store but
 * read back through FileDownloader by cache key.
 */
package com.ixriza.sdk.component.updater.internal;

import com.ixriza.sdk.component.downloader.FileDownloader;
import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.internal.model.UpdateInfo;
import com.ixriza.sdk.component.util.SharedPrefUtil;

/**
 * Process-wide static store. The static block reads IxriZaUpdater.context at class load, so that
 * context must be set before first use.
 */
public class CacheManager {
	private static SharedPrefUtil spUtil;
	/**
	 * Memory only: 0 until saveTotalPatchSize runs and lost when the process restarts.
	 */
	private static long totalPatchSize;
	private static UpdateInfo result;

	static {
		totalPatchSize = 0;
		spUtil = new SharedPrefUtil(IxriZaUpdater.context, Constants.SP_UPDATE);
	}

	public static UpdateInfo getResult() {
		return result;
	}

	public static void setResult(UpdateInfo res) {
		result = res;
	}

	static void clearDownloadProgress() {
		// Wipes every key in the SP_UPDATE store, not just one download's progress.
		spUtil.clear();
	}

	public static void saveDownloadProgress(String key, long downloadedSize) {
		spUtil.putLong(key, downloadedSize);
	}


	static long getDownloadedProgress(String key) {
		// Read from the downloader's own record for the key, not from spUtil.
		return FileDownloader.with(IxriZaUpdater.context).getDownloadedSize(key);
	}


	static void saveTotalPatchSize(long size) {
		totalPatchSize = size;
	}

	public static long getTotalPatchSize() {
		return totalPatchSize;
	}


}
