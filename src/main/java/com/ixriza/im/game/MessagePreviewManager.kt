/*
 * Keeps the game supplied with a preview of the newest messages from one current conversation.
 * EventBus handlers choose and save that conversation and flag new or sent messages. start()
 * restores the saved conversation and begins a once-a-second task on the chat's game handler. Each
 * tick that finds the flag set fetches five messages and passes them, as JSON, to CallGameProxy.
 * getLatestMessages() answers a one-off request and stops the loop, so start() must be called
 * again to resume it.
 */
package com.ixriza.im.game

import android.text.TextUtils
import android.util.Base64
import com.ixriza.im.chat.Config
import com.ixriza.im.chat.cache.SpManager
import com.ixriza.im.chat.event.ConversationChangeEvent
import com.ixriza.im.chat.event.GroupListUpdateEvent
import com.ixriza.im.chat.event.NewMessagesArrivedEvent
import com.ixriza.im.chat.sensitive.SensitiveManager
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.message.ParseableContent
import com.ixriza.im.client.message.SoundMessageContent
import com.ixriza.im.client.message.StickerMessageContent
import com.ixriza.im.client.message.TextMessageContent
import com.ixriza.im.client.message.core.MessageDirection
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.OnSendMessageListener
import com.ixriza.im.entry.IMLogUtil
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.util.ThreadPool
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the companion object creates an instance, and creating it registers with the default
 * EventBus, so events arrive even before start().
 */
class MessagePreviewManager private constructor() {

    /**
     * While this is null, the preview task fetches nothing.
     */
    @Volatile
    private var curConversation: Conversation? = null

    /**
     * The preview task holds this around each fetch and send.
     */
    private val lock: Lock = ReentrantLock()
    private val previewTask: Runnable = PreviewTask()

    /**
     * The task checks this on every tick and stops rescheduling once it is false.
     */
    @Volatile
    private var isRunning: Boolean = false

    @Volatile
    private var latestMessage: Message? = null

    /**
     * Resolved on first use; if it is null, executeTask() posts nothing and the loop never runs.
     */
    private val handler by lazy {
        ChatManager.Instance().gameWordHandler
    }

    /**
     * A single thread, so requests from getLatestMessages() run one at a time in call order.
     */
    private val coroutineDispatcher by lazy {
        ThreadPool.newSingleThreadExecutor("MessagePreview").asCoroutineDispatcher()
    }

    /**
     * Starts true so the first tick after start() fetches. Events, sends and account or language
     * switches set it, and only the task clears it.
     */
    private val needRefetch = AtomicBoolean(true)

    @Volatile
    private var sendListenerAdded = false

    /**
     * Separates target and numeric type in the saved value, e.g. target g1 with type value 1 is
     * stored as g1&1.
     */
    private val SPLITTER = "&"

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * An event without a conversation leaves both the current conversation and the flag unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationChanged(event: ConversationChangeEvent) {
        if (event.conversation?.conversation != null) {
            needRefetch.set(true)
            curConversation = event.conversation?.conversation
            synchronized(MessagePreviewManager::class.java) {
                // An empty target still becomes current but is not saved.
                if (!TextUtils.isEmpty(curConversation?.target)) {
                    SpManager.getInstance().putStringCommit("last_conversation", "${curConversation?.target}" +
                            SPLITTER + "${curConversation?.type?.value}")
                }
            }
        }
    }

    /**
     * Falls back to a default group only while no conversation is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGroupListUpdated(event: GroupListUpdateEvent) {
        synchronized(MessagePreviewManager::class.java) {
            if (curConversation == null) {
                val groupInfos = event.groupInfoList
                // The loop does not stop at a match, so with several default groups the last one
                // with a non-empty target becomes current and is saved.
                groupInfos?.forEach { groupInfo ->
                    if (groupInfo.isDefault) {
                        if (!TextUtils.isEmpty(groupInfo.target)) {
                            needRefetch.set(true)
                            curConversation = Conversation(
                                Conversation.ConversationType.Group,
                                groupInfo.target,
                                Config.getLine()
                            )
                            SpManager.getInstance().putStringCommit("last_conversation", "${curConversation?.target}" +
                                    SPLITTER + "${curConversation?.type?.value}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the preview as stale so the next preview task fetches messages again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewMessageArrived(event: NewMessagesArrivedEvent) {
        needRefetch.set(true)
    }

    /**
     * Does nothing while already running; otherwise restores the conversation, installs the
     * listener and posts the first tick, which runs after INTERVAL.
     */
    fun start() {
        if (!isRunning) {
            val strLastConversation = SpManager.getInstance().getValue("last_conversation") ?: ""
            try {
                // Only a value that splits into exactly two parts is used, so a target containing
                // the splitter is ignored. An exception from parsing the type is swallowed,
                // leaving the current conversation as it was.
                if (strLastConversation.contains(SPLITTER)) {
                    val conversationArr = strLastConversation.split(SPLITTER)
                    if (conversationArr.size == 2) {
                        curConversation = Conversation(
                            Conversation.ConversationType.type(conversationArr[1].toInt()),
                            conversationArr[0],
                            Config.getLine()
                        )
                        LogUtil.e("curConversation：" + (curConversation == null))
                    }
                }
            } catch (e: Exception) {
            }

            LogUtil.e("启动消息预览，当前会话：$strLastConversation")
            IMLogUtil.xlogD("启动消息预览，当前会话：$strLastConversation")
            // Setting the flag when a send starts makes the next tick include the outgoing
            // message. Added once: a start() after exit() keeps the first listener.
            if (!sendListenerAdded) ChatManager.Instance().addSendMessageListener(object : OnSendMessageListener {
                override fun onSendPrepare(message: Message, savedTime: Long) {
                    //发送消息
                    needRefetch.set(true)
                }

                override fun onSendSuccess(message: Message) {

                }

                override fun onSendFail(message: Message, errorCode: Int) {

                }
            })
            sendListenerAdded = true
            isRunning = true
            executeTask()
        }
    }

    /**
     * The task reposts itself at the end of each run, so this one call keeps the loop going.
     */
    private fun executeTask() {
        handler?.postDelayed(this.previewTask, INTERVAL)
    }

    /**
     * A tick that is already posted still runs, sees the flag and does not reschedule.
     */
    fun exit() {
        isRunning = false
    }

    private fun sendLatestMessage(messages: List<Message>) {
        CallGameProxy.getInstance().onLatestMessage(convertMessages(messages))
    }

    /**
     * Returns an empty string if the lookup throws, so a voice message is then previewed with
     * empty content.
     */
    private fun getDoc(resid: Int): String {
        return try {
            IxriZaCore.getApplication().getString(resid)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Builds one entry per message that has content of a supported type, in list order. An error
     * while building an entry, such as group extra without bizType, is caught and drops only that
     * entry.
     */
    private fun convertMessages(messages: List<Message>): JSONObject {
        val messageArray: JSONArray = JSONArray()
        messages.forEach { message ->
            val messageContent = message.content ?: return@forEach
            try {
                val messageJson = JSONObject()
                val previewMessageJson = JSONObject()
                // Received messages use the name from the message extra and sent ones the local
                // user's display name, each falling back to an empty string.
                val senderName = if (message.direction == MessageDirection.Receive) {
                    message.messageExtra?.name ?: ""
                } else {
                    ChatManager.Instance().getUserDisplayName(ChatManager.Instance().userId) ?: ""
                }


                // Text passes through the sensitive-word filter, voice becomes a string resource,
                // stickers use their digest, and other parseable content is kept only when not
                // empty.
                val content = when (messageContent) {
                    is TextMessageContent -> {
                        SensitiveManager.getInstance().replaceSensitiveWord(messageContent.content)
                    }
                    is SoundMessageContent -> {
                        getDoc(com.ixriza.chat.R.string.sdk_im_voice_info)
                    }
                    is StickerMessageContent -> {
                        messageContent.digest(message)
                    }
                    is ParseableContent -> {
                        val parseResult = messageContent.content
                        if (TextUtils.isEmpty(parseResult)) {
                            return@forEach
                        }
                        parseResult
                    }

                    else -> return@forEach
                }

                // Content and name are encoded as Base64 of their UTF-8 bytes, without line
                // breaks.
                previewMessageJson.put("content", Base64.encodeToString(content.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
                previewMessageJson.put("name", Base64.encodeToString(senderName.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
                previewMessageJson.put("targetId", message.conversation.target)
                if (message.conversation.isGroup) {
                    val groupInfo = ChatManager.Instance().getGroupInfo(message.conversation.target, false)
                    // If the group has no extra, bizType is left out of the entry.
                    if (groupInfo?.extra != null) {
                        val groupJson = JSONObject(groupInfo.extra)
                        previewMessageJson.put("bizType", groupJson.getString("bizType"))
                    }
                }
                // The game's type is one above the SDK value, e.g. SDK value 1 is sent as 2;
                // getLatestMessages() subtracts the one again.
                previewMessageJson.put("conversationType", message.conversation.type.value + 1)
                previewMessageJson.put("timestamp", message.serverTime)
                messageArray.put(previewMessageJson)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        val callbackJson = JSONObject()
        callbackJson.put("messages", messageArray)
        return callbackJson
    }

    /**
     * Stops the periodic loop and fetches the newest count messages of the given conversation on
     * the dispatcher thread.
     */
    fun getLatestMessages(targetId: String, conversationType: Int, count: Int) {
        exit()
        GlobalScope.launch(coroutineDispatcher) {
            try {
                LogUtil.e("getLatestMessages:" + Thread.currentThread().name)
                val conversation = Conversation(
                    Conversation.ConversationType.type(conversationType - 1),
                    targetId,
                    Config.getLine()
                )
                // A null result becomes an empty list, so the game still gets an answer.
                val messages = ChatManager.Instance().getMessagesByUid(conversation, 0, true, count, "") ?: listOf()
                sendLatestMessage(messages)
            } catch (e: Exception) {
                // An unknown type or a failed fetch still answers the game, with no messages.
                sendLatestMessage(listOf())
            }
        }
    }

    fun handleSwitchAccountOrLanguage() {
        // The current conversation is kept, so the next tick resends that conversation's messages.
        needRefetch.set(true)
        LogUtil.e("handleSwitchAccountOrLanguage curConversation：" + (curConversation == null))
    }

    private inner class PreviewTask : Runnable {
        override fun run() {
            if (isRunning) {
                lock.lock()
                try {
                    if (needRefetch.get()) {
                        val conversation = curConversation
                        if (conversation != null) {
                            // Cleared before the fetch, so a message that arrives meanwhile sets
                            // it again. Without a conversation it stays set, and a fetch or send
                            // that throws sets it again: the next tick retries.
                            needRefetch.set(false)
                            // Same fetch as getLatestMessages(), with the count fixed at five.
                            val messages = ChatManager.Instance()
                                .getMessagesByUid(conversation, 0, true, 5, "")?: listOf()
                            sendLatestMessage(messages)
                        }
                    }
                } catch (e: Exception) {
                    needRefetch.set(true)
                } finally {
                    lock.unlock()
                }
                // Runs after the lock is released, and also after a caught Exception, so a failed
                // tick does not end the loop.
                executeTask()
            }
        }
    }

    companion object {

        /**
         * Delay in milliseconds before the first tick and between ticks.
         */
        private const val INTERVAL = 1000L

        private val instance: MessagePreviewManager = MessagePreviewManager()

        @JvmStatic
        fun getInstance(): MessagePreviewManager {
            return instance
        }
    }
}
