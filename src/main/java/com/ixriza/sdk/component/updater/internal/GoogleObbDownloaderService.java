package com.ixriza.sdk.component.updater.internal;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The SDK's service for Play's expansion (OBB) file delivery, declared in the manifest.
 */
public class GoogleObbDownloaderService extends DownloaderService {
}
