/*
 * STAND-IN for Google Play's expansion-file (OBB) downloader library: only the members this SDK
 * calls. It fetches the OBB in-process from a URL that a setting gives
 * (DownloaderService.setDeliveryUrl), instead of asking Play for it.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

    /** The app's OBB folder on shared storage: Android/obb/PACKAGE. */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + c.getPackageName();
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    public static String generateTempSaveFileName(Context c, String fileName) {
        return generateSaveFileName(c, fileName) + ".tmp";
    }

    /** main.VERSION.PACKAGE.obb, or patch.VERSION.PACKAGE.obb. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, long versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** True when the file is there with that size; a file of another size is deleted if asked. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }
}
