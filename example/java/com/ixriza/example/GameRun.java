/*
 * The stand-in game's scenarios, one method each, run by GameLauncher under Robolectric against
 * the stand-in server of stubs/. Each prints what the game sees.
 */
package com.ixriza.example;

import com.ixriza.sdk.component.downloader.DownloadCallback;
import com.ixriza.sdk.component.downloader.DownloadException;
import com.ixriza.sdk.component.downloader.FileDownloader;
import com.ixriza.sdk.component.downloader.Util;
import com.ixriza.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameRun {

    static void say(String line) {
        System.out.println("[game] " + line);
    }

    static File outDir() {
        File dir = new File(System.getProperty("example.out", "target/example"));
        dir.mkdirs();
        return dir;
    }

    static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void download() throws Exception {
        File source = new File(outDir(), "game-data.bin");
        byte[] bytes = new byte[300 * 1024 + 7];
        new Random(7).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(bytes);
        }
        StandInServer server = new StandInServer();
        try {
            String url = server.serveFile("game-data.bin", source);
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            File saved = new File(game.getFilesDir(), "downloads/game-data.bin");
            String key = Util.INSTANCE.generateCacheKey(0, 0, url);
            say("source " + source.length() + " bytes, md5 " + md5(source) + ", served at " + url);

            say("run 1: a slow line that breaks after 48 KB of each response");
            server.setPace(8 * 1024, 30);
            server.setCutAfter(48 * 1024);
            runDownload(game, url, source.length(), saved);
            say("saved progress: " + FileDownloader.with(game).getDownloadedSize(key) + " of "
                    + FileDownloader.with(game).getTotalSize(key) + " bytes");
            say("requests: " + server.requests());

            say("run 2: the line is whole again; the records are left in place");
            server.requests().clear();
            server.setCutAfter(-1);
            runDownload(game, url, source.length(), saved);
            say("requests: " + server.requests());
            say("saved progress after success: " + FileDownloader.with(game).getDownloadedSize(key) + " bytes");
            say("saved file " + saved.length() + " bytes, md5 " + md5(saved)
                    + (md5(saved).equals(md5(source)) ? " (same as the source)" : " (DIFFERS from the source)"));
        } finally {
            server.stop();
        }
    }

    private static void runDownload(GameActivity game, String url, long size, File saved) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        game.download(url, size, saved, 3, new DownloadCallback() {
            int lastQuarter = -1;

            @Override
            public synchronized void onProgress(long total, long currentProgress) {
                int quarter = total > 0 ? (int) (currentProgress * 4 / total) : 0;
                if (quarter != lastQuarter) {
                    lastQuarter = quarter;
                    say("progress " + currentProgress + " / " + total);
                }
            }

            @Override
            public void onSuccess() {
                say("onSuccess");
                done.countDown();
            }

            @Override
            public void onFailed(DownloadException e) {
                say("onFailed code " + e.getCode() + ": " + e.getMessage());
                done.countDown();
            }
        });
        if (!done.await(60, TimeUnit.SECONDS)) {
            say("no result within 60 s");
        }
    }
}
