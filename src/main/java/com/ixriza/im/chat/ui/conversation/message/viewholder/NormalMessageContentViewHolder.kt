package com.ixriza.im.chat.ui.conversation.message.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.conversation.message.model.UiMessage
import com.ixriza.im.chat.ui.utils.UIUtils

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
    companion object {
        const val MENU_TRANSLATE = "Translate"
        const val MENU_HIDE_TRANSLATION = "hide translation"
        const val MENU_REPORT = "Report"
        const val MENU_CLIP = "clip"

        /** The tags a message's context menu can offer, in menu order, with their default titles. */
        val CONTEXT_MENU_TAGS = linkedMapOf(
            MENU_TRANSLATE to R.string.sdk_im_message_opration_translate_linkbutton,
            MENU_HIDE_TRANSLATION to R.string.sdk_im_message_opration_hide_translation_linkbutton,
            MENU_REPORT to R.string.sdk_im_message_opration_report_linkbutton,
            MENU_CLIP to R.string.sdk_im_message_opration_copy_linkbutton
        )
    }

    private var translation: TextView? = null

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

    /** Shows the message's translation under its content; null hides it. */
    fun showTranslation(text: String?) {
        if (text == null) {
            hideTranslation()
        } else {
            translation?.text = text
            translation?.visibility = View.VISIBLE
        }
    }

    open fun onBind(message: UiMessage) {}

    open fun contextMenuItemFilter(uiMessage: UiMessage, tag: String): Boolean = false

    open fun contextMenuItemTitle(uiMessage: UiMessage, tag: String): String =
        CONTEXT_MENU_TAGS[tag]?.let { UIUtils.getString(it) } ?: tag

    open fun contextMenuItemConfirmTitle(uiMessage: UiMessage, tag: String): String = ""
}
