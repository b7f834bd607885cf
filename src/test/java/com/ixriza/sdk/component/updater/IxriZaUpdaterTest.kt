/*
 * Runs the updater's version check, patch download, OBB delivery and dialog flows end to end
 * against a StandInServer, and records every game callback in a Recorder. setUp clears two
 * singletons by reflection and initialises the updater with a Robolectric activity. It then points
 * the config at the server's update and report URLs. Each test sets server versions or a patch,
 * starts executeUpdateWorkflow through check and polls the main looper until enough result codes
 * arrive. Dialogs are found through ShadowDialog and clicked by view id, and started intents and
 * process kills are read from Robolectric shadows.
 */
package com.ixriza.sdk.component.updater

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import com.google.android.vending.expansion.downloader.DownloaderService
import com.ixriza.sdk.component.updater.internal.JniHelper
import com.ixriza.sdk.component.updater.internal.UpdaterManager
import com.ixriza.sdk.component.updater.internal.http.UpdateApiManager
import com.ixriza.sdk.component.updater.internal.model.UpdateInfo
import com.ixriza.stub.HelpDesk
import com.ixriza.stub.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class IxriZaUpdaterTest {

    private val server = StandInServer()
    private lateinit var activity: Activity
    private lateinit var patchDir: File
    private lateinit var obbDir: File
    private val game = Recorder()

    /**
     * Collects every callback of the game. CopyOnWriteArrayList lets the test read while callbacks
     * add from other threads, and codes lists just the result codes in arrival order.
     */
    class Recorder : UpdateCallback() {
        val results = CopyOnWriteArrayList<Pair<Int, Map<String, Any>?>>()
        val progress = CopyOnWriteArrayList<Triple<Int, Long, Long>>()
        val reports = CopyOnWriteArrayList<Int>()
        override fun onProgress(action: Int, cur: Long, total: Long) {
            progress.add(Triple(action, cur, total))
        }

        override fun onResult(action: Int, params: MutableMap<String, Any>?) {
            results.add(action to params)
        }

        override fun onUpdateInfo(updateInfo: UpdateInfo?) {}
        override fun onReport(action: Int) {
            reports.add(action)
        }

        val codes get() = results.map { it.first }
    }

    @Before
    fun setUp() {
        // the updater's singletons outlive a test in Robolectric's sandbox: start each test afresh
        for (cls in listOf(UpdaterManager::class.java, UpdateApiManager::class.java)) {
            // getDeclaredField needs a static field named exactly mInstance in both classes, or it
            // throws NoSuchFieldException; set(null, null) clears that field.
            cls.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        patchDir = File(activity.filesDir, "patch")
        obbDir = File(activity.filesDir, "obb")
        // The config is changed only after init, pointing the update check and the
        // startCheckUpdate report at the local server.
        IxriZaUpdater.init(activity, obbDir.path, patchDir.path, game)
        UpdaterManager.getInstance().config.apply {
            urls = listOf(server.url("/update"))
            updateReport = mapOf("startCheckUpdate" to server.url("/report/startCheckUpdate"))
        }
        // With both versions at 1.0.0 and no patch, the first test expects result 0.
        server.setVersions("1.0.0", "1.0.0", null)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Idles the main looper on each turn so posted callbacks and dialogs run; after 20 seconds the
     * final assert fails the test.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /**
     * Waits for at least as many codes as expected, then compares the whole list, so a wrong code,
     * or an extra one that arrived first, fails the test.
     */
    private fun check(expected: List<Int>) {
        IxriZaUpdater.executeUpdateWorkflow("uid-7")
        waitUntil { game.codes.size >= expected.size }
        assertEquals(expected, game.codes)
    }

    /**
     * Each entry holds its own name's bytes, so every entry is non-empty and the archive's content
     * is known.
     */
    private fun zip(name: String, vararg entries: String): File {
        val file = File(activity.filesDir, name)
        ZipOutputStream(FileOutputStream(file)).use { out ->
            entries.forEach { out.putNextEntry(ZipEntry(it)); out.write(it.toByteArray()); out.closeEntry() }
        }
        return file
    }

    private fun offerPatch(file: File) {
        server.serveFile("patch.zip", file)
        server.setPatch("patch.zip")
    }

    private fun dialog(): Dialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
    }
    private fun click(id: Int) {
        dialog().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun upToDateCheckReportsAndCallsTheReportUrl() {
        check(listOf(0))
        assertEquals(false, game.results[0].second!!["needUnzip"])
        assertEquals(3004, game.reports.first())
        waitUntil { server.reports().contains("startCheckUpdate uid-7") }
        assertEquals("1.0.0", IxriZaUpdater.getUpdateResult().miniV)
    }

    @Test
    fun forceBeatsRecommendAndRecommendNeedsNoPatch() {
        UpdaterManager.getInstance().config.isUseCustomDialog = true
        // With a custom dialog set, a first version above 1.0.0 is expected to give 4001 then 0,
        // and only the second above gives 4002 then 0. An offered patch gives 4000 alone, and no
        // dialog may be shown.
        server.setVersions("2.0.0", "1.1.0", null)
        check(listOf(4001, 0))
        game.results.clear()
        server.setVersions("1.0.0", "1.1.0", null)
        check(listOf(4002, 0))
        game.results.clear()
        offerPatch(zip("p.zip", "a.txt"))
        check(listOf(4000))
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun patchDownloadButtonDownloadsAndUnzips() {
        offerPatch(zip("p.zip", "scripts/main.lua", "levels.json"))
        check(listOf(4000))
        val size = File(activity.filesDir, "p.zip").length()
        // total is the patch's length, and the dialog text shows a size in KB.
        assertEquals(size, game.results[0].second!!["total"])
        assertTrue(dialog().findViewById<TextView>(R.id.tv_content).text.contains("KB"))

        click(R.id.btn_positive)
        waitUntil { game.codes.size == 2 }
        assertEquals(0, game.codes[1])
        assertEquals(mapOf("action" to 2, "needUnzip" to true), game.results[1].second)
        // The last 2002 progress equals the full size, and no 2002 report exceeds its total.
        assertEquals(Triple(2002, size, size), game.progress.last { it.first == 2002 })
        assertTrue(game.progress.filter { it.first == 2002 }.all { it.second <= it.third })
        assertTrue(game.progress.any { it.first == 2003 })
        assertTrue(File(patchDir, "scripts/main.lua").isFile && File(patchDir, "levels.json").isFile)
        assertTrue(game.reports.containsAll(listOf(3010, 3012, 3013, 3015, 3016)))
    }

    @Test
    fun md5MismatchDeletesTheDownloadAndAsksAgain() {
        val served = zip("p.zip", "a.txt")
        offerPatch(served)
        check(listOf(4000))
        // Zeros of the same length keep the size matching but change the content. The test expects
        // 1008 and the downloaded patch file removed, and then the next retry ends at 4000, asking
        // again.
        served.writeBytes(ByteArray(served.length().toInt())) // same size, other bytes
        IxriZaUpdater.retryOrResume()
        waitUntil { game.codes.size == 2 }
        assertEquals(1008, game.codes[1])
        assertFalse(File(UpdaterManager.getInstance().patchFilePath).exists())

        IxriZaUpdater.retryOrResume()
        waitUntil { game.codes.size == 3 }
        assertEquals(4000, game.codes[2])
    }

    @Test
    fun patchThatIsNoZipFailsToUnzip() {
        // Plain text served as the patch downloads but cannot be unzipped, so the retry is
        // expected to end with 1009.
        offerPatch(File(activity.filesDir, "bad.zip").apply { writeText("not a zip at all") })
        check(listOf(4000))
        IxriZaUpdater.retryOrResume()
        waitUntil { game.codes.size == 2 }
        assertEquals(1009, game.codes[1])
    }

    @Test
    fun noAnsweringPatchUrlGives1006() {
        offerPatch(zip("p.zip", "a.txt"))
        check(listOf(4000))
        // The patch name now maps to a file that does not exist, so the retried download is
        // expected to give 1006 and report 3014.
        server.serveFile("patch.zip", File(activity.filesDir, "gone.zip"))
        IxriZaUpdater.retryOrResume()
        waitUntil { game.codes.size == 2 }
        assertEquals(1006, game.codes[1])
        assertTrue(game.reports.contains(3014))
    }

    @Test
    fun apiFailureShowsRetryThatChecksAgain() {
        // A stopped server's URL refuses connections. The check is expected to give 1001 and
        // report 3005, then show a dialog with only the positive button and the check-failed text.
        // Once the URL is restored, that button checks again and gets 0.
        val dead = StandInServer().apply { stop() }
        UpdaterManager.getInstance().config.urls = listOf(dead.url("/update"))
        check(listOf(1001))
        assertTrue(game.reports.contains(3005))
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.btn_negative).visibility)
        assertEquals(activity.getString(R.string.sdk_version_check_failed),
            dialog().findViewById<TextView>(R.id.tv_content).text.toString())

        UpdaterManager.getInstance().config.urls = listOf(server.url("/update"))
        click(R.id.btn_positive)
        waitUntil { game.codes.size == 2 }
        assertEquals(0, game.codes[1])
    }

    @Test
    fun coverInstallClearsOldPatchFilesUnlessACrossVersionDirIsSet() {
        val old = File(patchDir, "old.lua").apply { parentFile!!.mkdirs(); writeText("old") }
        // A different cached version makes the next check treat the app as installed over an older
        // one, and old.lua is expected to be deleted; the second check, with the same version,
        // keeps it.
        activity.getSharedPreferences("ixriza_update_version", 0).edit()
            .putString("version_cache", "an older version").commit()
        check(listOf(0))
        assertFalse(old.exists())

        game.results.clear()
        patchDir.mkdirs()
        old.writeText("kept")
        check(listOf(0)) // same version now: no cover install
        assertTrue(old.exists())

        val cross = File(activity.filesDir, "cross").apply { mkdirs(); File(this, "new.lua").writeText("new") }
        // With a cross-version directory set, renamePatchDir is expected to put its new.lua in
        // patchDir and drop old.lua, and to return false on a second call.
        UpdaterManager.getInstance().config.crossVersionFilePath = cross.path
        assertTrue(IxriZaUpdater.renamePatchDir())
        assertTrue(File(patchDir, "new.lua").isFile)
        assertFalse(old.exists())
        assertFalse(IxriZaUpdater.renamePatchDir())
    }

    @Test
    fun obbIsDownloadedUnzippedAndThenCurrent() {
        val obb = zip("main.obb", "textures/atlas.txt")
        // obbFileSize is the zip's length, and the delivery fetches the zip from the local server;
        // checkOBB is expected to say a download is needed before it and not after it.
        UpdaterManager.getInstance().config.obbFileSize = obb.length()
        DownloaderService.setDeliveryUrl(server.serveFile("main.obb", obb))
        assertTrue(IxriZaUpdater.checkOBB(activity))

        IxriZaUpdater.checkAndDownloadOBB()
        waitUntil { game.codes.isNotEmpty() }
        // Action 1 marks the OBB as needing an unzip, and the first 2000 progress report is
        // expected to carry the full length.
        assertEquals(mapOf("action" to 1, "needUnzip" to true), game.results[0].second)
        assertEquals(Triple(2000, obb.length(), obb.length()), game.progress.first { it.first == 2000 })
        assertTrue(File(obbDir, "textures/atlas.txt").isFile)
        assertEquals(obb.length(), File(IxriZaUpdater.getObbFilePath()).length())
        assertFalse(IxriZaUpdater.checkOBB(activity))

        // With the OBB now in place, a second call is expected to report needUnzip false.
        IxriZaUpdater.checkAndDownloadOBB()
        waitUntil { game.codes.size == 2 }
        assertEquals(false, game.results[1].second!!["needUnzip"])
    }

    @Test
    fun obbDeliveryFailureGives1004() {
        UpdaterManager.getInstance().config.obbFileSize = 10
        // No file is served at this path, so the delivery fails and the updater is expected to
        // give 1004.
        DownloaderService.setDeliveryUrl(server.url("/files/none.obb"))
        IxriZaUpdater.checkAndDownloadOBB()
        waitUntil { game.codes.isNotEmpty() }
        assertEquals(1004, game.codes[0])
    }

    @Test
    fun forceDialogButtonsOpenSupportAndTheStoreThenExit() {
        // The negative button opens the help desk's feedback page. The positive one opens the
        // app's Play Store page, finishes the activity, kills the process and sends report 3009.
        HelpDesk.setPageUrl("http://support.invalid/desk")
        server.setVersions("2.0.0", "2.0.0", null)
        check(listOf(4001, 0))
        click(R.id.btn_negative)
        val support: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, support.action)
        assertEquals("http://support.invalid/desk?page=feedback", support.dataString)

        click(R.id.btn_positive)
        val market: Intent = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=${activity.packageName}", market.dataString)
        assertEquals("com.android.vending", market.`package`)
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertTrue(game.reports.contains(3009))
    }

    @Test
    fun jniHelperKeepsPreferencesAndOpensUrls() {
        // init is expected to pick up the current activity; the integer round-trips through
        // setIntegerForKey, and openURL starts a view intent on the activity.
        JniHelper.init()
        assertNotNull(JniHelper.getActivity())
        JniHelper.setIntegerForKey("level", 12)
        assertEquals(12, JniHelper.getIntegerForKey("level", 0))
        assertTrue(JniHelper.openURL("https://example.invalid/page"))
        assertEquals("https://example.invalid/page", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(JniHelper.getDPI() > 0)
    }
}
