/*
 * Downloads one URL into a file as parallel byte ranges, one task per configured thread. setUp
 * must run before anything else, since every method reads downloadConfig or the callback it
 * stores. execute works on a pool thread: it takes the size from the config or a probe request,
 * saves it, reports the bytes already recorded, preallocates the file and submits a task per range
 * through DownloadTaskFactory. The cache key, built from start, downloadSize and url, names both
 * the SharedPreferences file holding the total size and the database rows holding per-range
 * progress; clearCache removes both.
 */
package com.ixriza.sdk.component.downloader

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

abstract class BaseDownloadManager : DownloadManager {
    /**
     * Assigned only by setUp; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var downloadConfig: DownloadConfig
    private var downloadCallback: DownloadCallback? = null
    private var totalSize: Long = 0L

    /**
     * Built lazily on first use, after setUp has supplied downloadConfig. The default pool has no
     * core threads and no upper bound, and its SynchronousQueue hands each task straight to a
     * thread, so all ranges run at once; idle threads end after 15 seconds.
     */
    private val threadPoolExecutor: ExecutorService by lazy {
        if (downloadConfig.threadPoolExecutor != null) {
            return@lazy downloadConfig.threadPoolExecutor!!
        }

        val keepAliveTime = 15L

        ThreadPoolExecutor(
            0,
            Int.MAX_VALUE,
            keepAliveTime, TimeUnit.SECONDS,
            SynchronousQueue(),
            DefaultFactory()
        )
    }

    /**
     * Replaced in setUp only when a non-null generator is passed.
     */
    private var cacheKeyGenerator: CacheKeyGenerator = object : CacheKeyGenerator {
        override fun generateCacheKey(start: Long, end: Long, url: String): String {
            return Util.generateCacheKey(start, end, url)
        }
    }

    override fun setUp(
        downloadConfig: DownloadConfig,
        cacheKeyGenerator: CacheKeyGenerator?,
        downloadCallback: DownloadCallback?
    ) {
        this.downloadConfig = downloadConfig
        // The callback is wrapped even when the caller passes null, so after setUp this field is
        // not null.
        this.downloadCallback =
            DownloadCallbackProxy(this, downloadCallback, downloadConfig.threadCount)
        cacheKeyGenerator?.let {
            this.cacheKeyGenerator = it
        }
    }

    override fun getCacheKeyGenerator(): CacheKeyGenerator {
        return cacheKeyGenerator
    }

    /**
     * Sums the downloaded counts of every record stored under the key; returns 0 when there are
     * none.
     */
    override fun getDownloadedSize(key: String): Long {
        var downloadedSize: Long = 0
        DbManager.getInstance().getDownloadInfoList(key)?.forEach {
            downloadedSize += it.downloaded
        }
        return downloadedSize
    }

    override fun clearCache() {
        val key = cacheKeyGenerator.generateCacheKey(
            downloadConfig.start, downloadConfig.downloadSize,
            downloadConfig.url
        )
        // Clearing the preferences leaves their XML file in place, so the file under the app data
        // directory's shared_prefs folder is deleted as well.
        FileDownloader.getContext().getSharedPreferences(key, Context.MODE_PRIVATE).edit().clear()
            .commit()
        val filePath =
            FileDownloader.getContext().filesDir.parent + "/shared_prefs/" + key + ".xml"
        val file = File(filePath)
        if (file.exists()) {
            try {
                file.delete()
            } catch (e: Exception) {
            }
        }

        DbManager.getInstance().delete(key)
    }

    override fun getTotalSize(key: String): Long {
        // Returns 0 when no size has been saved under the key.
        return FileDownloader.getContext().getSharedPreferences(key, Context.MODE_PRIVATE)
            .getLong(Constant.TOTAL_SIZE, 0)
    }

    private fun saveTotalSize(totalSize: Long) {
        val key = cacheKeyGenerator.generateCacheKey(
            downloadConfig.start, downloadConfig.downloadSize,
            downloadConfig.url
        )
        FileDownloader.getContext().getSharedPreferences(key, Context.MODE_PRIVATE).edit()
            .putLong(Constant.TOTAL_SIZE, totalSize).commit()
    }

    /**
     * Final, so subclasses supply only the request itself.
     */
    final override fun execute() {
        threadPoolExecutor.execute {
            try {
                var start = downloadConfig.start
                var length: Long
                // A positive downloadSize means the caller knows the size; otherwise a probe
                // request over range 0 to Long.MAX_VALUE reads the content length.
                totalSize = downloadConfig.downloadSize
                if (totalSize > 0) {
                    length = downloadConfig.downloadSize / downloadConfig.threadCount
                } else {
                    val response = download(0, Long.MAX_VALUE)
                    // Only the status and length are read, so the body is released at once.
                    Util.close(response.getInputStream())
                    if (!response.isSuccessful()) {
                        throw DownloadException(
                            DownloadException.RESULT_GET_CONTENT_LENGTH_FAILED,
                            "get file's size failed"
                        )
                    }

                    totalSize = response.getContentLength()
                    length = totalSize / downloadConfig.threadCount
                }

                // Adding 1 covers the remainder lost in integer division. For totalSize 10 and 3
                // threads, length is 4: ranges 0..3 and 4..7, then end 12 is not below 10, so the
                // last task gets 8 with end 10.
                length += 1
                saveTotalSize(totalSize)
                // Reports bytes already recorded for this key, so a resumed download starts from
                // its earlier progress.
                downloadCallback?.onProgress(
                    totalSize, getDownloadedSize(
                        cacheKeyGenerator.generateCacheKey(
                            downloadConfig.start, downloadConfig.downloadSize,
                            downloadConfig.url
                        )
                    )
                )

                // When the check fails, nothing is written and the failure goes to the callback.
                if (Util.checkStorage(totalSize)) {
                    val filePath = downloadConfig.savePath
                    val tmpFile = File(filePath)
                    if (!tmpFile.exists()) {
                        // If the immediate parent is missing, mkdirs creates it with any missing
                        // ancestors and the loop stops; otherwise the walk moves up.
                        var parentFile = tmpFile.parentFile
                        while (null != parentFile) {
                            if (!parentFile.exists()) {
                                parentFile.mkdirs()
                                break
                            }

                            parentFile = parentFile.parentFile
                        }

                        tmpFile.createNewFile()
                    }

                    // Presizing the file lets each task write at its own offset; use closes the
                    // handle.
                    RandomAccessFile(tmpFile, "rw").use { it.setLength(totalSize) }

                    // Split the file into one byte range per thread
                    val threadNum = downloadConfig.threadCount
                    for (i in 0 until threadNum) {
                        val end = start + length
                        if (end < totalSize) {
                            threadPoolExecutor.execute(
                                DownloadTaskFactory.createTask(
                                    this,
                                    totalSize,
                                    start,
                                    end - 1,
                                    downloadConfig.url,
                                    tmpFile,
                                    downloadCallback
                                )
                            )
                            // The next range begins right after this one, whose inclusive end was
                            // end - 1.
                            start = end
                        } else {
                            threadPoolExecutor.execute(
                                DownloadTaskFactory.createTask(
                                    this,
                                    totalSize,
                                    start,
                                    totalSize,
                                    downloadConfig.url,
                                    tmpFile,
                                    downloadCallback
                                )
                            )
                            // The rest of the file is taken: later threads get empty ranges, which
                            // succeed without a request.
                            start = totalSize + 1
                        }
                    }
                } else {
                    downloadCallback?.onFailed(
                        DownloadException(
                            DownloadException.RESULT_INSUFFICIENT_STORAGE,
                            "insufficient storage"
                        )
                    )
                }
            } catch (throwable: Throwable) {
                // Every throwable, including the probe's own DownloadException, is reported with
                // RESULT_DOWNLOAD_FAILED, so the probe's result code is not passed on.
                downloadCallback?.onFailed(
                    DownloadException(
                        DownloadException.RESULT_DOWNLOAD_FAILED,
                        throwable.message ?: "unknown error"
                    )
                )
            }
        }
    }

    /**
     * Names threads "FileDownloader-thread-1", "-2" and so on, in the security manager's thread
     * group when one is installed, else in the creating thread's group.
     */
    private class DefaultFactory : ThreadFactory {
        private val group: ThreadGroup
        private val namePrefix: String
        private val threadNumber = AtomicInteger(1)

        init {
            val securityManager = System.getSecurityManager()
            group = if (securityManager != null) securityManager.threadGroup else Thread.currentThread().threadGroup
            namePrefix = "FileDownloader-thread-"
        }

        override fun newThread(r: Runnable): Thread {
            return Thread(group, r, namePrefix + threadNumber.getAndIncrement())
        }
    }
}
