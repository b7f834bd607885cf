/*
 * Shows a rich share message as a card 72% as wide as the conversation, filled from a JSON text.
 * onBind looks for that text first on the message itself, then in ShareParseLruCache under the
 * conversation target and message uid. If neither has it, onBind asks CallGameProxy to parse the
 * raw content and leaves the card hidden. Once the text exists, it is read into a RichMessage that
 * fills the titles, body, button and images. A tap on the card or button sends the text's
 * clickArgs back through CallGameProxy, and the context menu hooks pick which actions appear for
 * this type.
 */
package com.ixriza.im.chat.ui.conversation.message.viewholder

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import com.ixriza.chat.R
import com.ixriza.im.chat.annotation.EnableContextMenu
import com.ixriza.im.chat.annotation.MessageContentType
import com.ixriza.im.chat.cache.ShareParseLruCache
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.conversation.message.model.RichMessage
import com.ixriza.im.chat.ui.conversation.message.model.UiMessage
import com.ixriza.im.chat.ui.utils.RichResUtils
import com.ixriza.im.chat.ui.utils.ScreenUtil
import com.ixriza.im.chat.ui.utils.UIUtils
import com.ixriza.im.client.message.MessageContent
import com.ixriza.im.client.message.RichShareMessageContent
import com.ixriza.im.client.message.core.MessageDirection
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.game.CallGameProxy
import com.ixriza.sdk.component.logger.IxriZaLogger
import com.ixriza.sdk.core.util.GsonUtil

import org.json.JSONObject

@EnableContextMenu
@MessageContentType(RichShareMessageContent::class)
class RichShareMessageContentViewHolder constructor(activity: IMBaseFragment, adapter: RecyclerView.Adapter<*>, itemView: View) :
    NormalMessageContentViewHolder(activity, adapter, itemView) {
    /**
     * Each view is looked up by id only on first use, then reused for every later bind of this
     * holder.
     */
    private val clRoot by lazy {
        itemView.findViewById<ViewGroup>(R.id.clRoot)
    }
    private val tvBizTitle by lazy {
        itemView.findViewById<TextView>(R.id.tvBizTitle)
    }
    private val tvTitle by lazy {
        itemView.findViewById<TextView>(R.id.tvTitle)
    }
    private val clBody by lazy {
        itemView.findViewById<View>(R.id.clBody)
    }
    private val tvContent by lazy {
        itemView.findViewById<TextView>(R.id.tvContent)
    }
    private val btnCustom by lazy {
        itemView.findViewById<TextView>(R.id.btnCustom)
    }
    private val group by lazy {
        itemView.findViewById<Group>(R.id.group)
    }
    private val ivBackground by lazy {
        itemView.findViewById<ImageView>(R.id.ivBackground)
    }
    private val ivForeground by lazy {
        itemView.findViewById<ImageView>(R.id.ivForeground)
    }

    /**
     * Worked out again on each read, so a rotation between binds changes the card width. Landscape
     * uses the conversation width and portrait the full screen width.
     */
    private val conversationWidth: Int
        get() = if (ScreenUtil.isLandscape(itemView.context)) {
            ScreenUtil.getLandscapeConversationWidth(itemView.context)
        } else {
            ScreenUtil.getScreenWidth(itemView.context)
        }

    override fun findView(itemView: View) {
        super.findView(itemView)
        hideTranslation()
    }

    override fun onBind(message: UiMessage) {
        // For example, a 1080 px wide portrait screen gives 1080 × 0.72 = 777.6, which toInt
        // truncates to 777 px.
        clRoot.layoutParams.width = (conversationWidth * 0.72f).toInt()
        var show: String? = null
        // A value found in the cache is copied onto the message, so later binds of the same
        // message skip the cache lookup.
        if (TextUtils.isEmpty(message.message.parseShowContent)) {
            show = ShareParseLruCache.getInstance().getShareParseContent(message.message.conversation.target, message.message.messageUid)
            if (TextUtils.isEmpty(show)) {
                // Not parsed yet: ask the game to parse the raw content
                val content: MessageContent? = message.message.content
                // show stays empty here, so the card below remains invisible for this bind,
                // because the parse result is not awaited.
                CallGameProxy.getInstance().parseMsgContent(message.message.conversation.target, message.message.messageUid, (content as RichShareMessageContent).content)
            } else {
                message.message.parseShowContent = show
            }
        } else {
            show = message.message.parseShowContent
        }
        // Hidden until a card is shown, so a recycled row shows and takes taps for nothing of the
        // message it held before.
        clRoot.visibility = View.INVISIBLE
        if (!TextUtils.isEmpty(show)) {
            try {
                // Malformed JSON or a failure in any setter is caught below, and the card then
                // stays invisible.
                val richMessage = GsonUtil.fromJsonStr(show!!, RichMessage::class.java)
                // A null or empty title hides its view, so a recycled row does not keep the
                // previous message's title.
                if (TextUtils.isEmpty(richMessage.bizTitle ?: "")) {
                    tvBizTitle.visibility = View.GONE
                } else {
                    tvBizTitle.visibility = View.VISIBLE
                    RichResUtils.setHtml(tvBizTitle, richMessage.bizTitle)
                    RichResUtils.setCustomBackground(tvBizTitle, richMessage.bizTitleBg, R.drawable.sdk_im_rich_share_biztitle_bg_default)
                }
                if (TextUtils.isEmpty(richMessage.mainTitle ?: "")) {
                    tvTitle.visibility = View.GONE
                } else {
                    tvTitle.visibility = View.VISIBLE
                    RichResUtils.setHtml(tvTitle, richMessage.mainTitle)
                }
                RichResUtils.setCustomBackground(clBody, richMessage.bodyBg, R.drawable.sdk_im_rich_share_body_bg_default)
                // The Group toggles the button together with whatever other views it references.
                if (TextUtils.isEmpty(richMessage.buttonText ?: "")) {
                    group.visibility = View.GONE
                } else {
                    group.visibility = View.VISIBLE
                    RichResUtils.setHtml(btnCustom, richMessage.buttonText)
                    RichResUtils.setCustomBackground(btnCustom, richMessage.buttonBg, R.drawable.sdk_im_rich_share_button_default)
                    // The listener captures this bind's show text, and the next bind replaces it.
                    btnCustom.setOnClickListener(View.OnClickListener {
                        handleClick(show)
                    })
                }
                RichResUtils.setHtml(tvContent, richMessage.displayContent)

                RichResUtils.setCustomBackground(ivBackground, richMessage.backImg, R.drawable.sdk_im_rich_share_icon_back_default)
                // Unlike the other backgrounds, the foreground image has no default drawable.
                RichResUtils.setCustomBackground(ivForeground, richMessage.foreImg)
                clRoot.setOnClickListener(View.OnClickListener {
                    handleClick(show)
                })
                // A long press on the card is forwarded to the row, so the message context menu
                // still opens.
                clRoot.setOnLongClickListener { itemView.performLongClick() }
                clRoot.visibility = View.VISIBLE
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * A null or empty text is ignored. Otherwise the text is read as a JSONObject, and only its
     * clickArgs object is sent on as a string. Bad JSON or a missing clickArgs throws, and the
     * error is logged instead of crashing the tap.
     */
    private fun handleClick(richMessage: String?) {
        richMessage?.let {
            if (it.isNotEmpty()) {
                try {
                    val json = JSONObject(richMessage)
                    CallGameProxy.getInstance().selectMessageItem(json.getJSONObject("clickArgs").toString())
                } catch (t: Throwable) {
                    IxriZaLogger.logError(t)
                }
            }
        }
    }

    /**
     * Translate, hide translation and clip are always offered. Report is offered only when the
     * message was sent in the Send direction by the signed-in user. Every other tag falls back to
     * the parent's rule.
     */
    override fun contextMenuItemFilter(uiMessage: UiMessage, tag: String): Boolean {
        val message = uiMessage.message
        return when (tag) {
            MENU_TRANSLATE -> true
            MENU_HIDE_TRANSLATION -> true
            MENU_REPORT -> {
                message.direction == MessageDirection.Send && TextUtils.equals(message.sender, ChatManager.Instance().userId)
            }
            MENU_CLIP -> true
            else -> {
                super.contextMenuItemFilter(uiMessage, tag)
            }
        }
    }

    /**
     * Only the report action gets a title of its own here, and every other tag uses the parent's
     * title.
     */
    override fun contextMenuItemTitle(uiMessage: UiMessage, tag: String): String {
        return when (tag) {
            MENU_REPORT -> UIUtils.getString(R.string.sdk_im_message_opration_report_linkbutton)
            else -> {
                super.contextMenuItemTitle(uiMessage, tag)
            }
        }
    }

    /**
     * The confirmation tooltip is replaced for report only, and other tags keep the parent's
     * confirmation text.
     */
    override fun contextMenuItemConfirmTitle(uiMessage: UiMessage, tag: String): String {
        return when (tag) {
            MENU_REPORT -> UIUtils.getString(R.string.sdk_im_message_opration_report_confirm_tooltip)
            else -> {
                super.contextMenuItemConfirmTitle(uiMessage, tag)
            }
        }
    }
}
