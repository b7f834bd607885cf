package com.ixriza.im.chat.ui.utils;

import android.content.Context;

import com.ixriza.sdk.component.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /**
     * Copies the IM's log files (files/xlog) and database files (databases) into the app's
     * private files dir, folder ixriza_im_export, for support to collect; no other app can read it.
     */
    public static void exportLogsAndDbToSdcard(Context context) {
        if (context == null) {
            return;
        }
        File target = new File(context.getFilesDir(), "ixriza_im_export");
        File[] sources = {new File(context.getFilesDir(), "xlog"), context.getDatabasePath("x").getParentFile()};
        for (File dir : sources) {
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) {
                continue;
            }
            File copyDir = new File(target, dir.getName());
            copyDir.mkdirs();
            for (File file : files) {
                try {
                    if (file.isFile()) {
                        Files.copy(file.toPath(), new File(copyDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    LogUtil.e("export of " + file + " failed: " + e);
                }
            }
        }
        LogUtil.d("IM logs and database exported to " + target);
    }
}
