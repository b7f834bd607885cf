package com.ixriza.im.chat.ui.conversation

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.event.NewMessagesArrivedEvent
import com.ixriza.im.chat.event.ShareParsedEvent
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.conversation.message.model.UiMessage
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.remote.ChatManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One conversation's message list (the latest messages, then those that arrive); it binds again
 * when the game has parsed a shared message.
 */
class ConversationFragment : IMBaseFragment() {
    companion object {
        const val KEY_TYPE = "type"
        const val KEY_TARGET = "target"
        const val KEY_LINE = "line"
        private const val LATEST = 50
    }

    private val conversation by lazy {
        val args = requireArguments()
        Conversation(Conversation.ConversationType.type(args.getInt(KEY_TYPE)), args.getString(KEY_TARGET), args.getInt(KEY_LINE))
    }
    private val adapter by lazy { ConversationMessageAdapter(this) }

    override fun contentLayout(): Int = R.layout.sdk_im_fragment_conversation

    override fun initViews(view: View) {
        super.initViews(view)
        setTitle(ChatManager.Instance().getGroupInfo(conversation.target, false)?.name ?: conversation.target)
        view.findViewById<RecyclerView>(R.id.rv_messages).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ConversationFragment.adapter
        }
        adapter.messages.addAll(ChatManager.Instance().getMessagesByUid(conversation, 0, true, LATEST, "").map { UiMessage(it) })
        adapter.notifyDataSetChanged()
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewMessages(event: NewMessagesArrivedEvent) {
        val mine = event.messages.filter { it.conversation == conversation }
        if (mine.isNotEmpty()) {
            adapter.messages.addAll(mine.map { UiMessage(it) })
            adapter.notifyDataSetChanged()
        }
    }

    /** Queued, since the game may answer while the list is binding. */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onShareParsed(event: ShareParsedEvent) {
        if (event.target == conversation.target) {
            adapter.notifyDataSetChanged()
        }
    }
}
