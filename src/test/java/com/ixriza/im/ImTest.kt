/*
 * Runs the IM client in Robolectric against a local server, with Game acting as the game by
 * recording every callback. Each test sets up the core with app and game info and logs out
 * whatever an earlier test left behind. It then drives init, settings screens, previews or shared
 * cards and polls until server requests or UI state show the expected outcome. waitUntil and
 * runFor advance the main looper in 20 ms steps of virtual time while real time passes, so both
 * main-thread posts and background network work make progress. tearDown stops previews, removes IM
 * screens and drains queued events before stopping the server.
 */
package com.ixriza.im

import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import android.util.Base64
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.IMIntentUtil
import com.ixriza.im.chat.IMParameter
import com.ixriza.im.chat.UIKit
import com.ixriza.im.chat.cache.SpManager
import com.ixriza.im.chat.cache.SwitchManager
import com.ixriza.im.chat.cache.UserSettingManager
import com.ixriza.im.chat.common.AppScopeViewModel
import com.ixriza.im.chat.event.CloseAutoTranslationEvent
import com.ixriza.im.chat.connect.ConnectProxy
import com.ixriza.im.chat.net.api.result.ConfigResult
import com.ixriza.im.chat.sensitive.SensitiveManager
import com.ixriza.im.chat.ui.utils.RichResUtils
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.message.MessageExtra
import com.ixriza.im.client.message.RichShareMessageContent
import com.ixriza.im.chat.cache.ShareParseLruCache
import com.ixriza.im.game.CallGameProxy
import com.ixriza.im.client.message.TextMessageContent
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.model.GroupInfo
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.entry.OnUserSwitchIMListenerManager
import com.ixriza.im.entry.OneMTIMSDK
import com.ixriza.im.game.MessagePreviewManager
import com.ixriza.im.util.NotificationUtils
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment
import com.ixriza.sdk.core.provider.AccountProvider
import com.ixriza.stub.StandInServer
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp")
class ImTest {
    /** The port that the game's ixriza-im-config.json names (example/assets). */
    private val server = StandInServer(18765)
    private lateinit var activity: FragmentActivity
    /**
     * JUnit makes a new test instance per test, so these fields start fresh each time, while the
     * IM's singletons do not.
     */
    private val proxy = ConnectProxy()
    private val game = Game()

    /**
     * The lists are copy-on-write, so the test thread can read them while callbacks append from
     * any thread, without locking.
     */
    class Game : OneMTIMSDK.IIMInitCallback, OneMTIMSDK.IMCallback {
        val results = CopyOnWriteArrayList<Int>()
        val previews = CopyOnWriteArrayList<String>()
        val parseRequests = CopyOnWriteArrayList<String>()
        val clicks = CopyOnWriteArrayList<String>()
        // Success is stored as 200, so results holds one code per init answer, comparable with
        // failure codes such as 40001 or 10005.
        override fun onSuccess() {
            results.add(200)
        }

        override fun onFailed(code: Int, msg: String?) {
            results.add(code)
        }

        override fun onLatestMessages(json: String) {
            previews.add(json)
        }

        override fun onParseMessage(target: String, messageUid: Long, content: String) {
            // Each request is stored as target/uid:content, for example guild/<uid>:<the share's
            // JSON>.
            parseRequests.add("$target/$messageUid:$content")
        }

        override fun onSelectMessageItem(clickArgs: String) {
            clicks.add(clickArgs)
        }
    }

    @Before
    fun setUp() {
        // Only app-1 is registered, so the unknown-app id used in the auth-failure test is
        // rejected.
        server.addImApp("app-1")
        // setup() brings the activity to the resumed state, so it can host fragments and dialogs
        // at once.
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The core must be set up before initIm, because the IM takes the app id, game uid and
        // language from it; for example, gameUid is asserted to be uid-1.
        IxriZaCore.init(activity, "app-1", "key-1", OneMTSDKHttpEnvironment.RELEASE)
        IxriZaCore.setGameInfo("s1", "uid-1", "en", "1.0")
        AccountProvider.setSessionId("session-1")
        // the IM's singletons outlive a test in Robolectric's sandbox: log out first
        proxy.disconnectIM(true)
        // Resets the switch flags, which live in a singleton, so no test starts in the middle of a
        // switch.
        IMParameter.getInstance().apply { isSwitchAppId = false; isSwitchGameUid = false; isSwitchLanguage = false }
    }

    @After
    fun tearDown() {
        // The preview manager is a singleton that a test's start() may have left running, so every
        // teardown calls exit.
        MessagePreviewManager.getInstance().exit()
        IMIntentUtil.destroyAllUIFragment(activity)
        // EventBus's main poster stalls for good if its message is dropped with the test's looper
        runFor(300)
        server.stop()
    }

    /**
     * Each round gives the looper 20 ms of virtual time and background threads 10 ms of real time.
     * The default limit is 15 s.
     */
    private fun waitUntil(seconds: Int = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        // The condition is checked again rather than trusting the loop's exit, so a timeout fails
        // the test here.
        assertTrue(condition())
    }

    /** Lets the app (and its clock) run for that long. */
    private fun runFor(millis: Long) {
        // Unlike waitUntil it never stops early, which lets tests show that something did not
        // happen, such as no second preview within 1500 ms.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * Counting the answers before the call keeps an earlier init's result from being taken for
     * this one. The newest code is returned, 200 on success.
     */
    private fun initIm(): Int {
        val seen = game.results.size
        proxy.initIM(activity.application, game, game)
        waitUntil { game.results.size > seen }
        return game.results.last()
    }

    /**
     * Adds an empty fragment synchronously. Later checks on isAdded show whether a logout or user
     * switch removed it.
     */
    private fun imFragment(): Fragment = Fragment().also {
        activity.supportFragmentManager.beginTransaction().add(it, "ixriza_im_test").commitNow()
    }

    @Test
    fun initImLogsInAndLoadsTheServerConfig() {
        assertEquals(200, initIm())
        assertEquals("im-1", ChatManager.Instance().userId)
        assertEquals("uid-1", IMParameter.getInstance().gameUid)
        assertTrue(UIKit.isInit)
        // The config request may come after the success callback, so it is awaited rather than
        // asserted at once.
        waitUntil { server.requests().contains("POST /app/sys/getConfig") }
    }

    @Test
    fun authFailureGivesTheServerCodeOr10005WithoutAnswer() {
        // The server's code for an unregistered app is passed through as given, and no IM user is
        // set.
        IxriZaCore.init(activity, "unknown-app", "key-1", OneMTSDKHttpEnvironment.RELEASE)
        assertEquals(40001, initIm())
        assertNull(ChatManager.Instance().userId)

        IxriZaCore.init(activity, "app-1", "key-1", OneMTSDKHttpEnvironment.RELEASE)
        // With the server stopped no answer comes back, and init reports 10005.
        server.stop()
        assertEquals(10005, initIm())
    }

    @Test
    fun switchFlagsPickReAuthOrLanguageChange() {
        assertEquals(200, initIm())
        val firstUser = ChatManager.Instance().userId

        server.requests().clear()
        // App, uid and language are unchanged, so initIM must neither authenticate again nor call
        // back. runFor waits out the time because there is nothing to wait for.
        proxy.initIM(activity.application, game, game) // nothing changed: no request, no answer
        runFor(500)
        assertEquals(listOf(200), game.results)
        assertFalse(server.requests().contains("POST /app/sys/auth"))

        val screen = imFragment()
        // A new game uid forces a new auth and a new IM user. It clears the uid flag and removes
        // open IM screens.
        IxriZaCore.setGameInfo("s1", "uid-2", "en", "1.0")
        assertEquals(200, initIm())
        assertNotEquals(firstUser, ChatManager.Instance().userId)
        assertFalse(IMParameter.getInstance().isSwitchGameUid)
        assertFalse(screen.isAdded)

        val user = ChatManager.Instance().userId
        server.requests().clear()
        // Only the language changes, so the same IM user is kept and just its language is sent.
        // The language flag is cleared afterwards.
        IxriZaCore.setGameInfo("s1", "uid-2", "ar", "1.0")
        proxy.initIM(activity.application, game, game)
        waitUntil { server.imLanguage(user) == "ar" && !IMParameter.getInstance().isSwitchLanguage }
        assertEquals(user, ChatManager.Instance().userId)
        assertFalse(server.requests().contains("POST /app/sys/auth"))

        // disconnectIM(true) logs out and clears the user id; setUp relies on the same call.
        proxy.disconnectIM(true)
        assertNull(ChatManager.Instance().userId)
    }

    @Test
    fun userSwitchEventIsStoredToldAndItsDialogClosesIm() {
        assertEquals(200, initIm())
        val heard = CopyOnWriteArrayList<Long>()
        // The listener is added before the delivery, so it records the switch value.
        OnUserSwitchIMListenerManager.getOnUserSwtichIMListenerInstance().addOnUserSwitchListener { heard.add(it) }
        val screen = imFragment()

        // Switch value 1 is stored in IMParameter, passed to listeners and shown in a dialog with
        // the switch-1 tooltip. Confirming that dialog logs out and closes screens.
        ChatManager.Instance().deliverUserSwitch(1)
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals(1L, IMParameter.getInstance().userSwitch)
        assertEquals(listOf(1L), heard)
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.sdk_im_user_set_switch_1_tooltip),
            dialog.findViewById<TextView>(R.id.tv_message).text.toString())

        dialog.findViewById<TextView>(R.id.btn_positive).performClick()
        // idle() runs the posted logout and fragment removal before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ChatManager.Instance().userId)
        assertFalse(screen.isAdded)
    }

    @Test
    fun userSettingsFallBackToDefaultsAndStoreUnderTheGettersKeys() {
        // Clears the switch state the singleton kept from earlier tests, so the wait below only
        // passes once this login's config has arrived.
        SwitchManager.getInstance().update(0, 0)
        server.setImSwitch("langChannel", true)
        assertEquals(200, initIm())
        val settings = UserSettingManager.getInstance()
        waitUntil { SwitchManager.getInstance().isLangChannelSwitch } // the login's config has arrived
        // transaction 2 gives AUTO_TRANSLATION_HIDE, so translation is not on. voice -1 leaves
        // auto-play off. Push and vip, left unset, fall back to on. The raw numbers are stored
        // unchanged.
        settings.updateUserSetting(ConfigResult.UserSetting().apply { transaction = 2; voice = -1 })
        assertEquals(UserSettingManager.AUTO_TRANSLATION_HIDE, settings.autoTranslationSwitch)
        assertFalse(settings.isAutoTranslation)
        assertFalse(settings.isAutoPlayAudio)
        assertTrue(settings.isPush)
        assertTrue(settings.isVipNumber)
        assertEquals(2, SpManager.getInstance().getIntValue("setting_transaction"))
        assertEquals(-1, SpManager.getInstance().getIntValue("setting_audio"))

        // After both calls, the stored audio value -1 is replaced by 1 and translation reads ON.
        settings.setUpdateTypeStatus(2, true)
        settings.setUpdateTypeStatus(1, true)
        assertTrue(settings.isAutoPlayAudio)
        assertEquals(1, SpManager.getInstance().getIntValue("setting_audio"))
        assertEquals(UserSettingManager.AUTO_TRANSLATION_ON, settings.autoTranslationSwitch)
    }

    @Test
    fun previewPushesTheLatestMessagesOnlyWhenTheyChange() {
        assertEquals(200, initIm())
        // The group's extra JSON carries bizType w, which the preview copies into each message.
        ChatManager.Instance().addGroup(GroupInfo("world", "World", "{\"bizType\":\"w\"}", true))
        val world = Conversation(Conversation.ConversationType.Group, "world", 0)
        IMIntentUtil.startConversation(activity, world) // makes it the current conversation
        // Every delivered message comes from im-9 with the display name Rival in its extra.
        fun deliver(text: String) = ChatManager.Instance().deliverMessage(
            Message(world, "im-9", TextMessageContent(text)).apply { messageExtra = MessageExtra("Rival") })
        deliver("hello")

        // One message already exists, so starting the manager pushes it right away.
        MessagePreviewManager.getInstance().start()
        waitUntil { game.previews.size == 1 }
        // Text fields are Base64-encoded in the preview JSON, and flag 0 is Base64.DEFAULT.
        val message = JSONObject(game.previews[0]).getJSONArray("messages").getJSONObject(0)
        assertEquals("hello", String(Base64.decode(message.getString("content"), 0)))
        assertEquals("Rival", String(Base64.decode(message.getString("name"), 0)))
        // The group conversation is reported with conversationType 2.
        assertEquals(2, message.getInt("conversationType"))
        assertEquals("w", message.getString("bizType"))

        // With no new message for 1.5 s, nothing more is pushed.
        runFor(1500)
        assertEquals(1, game.previews.size)
        deliver("again")
        waitUntil { game.previews.size == 2 }
        // The push after a change holds both messages, not only the new one.
        assertEquals(2, JSONObject(game.previews[1]).getJSONArray("messages").length())

        // Asked directly with arguments 2 and 1, the answer carries only one message, the newest
        // one.
        MessagePreviewManager.getInstance().getLatestMessages("world", 2, 1)
        waitUntil { game.previews.size == 3 }
        val latest = JSONObject(game.previews[2]).getJSONArray("messages")
        assertEquals(1, latest.length())
        assertEquals("again", String(Base64.decode(latest.getJSONObject(0).getString("content"), 0)))
    }

    @Test
    fun sensitiveWordsAreMaskedByTheirLongestWord() {
        // bad lies inside badword and ab lies inside abcd, so the matching has to prefer the
        // longer word.
        val file = File(activity.filesDir, "words.txt").apply { writeText("bad\nbadword\nab\nabcd\n") }
        SensitiveManager.getInstance().init(file.path)
        val manager = SensitiveManager.getInstance()
        // Matching ignores case, and the longest match wins. BadWord is masked whole, all 7
        // letters, rather than only its first three.
        assertEquals("a ******* day", manager.replaceSensitiveWord("a BadWord day"))
        // abc! does not contain abcd, so only ab matches and its 2 letters are masked.
        assertEquals("**c!", manager.replaceSensitiveWord("abc!"))
        // The found word is returned as written in the text, not in the list's spelling.
        assertEquals(setOf("BadWord"), manager.getSensitiveWord("a BadWord day"))
        assertTrue(manager.contains("so bad"))
        assertFalse(manager.contains("good"))
    }

    /**
     * Shared is an AppScopeViewModel and Plain is not; only the first kind can be fetched from
     * UIKit.
     */
    class Shared(application: android.app.Application) : AppScopeViewModel(application)
    class Plain : ViewModel()

    @Test
    fun appScopeViewModelsAndNotificationSettings() {
        assertEquals(200, initIm())
        /**
         * Both calls return the same instance, so app-scope models live once per app.
         */
        assertSame(UIKit.getAppScopeViewModel(Shared::class.java), UIKit.getAppScopeViewModel(Shared::class.java))
        assertTrue(runCatching { UIKit.getAppScopeViewModel(Plain::class.java) }.isFailure)

        /**
         * The started intent is recorded by the activity's shadow. It must target the app
         * notification settings of this package.
         */
        NotificationUtils.openNotificationSetting(activity)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(activity.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    // ---- the settings, language channel and blacklist screens ----

    private fun list(id: Int) = activity.findViewById<ViewGroup>(id)

    /** Each row's text, with its switch's state (null for a row without one). */
    private fun rows(id: Int): Map<String, Boolean?> = (0 until list(id).childCount).map { list(id).getChildAt(it) }
        .associate { row ->
            val switch = row.findViewById<SwitchCompat?>(R.id.sc_switch_compat)
            // A switch that is present but not visible counts as none, so that row maps to null.
            row.findViewById<TextView>(R.id.tv_text).text.toString() to switch?.takeIf { it.visibility == View.VISIBLE }?.isChecked
        }

    /**
     * Takes the first row whose text matches exactly and throws NoSuchElementException if there is
     * none.
     */
    private fun row(id: Int, text: String): View = (0 until list(id).childCount).map { list(id).getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.tv_text).text.toString() == text }

    /**
     * The vip flags and both switches must be set on the server before login, since the settings
     * rows follow the config that login fetches.
     */
    private fun openSettings(vipFlags: Int = 0) {
        server.setImVipFlags(vipFlags)
        server.setImSwitch("langChannel", true)
        server.setImSwitch("blacklist", true)
        assertEquals(200, initIm())
        // The vip level row is expected exactly when bit 4 is set. For example, 6 and 4 give 4,
        // while 0 gives 0.
        waitUntil { UserSettingManager.getInstance().isShowVipLevelSetting == (vipFlags and 4 == 4) }
        // Lets the remaining config work settle before the screen opens, and lets the screen lay
        // out its rows afterwards.
        runFor(200)
        IMIntentUtil.startSettingsFragment(activity)
        runFor(200)
    }

    private fun text(id: Int) = activity.getString(id)

    @Test
    fun settingsToggleFlipsTheRowOnceTheServerHasIt() {
        openSettings()
        // These five rows appear in this order when both switches are on. With flags 0 the
        // separate vip list is hidden.
        assertEquals(listOf(text(R.string.sdk_im_setting_auto_transaltion_info), text(R.string.sdk_im_setting_auto_audio_info),
            text(R.string.sdk_im_setting_auto_push_info), text(R.string.sdk_im_setting_language_channel),
            text(R.string.sdk_im_setting_black_info)), rows(R.id.rv_user_setting_list).keys.toList())
        assertEquals(View.GONE, list(R.id.rvVip).visibility)

        row(R.id.rv_user_setting_list, text(R.string.sdk_im_setting_auto_audio_info))
            .findViewById<View>(R.id.sc_switch_compat).performClick()
        // The row is checked only after the server has stored voice 1, because the change goes
        // through the server first.
        waitUntil { server.imSettings(ChatManager.Instance().userId)["voice"] == 1 }
        runFor(300)
        assertEquals(true, rows(R.id.rv_user_setting_list)[text(R.string.sdk_im_setting_auto_audio_info)])
        assertTrue(UserSettingManager.getInstance().isAutoPlayAudio)
    }

    @Test
    fun failedToggleKeepsTheRowAndShowsTheNetworkTooltip() {
        openSettings()
        // With the server stopped, the toggle's request cannot succeed.
        server.stop()
        row(R.id.rv_user_setting_list, text(R.string.sdk_im_setting_auto_push_info))
            .findViewById<View>(R.id.sc_switch_compat).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        runFor(300)
        assertEquals(text(R.string.sdk_im_network_not_reachable_tooltip), ShadowToast.getTextOfLatestToast())
        // Push is on by default and stays on, because the change failed.
        assertEquals(true, rows(R.id.rv_user_setting_list)[text(R.string.sdk_im_setting_auto_push_info)])
    }

    @Test
    fun vipRowsFollowTheConfigFlags() {
        // 6 is 4 plus 2, which gives the vip header and the level and avatar rows.
        openSettings(vipFlags = 6)
        assertEquals(listOf(text(R.string.sdk_im_setting_vip_text), text(R.string.sdk_im_setting_vip_level_info),
            text(R.string.sdk_im_setting_vip_avatar_info)), rows(R.id.rvVip).keys.toList())
        // The header row shows no switch, so it maps to null.
        assertEquals(null, rows(R.id.rvVip)[text(R.string.sdk_im_setting_vip_text)])
    }

    @Test
    fun translationRowIsHiddenBySwitch2AndRemovedOnItsEvent() {
        openSettings()
        val translation = text(R.string.sdk_im_setting_auto_transaltion_info)
        assertTrue(rows(R.id.rv_user_setting_list).containsKey(translation))

        // The stored value is set to HIDE before the event is posted, so both the open screen and
        // a reopened one leave the row out.
        UserSettingManager.getInstance().setAutoTranslation(UserSettingManager.AUTO_TRANSLATION_HIDE)
        EventBus.getDefault().post(CloseAutoTranslationEvent())
        runFor(200)
        assertFalse(rows(R.id.rv_user_setting_list).containsKey(translation))

        IMIntentUtil.destroyAllUIFragment(activity)
        IMIntentUtil.startSettingsFragment(activity)
        runFor(200)
        assertFalse(rows(R.id.rv_user_setting_list).containsKey(translation))
        IMIntentUtil.destroyAllUIFragment(activity) // closed before any event: no screen's model takes one
        runFor(100)
        // No subscriber is left, so each closed settings screen has unregistered from EventBus.
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(CloseAutoTranslationEvent::class.java))
    }

    @Test
    fun titleTouchExportsLogsAndDatabase() {
        openSettings()
        // The log is written under files/xlog before the touch, so the export has something to
        // copy.
        File(activity.filesDir, "xlog/im.log").apply { parentFile!!.mkdirs(); writeText("log line") }
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0)
        // A single ACTION_DOWN is enough, and the copy happens synchronously, because the exported
        // file is read right after.
        activity.findViewById<TextView>(R.id.tv_title).dispatchTouchEvent(down)
        assertEquals("log line", File(activity.filesDir, "ixriza_im_export/xlog/im.log").readText())
        assertFalse(File(activity.getExternalFilesDir(null), "ixriza_im_export").exists())
    }

    @Test
    fun channelScreenSwitchesAndAskingForTheCurrentOneSendsNothing() {
        // Two channels are registered, and the screen starts with English as the current one.
        server.addImChannel("en", "English")
        server.addImChannel("ar", "Arabic")
        openSettings()
        row(R.id.rv_user_setting_list, text(R.string.sdk_im_setting_language_channel))
            .findViewById<View>(R.id.rl_item).performClick()
        waitUntil { activity.findViewById<ViewGroup?>(R.id.rv_channels)?.childCount == 2 }
        assertEquals("English", activity.findViewById<TextView>(R.id.tv_current_channel).text.toString())

        // A channel row's text begins with the channel name and may be followed by more text.
        fun tap(name: String) = (0 until list(R.id.rv_channels).childCount).map { list(R.id.rv_channels).getChildAt(it) as TextView }
            .first { it.text.startsWith(name) }.performClick()
        tap("Arabic")
        waitUntil { server.imChannel(ChatManager.Instance().userId) == "ar" }
        waitUntil { activity.findViewById<TextView>(R.id.tv_current_channel).text.toString() == "Arabic" }
        server.requests().clear()
        // Tapping the channel that is already current sends no change request.
        tap("Arabic")
        runFor(500)
        assertFalse(server.requests().contains("POST /app/channel/change"))
    }

    @Test
    fun blacklistScreenListsTheBlockedPlayers() {
        openSettings()
        // The block exists only on the server, so the list shows it only if the screen loads it on
        // opening.
        server.blockImUser(ChatManager.Instance().userId, "Troll42")
        row(R.id.rv_user_setting_list, text(R.string.sdk_im_setting_black_info))
            .findViewById<View>(R.id.rl_item).performClick()
        waitUntil { activity.findViewById<ViewGroup?>(R.id.rv_black)?.childCount == 1 }
        assertEquals("Troll42", (list(R.id.rv_black).getChildAt(0) as TextView).text.toString())
    }

    // ---- rich share cards in a conversation ----

    private val guild = Conversation(Conversation.ConversationType.Group, "guild", 0)

    /** Delivers a share to the guild (the card JSON cached as parsed, if given) and opens the guild. */
    private fun openShare(cachedCard: String? = null, sender: String = "im-9"): Message {
        assertEquals(200, initIm())
        val share = Message(guild, sender, RichShareMessageContent("{\"item\":\"blade\"}"))
        ChatManager.Instance().deliverMessage(share)
        // Waits for the delivery to settle, so the cache entry for its uid exists before the
        // screen opens and binds it.
        runFor(100)
        // The cache is keyed by conversation id and message uid. With an entry, the card is shown
        // without asking the game.
        cachedCard?.let { ShareParseLruCache.getInstance().put("guild", share.messageUid, it) }
        IMIntentUtil.startConversation(activity, guild)
        runFor(300)
        return share
    }

    private fun view(id: Int): TextView = activity.findViewById(id)

    @Test
    fun shareIsParsedByTheGameThenShownAndItsButtonHandsOnClickArgs() {
        val share = openShare()
        // Without a cache entry the game is asked once, with the target, uid and the share's raw
        // JSON. Until it answers, the content stays empty.
        assertEquals(listOf("guild/${share.messageUid}:{\"item\":\"blade\"}"), game.parseRequests)
        assertEquals("", view(R.id.tvContent).text.toString())

        // The game's parse result fills the card and shows the button. On a tap, clickArgs is
        // handed to the game as JSON text.
        CallGameProxy.getInstance().setParseResult("guild", share.messageUid,
            "{\"mainTitle\":\"Blade\",\"displayContent\":\"shared\",\"buttonText\":\"View\",\"clickArgs\":{\"id\":7}}")
        runFor(200)
        // The arriving result does not trigger another request.
        assertEquals(1, game.parseRequests.size)
        assertEquals("shared", view(R.id.tvContent).text.toString())
        assertEquals(View.VISIBLE, view(R.id.btnCustom).visibility)
        view(R.id.btnCustom).performClick()
        assertEquals(listOf("{\"id\":7}"), game.clicks)
    }

    @Test
    fun cachedCardIsShownWithoutAskingAndEmptyFieldsHideTheirViews() {
        // Only title and content are set, so the biz title and the button have no value and their
        // views are GONE.
        openShare("{\"mainTitle\":\"Blade\",\"displayContent\":\"shared\"}")
        assertTrue(game.parseRequests.isEmpty())
        assertEquals("Blade", view(R.id.tvTitle).text.toString())
        assertEquals(View.GONE, view(R.id.tvBizTitle).visibility)
        assertEquals(View.GONE, view(R.id.btnCustom).visibility)
        val plain = View(activity).apply { setBackgroundColor(1) } // no url and no default: no background
        RichResUtils.setCustomBackground(plain, null)
        assertNull(plain.background)
    }

    @Test
    fun cardClickWithoutClickArgsHandsNothingOn() {
        // A button text without clickArgs: neither the button nor the card root hands anything to
        // the game.
        openShare("{\"displayContent\":\"shared\",\"buttonText\":\"View\"}")
        view(R.id.btnCustom).performClick()
        activity.findViewById<View>(R.id.clRoot).performClick()
        assertTrue(game.clicks.isEmpty())
    }

    @Test
    fun recycledRowBoundToAnUnparsedShareShowsAndHandsOnNothingOfItsLastCard() {
        // The first share is cached with clickArgs and the second, bow, is not, so binding the
        // second must clear the first card.
        openShare("{\"displayContent\":\"shared\",\"clickArgs\":{\"id\":7}}")
        ChatManager.Instance().deliverMessage(Message(guild, "im-9", RichShareMessageContent("{\"item\":\"bow\"}")))
        runFor(300)
        val recycler = list(R.id.rv_messages) as RecyclerView
        val row = recycler.findViewHolderForAdapterPosition(0)!!
        recycler.adapter!!.onBindViewHolder(row, 1) // the list reuses the first card's row for the unparsed share
        val card = row.itemView.findViewById<View>(R.id.clRoot)
        // The card is hidden while its share is unparsed.
        assertFalse(card.isShown)
        // A down and an up 50 ms apart at the card's centre form a full tap, which must not reach
        // the old clickArgs.
        val (x, y) = card.left + card.width / 2f to card.top + card.height / 2f
        row.itemView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        row.itemView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        runFor(100)
        assertTrue(game.clicks.isEmpty())
    }

    /** Long-presses the card of the row at that position; the context menu it opens. */
    private fun longPress(position: Int): AlertDialog {
        (list(R.id.rv_messages) as RecyclerView).findViewHolderForAdapterPosition(position)!!
            .itemView.findViewById<View>(R.id.clRoot).performLongClick()
        // idle() runs the long-click handling, so the menu dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun titles(menu: AlertDialog) = shadowOf(menu).items.map { it.toString() }

    private fun pick(menu: AlertDialog, title: Int) {
        // Finds the item by its shown, localized title.
        shadowOf(menu).clickOnItem(titles(menu).indexOf(text(title)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun reportIsOfferedOnlyForTheUsersOwnSentSharesAndAskedFirst() {
        openShare("{\"displayContent\":\"shared\"}")
        // This share is sent by the current user and lands at position 1, after im-9's share.
        val own = Message(guild, ChatManager.Instance().userId, RichShareMessageContent("{}"))
        ChatManager.Instance().deliverMessage(own)
        ShareParseLruCache.getInstance().put("guild", own.messageUid, "{\"displayContent\":\"mine\"}")
        runFor(300)
        // im-9's share, at position 0, offers no report.
        assertFalse(text(R.string.sdk_im_message_opration_report_linkbutton) in titles(longPress(0)))

        val menu = longPress(1)
        assertEquals(listOf(R.string.sdk_im_message_opration_translate_linkbutton, R.string.sdk_im_message_opration_hide_translation_linkbutton,
            R.string.sdk_im_message_opration_report_linkbutton, R.string.sdk_im_message_opration_copy_linkbutton).map { text(it) }, titles(menu))
        pick(menu, R.string.sdk_im_message_opration_report_linkbutton)
        val question = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(text(R.string.sdk_im_message_opration_report_confirm_tooltip), shadowOf(question).message.toString())
        // Choosing report only shows a question. Nothing reaches the server before the positive
        // button is pressed.
        assertTrue(server.imReports().isEmpty())
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val userId = ChatManager.Instance().userId
        // The server records reporter, reported user, message uid and conversation. Here the user
        // reports their own share.
        waitUntil { server.imReports() == listOf("$userId reported $userId: message ${own.messageUid} in guild") }
    }

    @Test
    fun translateIsAskedOnceHideHidesItAndClipCopiesTheShownText() {
        openShare("{\"displayContent\":\"shared\"}")
        // Copy puts the card's displayed content on the clipboard.
        pick(longPress(0), R.string.sdk_im_message_opration_copy_linkbutton)
        val clipboard = activity.getSystemService(android.content.ClipboardManager::class.java)
        assertEquals("shared", clipboard.primaryClip!!.getItemAt(0).text.toString())

        assertEquals(View.GONE, view(R.id.tvTranslation).visibility)
        pick(longPress(0), R.string.sdk_im_message_opration_translate_linkbutton)
        waitUntil { view(R.id.tvTranslation).visibility == View.VISIBLE }
        // The server returns the text prefixed with its language tag.
        assertEquals("[en] shared", view(R.id.tvTranslation).text.toString())
        pick(longPress(0), R.string.sdk_im_message_opration_hide_translation_linkbutton)
        runFor(100)
        assertEquals(View.GONE, view(R.id.tvTranslation).visibility)
        // After hiding, translating again only shows the kept translation, so the server saw one
        // translate request in all.
        pick(longPress(0), R.string.sdk_im_message_opration_translate_linkbutton)
        runFor(100)
        assertEquals(View.VISIBLE, view(R.id.tvTranslation).visibility)
        assertEquals(1, server.requests().count { it == "POST /app/msg/translate" })
    }

    @Test
    fun reportWithoutAnAnswerShowsTheNetworkTooltip() {
        openShare("{}", sender = "im-1") // the player's own share: the first IM user of this server
        // Report is offered because this is the player's own share. With the server stopped, the
        // confirmed report ends in the network tooltip.
        server.stop()
        pick(longPress(0), R.string.sdk_im_message_opration_report_linkbutton)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(text(R.string.sdk_im_network_not_reachable_tooltip), ShadowToast.getTextOfLatestToast())
    }
}
