/*
 * Unzips the patch at UpdaterManager's patch path into the config's patch dir, reporting the
 * start, and tracks the installed version code in the version prefs for isCover.
 */
package com.ixriza.sdk.component.updater.internal;

import android.content.Context;

import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.internal.model.UpdateConfig;
import com.ixriza.sdk.component.util.FileUtil;
import com.ixriza.sdk.component.util.SharedPrefUtil;

import java.io.File;

/**
 * The patch workflow on this device: version bookkeeping for cover installs, and the unzip of the
 * downloaded patch into the patch dir.
 */
class DefaultPatchTask extends BasePatchTask {

	DefaultPatchTask(UpdateConfig config) {
		super(config);
	}

	@Override
	public boolean isCover() {
		Context context = IxriZaUpdater.getContext();
		String installed = String.valueOf(Util.getAppVersionCode(context));
		SharedPrefUtil prefs = Util.versionPrefs(context);
		String saved = prefs.getString(Constants.KEY_APP_VERSION, null);
		// The installed version is saved on every call, so only the first call after a version
		// change returns true; a first run, with nothing saved, also returns true.
		prefs.putString(Constants.KEY_APP_VERSION, installed);
		return !installed.equals(saved);
	}

	@Override
	public void clearPatchFiles() {
		if (config.getUnzipPatchDir() != null) {
			FileUtil.deleteDir(new File(config.getUnzipPatchDir()));
		}
		// The unzipped dir goes first, then clearDownloadedPatch runs; a null patch dir skips only
		// the delete.
		clearDownloadedPatch();
	}

	@Override
	public void unCompressPatch() {
		report(IxriZaUpdater.RESULT_REPORT_UNCOMPRESS_PATCH_START);
		Util.unzipInBackground(UpdaterManager.getInstance().getPatchFilePath(), config.getUnzipPatchDir(), callbackProxy,
				IxriZaUpdater.RESULT_PROGRESS_UNCOMPRESS_PATCH, new Runnable() {
					@Override
					public void run() {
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
