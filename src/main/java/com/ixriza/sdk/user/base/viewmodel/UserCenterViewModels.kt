package com.ixriza.sdk.user.base.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixriza.sdk.component.http.IxriZaHttp
import com.ixriza.sdk.core.config.SDKConfigManager
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.SecurityPwdSwitchChangedResult
import com.ixriza.sdk.user.base.model.SecurityVerifyPasswordResult
import com.ixriza.sdk.user.base.model.SyncUserInfoResult
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * A LiveData of events: an observer hears only what is set after it started to observe, not the
 * last event of an earlier page.
 */
class EventLiveData<T> : MutableLiveData<T>() {
    private var version = 0

    override fun setValue(value: T?) {
        version++
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: androidx.lifecycle.Observer<in T>) {
        val start = version
        super.observe(owner) { if (version > start) observer.onChanged(it) }
    }
}

/**
 * The user-center pages of one activity share these view models (activity scope).
 */
class AccountViewModel : ViewModel() {
    var accountInfo: AccountInfo? = null
        private set
    val accountInfoLiveData = MutableLiveData<AccountInfo?>()

    /** The account the pages show; callable from any thread. */
    fun updateAccountInfo(info: AccountInfo?) {
        accountInfo = info
        accountInfoLiveData.postValue(info)
    }
}

/** What the email pages report: a binding, a verification mail sent, a sync wanted on close. */
class EmailViewModel : ViewModel() {
    val emailBindLiveData = EventLiveData<Boolean>()
    val emailVerifyLiveData = EventLiveData<Boolean>()
    val syncAccountInfoLiveData = EventLiveData<Boolean>()
}

/** What the security password pages report: the switch changed, a check passed or failed. */
class SecurityViewModel : ViewModel() {
    val securityPwdSwitchChangeLiveData = EventLiveData<SecurityPwdSwitchChangedResult>()
    val verifyPasswordLiveData = EventLiveData<SecurityVerifyPasswordResult>()
}

/** The account as the account server has it. */
class ThirdPartyViewModel : ViewModel() {
    val syncUserInfoResultLiveData = EventLiveData<SyncUserInfoResult>()

    class UserInfoAnswer {
        var code = 0
        var data: AccountInfo? = null
    }

    interface AccountService {
        @POST("account/userInfo")
        fun getUserInfo(@Body request: Map<String, String?>): Observable<UserInfoAnswer>
    }

    /** Syncs the account from the server and posts it with the flag of the screen that asked. */
    fun getUserInfo(userId: String?, flag: String) {
        IxriZaHttp.execute({
            IxriZaHttp.getApiService(SDKConfigManager.getConfig().accountServer, AccountService::class.java)
                .getUserInfo(mapOf("userId" to userId))
        }, object : Observer<UserInfoAnswer> {
            override fun onSubscribe(d: Disposable) {}
            override fun onNext(answer: UserInfoAnswer) {
                syncUserInfoResultLiveData.postValue(SyncUserInfoResult(flag, if (answer.code == 200) answer.data else null))
            }

            override fun onError(e: Throwable) {
                syncUserInfoResultLiveData.postValue(SyncUserInfoResult(flag, null))
            }

            override fun onComplete() {}
        })
    }
}
