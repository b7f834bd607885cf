package com.ixriza.sdk.component.downloader

import java.io.Closeable
import java.io.IOException
import java.security.MessageDigest

object Util {

    /**
     * The default key names a SharedPreferences file and the database rows of one file. Rows are
     * told apart by their start position (DbManager), so the key is the MD5 of the url alone and
     * every range of a file shares it.
     */
    fun generateCacheKey(start: Long, end: Long, url: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(url.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * True when the app's files dir, where downloads are written, has room for totalSize bytes.
     */
    fun checkStorage(totalSize: Long): Boolean {
        return FileDownloader.getContext().filesDir.usableSpace > totalSize
    }

    fun close(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
