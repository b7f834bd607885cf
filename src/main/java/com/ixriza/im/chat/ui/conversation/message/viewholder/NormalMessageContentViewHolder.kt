package com.ixriza.im.chat.ui.conversation.message.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.conversation.message.model.UiMessage

/**
 * A message row of the conversation list. Subclasses bind their content in onBind; the
 * contextMenuItem* members give the rules of the message's context menu: which tags it offers,
 * their titles and the question asked before one runs (empty: none).
 */
open class NormalMessageContentViewHolder(
    protected val fragment: IMBaseFragment,
    protected val adapter: RecyclerView.Adapter<*>,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    private var translation: View? = null

    init {
        @Suppress("LeakingThis")
        findView(itemView)
    }

    open fun findView(itemView: View) {
        translation = itemView.findViewById(R.id.tvTranslation)
    }

    fun hideTranslation() {
        translation?.visibility = View.GONE
    }

    open fun onBind(message: UiMessage) {}

    open fun contextMenuItemFilter(uiMessage: UiMessage, tag: String): Boolean = false

    open fun contextMenuItemTitle(uiMessage: UiMessage, tag: String): String = tag

    open fun contextMenuItemConfirmTitle(uiMessage: UiMessage, tag: String): String = ""
}
