/*
 * Downloads one inclusive byte range into a RandomAccessFile and records progress so that a later
 * run can resume. The task looks up saved progress by cacheKey, asks the DownloadManager for the
 * rest of the range, and copies the stream in at the matching offset. It saves progress through
 * DbManager at most every 50 ms and once more at the end. Each outcome is reported through
 * onSuccess or onFailed, and finally closes both streams.
 */
package com.ixriza.sdk.component.downloader

import android.content.Context
import android.util.Log
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile

/**
 * Each instance covers one range, and both start and end are included in it; totalSize is the
 * whole file's size, passed unchanged to onProgress and saved records.
 */
class DownloadTask(
        private val downloadManager: DownloadManager,
        private val totalSize: Long,
        private val start: Long,
        private val end: Long,
        private val url: String,
        private val file: File,
        private val httpCallback: DownloadCallback?
) : Runnable {

    /**
     * Built from start, end and url, so each range has its own progress record and, for a
     * directory target, its own file name.
     */
    private val cacheKey: String = downloadManager.getCacheKeyGenerator().generateCacheKey(start, end, url)
    private val context = FileDownloader.getContext()
    private val rangeLabel = "$start-$end"

    override fun run() {
        var inputStream: InputStream? = null
        var outputFile: RandomAccessFile? = null
        try {
            // A directory target gets a separate file per segment, named by cacheKey, but writes
            // still seek to start + downloaded. A file that can't be opened fails the segment.
            outputFile = if (file.isDirectory) {
                RandomAccessFile(File(file, cacheKey), "rw")
            } else {
                RandomAccessFile(file, "rw")
            }

            //查询缓存
            val info = DbManager.getInstance().getDownloadInfo(cacheKey, totalSize, start, end)
            // A missing record counts as zero bytes done.
            val cache = info?.downloaded ?: 0L
            var downloaded = cache
            // The length is end - start + 1 because end is included: for start 0 and end 999, a
            // saved 1000 means the range is complete and no request is sent.
            if (downloaded == end - start + 1) {
                Log.e("ixriza", "$rangeLabel 分段已下载完")
                httpCallback?.onSuccess()
            } else {
                Log.e("ixriza", "$rangeLabel 分段已下载$downloaded")
                // For start 0, end 999 and cache 400, the request covers 400-999 and writing
                // resumes at offset 400. A cache of 999 fails start + cache < end, so the whole
                // range is fetched again with downloaded reset to 0.
                val response: DownloadResponse =
                    //续传，缓存大于0，并且start+缓存值所计算出来的位置小于end的时候才需续传
                    //否则就是从start到end完全下载
                        if (cache > 0 && start + cache < end) {
                            downloaded = cache
                            downloadManager.download(start + cache, end)
                        } else {
                            downloaded = 0L
                            downloadManager.download(start, end)
                        }

                outputFile.seek(start + downloaded)
                // Taken on every answer, so the finally below also releases an error's body.
                inputStream = response.getInputStream()
                if (response.isSuccessful()) {
                    val buffer = ByteArray(4096)
                    var readLength: Int
                    var lastTriggerTime = System.currentTimeMillis()
                    if (inputStream != null) {
                        readLength = inputStream.read(buffer)
                        while (readLength != -1) {
                            outputFile.write(buffer, 0, readLength)
                            downloaded += readLength
                            // Gets this chunk's byte count, up to 4096, not the running total, so
                            // a listener has to add the values up itself.
                            httpCallback?.onProgress(totalSize, readLength.toLong())
                            val current = System.currentTimeMillis()
                            //50毫秒存入一次
                            if (current - lastTriggerTime >= 50) {
                                lastTriggerTime = current
                                // downloaded is counted from the segment start. Bytes written
                                // after the last save are fetched again on resume and overwritten
                                // at the same offsets.
                                DbManager.getInstance().saveOrUpdate(DownloadInfo(cacheKey, totalSize, downloaded, start, end))
                            }
                            readLength = inputStream.read(buffer)
                        }
                        //下载完毕之后保存完毕标志位
                        DbManager.getInstance().saveOrUpdate(DownloadInfo(cacheKey, totalSize, downloaded, start, end))
                        httpCallback?.onSuccess()
                    } else {
                        httpCallback?.onFailed(DownloadException(DownloadException.RESULT_DOWNLOAD_FAILED, "download failed"))
                    }
                } else {
                    httpCallback?.onFailed(DownloadException(DownloadException.RESULT_DOWNLOAD_FAILED, "download failed"))
                }
            }
        } catch (e: Throwable) {
            // Any throwable, including one from opening the file or from download, becomes a
            // failure. No final record is saved here, so the next run resumes from the last
            // periodic save.
            httpCallback?.onFailed(DownloadException(DownloadException.RESULT_DOWNLOAD_FAILED, e.message ?: "unknown error"))
        } finally {
            Util.close(inputStream)
            Util.close(outputFile)
        }

    }
}
