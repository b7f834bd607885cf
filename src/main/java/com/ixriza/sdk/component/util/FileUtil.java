package com.ixriza.sdk.component.util;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the directory with everything in it; true when it is gone.
     */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }
}
