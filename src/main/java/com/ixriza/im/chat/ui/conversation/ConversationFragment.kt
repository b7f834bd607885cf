/*
 * Shows one conversation's messages and acts on them. The conversation is built lazily from the
 * fragment's arguments. initViews loads the latest 50 messages from ChatManager into
 * ConversationMessageAdapter as UiMessage rows. It then registers on EventBus for new messages and
 * parsed shares until onDestroyView. A long press reaches showContextMenu, which lists the tags
 * the row's holder allows. runMenuItem then copies the text, reports the message, translates it
 * from TranslationLruCache or MessageApi, or hides the translation.
 */
package com.ixriza.im.chat.ui.conversation

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.cache.TranslationLruCache
import com.ixriza.im.chat.event.NewMessagesArrivedEvent
import com.ixriza.im.chat.event.ShareParsedEvent
import com.ixriza.im.chat.net.Callback
import com.ixriza.im.chat.net.api.MessageApi
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.conversation.message.model.UiMessage
import com.ixriza.im.chat.ui.conversation.message.viewholder.NormalMessageContentViewHolder
import com.ixriza.im.chat.ui.conversation.message.viewholder.NormalMessageContentViewHolder.Companion.MENU_CLIP
import com.ixriza.im.chat.ui.conversation.message.viewholder.NormalMessageContentViewHolder.Companion.MENU_HIDE_TRANSLATION
import com.ixriza.im.chat.ui.conversation.message.viewholder.NormalMessageContentViewHolder.Companion.MENU_REPORT
import com.ixriza.im.chat.ui.conversation.message.viewholder.NormalMessageContentViewHolder.Companion.MENU_TRANSLATE
import com.ixriza.im.chat.ui.utils.UIUtils
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.sdk.component.util.ToastUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One conversation's message list (the latest messages, then those that arrive); it binds again
 * when the game has parsed a shared message. A message's context menu runs its tags here.
 */
class ConversationFragment : IMBaseFragment() {
    /**
     * KEY_TYPE, KEY_TARGET and KEY_LINE are the argument keys that the conversation property
     * reads; LATEST caps the first load.
     */
    companion object {
        const val KEY_TYPE = "type"
        const val KEY_TARGET = "target"
        const val KEY_LINE = "line"
        private const val LATEST = 50
    }

    /**
     * requireArguments throws if the fragment was created without arguments; a missing key reads
     * as 0 for the ints and null for the target.
     */
    private val conversation by lazy {
        val args = requireArguments()
        Conversation(Conversation.ConversationType.type(args.getInt(KEY_TYPE)), args.getString(KEY_TARGET), args.getInt(KEY_LINE))
    }
    private val adapter by lazy { ConversationMessageAdapter(this) }

    override fun contentLayout(): Int = R.layout.sdk_im_fragment_conversation

    override fun initViews(view: View) {
        super.initViews(view)
        // The title is the group's name when ChatManager returns group info for the target, and
        // the raw target otherwise.
        setTitle(ChatManager.Instance().getGroupInfo(conversation.target, false)?.name ?: conversation.target)
        view.findViewById<RecyclerView>(R.id.rv_messages).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ConversationFragment.adapter
        }
        // Reads up to LATEST (50) messages in the order ChatManager returns them; later ones are
        // appended by onNewMessages.
        adapter.messages.addAll(ChatManager.Instance().getMessagesByUid(conversation, 0, true, LATEST, "").map { UiMessage(it) })
        adapter.notifyDataSetChanged()
        // Registered here and unregistered in onDestroyView, so events are received only while the
        // view exists.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewMessages(event: NewMessagesArrivedEvent) {
        // Conversation equality decides which messages belong to this screen; the event's messages
        // for other conversations are ignored.
        val mine = event.messages.filter { it.conversation == conversation }
        if (mine.isNotEmpty()) {
            // Messages are appended at the end and the whole list is rebound; a message delivered
            // again is added again.
            adapter.messages.addAll(mine.map { UiMessage(it) })
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The tags the holder offers for the message, under their titles; a tag with a question asks
     * it first (confirm / cancel).
     */
    fun showContextMenu(holder: NormalMessageContentViewHolder, message: UiMessage) {
        // The map's keys keep their declared order: Translate, hide translation, Report, clip. The
        // base holder's filter returns false for every tag, so only subclasses that override it
        // offer items.
        val tags = NormalMessageContentViewHolder.CONTEXT_MENU_TAGS.keys.filter { holder.contextMenuItemFilter(message, it) }
        AlertDialog.Builder(requireContext())
            .setItems(tags.map { holder.contextMenuItemTitle(message, it) }.toTypedArray()) { _, which ->
                val tag = tags[which]
                // The question is asked for only when an item is chosen, not when the menu opens.
                val question = holder.contextMenuItemConfirmTitle(message, tag)
                if (question.isEmpty()) {
                    runMenuItem(holder, message, tag)
                } else {
                    AlertDialog.Builder(requireContext()).setMessage(question)
                        .setPositiveButton(R.string.sdk_im_confirm_linkbutton) { _, _ -> runMenuItem(holder, message, tag) }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
            }
            .show()
    }

    /**
     * Copy and translate use the text the row's tvContent view displays, or an empty string when
     * the holder has no such view.
     */
    private fun runMenuItem(holder: NormalMessageContentViewHolder, message: UiMessage, tag: String) {
        val text = holder.itemView.findViewById<TextView>(R.id.tvContent)?.text?.toString() ?: ""
        val uid = message.message.messageUid
        when (tag) {
            MENU_CLIP -> (requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("message", text))
            MENU_REPORT -> MessageApi.report(message.message, ToastOnFailure())
            // let returns a non-null Unit after showing a cached translation, so the elvis sends a
            // request only on a cache miss.
            MENU_TRANSLATE -> TranslationLruCache.getInstance().get(uid)?.let { showTranslation(message, it) }
                ?: MessageApi.translate(uid, text, object : ToastOnFailure<String>() {
                    override fun onSuccess(result: String) {
                        // The translation is cached under the message uid, so translating the same
                        // message later skips the server. The display is posted to the root view
                        // so the adapter changes on the UI thread.
                        TranslationLruCache.getInstance().put(uid, result)
                        mRootView.post { showTranslation(message, result) }
                    }
                })
            // Null hides the row's translation, but the cache entry stays, so a later translate is
            // shown at once.
            MENU_HIDE_TRANSLATION -> showTranslation(message, null)
        }
    }

    private fun showTranslation(message: UiMessage, translation: String?) {
        message.translation = translation
        // UiMessage does not override equals, so indexOf finds the row by the very instance that
        // was bound.
        adapter.notifyItemChanged(adapter.messages.indexOf(message))
    }

    /** A failure shows the server's message, or the network tooltip when no answer came. */
    private open inner class ToastOnFailure<T> : Callback<T> {
        /**
         * Captured when the callback is created, so a toast can still show after the fragment
         * detaches.
         */
        private val appContext = requireContext().applicationContext

        /**
         * Success is ignored by default; report uses it as is, and translate overrides it.
         */
        override fun onSuccess(result: T) {}

        override fun onServerFailure(serverErrorCode: String, message: String) {
            ToastUtil.showToastShort(appContext, message)
        }

        /**
         * code and message are ignored, and the generic network tooltip is shown instead.
         */
        override fun onFailure(code: String, message: String) {
            ToastUtil.showToastShort(appContext, UIUtils.getString(R.string.sdk_im_network_not_reachable_tooltip))
        }
    }

    /** Queued, since the game may answer while the list is binding. */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onShareParsed(event: ShareParsedEvent) {
        // Only a share for this conversation's target rebinds the list.
        if (event.target == conversation.target) {
            adapter.notifyDataSetChanged()
        }
    }
}
