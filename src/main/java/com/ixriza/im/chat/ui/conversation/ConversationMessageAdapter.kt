/*
 * Binds UiMessage rows for ConversationFragment. getItemViewType returns the index of the first
 * holder whose MessageContentType accepts the message's content, or -1 when none does.
 * onCreateViewHolder turns that index back into a holder class and layout, builds the holder by
 * reflection, and wires a long press when the class carries EnableContextMenu. onBindViewHolder
 * gives typed holders the message and its translation, and writes sender and digest into a plain
 * text row otherwise.
 */
package com.ixriza.im.chat.ui.conversation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.annotation.EnableContextMenu
import com.ixriza.im.chat.annotation.MessageContentType
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.conversation.message.model.UiMessage
import com.ixriza.im.chat.ui.conversation.message.viewholder.NormalMessageContentViewHolder
import com.ixriza.im.chat.ui.conversation.message.viewholder.RichShareMessageContentViewHolder

/**
 * The conversation's messages. Each message gets the view holder whose @MessageContentType is its
 * content's class, made with that holder's layout; other contents show as a line of text. A long
 * press on the row of an @EnableContextMenu holder opens the message's context menu.
 */
class ConversationMessageAdapter(private val fragment: ConversationFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * Pairs each holder class with the layout it is inflated with. A pair's index is its view
         * type, so list order decides which holder wins when several accept the same content.
         */
        private val holders: List<Pair<Class<out NormalMessageContentViewHolder>, Int>> = listOf(
            RichShareMessageContentViewHolder::class.java to R.layout.conversation_item_rich_share
        )
    }

    val messages = mutableListOf<UiMessage>()

    /**
     * Content that the rich-share holder's annotation accepts gives 0, and any other content gives
     * -1. The !! throws if a listed holder lacks the annotation.
     */
    override fun getItemViewType(position: Int): Int = holders.indexOfFirst { (holder, _) ->
        holder.getAnnotation(MessageContentType::class.java)!!.value.java.isInstance(messages[position].message.content)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A negative type means no holder matched, so the row is a simple_list_item_1 TextView.
        if (viewType < 0) {
            return object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            ) {}
        }
        val (holder, layout) = holders[viewType]
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // Each listed holder needs a public constructor taking (IMBaseFragment,
        // RecyclerView.Adapter, View), as NormalMessageContentViewHolder declares; otherwise
        // getConstructor throws NoSuchMethodException.
        val viewHolder = holder.getConstructor(IMBaseFragment::class.java, RecyclerView.Adapter::class.java, View::class.java)
            .newInstance(fragment, this, view)
        if (holder.isAnnotationPresent(EnableContextMenu::class.java)) {
            view.setOnLongClickListener {
                // The position is read when the press happens, because the row may have moved
                // since it was created.
                fragment.showContextMenu(viewHolder, messages[viewHolder.bindingAdapterPosition])
                true
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = messages[position]
        // Fallback rows show the name from messageExtra, or else the sender, followed by the
        // content's digest.
        if (holder is NormalMessageContentViewHolder) {
            holder.onBind(message)
            // Called on every bind, so a recycled row shows this message's translation or hides
            // the one it showed before.
            holder.showTranslation(message.translation)
        } else {
            (holder.itemView as TextView).text = "${message.message.messageExtra?.name ?: message.message.sender}: " +
                message.message.content.digest(message.message)
        }
    }

    /**
     * One row per UiMessage in messages.
     */
    override fun getItemCount(): Int = messages.size
}
