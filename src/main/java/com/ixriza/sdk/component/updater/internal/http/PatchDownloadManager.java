/*
 * Downloads a patch file in two steps: it first asks UpdateApiManager to probe the candidate URLs
 * and keeps the first one that answers, then hands that URL to FileDownloader, which saves the
 * file into the app cache. The save path is stored in UpdaterManager before the transfer starts.
 * Every progress, success and failure event is passed unchanged to the caller's DownloadCallback.
 * One lazily created instance holds the fixed download settings.
 */
package com.ixriza.sdk.component.updater.internal.http;

import android.content.Context;

import com.ixriza.sdk.component.downloader.DownloadCallback;
import com.ixriza.sdk.component.downloader.DownloadException;
import com.ixriza.sdk.component.downloader.FileDownloader;
import com.ixriza.sdk.component.updater.internal.UpdaterManager;
import com.ixriza.sdk.component.updater.internal.Util;
import com.ixriza.sdk.component.util.LogUtil;

import java.util.List;

public class PatchDownloadManager {
    /**
     * One more than twice the core count, so a 4-core device gets 4 * 2 + 1 = 9 download threads.
     */
    private int threadCount = Runtime.getRuntime().availableProcessors() * 2 + 1;
    /**
     * 1024 * 1024 = 1 048 576 bytes, given to FileDownloader as its multi-thread threshold.
     */
    private long minDownloadSegment = 1 * 1024 * 1024;
    /**
     * The same value is used for both the connect timeout and the read timeout.
     */
    private long timeOut = 10 * 1000;

    /**
     * Volatile so that the double-checked lock in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile PatchDownloadManager mInstance;

    private PatchDownloadManager() {
    }

    public static PatchDownloadManager getInstance() {
        if (mInstance == null) {
            synchronized (PatchDownloadManager.class) {
                if (mInstance == null) {
                    mInstance = new PatchDownloadManager();
                }
            }
        }
        return mInstance;
    }

    public void downloadPatch(final Context context, List<String> patchUrls, final long downloadSize, final DownloadCallback downloadCallback) {
        UpdateApiManager.getInstance().chooseDownloadUrl(patchUrls, new UpdateApiManager.ResultCallback() {
            @Override
            public void onSuccess(String url, Object result) {
                startDownload(context, url, downloadSize, downloadCallback);
            }

            @Override
            public void onFailed() {
                // Reached only after every probed URL has failed.
                downloadCallback.onFailed(new DownloadException(DownloadException.Companion.getRESULT_DOWNLOAD_FAILED(), "url is not accessible"));
            }
        });
    }


    private void startDownload(Context context, String downloadUrl, long downloadSize, final DownloadCallback downloadCallback) {
        final String fileName = Util.getFileNameFromUrl(downloadUrl);
        LogUtil.d("ixriza", "startDownload: " + fileName);
        // The file goes to <cacheDir>/ixriza_download/<fileName>, so two URLs that end in the same
        // file name share one path.
        String savePath = context.getCacheDir().getAbsolutePath() + "/ixriza_download/" + fileName;
        // The path is recorded before the download starts, so it is set even if the download later
        // fails.
        UpdaterManager.getInstance().setPatchFilePath(savePath);
        FileDownloader.with(context).url(downloadUrl).savePath(savePath)
                .connectTimeout(timeOut)
                .readTimeout(timeOut)
                .cacheKeyGenerator(UpdaterManager.getInstance().getCacheKeyGenerator())
                .multiThreadThreshold(minDownloadSegment)
                .threadCount(threadCount)
                .downloadSize(downloadSize)
                .downloadCallback(new DownloadCallback() {
                    @Override
                    public void onProgress(long currentSize, long totalSize) {
                        downloadCallback.onProgress(currentSize, totalSize);
                    }

                    @Override
                    public void onSuccess() {
                        downloadCallback.onSuccess();
                    }

                    @Override
                    public void onFailed(DownloadException exception) {
                        downloadCallback.onFailed(exception);
                    }
                }).download();
    }
}
