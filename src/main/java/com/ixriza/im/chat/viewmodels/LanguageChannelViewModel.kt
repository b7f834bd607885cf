/*
 * Loads the user's current language channel and a page of available channels from
 * LanguageChannelRepository, and switches channels, exposing each result through its own LiveData.
 * Each request subscribes an observer that raises the shared loading flag on start and lowers it
 * through closeLoading on completion. currentChannel is the state they share: a successful fetch
 * or switch sets it, and isCurrentChannel and changeChannel read it.
 */
package com.ixriza.im.chat.viewmodels

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ixriza.im.chat.data.ChannelListResult
import com.ixriza.im.chat.data.LanguageChannel
import com.ixriza.im.chat.data.LanguageChannelRepository
import com.ixriza.im.chat.data.LanguageChannelResult
import com.ixriza.im.chat.net.api.result.BaseHttpResultObserver
import com.ixriza.im.chat.net.api.result.HttpResult
import kotlinx.coroutines.launch

class LanguageChannelViewModel : BaseLoadingViewModel() {

    /**
     * Receives the fetched channel on success, or null on failure, so observers can tell a failed
     * fetch from a loaded one.
     */
    private val channelLiveData = MutableLiveData<LanguageChannelResult>()
    /**
     * Receives the page's channel list, or an empty list when the request fails.
     */
    private val channelListLiveData = MutableLiveData<List<LanguageChannel>>()
    /**
     * Receives the name passed to changeChannel, only once the server accepts the switch.
     */
    private val channelSwitchLiveData = MutableLiveData<String>()
    /**
     * Gid of the channel the server last reported or accepted; null until a fetch or switch
     * succeeds.
     */
    private var currentChannel: String? = null

    private val repository: LanguageChannelRepository = LanguageChannelRepository()

    fun channelLiveData(): MutableLiveData<LanguageChannelResult> {
        return channelLiveData
    }

    fun channelListLiveData(): MutableLiveData<List<LanguageChannel>> {
        return channelListLiveData
    }

    fun channelSwitchLiveData(): MutableLiveData<String> {
        return channelSwitchLiveData
    }

    /**
     * Also called with page 0 after a channel fetch whose total is above zero.
     */
    fun getChannelList(pageIndex: Int) {
        viewModelScope.launch {
            fetchChannelList(pageIndex)
        }
    }

    fun getChannel() {
        viewModelScope.launch {
            fetchChannel()
        }
    }

    /**
     * An empty gid gives false even while currentChannel is null, so a blank entry never counts as
     * selected.
     */
    fun isCurrentChannel(gid: String): Boolean {
        return !TextUtils.isEmpty(gid) && TextUtils.equals(gid, currentChannel)
    }

    /**
     * Skips the request when gid already matches currentChannel; otherwise currentChannel stays as
     * it was until the server reports success.
     */
    fun changeChannel(name: String, gid: String) {
        if (TextUtils.equals(gid, currentChannel)) {
            return
        }
        viewModelScope.launch {
            switchChannel(gid, name)
        }
    }

    private fun fetchChannelList(pageIndex: Int) {
        repository.getChannelList(pageIndex).subscribe(ChannelListResultObserver(ChannelListResult::class.java))
    }

    private fun fetchChannel() {
        repository.getChannel().subscribe(ChannelResultObserver(LanguageChannelResult::class.java))
    }

    private fun switchChannel(gid: String, name: String) {
        // Sends the old channel, which may still be null, together with the new gid.
        repository.changeChannel(currentChannel, gid).subscribe(object : BaseHttpResultObserver<Any>(Any::class.java) {

            override fun doOnStart() {
                super.doOnStart()
                loadingLiveData.value = true
            }

            override fun doOnComplete() {
                super.doOnComplete()
                // If the request finished 50 ms after start, the flag clears 200 ms later; if it
                // took 300 ms, it clears at once.
                closeLoading(start)
            }

            override fun onSuccess(originResult: HttpResult, result: Any?) {
                // Set only here on success, so a failed switch keeps the previous channel and
                // posts nothing.
                currentChannel = gid
                channelSwitchLiveData.postValue(name)
            }
        })
    }

    private inner class ChannelResultObserver(clazz: Class<LanguageChannelResult>) : BaseHttpResultObserver<LanguageChannelResult>(clazz) {

        override fun doOnStart() {
            super.doOnStart()
            loadingLiveData.value = true
        }

        override fun doOnComplete() {
            super.doOnComplete()
            closeLoading(start)
        }

        /**
         * A null result posts nothing, so observers keep their previous value.
         */
        override fun onSuccess(originResult: HttpResult, result: LanguageChannelResult?) {
            result?.let {
                currentChannel = it.gid
                channelLiveData.postValue(it)
                // A total above zero chains a second request for page 0, whose observer raises the
                // loading flag again.
                if (it.total > 0) {
                    getChannelList(0)
                }
            }
        }

        override fun onFailed(e: Throwable) {
            super.onFailed(e)
            channelLiveData.postValue(null)
        }

    }

    private inner class ChannelListResultObserver(clazz: Class<ChannelListResult>) : BaseHttpResultObserver<ChannelListResult>(clazz) {

        override fun doOnStart() {
            super.doOnStart()
            loadingLiveData.value = true
        }

        override fun doOnComplete() {
            super.doOnComplete()
            closeLoading(start)
        }

        /**
         * As in the channel fetch, a null result leaves the list LiveData untouched.
         */
        override fun onSuccess(originResult: HttpResult, result: ChannelListResult?) {
            result?.let {
                channelListLiveData.postValue(it.list)
            }
        }

        override fun onFailed(e: Throwable) {
            super.onFailed(e)
            channelListLiveData.postValue(listOf())
        }

    }
}
