/*
 * Runs one hot-patch update check from request to completion. startWorkflow reports a start, may
 * clear old patch files, then asks UpdateApiManager for UpdateInfo; the response is saved in
 * result and CacheManager, handed to the callback, and routed to a force update, a recommended
 * update, an "already latest" finish, or a patch. A patch whose cached file already matches size
 * and MD5 is unpacked at once; otherwise the user is prompted and downloadPatch fetches it, after
 * which the file is checked again before unCompressPatch. The state field records the last step so
 * retryOrResume can repeat it. callbackProxy and processor are used without null checks in most
 * notify paths, so both must be set before startWorkflow.
 */
package com.ixriza.sdk.component.updater.internal;

import android.text.TextUtils;

import com.ixriza.sdk.component.downloader.DownloadCallback;
import com.ixriza.sdk.component.downloader.DownloadException;
import com.ixriza.sdk.component.updater.InternalUpdateCallback;
import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.internal.http.PatchDownloadManager;
import com.ixriza.sdk.component.updater.internal.http.UpdateApiManager;
import com.ixriza.sdk.component.updater.internal.model.UpdateConfig;
import com.ixriza.sdk.component.updater.internal.model.UpdateInfo;
import com.ixriza.sdk.component.util.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class BasePatchTask implements PatchTask {

	/**
	 * Steps stored in state, each mapped by retryOrResume to the call that repeats it. The field
	 * starts at 0, which matches no case, so a retry before any step does nothing.
	 */
	private static final int STATE_REQUEST = 0x01;
	private static final int STATE_DOWNLOADING = 0x02;
	private static final int STATE_UNCOMPRESSING = 0x03;
	private static final int STATE_RECOMMEND_UPDATE = 0x04;
	private static final int STATE_SHOW_TIP = 0x05;


	/**
	 * Whole folder deleted by clearDownloadedPatch.
	 */
	protected String downloadedPatchFileDir;
	protected UpdateConfig config;
	protected InternalUpdateCallback callbackProxy;
	private TaskProcessor processor;
	private int state;
	/**
	 * Last UpdateInfo from the API, read by downloadPatch, isPatchValid and retryOrResume; null
	 * until the first response that parsed.
	 */
	protected UpdateInfo result;

	public BasePatchTask(UpdateConfig config) {
		this.config = config;
		// Patch downloads live under cacheDir/DOWNLOAD_DIR. IxriZaUpdater's context must already be
		// set when a task is built.
		downloadedPatchFileDir = IxriZaUpdater.getContext().getCacheDir().getAbsolutePath() + "/" + Constants.DOWNLOAD_DIR;
	}

	@Override
	public void registerCallback(InternalUpdateCallback callback) {
		this.callbackProxy  = callback;
	}

	@Override
	public void report(int code) {
		if(callbackProxy != null) callbackProxy.onReport(code);
	}

	@Override
	public void setProcessor(TaskProcessor processor){
		this.processor = processor;
	}


	public void setState(int action) {
		this.state = action;
	}

	@Override
	public final void startWorkflow() {
		report(IxriZaUpdater.RESULT_REPORT_CHECK_UPDATE_START);
		// Old patch files are cleared only when no cross-version file path is configured and
		// isCover returns true.
		if (TextUtils.isEmpty(config.getCrossVersionFilePath()) && isCover()){
			clearPatchFiles();
		}
		checkForUpdate();
	}

	@Override
	public boolean shouldForceUpdate(UpdateInfo result) {
		String gameVersion = config.getGameVersion();
		String mini = result.getMiniV();
		if (mini == null) return false;
		// Any difference forces an update, compared as strings and not ordered: with game version
		// "1.2", a miniV of "1.3" or "1.1" both return true; a null miniV never forces.
		return !TextUtils.equals(gameVersion, mini);
	}

	@Override
	public boolean hasRecommendUpdate(UpdateInfo result) {
		String gameVersion = config.getGameVersion();
		String tipsV = result.getTipsV();
		// True only when there is no patch data (null or empty), tipsV is set and it differs from
		// the game version; for example empty data, tipsV "2.0" and game "1.9" gives true.
		return (result.getData() == null || result.getData().isEmpty()) && tipsV != null && !TextUtils.equals(gameVersion, tipsV);
	}


	private void startUpdate(UpdateInfo result) {
		// Force update takes priority over a recommended update, and a patch is only looked at
		// when neither applies.
		if (shouldForceUpdate(result)) { //判断是否需要强制更新
			notifyForceUpdate();
		} else if (hasRecommendUpdate(result)) { //是否有推荐更新
			notifyRecommendUpdate();
		} else {
			checkPatch(result);//检查热更包是否有最新版本
		}
	}


	@Override
	public boolean isPatchLatest(UpdateInfo result) {
		// A missing result, missing data or empty URL all mean there is nothing to download, so
		// checkPatch finishes with needUnzip false.
		return result == null || result.getData() == null || TextUtils.isEmpty(result.getData().getUrl());
	}

	private void checkPatch(UpdateInfo result) {
		if (isPatchLatest(result)) {
			notifyComplete(false);//已经是最新版本
		} else {
			notifyHotUpdate();
			// A file left by an earlier download that already passes the size and MD5 check skips
			// the download prompt.
			if (!isPatchValid()) {
				notifyStartDownload(result);
			} else {
				doUnCompress();
			}
		}
	}

	private void notifyStartDownload(UpdateInfo result) {
		// From here a retry goes straight to downloadPatch.
		setState(STATE_SHOW_TIP);
		if (result.getData() != null) {
			String url = result.getData().getUrl();
			Map<String, Object> data = new HashMap<>(2);
			data.put(Constants.KEY_PATCH_TOTAL, result.getData().getSize());
			// The prompt data carries the expected size and the bytes already downloaded, looked
			// up by the cache key built from the URL with 0, 0, so a resumed download can show its
			// progress.
			data.put(Constants.KEY_PATCH_DOWNLOADED, CacheManager.getDownloadedProgress(UpdaterManager.getInstance().getCacheKeyGenerator().generateCacheKey(0, 0, url)));
			callbackProxy.onResult(IxriZaUpdater.RESULT_PROMPT_DOWNLOAD_PATCH, data);
			report(IxriZaUpdater.RESULT_REPORT_DOWNLOAD_PATCH_START);
		} else {
			notifyComplete(false);
		}
	}

	private void doUnCompress() {
		// Set before unpacking so a retry re-validates the file through
		// executeWhenDownloadComplete.
		setState(STATE_UNCOMPRESSING);
		// Clears stored progress and reports download OK even when the file came from an earlier
		// run.
		notifyDownloadComplete();
		unCompressPatch();
	}


	private void notifyForceUpdate() {
		callbackProxy.onResult(IxriZaUpdater.RESULT_PROMPT_FORCE_UPDATE, null);
		report(IxriZaUpdater.RESULT_REPORT_FORCE_UPDATE);
		// A force update ends the workflow with needUnzip false.
		notifyComplete(false);
	}

	private void notifyRecommendUpdate() {
		setState(STATE_RECOMMEND_UPDATE);
		callbackProxy.onResult(IxriZaUpdater.RESULT_PROMPT_RECOMMEND_UPDATE, null);
		report(IxriZaUpdater.RESULT_REPORT_RECOMMEND_UPDATE);
		// With a custom dialog the task finishes now; otherwise it stays in STATE_RECOMMEND_UPDATE
		// and retryOrResume finishes it.
		if(UpdaterManager.getInstance().getConfig().isUseCustomDialog())notifyComplete(false);
	}

	private void notifyHotUpdate() {
		report(IxriZaUpdater.RESULT_REPORT_HOT_UPDATE);
	}

	void notifyComplete(boolean needUnzip){
		// The processor is finished before the result code is posted.
		processor.finish();
		Map<String, Object> data = new HashMap<>(2);
		data.put(Constants.KEY_ACTION, IxriZaUpdater.ACTION_PATCH);
		data.put(Constants.KEY_PATCH_NEED_UNZIP, needUnzip);
		// Code 0 marks completion; the map tells the listener the action was a patch and whether
		// unpacking is needed.
		callbackProxy.onResult(0, data);
	}

	void notifyUnCompressComplete(){
		report(IxriZaUpdater.RESULT_REPORT_UNCOMPRESS_PATCH_OK);
	}

	void notifyUnCompressFailed(){
		callbackProxy.onResult(IxriZaUpdater.RESULT_PATCH_UNCOMPRESS_FAILED, null);
	}

	private void notifyApiRequestComplete() {
		callbackProxy.onUpdateInfo(result);
	}

	private void notifyApiRequestFailed() {
		callbackProxy.onResult(IxriZaUpdater.RESULT_REQUEST_API_FAILED, null);
		report(IxriZaUpdater.RESULT_REPORT_CHECK_UPDATE_FAIL);
	}

	private void notifyDownloadProgress(long downloadedSize, long totalSize) {
		callbackProxy.onProgress(IxriZaUpdater.RESULT_PROGRESS_DOWNLOAD_PATCH, downloadedSize, totalSize);
	}

	private void notifyDownloadComplete() {
		CacheManager.clearDownloadProgress();
		report(IxriZaUpdater.RESULT_REPORT_DOWNLOAD_PATCH_OK);
	}

	private void notifyStorageInsufficient() {
		callbackProxy.onResult(IxriZaUpdater.RESULT_INSUFFICIENT_STORAGE, null);
	}


	private void notifyDownloadFailed(Throwable throwable) {
		callbackProxy.onResult(IxriZaUpdater.RESULT_PATCH_REQUEST_FAILED, null);
		report(IxriZaUpdater.RESULT_REPORT_DOWNLOAD_PATCH_FAIL);
	}


	private void checkForUpdate() {
		// Lets retryOrResume resend the same request if this one fails.
		setState(STATE_REQUEST);
		UpdateApiManager.getInstance().checkUpdate(config.getUrls(), config.getGameVersion(), config.getGame(), config.getLang(), new UpdateApiManager.ResultCallback() {
			@Override
			public void onSuccess(String responseStr, Object resultObj) {
				// A response that parsed to null is handled like a network failure.
				if(resultObj != null){
					doOnNext((UpdateInfo)resultObj);
				} else {
					notifyApiRequestFailed();
				}
			}

			@Override
			public void onFailed() {
				notifyApiRequestFailed();
			}
		});
	}



	private boolean isWifi() {
		return TextUtils.equals(NetworkUtil.getNetworkType(IxriZaUpdater.getContext()), "wifi");
	}

	private void doOnNext(UpdateInfo resultObject) {
		// Saved first so the callback and later steps see the same result through CacheManager.
		saveResult(resultObject);
		notifyApiRequestComplete();
		startUpdate(resultObject);
	}

	private void saveResult(UpdateInfo resultObject) {
		result = resultObject;
		CacheManager.setResult(result);
		if (null != result && null != result.getData()) {
			// The expected size is only cached when patch data exists.
			CacheManager.saveTotalPatchSize(result.getData().getSize());
		}
	}

	@Override
	public void retryOrResume(){
		switch (state){
			case STATE_REQUEST:
				checkForUpdate();
				break;
			case STATE_DOWNLOADING:
				// Routing restarts from startUpdate with the saved result, so a file that became
				// valid skips the download and a missing one shows the prompt again.
				startUpdate(result);
				break;
			case STATE_UNCOMPRESSING:
				executeWhenDownloadComplete();
				break;
			case STATE_RECOMMEND_UPDATE:
				notifyComplete(false);
				break;
			case STATE_SHOW_TIP:
				downloadPatch();
				break;
		}
	}

	@Override
	public void downloadPatch() {
		setState(STATE_DOWNLOADING);
		report(IxriZaUpdater.RESULT_REPORT_DOWNLOAD_PATCH_START);
		// On too little space the method returns while still in STATE_DOWNLOADING, so a retry
		// reruns routing.
		if(!Util.hasEnoughSpace(result.getData().getSize())){
			notifyStorageInsufficient();
			return;
		}

		String url = result.getData().getUrl();
		String bUrl = result.getData().getbUrl();
		// Primary URL first, then the backup; empty entries are skipped, so the list holds zero to
		// two URLs.
		List<String> urls = new ArrayList<>(2);
		if (!TextUtils.isEmpty(url)) urls.add(url);
		if (!TextUtils.isEmpty(bUrl)) urls.add(bUrl);
		PatchDownloadManager.getInstance().downloadPatch(IxriZaUpdater.getContext(), urls, result.getData().getSize(), new DownloadCallback() {
					@Override
					public void onProgress(long totalSize, long downloadedSize) {
						// The downloader gives (total, downloaded); the order is swapped for
						// notifyDownloadProgress.
						notifyDownloadProgress(downloadedSize, totalSize);
					}

					@Override
					public void onSuccess() {
						// RESULT_REPORT_DOWNLOAD_PATCH_OK is reported once the file is checked, by notifyDownloadComplete.
						executeWhenDownloadComplete();
					}

					@Override
					public void onFailed(DownloadException e) {
						e.printStackTrace();
						notifyDownloadFailed(e);
					}
				});
	}


	private void executeWhenDownloadComplete() {
			if (isPatchValid()) {
				doUnCompress();
			} else {
				// On a mismatch the file is deleted and the state set so a retry goes back through
				// startUpdate, which finds no valid file and prompts for a fresh download.
				setState(STATE_DOWNLOADING);
				clearDownloadedPatch();
				callbackProxy.onResult(IxriZaUpdater.RESULT_PATCH_MD5_MISMATCH, null);
			}

	}


	protected void clearDownloadedPatch() {
		Util.deleteFileOrDir(new File(downloadedPatchFileDir));
	}


	@Override
	public boolean isPatchValid() {
		String filePath = UpdaterManager.getInstance().getPatchFilePath();
		long fileSize = Util.getFileSize(filePath);
		// Size is compared before hashing, so a partial file is rejected without computing its
		// MD5.
		if (null == result || null == result.getData() || fileSize != result.getData().getSize()) {
			return false;
		}

		String localMd5 = Util.getMd5(filePath);
		String remoteMd5 = result.getData().getMd5();
		return TextUtils.equals(localMd5, remoteMd5);
	}


}
