/*
 * STAND-IN for Google Play's expansion-file (OBB) downloader library: only the members this SDK
 * calls. It fetches the OBB in-process from a URL that a setting gives
 * (DownloaderService.setDeliveryUrl), instead of asking Play for it.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
