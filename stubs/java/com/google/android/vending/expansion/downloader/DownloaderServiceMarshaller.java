/*
 * STAND-IN for Google Play's expansion-file (OBB) downloader library: only the members this SDK
 * calls. It fetches the OBB in-process from a URL that a setting gives
 * (DownloaderService.setDeliveryUrl), instead of asking Play for it.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public class DownloaderServiceMarshaller {

    public static IDownloaderService CreateProxy(Messenger serviceMessenger) {
        return DownloaderService::attachClient;
    }
}
