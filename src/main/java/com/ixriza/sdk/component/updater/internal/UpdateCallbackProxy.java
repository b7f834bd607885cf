/*
 * Wraps the game's UpdateCallback for UpdaterManager's tasks: each call goes first to the game,
 * when there is one, then to the SDK's own handling. Results that are prompts or errors can open
 * the built-in dialog, and reports whose code is in EVENTS send a GET to that event's URL from the
 * config, tagged with the uid UpdaterManager sets before the update workflow.
 */
package com.ixriza.sdk.component.updater.internal;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixriza.sdk.component.updater.InternalUpdateCallback;
import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.UpdateCallback;
import com.ixriza.sdk.component.updater.internal.model.UpdateInfo;
import com.ixriza.sdk.component.updater.internal.widget.UpdateDialogFactory;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.util.ThreadPool;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Passes every call on to the game's callback. Without a custom dialog it also shows the update
 * dialog of each prompt and error; each report also calls the config's report URL of its event.
 */
class UpdateCallbackProxy implements InternalUpdateCallback {
	/**
	 * Maps result codes to report events; a code missing here still reaches the game but sends no
	 * report request.
	 */
	private static final SparseArray<String> EVENTS = new SparseArray<>();

	static {
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_DOWNLOAD_OBB_START, Constants.EventValue.EVENT_START_DOWNLOAD_OBB);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_DOWNLOAD_OBB_OK, Constants.EventValue.EVENT_DOWNLOAD_OBB_OK);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_UNCOMPRESS_OBB_START, Constants.EventValue.EVENT_START_UNCOMPRESS_OBB);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_UNCOMPRESS_OBB_OK, Constants.EventValue.EVENT_UNCOMPRESS_OBB_OK);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_CHECK_UPDATE_START, Constants.EventValue.EVENT_START_CHECK_UPDATE);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_CHECK_UPDATE_FAIL, Constants.EventValue.EVENT_CHECK_UPDATE_FAIL);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_FORCE_UPDATE, Constants.EventValue.EVENT_FORCE_UPDATE);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_RECOMMEND_UPDATE, Constants.EventValue.EVENT_RECOMMEND_UPDATE);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_HOT_UPDATE, Constants.EventValue.EVENT_HOT_UPDATE);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_CLICK_APPSTORE, Constants.EventValue.EVENT_GO_TO_APPSTORE);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_CLICK_DOWNLOAD, Constants.EventValue.EVENT_CLICK_DOWNLOAD_PATCH);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_DOWNLOAD_PATCH_START, Constants.EventValue.EVENT_START_DOWNLOAD_PATCH);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_DOWNLOAD_PATCH_OK, Constants.EventValue.EVENT_DOWNLOAD_PATCH_OK);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_DOWNLOAD_PATCH_FAIL, Constants.EventValue.EVENT_DOWNLOAD_PATCH_FAIL);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_UNCOMPRESS_PATCH_START, Constants.EventValue.EVENT_START_UNCOMPRESS_PATCH);
		EVENTS.put(IxriZaUpdater.RESULT_REPORT_UNCOMPRESS_PATCH_OK, Constants.EventValue.EVENT_UNCOMPRESS_PATCH_OK);
	}

	private static final OkHttpClient REPORT_CLIENT = new OkHttpClient();

	private final UpdateCallback origin;
	/**
	 * Set from executeUpdateWorkflow and read by report threads, hence volatile.
	 */
	private volatile String uid;

	/**
	 * Calls the report URL that the config gives for the event, with the player's uid.
	 */
	private final EventCallback reporter = new EventCallback() {
		@Override
		public void report(String eventValue) {
			// The config is read at report time, so a setConfig on UpdaterManager changes the URLs
			// for later reports. A missing map, a missing or empty entry, or a URL OkHttp cannot
			// parse sends nothing.
			Map<String, String> urls = UpdaterManager.getInstance().getConfig().getUpdateReport();
			String url = urls == null ? null : urls.get(eventValue);
			HttpUrl httpUrl = TextUtils.isEmpty(url) ? null : HttpUrl.parse(url);
			if (httpUrl == null) {
				return;
			}
			final Request request = new Request.Builder()
					.url(httpUrl.newBuilder().addQueryParameter("uid", uid).build()).build();
			// Each report runs on its own new thread, since execute() blocks; the response is
			// closed unread after its status code is logged, and a network failure is logged
			// without retry.
			ThreadPool.newNamedThread("UpdateReport", new Runnable() {
				@Override
				public void run() {
					try (Response ignored = REPORT_CLIENT.newCall(request).execute()) {
						LogUtil.d("report " + request.url() + ": " + ignored.code());
					} catch (IOException e) {
						LogUtil.e("report failed: " + request.url());
					}
				}
			}).start();
		}
	};

	UpdateCallbackProxy(UpdateCallback origin) {
		this.origin = origin;
	}

	void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public void onProgress(int action, long cur, long total) {
		// A null game callback only skips the game's calls; the dialogs and reports below still
		// happen.
		if (origin != null) origin.onProgress(action, cur, total);
	}

	@Override
	public void onResult(int action, Map<String, Object> params) {
		if (origin != null) origin.onResult(action, params);
		if (!UpdaterManager.getInstance().getConfig().isUseCustomDialog()
				&& (UpdaterUtil.isPrompt(action) || UpdaterUtil.isError(action))) {
			// The updater's context must be an Activity here; the dialog appears only when the
			// config does not ask for a custom dialog, and only after the game has heard the
			// result.
			UpdateDialogFactory.showDialog((Activity) IxriZaUpdater.getContext(), action, params);
		}
	}

	@Override
	public void onUpdateInfo(UpdateInfo updateInfo) {
		if (origin != null) origin.onUpdateInfo(updateInfo);
	}

	@Override
	public void onReport(int action) {
		if (origin != null) origin.onReport(action);
		// E.g. RESULT_REPORT_DOWNLOAD_PATCH_OK maps to EVENT_DOWNLOAD_PATCH_OK, whose URL in the
		// update-report map is then called.
		String event = EVENTS.get(action);
		if (event != null) {
			reporter.report(event);
		}
	}
}
