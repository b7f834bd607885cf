/*
 * Stores how far each segment of a download has progressed, in a SQLite table reached through
 * SqlHelper, with one row per file key and start position. saveOrUpdate writes a segment: it
 * counts matching rows, then updates or inserts. getDownloadInfo reads back the downloaded count
 * for one segment, and getDownloadInfoList rebuilds every segment stored for a file. delete drops
 * all rows for a file. Each method opens the writable database and closes it in finally, so no
 * connection stays open between calls, and callers reach the class only through the lazily created
 * singleton from getInstance.
 */
package com.ixriza.sdk.component.downloader

import android.content.ContentValues
import android.database.Cursor
import android.util.Log

class DbManager private constructor() {

    /**
     * The database name is "downloadinfo" at version 1, and FileDownloader's context is read when
     * the singleton is first created.
     */
    private val sqlHelper = SqlHelper(FileDownloader.getContext(), "downloadinfo", 1)

    @Synchronized
    fun saveOrUpdate(downloadInfo: DownloadInfo) {
        val contentValues = ContentValues()
        contentValues.put(SqlHelper.COLUMN_FILE_KEY, downloadInfo.fileKey)
        contentValues.put(SqlHelper.COLUMN_TOTALSIZE, downloadInfo.totalSize)
        contentValues.put(SqlHelper.COLUMN_DOWNLOADED, downloadInfo.downloaded)
        contentValues.put(SqlHelper.COLUMN_STARTPOS, downloadInfo.startPos)
        contentValues.put(SqlHelper.COLUMN_ENDPOS, downloadInfo.endPos)
        // Rows are keyed by file key plus start position, so each thread's segment of the same
        // file gets its own row; for example, key "k" split at 0 and 500 keeps two rows.
        val sql = "select count(*) from ${SqlHelper.TABLE_NAME} where ${SqlHelper.COLUMN_FILE_KEY} = ? and ${SqlHelper.COLUMN_STARTPOS} = ?"
        val writableDatabase = sqlHelper.writableDatabase
        var cursor: Cursor? = null
        try {
            cursor = writableDatabase.rawQuery(sql, arrayOf(downloadInfo.fileKey, downloadInfo.startPos.toString()))
            // A count above zero means this segment already has a row, so that row is updated
            // instead of a second one being inserted.
            if (cursor != null && cursor.moveToNext() && cursor.getInt(0) > 0) {
                Log.e("ixriza-update", downloadInfo.fileKey)
                writableDatabase.update(SqlHelper.TABLE_NAME,
                    contentValues,
                    "${SqlHelper.COLUMN_FILE_KEY} = ? and ${SqlHelper.COLUMN_STARTPOS} = ?", arrayOf(downloadInfo.fileKey, downloadInfo.startPos.toString()))
            } else {
                Log.e("ixriza-insert", downloadInfo.fileKey)
                writableDatabase.insert(SqlHelper.TABLE_NAME, null, contentValues)
            }
        } catch (e: Exception) {
            // Failures are printed and not rethrown, so the caller is not told whether the row was
            // written.
            e.printStackTrace()
        } finally {
            cursor?.close()
            writableDatabase.close()
        }
    }

    /**
     * Only the downloaded column comes from storage; total size and end position are taken from
     * the caller's arguments. Returns null when no row matches or the query throws.
     */
    @Synchronized
    fun getDownloadInfo(cacheKey: String, totalSize: Long, startPos: Long, endPos: Long): DownloadInfo? {
        var cursor: Cursor? = null
        val writableDatabase = sqlHelper.writableDatabase
        var downloadInfo: DownloadInfo? = null
        try {
            cursor = writableDatabase.rawQuery("select * from ${SqlHelper.TABLE_NAME} where ${SqlHelper.COLUMN_FILE_KEY}=? and ${SqlHelper.COLUMN_STARTPOS}=?",
                arrayOf(cacheKey, startPos.toString()))
            if (cursor != null && cursor.moveToNext()) {
                val downloaded = cursor.getLong(cursor.getColumnIndex(SqlHelper.COLUMN_DOWNLOADED))
                downloadInfo = DownloadInfo(cacheKey, totalSize, downloaded, startPos, endPos)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            cursor?.close()
            writableDatabase.close()
        }
        return downloadInfo
    }

    /**
     * Builds one DownloadInfo per stored segment of the key; gives an empty list when the key has
     * no rows and null only when an exception is caught.
     */
    fun getDownloadInfoList(cacheKey: String): List<DownloadInfo>? {
        var cursor: Cursor? = null
        val writableDatabase = sqlHelper.writableDatabase
        var downloadInfoList = mutableListOf<DownloadInfo>()
        try {
            cursor = writableDatabase.rawQuery("select * from ${SqlHelper.TABLE_NAME} where ${SqlHelper.COLUMN_FILE_KEY}=?", arrayOf(cacheKey))
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    val totalSize = cursor.getLong(cursor.getColumnIndex(SqlHelper.COLUMN_TOTALSIZE))
                    val downloaded = cursor.getLong(cursor.getColumnIndex(SqlHelper.COLUMN_DOWNLOADED))
                    val startPos = cursor.getLong(cursor.getColumnIndex(SqlHelper.COLUMN_STARTPOS))
                    val endPos = cursor.getLong(cursor.getColumnIndex(SqlHelper.COLUMN_ENDPOS))
                    downloadInfoList.add(DownloadInfo(cacheKey, totalSize, downloaded, startPos, endPos))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            cursor?.close()
            writableDatabase.close()
        }
        return downloadInfoList
    }

    /**
     * Removes every segment row for the file key at once.
     */
    fun delete(key: String) {
        val writableDatabase = sqlHelper.writableDatabase
        try {
            writableDatabase.delete(SqlHelper.TABLE_NAME, "${SqlHelper.COLUMN_FILE_KEY}=?", arrayOf(key))
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            writableDatabase.close()
        }
    }

    companion object {
        /**
         * The SYNCHRONIZED lazy mode yields a single instance even when several threads call
         * getInstance for the first time together.
         */
        private val sharedInstance: DbManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            DbManager()
        }

        fun getInstance() = sharedInstance
    }

}
