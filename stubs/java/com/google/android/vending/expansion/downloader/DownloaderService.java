/*
 * STAND-IN for Google Play's expansion-file (OBB) downloader library: only the members this SDK
 * calls. It fetches the OBB in-process from a URL that a setting gives
 * (DownloaderService.setDeliveryUrl), instead of asking Play for it.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The delivery: GETs the setting's URL into the main OBB's temp file, renames it when whole, and
 * tells the connected client progress, then state 5 (completed), 16 (the URL failed) or 19.
 */
public abstract class DownloaderService extends Service {
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_FAILED_FETCHING_URL = 16;
    public static final int STATE_FAILED = 19;

    private static volatile String deliveryUrl;
    private static final Map<Messenger, IDownloaderClient> clients = new ConcurrentHashMap<>();
    private static volatile Context pending;

    /** The setting: where the OBB is fetched from. */
    public static void setDeliveryUrl(String url) {
        deliveryUrl = url;
    }

    /**
     * Binding gives null in this stub, unlike the library's service, which returns the binder of
     * its own messenger.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static boolean prepare(Context context) throws PackageManager.NameNotFoundException {
        long versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File target = new File(Helpers.generateSaveFileName(context,
                Helpers.getExpansionAPKFileName(context, true, versionCode)));
        if (target.isFile()) {
            return false;
        }
        pending = context;
        return true;
    }

    static void registerClient(Messenger messenger, IDownloaderClient client) {
        clients.put(messenger, client);
    }

    static void attachClient(Messenger messenger) {
        IDownloaderClient client = clients.remove(messenger);
        Context context = pending;
        pending = null;
        if (client != null && context != null) {
            new Thread(() -> fetch(context, client), "obb-delivery").start();
        }
    }

    private static void fetch(Context context, IDownloaderClient client) {
        Handler main = new Handler(Looper.getMainLooper());
        int state;
        try {
            long versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            String name = Helpers.getExpansionAPKFileName(context, true, versionCode);
            File temp = new File(Helpers.generateTempSaveFileName(context, name));
            temp.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(deliveryUrl).openConnection();
            if (connection.getResponseCode() != 200) {
                state = STATE_FAILED_FETCHING_URL;
            } else {
                long total = connection.getContentLengthLong();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[16 * 1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        DownloadProgressInfo info = new DownloadProgressInfo(total, done);
                        main.post(() -> client.onDownloadProgress(info));
                    }
                }
                state = temp.renameTo(new File(Helpers.generateSaveFileName(context, name)))
                        ? STATE_COMPLETED : STATE_FAILED;
            }
            connection.disconnect();
        } catch (IOException | RuntimeException | PackageManager.NameNotFoundException e) {
            state = deliveryUrl == null ? STATE_FAILED_FETCHING_URL : STATE_FAILED;
        }
        final int result = state;
        main.post(() -> client.onDownloadStateChanged(result));
    }
}
