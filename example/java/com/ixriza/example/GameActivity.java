/*
 * STAND-IN GAME: the host that embeds the SDK. It calls the SDK's public entry points the way a
 * game's Activity does; no SDK logic lives here.
 */
package com.ixriza.example;

import androidx.fragment.app.FragmentActivity;

import com.ixriza.sdk.component.downloader.DownloadCallback;
import com.ixriza.sdk.component.downloader.FileDownloader;

import java.io.File;

public class GameActivity extends FragmentActivity {

    public void download(String url, long size, File savePath, int threads, DownloadCallback callback) {
        FileDownloader.with(this)
                .url(url)
                .savePath(savePath.getAbsolutePath())
                .threadCount(threads)
                .multiThreadThreshold(0)
                .downloadSize(size)
                .connectTimeout(10_000)
                .readTimeout(10_000)
                .downloadCallback(callback)
                .download();
    }
}
