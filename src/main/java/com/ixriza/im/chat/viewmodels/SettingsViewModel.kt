/*
 * Backs a settings screen. updateSettings sends the opposite of a node's checked state to the
 * server. On success it flips the node, stores it in UserSettingManager and notifies ChatManager
 * of autoplay or auto-translation changes. Every outcome reposts the node through
 * settingsLiveData, so the view redraws from the node's current state. The view model also listens
 * on the default EventBus for a close-auto-translation event, which publishes the stored switch
 * value and turns auto-translation off.
 */
package com.ixriza.im.chat.viewmodels

import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.ixriza.chat.R
import com.ixriza.im.chat.cache.UserSettingManager
import com.ixriza.im.chat.event.CloseAutoTranslationEvent
import com.ixriza.im.chat.net.Callback
import com.ixriza.im.chat.net.api.UpdateUserSettingApi
import com.ixriza.im.chat.ui.user.Constants
import com.ixriza.im.chat.ui.user.SettingsFragment
import com.ixriza.im.chat.ui.utils.UIUtils
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.sdk.component.util.ToastUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingsViewModel : BaseLoadingViewModel() {

    private val liveData: MutableLiveData<SettingsFragment.Node> by lazy {
        MutableLiveData<SettingsFragment.Node>()
    }

    private val autoTranslationLiveData: MutableLiveData<Int> by lazy {
        MutableLiveData<Int>()
    }

    init {
        // Stays registered until the first CloseAutoTranslationEvent, which unregisters it, or
        // until the view model is cleared.
        EventBus.getDefault().register(this)
    }

    /**
     * Unregistering here keeps EventBus from holding this view model after it is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
    }

    fun settingsLiveData(): MutableLiveData<SettingsFragment.Node> {
        return liveData
    }

    fun translationLiveData(): MutableLiveData<Int> {
        return autoTranslationLiveData
    }

    /**
     * Read from UserSettingManager on each call rather than cached.
     */
    internal fun translationSwitch(): Int {
        return UserSettingManager.getInstance().autoTranslationSwitch
    }

    internal fun toggleAutoTranslation(enable: Boolean) {
        ChatManager.Instance().notifyAutoTranslateSettingChanged(enable)
    }

    internal fun updateSettings(context: Context, node: SettingsFragment.Node) {
        // Local start time for closeLoading, because this path uses a callback rather than an
        // observer that keeps its own start.
        val start = System.currentTimeMillis()
        loadingLiveData().value = true
        // Sends 1 when the node is unchecked and 0 when checked, the value it is about to become;
        // the node itself changes only on success.
        UpdateUserSettingApi.updateUserSetting(context, node.type, if (!node.isChecked) 1 else 0, object : Callback<Any> {

            override fun onSuccess(o: Any) {
                // Flipped before posting and storing, so the view and UserSettingManager both see
                // the new state.
                node.isChecked = !node.isChecked
                closeLoading(start)
                liveData.postValue(node)
                UserSettingManager.getInstance().setUpdateTypeStatus(node.type, node.isChecked)
                // Only these two types are forwarded to ChatManager; any other type is only
                // stored.
                if (node.type == Constants.SETTINGS_AUTO_PLAY_AUDIO) {
                    ChatManager.Instance().notifyUserSettingChangeAutoPlay(node.isChecked)
                } else if (node.type == Constants.SETTINGS_AUTO_TRANSLATION) {
                    ChatManager.Instance().notifyAutoTranslateSettingChanged(node.isChecked)
                }
            }

            // Posts the node unchanged so the view can revert the switch the user toggled; an
            // empty message shows no toast.
            private fun dispatchError(message: String) {
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.showToastShort(context, message)
                }
                closeLoading(start)
                liveData.postValue(node)
            }

            override fun onServerFailure(serverErrorCode: String, message: String) {
                dispatchError(message)
            }

            // Shows a fixed network tooltip and ignores the code and message passed in.
            override fun onFailure(code: String, message: String) {
                val tooltip = UIUtils.getString(R.string.sdk_im_network_not_reachable_tooltip)
                dispatchError(tooltip)
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveCloseAutoTranslation(@Suppress("UNUSED_PARAMETER") closeAutoTranslationEvent: CloseAutoTranslationEvent) {
        // Publishes the value held in UserSettingManager when the event arrives, then tells
        // ChatManager that auto-translation is off.
        autoTranslationLiveData.value = translationSwitch()
        toggleAutoTranslation(false)
        EventBus.getDefault().unregister(this)
    }
}
