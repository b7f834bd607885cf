/*
 * One process-wide instance holds the config and the callback proxy and acts as the TaskProcessor:
 * execute starts a task at once or queues it behind the running one, and each task's finish starts
 * the next. init must come first, since it creates the proxy that every task and report uses.
 */
package com.ixriza.sdk.component.updater.internal;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.vending.expansion.downloader.Helpers;
import com.ixriza.sdk.component.downloader.CacheKeyGenerator;
import com.ixriza.sdk.component.updater.InternalUpdateCallback;
import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.UpdateCallback;
import com.ixriza.sdk.component.updater.internal.model.UpdateConfig;
import com.ixriza.sdk.component.updater.internal.model.UpdateInfo;
import com.ixriza.sdk.component.util.AppUtil;
import com.ixriza.sdk.component.util.FileUtil;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Holds the config and the game's callback, and runs the updater's tasks one at a time.
 */
public class UpdaterManager implements TaskProcessor {
	private static volatile UpdaterManager mInstance;

	private UpdateConfig config;
	private InternalUpdateCallback callbackProxy;
	private String patchFilePath;
	private Task currentTask;
	private final Queue<Task> waitingTasks = new ArrayDeque<>();

	/**
	 * One key per file, whatever the range, so that key(0, 0, url) finds every range's record.
	 */
	private final CacheKeyGenerator cacheKeyGenerator = new CacheKeyGenerator() {
		@Override
		public String generateCacheKey(long start, long end, String url) {
			// Start and end are dropped, so every range of a URL maps to one key, the MD5 of the
			// URL.
			return com.ixriza.sdk.component.downloader.Util.INSTANCE.generateCacheKey(0, 0, url);
		}
	};

	public static UpdaterManager getInstance() {
		if (mInstance == null) {
			synchronized (UpdaterManager.class) {
				if (mInstance == null) {
					mInstance = new UpdaterManager();
				}
			}
		}
		return mInstance;
	}

	private UpdaterManager() {
	}

	public void init(UpdateConfig config, UpdateCallback callback) {
		this.config = config;
		this.callbackProxy = new UpdateCallbackProxy(callback);
		// IxriZaUpdater's context must be an Activity when init runs.
		AppUtil.register((Activity) IxriZaUpdater.getContext());
	}

	public UpdateConfig getConfig() {
		return config;
	}

	public void setConfig(UpdateConfig config) {
		this.config = config;
	}

	public void executeUpdateWorkflow(String uid) {
		((UpdateCallbackProxy) callbackProxy).setUid(uid);
		execute(new DefaultPatchTask(config));
	}

	public void executeObbWorkflow() {
		execute(new DefaultObbTask(config));
	}

	private void execute(Task task) {
		// The callback and processor are set before the task can be queued, so finish can start it
		// directly.
		task.registerCallback(callbackProxy);
		task.setProcessor(this);
		synchronized (this) {
			if (currentTask != null) {
				waitingTasks.add(task);
				return;
			}
			currentTask = task;
		}
		// The workflow starts outside the lock, so other threads calling execute or finish do not
		// wait on it. E.g. with a patch task running, an OBB task is queued and starts when the
		// patch task calls finish.
		task.startWorkflow();
	}

	@Override
	public void finish() {
		Task next;
		synchronized (this) {
			next = waitingTasks.poll();
			// With an empty queue currentTask becomes null, so the next execute starts at once.
			currentTask = next;
		}
		if (next != null) {
			next.startWorkflow();
		}
	}

	public void retryOrResume() {
		Task task;
		synchronized (this) {
			task = currentTask;
		}
		if (task != null) {
			// Only the running task is retried; queued tasks wait their turn.
			task.retryOrResume();
		}
	}

	public boolean hasValidObbFile(Context context) {
		return new DefaultObbTask(config).hasValidObbFile();
	}

	/**
	 * The patch file of the latest update answer, unless a download set another path.
	 */
	public String getPatchFilePath() {
		UpdateInfo result = CacheManager.getResult();
		if (patchFilePath == null && result != null && result.getData() != null && !TextUtils.isEmpty(result.getData().getUrl())) {
			// A path set through setPatchFilePath wins; otherwise the path is
			// cacheDir/DOWNLOAD_DIR/ plus the file name taken from the update answer's URL, or
			// null when there is no URL.
			return IxriZaUpdater.getContext().getCacheDir().getAbsolutePath() + "/" + Constants.DOWNLOAD_DIR + "/"
					+ Util.getFileNameFromUrl(result.getData().getUrl());
		}
		return patchFilePath;
	}

	public void setPatchFilePath(String patchFilePath) {
		this.patchFilePath = patchFilePath;
	}

	public String getObbFilePath() {
		Context context = IxriZaUpdater.getContext();
		return Helpers.generateSaveFileName(context, Util.getObbFileName(context));
	}

	/**
	 * Moves the cross-version patch dir into the patch dir, replacing it; false when there is none.
	 */
	public boolean renamePatchDir() {
		String crossVersionPath = config.getCrossVersionFilePath();
		String patchDir = config.getUnzipPatchDir();
		if (TextUtils.isEmpty(crossVersionPath) || patchDir == null || !new File(crossVersionPath).exists()) {
			return false;
		}
		File target = new File(patchDir);
		// The old patch dir is deleted before the rename, so a false from renameTo leaves the
		// patch dir gone and the cross-version dir in place.
		FileUtil.deleteDir(target);
		target.getParentFile().mkdirs();
		return new File(crossVersionPath).renameTo(target);
	}

	public CacheKeyGenerator getCacheKeyGenerator() {
		return cacheKeyGenerator;
	}

	public void report(int code) {
		if (callbackProxy != null) {
			// Before init there is no proxy, and reports are dropped.
			callbackProxy.onReport(code);
		}
	}
}
