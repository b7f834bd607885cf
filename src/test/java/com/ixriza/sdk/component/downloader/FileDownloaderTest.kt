/*
 * Drives FileDownloader against a MockWebServer whose dispatcher serves the seeded bytes in
 * source, honours the Range header and records each header in ranges, or null when a request has
 * none. Each test first sets source, failingStart or failuresLeft. It then calls download, which
 * blocks on the callback's latch, and checks the saved file, the recorded ranges and how many
 * successes and failures were reported. Robolectric provides the application whose files directory
 * holds every target.
 */
package com.ixriza.sdk.component.downloader

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FileDownloaderTest {

    /**
     * Seed 3 gives the same bytes on every run, and 100,003 is not a multiple of three, so three
     * ranges cannot be equal; the small-file test replaces the array before its download.
     */
    private var source = Random(3).nextBytes(100_003)
    private val server = MockWebServer()
    /**
     * Synchronized because MockWebServer dispatches on its own threads while the test thread reads
     * the list.
     */
    private val ranges: MutableList<String?> = Collections.synchronizedList(mutableListOf())
    /**
     * -1 matches no range start, so by default no request fails; with failuresLeft at
     * Int.MAX_VALUE, a matching start fails on every attempt unless a test lowers it.
     */
    private var failingStart = -1L
    private var failuresLeft = Int.MAX_VALUE

    /**
     * Serves [source] honouring Range; a range that starts at [failingStart] answers 500 ([failuresLeft]
     * times), one past the end 416.
     */
    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val range = request.getHeader("Range")
                ranges.add(range)
                if (range == null) return MockResponse().setBody(Buffer().write(source))
                val (from, to) = range.removePrefix("bytes=").split("-").map { it.toLong() }
                // The decrement runs only when the start matches, and it compares the old value.
                // With failuresLeft 1, the first request gets 500 (1 > 0, now 0) and the next one
                // passes (0 > 0 is false).
                if (from == failingStart && failuresLeft-- > 0) return MockResponse().setResponseCode(500).setBody("server error")
                if (from >= source.size) return MockResponse().setResponseCode(416)
                // Clamps the end to the last index: "bytes=0-100003" on 100,003 bytes gives end
                // 100002 and the body copyOfRange(0, 100003), the whole array.
                val end = minOf(to, source.size - 1L).toInt()
                return MockResponse().setResponseCode(206)
                    .setBody(Buffer().write(source.copyOfRange(from.toInt(), end + 1)))
            }
        }
        server.start()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Counts each report, so a test can see a second success or failure; onProgress is
     * synchronized so concurrent reports cannot corrupt the list.
     */
    private class Result : DownloadCallback {
        val done = CountDownLatch(1)
        val progress = mutableListOf<Long>()
        var successes = 0
        var failures = 0

        @Synchronized
        override fun onProgress(total: Long, currentProgress: Long) {
            progress.add(currentProgress)
        }

        override fun onSuccess() {
            successes++
            done.countDown()
        }

        override fun onFailed(downloadException: DownloadException) {
            failures++
            done.countDown()
        }
    }

    /**
     * Runs one download with the given size and thread count, and fails the test if neither
     * success nor failure arrives within 20 seconds.
     */
    private fun download(url: String, target: File, size: Long, threads: Int): Result {
        val result = Result()
        FileDownloader.with(RuntimeEnvironment.getApplication())
            .url(url).savePath(target.path).downloadSize(size).threadCount(threads).multiThreadThreshold(0)
            .connectTimeout(5_000).readTimeout(5_000).downloadCallback(result).download()
        assertTrue(result.done.await(20, TimeUnit.SECONDS))
        Thread.sleep(200) // any late second report would land here
        return result
    }

    private fun target(name: String) = File(RuntimeEnvironment.getApplication().filesDir, name)

    @Test
    fun downloadsRangesOnSeveralThreadsAndClearsItsRecords() {
        val url = server.url("/several.bin").toString()
        // The test expects both sizes stored under this key to read 0 once the download has
        // succeeded.
        val key = Util.generateCacheKey(0, 0, url)
        val result = download(url, target("several.bin"), source.size.toLong(), 3)

        assertEquals(1, result.successes)
        assertArrayEquals(source, target("several.bin").readBytes())
        assertEquals(source.size.toLong(), result.progress.last())
        assertEquals(3, ranges.size)
        assertTrue(ranges.all { it!!.startsWith("bytes=") })
        val downloader = FileDownloader.with(RuntimeEnvironment.getApplication())
        assertEquals(0L, downloader.getDownloadedSize(key))
        assertEquals(0L, downloader.getTotalSize(key))
    }

    @Test
    fun resumeAsksOnlyForTheMissingRange() {
        val url = server.url("/resume.bin").toString()
        val file = target("resume.bin")
        file.writeBytes(source.copyOfRange(0, 1000))
        val total = source.size.toLong()
        FileDownloader.with(RuntimeEnvironment.getApplication())
        // The record holds the total and 1000, matching the 1000 bytes already written, so the
        // download is expected to ask only for the rest.
        DbManager.getInstance().saveOrUpdate(DownloadInfo(Util.generateCacheKey(0, total, url), total, 1000, 0, total))

        val result = download(url, file, total, 1)

        assertEquals(1, result.successes)
        // The requested end equals the size, one past the last index, which the dispatcher clamps.
        assertEquals(listOf("bytes=1000-$total"), ranges)
        // The first progress report already counts the 1000 bytes on disk.
        assertEquals(1000L, result.progress.first())
        assertArrayEquals(source, file.readBytes())
    }

    @Test
    fun oneFailedRangeFailsTheWholeDownloadOnce() {
        // 100,003 / 3 is 33,334 in integer division, so the second range is expected to start at
        // 33,335; failuresLeft stays at Int.MAX_VALUE, so any retry of that range fails as well.
        failingStart = source.size / 3 + 1L // the second of three ranges
        val result = download(server.url("/broken.bin").toString(), target("broken.bin"), source.size.toLong(), 3)

        assertEquals(1, result.failures)
        assertEquals(0, result.successes)
    }

    @Test
    fun aRangeIsAskedAgainAfterAServerError() {
        failingStart = 0
        failuresLeft = 1
        val result = download(server.url("/retried.bin").toString(), target("retried.bin"), source.size.toLong(), 1)

        assertEquals(1, result.successes)
        assertEquals(listOf("bytes=0-${source.size}", "bytes=0-${source.size}"), ranges)
        assertArrayEquals(source, target("retried.bin").readBytes())
    }

    @Test
    fun moreThreadsThanTheFileFillsAskForNoRangeTwiceOrPastTheEnd() {
        // Ten bytes over six threads: the expected five two-byte ranges end at 10, so no range
        // starts at 10, which the dispatcher would answer with 416.
        source = source.copyOf(10)
        val result = download(server.url("/small.bin").toString(), target("small.bin"), 10, 6)

        assertEquals(1, result.successes)
        assertEquals(5, ranges.size)
        assertEquals(setOf("bytes=0-1", "bytes=2-3", "bytes=4-5", "bytes=6-7", "bytes=8-10"), ranges.toSet())
        assertArrayEquals(source, target("small.bin").readBytes())
    }

    @Test
    fun aRangeWhoseFileCannotBeOpenedFails() {
        FileDownloader.with(RuntimeEnvironment.getApplication())
        val result = Result()
        // target("missing") is never created, so x.bin has no parent directory; the task runs on
        // the test thread and is expected to report exactly one failure.
        DownloadTask(DefaultDownloadManager(), 10, 0, 9, server.url("/x.bin").toString(), File(target("missing"), "x.bin"), result).run()
        assertEquals(1, result.failures)
    }

    @Test
    fun unknownSizeIsAskedForFirst() {
        val url = server.url("/unknown.bin").toString()
        // With size 0, the first request is expected to carry no Range header and the next to ask
        // for the whole file.
        val result = download(url, target("unknown.bin"), 0, 3)

        assertEquals(1, result.successes)
        assertNull(ranges.first())
        assertEquals("bytes=0-${source.size}", ranges[1])
        assertArrayEquals(source, target("unknown.bin").readBytes())
    }
}
