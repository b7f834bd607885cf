package com.ixriza.sdk.component.updater.internal;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;
import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.internal.model.UpdateConfig;
import com.ixriza.sdk.component.util.FileUtil;
import com.ixriza.sdk.core.util.ThreadPool;

import java.io.File;
import java.io.IOException;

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
		return dir != null && new File(dir).isDirectory() && installedVersion().equals(
				Util.versionPrefs(IxriZaUpdater.getContext()).getString(Constants.KEY_OBB_EXPORTED, null));
	}

	@Override
	public void unCompressObb(final String dir) {
		final Context context = IxriZaUpdater.getContext();
		final String obbPath = Helpers.generateSaveFileName(context, Util.getObbFileName(context));
		ThreadPool.newNamedThread("ObbUnzip", new Runnable() {
			@Override
			public void run() {
				try {
					Util.unzip(obbPath, dir, new Util.ProgressListener() {
						@Override
						public void onProgress(long cur, long total) {
							callbackProxy.onProgress(IxriZaUpdater.RESULT_PROGRESS_UNCOMPRESS_OBB, cur, total);
						}
					});
				} catch (IOException | RuntimeException e) {
					e.printStackTrace();
					notifyUnCompressFailed();
					return;
				}
				Util.versionPrefs(context).putString(Constants.KEY_OBB_EXPORTED, installedVersion());
				notifyUnCompressComplete();
				notifyComplete(true);
			}
		}).start();
	}
}
