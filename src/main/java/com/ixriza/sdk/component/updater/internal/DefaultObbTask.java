/*
 * Unzips the Play expansion file into a dir and, on success, records the installed version code in
 * the version prefs; isObbDirLatest compares that record with the installed version code.
 */
package com.ixriza.sdk.component.updater.internal;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;
import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.internal.model.UpdateConfig;
import com.ixriza.sdk.component.util.FileUtil;

import java.io.File;

/**
 * The OBB workflow on this device: the unzipped OBB dir is current when it exists and was
 * unzipped for the installed version.
 */
class DefaultObbTask extends BaseObbTask {

	DefaultObbTask(UpdateConfig config) {
		super(config);
	}

	private static String installedVersion() {
		return String.valueOf(Util.getAppVersionCode(IxriZaUpdater.getContext()));
	}

	@Override
	public void clearObbDir() {
		if (config.getUnzipObbDir() != null) {
			FileUtil.deleteDir(new File(config.getUnzipObbDir()));
		}
	}

	@Override
	public boolean isObbDirLatest(String dir) {
		// E.g. installed 120 with saved "119", or with nothing saved, gives false, and the OBB
		// must be unzipped again; a missing dir also gives false.
		return dir != null && new File(dir).isDirectory() && installedVersion().equals(
				Util.versionPrefs(IxriZaUpdater.getContext()).getString(Constants.KEY_OBB_EXPORTED, null));
	}

	@Override
	public void unCompressObb(final String dir) {
		final Context context = IxriZaUpdater.getContext();
		Util.unzipInBackground(Helpers.generateSaveFileName(context, Util.getObbFileName(context)), dir, callbackProxy,
				IxriZaUpdater.RESULT_PROGRESS_UNCOMPRESS_OBB, new Runnable() {
					@Override
					public void run() {
						// The version is recorded before the completion callbacks, so a check made
						// from them already sees the dir as current; on failure nothing is
						// recorded.
						Util.versionPrefs(context).putString(Constants.KEY_OBB_EXPORTED, installedVersion());
						notifyUnCompressComplete();
						notifyComplete(true);
					}
				}, new Runnable() {
					@Override
					public void run() {
						notifyUnCompressFailed();
					}
				});
	}
}
