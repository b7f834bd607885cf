/*
 * STAND-IN for Google Play's expansion-file (OBB) downloader library: only the members this SDK
 * calls. It fetches the OBB in-process from a URL that a setting gives
 * (DownloaderService.setDeliveryUrl), instead of asking Play for it.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * 0 when the main OBB is already in place; otherwise the download is set up (it starts when a
     * client connects) and 2 is returned.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return DownloaderService.prepare(context) ? DOWNLOAD_REQUIRED : NO_DOWNLOAD_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        return startDownloadServiceIfRequired(context, (PendingIntent) null, serviceClass);
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> downloaderService) {
        final Handler main = new Handler(Looper.getMainLooper());
        final Messenger messenger = new Messenger(main);
        DownloaderService.registerClient(messenger, client);
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                main.post(() -> client.onServiceConnected(new Messenger(main)));
            }
        };
    }
}
