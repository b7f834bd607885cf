/*
 * Drives the OBB workflow. startWorkflow finishes at once when the unzip directory is already
 * latest. Otherwise it clears that directory and either unzips an already valid OBB file or
 * downloads one through ObbDownloader, whose callback leads back to the same validity check and
 * unzip. Events go to the registered InternalUpdateCallback, and notifyComplete then tells the
 * TaskProcessor to finish. registerCallback and setProcessor must run before the workflow, because
 * results dereference both without null checks. A state field records whether the last step was
 * unzip or download, so retryOrResume repeats that step.
 */
package com.ixriza.sdk.component.updater.internal;

import com.google.android.vending.expansion.downloader.Helpers;
import com.ixriza.sdk.component.updater.InternalUpdateCallback;
import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.internal.model.UpdateConfig;
import com.ixriza.sdk.component.util.FileUtil;
import com.ixriza.sdk.component.util.LogUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

abstract class BaseObbTask implements ObbTask {

    private static final int STATE_UNCOMPRESSING = 1;
    private static final int STATE_DOWNLOADING = 2;
    protected UpdateConfig config;
    InternalUpdateCallback callbackProxy;
    /**
     * Starts at 0, which matches neither state, so retryOrResume does nothing until an unzip or
     * download has begun.
     */
    private int state;

    /**
     * One listener instance serves every download and routes downloader events back into this
     * task.
     */
    private ObbCallback obbCallback = new ObbCallback();

    private TaskProcessor processor;

    BaseObbTask(UpdateConfig config) {
        this.config = config;
    }

    @Override
    public void registerCallback(InternalUpdateCallback callback) {
        this.callbackProxy = callback;
    }

    @Override
    public void report(int code) {
        if (callbackProxy != null) {
            callbackProxy.onReport(code);
        }
    }

    @Override
    public void setProcessor(TaskProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void startWorkflow() {
        if (isObbDirLatest(config.getUnzipObbDir())) {
            // An up-to-date directory reports success with the unzip flag false, skipping both
            // download and unzip.
            notifyComplete(false);
        } else {
            executeWhenNotLatest();
        }
    }

    private void executeWhenNotLatest() {
        // The unzip directory is cleared first, so stale output is gone whether the file is reused
        // or downloaded again.
        clearObbDir();
        if (hasValidObbFile()) {
            startUnCompress();
        } else {
            downloadObbFile();
        }
    }

    private void startUnCompress() {
        // Download-OK is reported even when the file was already on disk, so both paths emit the
        // same report sequence.
        notifyDownloadComplete();
        // The state is set before unzipping so a retry after a failed unzip repeats the unzip
        // instead of downloading again.
        setState(STATE_UNCOMPRESSING);
        notifyStartUncompress();
        unCompressObb(config.getUnzipObbDir());
    }

    private void notifyStartUncompress() {
        report(IxriZaUpdater.RESULT_REPORT_UNCOMPRESS_OBB_START);
    }

    private void notifyStartDownload() {
        report(IxriZaUpdater.RESULT_REPORT_DOWNLOAD_OBB_START);
    }

    private void notifyDownloadComplete() {
        report(IxriZaUpdater.RESULT_REPORT_DOWNLOAD_OBB_OK);
    }

    void notifyComplete(boolean unzip) {
        // The result carries ACTION_OBB and the unzip flag with code 0 for success, unlike the
        // 1000-range failure codes. The processor is then finished.
        Map<String, Object> data = new HashMap<>(2);
        data.put(Constants.KEY_ACTION, IxriZaUpdater.ACTION_OBB);
        data.put(Constants.KEY_PATCH_NEED_UNZIP, unzip);
        callbackProxy.onResult(0, data);
        processor.finish();
    }

    void notifyUnCompressComplete() {
        report(IxriZaUpdater.RESULT_REPORT_UNCOMPRESS_OBB_OK);
    }

    void notifyUnCompressFailed() {
        // Partial unzip output is removed before the failure is reported.
        clearObbDir();
        callbackProxy.onResult(IxriZaUpdater.RESULT_OBB_UNCOMPRESS_FAILED, null);
    }

    private void notifyDownloadFailed() {
        callbackProxy.onResult(IxriZaUpdater.RESULT_OBB_DOWNLOAD_FAILED, null);
    }

    private void setState(int state) {
        this.state = state;
    }

    @Override
    public void retryOrResume() {
        if (state == STATE_UNCOMPRESSING) {
            startUnCompress();
        } else if (state == STATE_DOWNLOADING) {
            downloadObbFile();
        }
    }

    private void executeWhenDownloadComplete() {
        if (hasValidObbFile()) {
            startUnCompress();
        } else {
            notifyDownloadFailed();
        }
    }

    @Override
    public boolean hasValidObbFile() {
        String fileName = Util.getObbFileName(IxriZaUpdater.getContext());
        // Checks the file named for this context against the configured OBB size; the true
        // argument asks the expansion library to delete a file whose size does not match.
        boolean result = Helpers.doesFileExist(IxriZaUpdater.getContext(), fileName, config.getObbFileSize(), true);
        // The path is computed only for the log lines below.
        String filePath = Helpers.generateSaveFileName(IxriZaUpdater.getContext(), fileName);
        LogUtil.e("checkObbFile: " + filePath);
        LogUtil.e("checkObbFile: " + Util.getFileSize(filePath));
        LogUtil.e("checkObbFile: " + result);
        return result;
    }

    @Override
    public void clearObbDownloadDir() {
        try {
            File downloadDir = new File(Helpers.getSaveFilePath(IxriZaUpdater.getContext()));
            String fileName = Util.getObbFileName(IxriZaUpdater.getContext());
            final String tmpFile = Helpers.generateTempSaveFileName(IxriZaUpdater.getContext(), fileName);
            if (downloadDir.exists() && downloadDir.isDirectory()) {
                // Every entry in the save directory is kept out of deletion only if it is the temp
                // file of the current OBB name, so a partial download survives while other files
                // and subdirectories are deleted.
                File[] files = downloadDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        File f = new File(dir, name);
                        return !tmpFile.equals(f.getAbsolutePath());
                    }
                });
                // listFiles returns null on an I/O error, so the null check guards the loop.
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            FileUtil.deleteDir(f);
                        } else {
                            f.delete();
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Errors are printed and ignored, and the download proceeds anyway.
            e.printStackTrace();
        }

    }

    @Override
    public void downloadObbFile() {
        // State comes first so a retry resumes the download, then the directory is cleared before
        // the downloader starts and the start is reported.
        setState(STATE_DOWNLOADING);
        clearObbDownloadDir();
        ObbDownloader.getInstance().download(obbCallback);
        notifyStartDownload();
    }

    @Override
    public boolean checkObbFile(long size, String obbFileMd5) {
        String filePath = Helpers.generateSaveFileName(IxriZaUpdater.getContext(), Util.getObbFileName(IxriZaUpdater.getContext()));
        // True only when the saved file's size equals the given size, e.g. 1048576 against a
        // 1048576-byte file gives true.
        boolean result = size == Util.getFileSize(filePath);
        LogUtil.d("checkObbFile: " + filePath);
        LogUtil.d("checkObbFile: " + Util.getFileSize(filePath));
        LogUtil.d("checkObbFile: " + result);
        return result;
    }

    private class ObbCallback implements ObbDownloader.ObbCallback {

        @Override
        public void onSuccess() {
            // A finished download is checked again, so a file of the wrong size ends in
            // RESULT_OBB_DOWNLOAD_FAILED instead of an unzip.
            executeWhenDownloadComplete();
        }

        @Override
        public void onFailed() {
            notifyDownloadFailed();
        }

        @Override
        public void onWifiRequired() {
            notifyNeedWifi();
        }

        @Override
        public void onProgress(long total, long cur) {
            // The downloader passes total before current, while the update callback takes current
            // before total, hence the swapped order.
            callbackProxy.onProgress(IxriZaUpdater.RESULT_PROGRESS_DOWNLOAD_OBB, cur, total);
        }
    }

    private void notifyNeedWifi() {

    }
}
