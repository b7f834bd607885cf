package com.ixriza.im.chat.viewmodels

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseLoadingViewModel : ViewModel() {

    protected val loadingLiveData = MutableLiveData<Boolean>()
    protected var handler = Handler(Looper.getMainLooper())

    fun loadingLiveData(): MutableLiveData<Boolean> {
        return loadingLiveData
    }

    // Hides the loading state immediately if the request took longer than 200 ms, otherwise after 200 ms
    protected fun closeLoading(start: Long) {
        val cost = System.currentTimeMillis() - start
        // The delay is fixed, not the remainder: a 150 ms request keeps loading 200 ms more, a 250
        // ms one clears at once.
        val delay = if (cost > 200) 0L else 200L

        // Posted to the main looper because setValue must run on the main thread.
        handler.postDelayed(Runnable {
            loadingLiveData.setValue(false)
        }, delay)
    }
}
