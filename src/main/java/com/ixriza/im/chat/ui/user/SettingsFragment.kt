/*
 * Builds a settings dialog with two lists of rows: general options, and VIP display options. Each
 * list is shown in its own RecyclerView that cannot scroll, backed by a UserSettingListAdapter.
 * initViews runs initData first, which fills mUserSettings and vipSettings and registers the
 * observers. Only after that are the lazy adapters created, so each one starts with a copy of a
 * list that is already filled. Setting changes come back through the view model and go to one
 * adapter or the other depending on isVipNode. A hide signal for auto translation removes that row
 * and renumbers the rest.
 */
package com.ixriza.im.chat.ui.user

import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.ixriza.chat.R
import com.ixriza.im.chat.IMIntentUtil
import com.ixriza.im.chat.cache.SwitchManager
import com.ixriza.im.chat.cache.UserSettingManager
import com.ixriza.im.chat.ui.IMBaseDialogFragment
import com.ixriza.im.chat.ui.utils.FileUtils
import com.ixriza.im.chat.ui.utils.UIUtils
import com.ixriza.im.chat.ui.widget.CustomDecoration
import com.ixriza.im.chat.viewmodels.SettingsViewModel
import com.ixriza.im.util.NotificationUtils

/**
 * Shown as a dialog; its content layout and landscape width come from the overrides below.
 */
class SettingsFragment : IMBaseDialogFragment() {

    private val viewModel: SettingsViewModel by viewModels()
    /**
     * These lazy lookups read mRootView, so they must not be touched before the base class has
     * inflated the root view; here they are first used inside initViews.
     */
    private val mRecyclerView by lazy {
        mRootView.findViewById<RecyclerView>(R.id.rv_user_setting_list)
    }
    private val rvVip by lazy {
        mRootView.findViewById<RecyclerView>(R.id.rvVip)
    }
    private val flLoading by lazy {
        mRootView.findViewById<View>(R.id.flLoading)
    }
    /**
     * Built on first access from a copy of mUserSettings, so the rows must be in place first. If
     * it were read before initData, the adapter would start empty.
     */
    private val mUserSettingListAdapter by lazy {
        UserSettingListAdapter(this, mUserSettings.toMutableList())
    }
    private val vipAdapter by lazy {
        UserSettingListAdapter(this, vipSettings.toMutableList())
    }
    /**
     * The fragment keeps this list separate from the adapter's copy; after it is changed, it has
     * to be pushed back with update.
     */
    private var mUserSettings = mutableListOf<Node>()
    private var vipSettings = mutableListOf<Node>()

    override fun initViews(view: View) {
        super.initViews(view)
        hideBack()
        setTitle(UIUtils.getString(R.string.sdk_im_setting_info))
        // Must run before the adapters are first read at the setAdapter calls below; otherwise the
        // lazy copies would miss every row.
        initData()
        // Vertical scrolling is turned off, so this list never scrolls by itself.
        mRecyclerView.layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        mRecyclerView.adapter = mUserSettingListAdapter
        rvVip.layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        rvVip.adapter = vipAdapter

        // The same divider instance is added to both lists, and only in landscape.
        if (isLandscape()) {
            val divider = CustomDecoration(
                context, RecyclerView.VERTICAL,
                R.drawable.recyclerview_horizontal_divider,
                resources.getDimension(R.dimen.line_left).toInt(),
                R.color.transparent, true
            )
            mRecyclerView.addItemDecoration(divider)
            rvVip.addItemDecoration(divider)
        }
        mUserSettingListAdapter.notifyDataSetChanged()
        vipAdapter.notifyDataSetChanged()
        (mRecyclerView.itemAnimator as SimpleItemAnimator?)?.supportsChangeAnimations = false

        // Makes the title focusable and clickable so that it takes touch events.
        tv_title?.isFocusable = true
        tv_title?.isFocusableInTouchMode = true
        tv_title?.isClickable = true
        tv_title?.isLongClickable = true
        // Touching the title exports logs and the database
        tv_title?.setOnTouchListener { _, event ->
            when (event.action) {
                // Each ACTION_DOWN runs the export and consumes the event; any other action
                // returns false and passes on.
                MotionEvent.ACTION_DOWN -> {
                    FileUtils.exportLogsAndDbToSdcard(activity)
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    override fun dialogContentLayout(): Int =R.layout.fragment_user_setting

    /**
     * In landscape the ratio is fixed at 0.5; otherwise the base class value is used.
     */
    override fun widthRatio(isLandScape: Boolean): Float {
        return if(isLandScape) 0.5f else super.widthRatio(isLandScape)
    }

    private fun initData() {
        // VIP nodes only refresh vipAdapter. Auto-translation nodes first pass isChecked to
        // toggleAutoTranslation, then refresh the general adapter like every other non-VIP node.
        viewModel.settingsLiveData().observe(this) {
            if (it.isVipNode) {
                vipAdapter.updateItem(it)
                return@observe
            }
            if (it.type == Constants.SETTINGS_AUTO_TRANSLATION) viewModel.toggleAutoTranslation(it.isChecked)
            mUserSettingListAdapter.updateItem(it)
        }
        viewModel.loadingLiveData().observe(this) {
            if (it) {
                flLoading.visibility = View.VISIBLE
            } else {
                flLoading.visibility = View.GONE
            }
        }
        viewModel.translationLiveData().observe(this) {
            // Only the HIDE value acts here. For example, rows [translation 0, autoplay 1, push 2]
            // become [autoplay 0, push 1], and then the adapter receives the new list.
            if (it != null && it == UserSettingManager.AUTO_TRANSLATION_HIDE) {
                mUserSettings.firstOrNull { node -> node.type == Constants.SETTINGS_AUTO_TRANSLATION }?.apply {
                    mUserSettings.remove(this)
                    mUserSettings.forEachIndexed { index, node ->
                        node.position = index
                    }
                    mUserSettingListAdapter.update(mUserSettings)
                }
            }
        }

        //自动翻译
        val translation = viewModel.translationSwitch()
        // The row is added only when translation is not hidden, and it starts checked only when
        // the value equals ON.
        if (translation != UserSettingManager.AUTO_TRANSLATION_HIDE) {
            val title = UIUtils.getString(R.string.sdk_im_setting_auto_transaltion_info)
            val node = Node(title, Constants.SETTINGS_AUTO_TRANSLATION, isChecked = translation == UserSettingManager.AUTO_TRANSLATION_ON)
            mUserSettings.add(node)
        }
        //自动播放语音消息
        val autoPlayTitle = UIUtils.getString(R.string.sdk_im_setting_auto_audio_info)
        val autoPlayNode = Node(
            text = autoPlayTitle,
            type = Constants.SETTINGS_AUTO_PLAY_AUDIO,
            isChecked = UserSettingManager.getInstance().isAutoPlayAudio
        )
        mUserSettings.add(autoPlayNode)
        //消息推送
        val messagePushTitle = UIUtils.getString(R.string.sdk_im_setting_auto_push_info)
        // This row replaces the default toggleSwitch so it can check the system notification
        // permission before saving.
        val pushNode = Node(
            text = messagePushTitle,
            type = Constants.SETTINGS_NOTIFICATION,
            isChecked = UserSettingManager.getInstance().isPush,
            toggleSwitch = {
                if (it != null) {
                    // When the node is unchecked and system notifications are off, the system
                    // notification settings open. The node is saved with updateSettings in either
                    // case.
                    if (!it.isChecked && !NotificationUtils.isNotificationEnabled(requireContext())) {
                        NotificationUtils.openNotificationSetting(requireActivity())
                    }
                }
                if (it != null) {
                    viewModel.updateSettings(requireContext(), it)
                }
            }
        )
        mUserSettings.add(pushNode)
        //国家语言频道
        if (SwitchManager.getInstance().isLangChannelSwitch) {
            val languageTitle = UIUtils.getString(R.string.sdk_im_setting_language_channel)
            // Link rows keep the default type -1 and act through click, which opens a separate
            // screen.
            val languageChannelNode = Node(text = languageTitle, isChecked = false, click = { _ ->
                IMIntentUtil.startChannelListFragment(activity, null)
            })
            mUserSettings.add(languageChannelNode)
        }
        //黑名单
        if (SwitchManager.getInstance().blackSwitch()) {
            val blackTitle = UIUtils.getString(R.string.sdk_im_setting_black_info)
            val blackListNode = Node(text = blackTitle, isChecked = false, click = { _ ->
                IMIntentUtil.startBlackListFragment(activity, null)
            })
            mUserSettings.add(blackListNode)
        }
        // last() would throw on an empty list, but the autoplay and push rows are always added, so
        // the list is never empty here.
        mUserSettings.last().showDivider = false
        // Each position is the row's index in the list; after a removal, the translation observer
        // renumbers the same way.
        mUserSettings.forEachIndexed { index, node ->
            node.position = index
        }

        val isVipAvatarFrameSetting = UserSettingManager.getInstance().isShowVipAvatarFrameSetting
        val isVipLevelSetting = UserSettingManager.getInstance().isShowVipLevelSetting
        val isVipChatSetting = UserSettingManager.getInstance().isShowVipChatBoxSetting

        // The VIP header row is added only when at least one VIP option is enabled.
        if (isVipAvatarFrameSetting || isVipLevelSetting || isVipChatSetting) {
            //vip 标题
            val titleTxt = UIUtils.getString(R.string.sdk_im_setting_vip_text)
            vipSettings.add(
                Node(
                    text = titleTxt,
                    isChecked = false,
                    isVipNode = true,
                    isVipTitle = true,
                    showDivider = false
                )
            )
        }

        if (isVipLevelSetting) {
            //VIP等级
            val vipLevelTitle = UIUtils.getString(R.string.sdk_im_setting_vip_level_info)
            vipSettings.add(
                Node(
                    text = vipLevelTitle, type = Constants.SETTINGS_SHOW_VIP_LEVEL,
                    isChecked = UserSettingManager.getInstance().isVipNumber,
                    isVipNode = true,
                )
            )
        }

        if (isVipAvatarFrameSetting) {
            //VIP头像
            val vipAvatarTitle = UIUtils.getString(R.string.sdk_im_setting_vip_avatar_info)
            vipSettings.add(
                Node(
                    vipAvatarTitle, type = Constants.SETTINGS_SHOW_VIP_AVATAR,
                    isChecked = UserSettingManager.getInstance().isVipPortraitBox,
                    isVipNode = true,
                )
            )
        }

        if (isVipChatSetting) {
            //VIP聊天框
            val vipChatTitle = UIUtils.getString(R.string.sdk_im_setting_vip_chat_info)
            vipSettings.add(
                Node(
                    vipChatTitle, type = Constants.SETTINGS_SHOW_VIP_BOX,
                    isChecked = UserSettingManager.getInstance().isVipChat,
                    isVipNode = true,
                )
            )
        }

        // With no VIP rows the whole VIP list is hidden. For example, if level and chat are
        // enabled, the list is [title 0, level 1, chat 2], and the divider is turned off on chat.
        if (vipSettings.size > 0) {
            vipSettings.last().showDivider = false
            vipSettings.forEachIndexed { index, node ->
                node.position = index
            }
        } else {
            rvVip.visibility = View.GONE
        }
    }

    /**
     * An inner class, because the default toggleSwitch uses the fragment's viewModel and
     * requireContext. That default saves any non-null node through updateSettings; click stays
     * null for toggle rows.
     */
    inner class Node(
        var text: String = "",
        val type: Int = -1,
        var position: Int = 0,
        var isChecked: Boolean = true,
        val isVipNode: Boolean = false,
        val isVipTitle: Boolean = false,
        var showDivider: Boolean = true,
        var toggleSwitch: ((Node?) -> Unit)? = {
            if (it != null) {
                viewModel.updateSettings(requireContext(), it)
            }
        }, var click: ((Node?) -> Unit)? = null,
    )
}
