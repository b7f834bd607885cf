/*
 * Lazy singleton that starts the expansion-file download for the current activity and relays the
 * library's events to one ObbCallback. download builds a PendingIntent that reopens the activity
 * from the download notification, asks the library to start GoogleObbDownloaderService and, when a
 * download is started, connects a client stub; otherwise it reports success at once. The library
 * then calls onServiceConnected, onDownloadStateChanged and onDownloadProgress, which turn states
 * into failure, a retry dialog, a Wi-Fi request or success. IxriZaUpdater.getContext() must be an
 * Activity, since it is cast without a check.
 */
package com.ixriza.sdk.component.updater.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.internal.widget.UpdateDialog;
import com.ixriza.sdk.component.updater.internal.widget.UpdateDialogFactory;
import com.ixriza.sdk.component.util.LogUtil;

public class ObbDownloader implements IDownloaderClient {


	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;
	private ObbCallback callback;
	private UpdateDialog updateDialog;

	private volatile static ObbDownloader mInstance;

	/**
	 * Double-checked locking on a volatile field, so another thread never sees a half-built
	 * instance.
	 */
	public static ObbDownloader getInstance() {
		if (mInstance == null) {
			synchronized (ObbDownloader.class) {
				if (mInstance == null) {
					mInstance = new ObbDownloader();
				}
			}
		}
		return mInstance;
	}

	private ObbDownloader() {
	}


	void download(ObbCallback callback) {
		LogUtil.e("download obbbbbbb");
		// Replaces any earlier callback, so a previous caller gets no further events.
		this.callback = callback;
		try {

			Activity activity = (Activity) IxriZaUpdater.getContext();
			Intent launchIntent = activity.getIntent();
			Intent intent = new Intent(activity, activity.getClass());
			// NEW_TASK with CLEAR_TOP and the copied launch action and categories let a tap on the
			// notification return to the running activity instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction(launchIntent.getAction());
			if (launchIntent.getCategories() != null) {
				for (String category : launchIntent.getCategories()) {
					intent.addCategory(category);
				}
			}

			// Build PendingIntent used to open this activity when user
			// taps the notification.
			PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Request to start the download
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(activity, pendingIntent, GoogleObbDownloaderService.class);
			// A nonzero result means the service was started and events must be received through
			// the stub; zero is treated as nothing to download and reported as success.
			if (startResult != 0) {
				LogUtil.d("ixriza", "downloadObbFile: ");
				mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GoogleObbDownloaderService.class);
				mDownloaderClientStub.connect(activity);
			} else if(callback != null){
				callback.onSuccess();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			callback.onFailed();
		}

	}

	@Override
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Registers the stub's messenger with the service so state and progress messages reach
		// this object; relies on the stub created in download.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		String stateStr = "obb状态：" + newState;
		LogUtil.e(stateStr);
		switch (newState){
			// States 15 to 19 are treated as failures; the callback is kept, so later events still
			// reach it.
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				if(callback != null) callback.onFailed();
				break;
			case 6:
				if(IxriZaUpdater.getContext() != null) {
					// At most one retry dialog at a time: a new one is built only when none exists
					// or the old one is hidden.
					if(updateDialog == null || !updateDialog.isShowing()){
						updateDialog = UpdateDialogFactory.createRetryDialog((Activity) IxriZaUpdater.getContext(), IxriZaUpdater.RESULT_OBB_DOWNLOAD_FAILED);
						updateDialog.show();
					}
				}
				break;
			case 8:
				if(callback != null) callback.onWifiRequired();
				break;
			case 5:
				LogUtil.e("obb下载完成");
				// The callback is cleared after success so a repeated state 5 does not report
				// success twice.
				if(callback != null) {
					callback.onSuccess();
					callback = null;
				}
				break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		if(progress != null && callback != null) {
			// Progress means the download is running again, so a showing retry dialog is
			// dismissed.
			if(updateDialog != null && updateDialog.isShowing()){
				updateDialog.dismiss();
				updateDialog = null;
			}
			// Passed as (total, current) to match ObbCallback.onProgress.
			callback.onProgress(progress.mOverallTotal, progress.mOverallProgress);
		}
	}

	interface ObbCallback {
		void onSuccess();

		void onProgress(long total,long current);

		void onFailed();

		void onWifiRequired();
	}
}
