/*
 * Drives the account settings screen, which shows whether an email is bound and verified and shows
 * the security-password switch, then sends taps on to other screens through RouteUtil. setup wires
 * the click listeners and LiveData observers. refreshEmailStatus and refreshSecurityPwdView redraw
 * the rows from the account view model and SecurityPwdManager whenever either changes. An action
 * that needs the security password first stores the tapped row id in mCurrentNeedSecurityPwdViewId
 * and opens the verify screen tagged "account_setting"; onVerifySecurityPwdSuccess then resumes
 * that stored action. The EventBus subscription runs from onStart to onDestroyView, so the switch
 * also redraws on SecurityPwdSwitchStatusChangedEvent.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.core.config.SDKConfigManager
import com.ixriza.sdk.service.eventbus.SecurityPwdSwitchStatusChangedEvent
import com.ixriza.sdk.service.provider.ARouterUtil
import com.ixriza.sdk.service.provider.SocialActionProviderService
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.UserEventReportManager
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.SecurityPwdSwitchChangedResult
import com.ixriza.sdk.user.base.model.SecurityVerifyPasswordResult
import com.ixriza.sdk.user.base.model.SyncUserInfoResult
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isLandscape
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the shared click listener for the reset-password row, the reset-security-password row
 * and the security switch; onClick tells them apart by view id.
 */
class AccountSettingFragment : BaseUCFragment(), View.OnClickListener {

    /**
     * 是否已经发送邮箱验证
     */
    private var hasSendEmailVerify: Boolean = false

    /**
     * Email status codes used only inside refreshEmailStatus; the branches there compare against
     * them, so the values only need to be distinct.
     */
    private val NOT_BOUND = 1

    private val NOT_SUPPORT = 2

    private val NOT_VERIFY = 4

    private val BOUND = 3

    /**
     * 由于验证安全密码后可能需要执行不同的逻辑，所以需要记录上次需要使用安全密码的view id
     */
    private var mCurrentNeedSecurityPwdViewId = -1

    override fun layoutId(): Int {
        return R.layout.uc_account_setting_fragment
    }

    override fun setup() {
        // If an email verification was sent during this visit, the back button first sets
        // syncAccountInfoLiveData on the shared email view model and only then finishes.
        requireView().findViewById<ImageView>(R.id.ivBack)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                if (hasSendEmailVerify) {
                    getEmailViewModel().syncAccountInfoLiveData.value = true
                }
                finish(this@AccountSettingFragment)
            }
        })
        // In landscape the header and background are removed; in portrait the right header button
        // is shown and becomes the FAQ button below.
        if (isLandscape(this)) {
            hideHeader()
            setRootBackground(null)
        } else {
            showRightButton()
        }
        setTitle(getStringById(this,R.string.sdk_uc_bound_tab_title))
        requireView().findViewById<ImageView>(R.id.ivRight).setImageResource(R.drawable.uc_header_help_faq)
        requireView().findViewById<ImageView>(R.id.ivRight).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // navigation can return null, and the safe call then skips opening the FAQ.
                ARouterUtil.navigation(SocialActionProviderService::class.java)?.openFaqQuestion("101011")
            }
        })

        requireView().findViewById<RelativeLayout>(R.id.rlResetPwd).setOnClickListener(this)

        //1,判断是否绑定了邮箱
        refreshEmailStatus()

        //2,安全验证功能判断
        refreshSecurityPwdView()
        requireView().findViewById<SwitchCompat>(R.id.switchSecurityPwd).setOnClickListener(this)
        // Returning true only for ACTION_MOVE consumes drags, so the switch cannot be slid; only a
        // tap reaches onClick and handleSecurityPwdSwitchBtn.
        requireView().findViewById<SwitchCompat>(R.id.switchSecurityPwd).setOnTouchListener(object :View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return event?.action == MotionEvent.ACTION_MOVE
            }

        })
        requireView().findViewById<RelativeLayout>(R.id.rlResetSecurityPwd).setOnClickListener(this)
        // Null results are dropped; the handler ignores the result's content and redraws from
        // SecurityPwdManager.
        getSecurityViewModel().securityPwdSwitchChangeLiveData.observe(this, object : Observer<SecurityPwdSwitchChangedResult> {
            override fun onChanged(event: SecurityPwdSwitchChangedResult?) {
                event?.let {
                    onSecurityPwdSwitchStatusChanged(it)
                }
            }

        })

        // Any emission, true, false or null, redraws the email rows.
        getEmailViewModel().emailBindLiveData.observe(this,object :Observer<Boolean>{
            override fun onChanged(t: Boolean?) {
                refreshEmailStatus()
            }

        })
        // Any emission marks that a verification email was sent; the back button reads this flag.
        getEmailViewModel().emailVerifyLiveData.observe(this,object :Observer<Boolean>{
            override fun onChanged(t: Boolean?) {
                hasSendEmailVerify = true
            }

        })

        getThirdPartyViewModel().syncUserInfoResultLiveData.observe(this, object : Observer<SyncUserInfoResult> {
            override fun onChanged(event: SyncUserInfoResult?) {
                // Only syncs tagged "account_setting", the tag the NOT_VERIFY row passes to
                // getUserInfo, are handled, so syncs started by other screens are ignored.
                if (event?.flag == "account_setting") {
                    handleAccountSync()
                }
            }

        })

    }

    private fun onSecurityPwdSwitchStatusChanged(event: SecurityPwdSwitchChangedResult) {
        refreshSecurityPwdView()
    }

    /**
     * 验证安全密码成功之后的回调
     */
    override fun onVerifySecurityPwdSuccess(event: SecurityVerifyPasswordResult) {
        // Verification results meant for other screens are ignored.
        if (!TextUtils.equals(event.fragmentSource,"account_setting")) {
            return
        }
        if (event.verifySuccess) {
            // Worked cases for rlEmail: no email bound goes to bindEmail; bound but unverified
            // goes to verifyEmail; bound and verified goes to bindEmail.
            if (mCurrentNeedSecurityPwdViewId == R.id.rlResetPwd) {
                RouteUtil.open(requireActivity(), "email_modify_pwd")
            } else if (mCurrentNeedSecurityPwdViewId == R.id.rlEmail) {
                if (getAccountInfo()?.hasBoundEmail()==true) {
                    if (getAccountInfo()?.hasEmailVerified()==true) {
                        bindEmail()
                    }else{
                        verifyEmail()
                    }
                }else{
                    bindEmail()
                }
            }
            // Cleared only on success, so a later success with no new tap does nothing; a failed
            // verification keeps the stored id.
            mCurrentNeedSecurityPwdViewId = -1
        }
    }

    override fun onAccountInfoChanged(accountInfo: AccountInfo?) {
        refreshEmailStatus()
    }

    override fun onClick(v: View?) {
        val viewId = v?.id
        if (viewId == R.id.switchSecurityPwd) {
            //安全密码开关
            handleSecurityPwdSwitchBtn()
        } else if (viewId == R.id.rlResetPwd) {
            // Stored before branching, even when no verification is needed, so a later
            // verification success would still resume the password change.
            mCurrentNeedSecurityPwdViewId = R.id.rlResetPwd
            //如果当前的用户开启了安全密码，则需要先验证安全密码，否则就直接跳转到修改密码界面
            if (SecurityPwdManager.getInstance().isUserEnableSecurityPwd()) {
                val bundle = Bundle()
                bundle.putString(KEY_FRAGMENT_SOURCE,"account_setting")
                RouteUtil.open(requireActivity(), "verify_security_pwd", bundle)
            } else {
                RouteUtil.open(requireActivity(), "email_modify_pwd")
            }
        } else if (viewId == R.id.rlResetSecurityPwd) {
            // Changing the security password opens directly, with no verification step here.
            RouteUtil.open(requireActivity(), "modify_security_pwd")
        }
    }

    /**
     * EventBus subscriber delivered on the main thread; it differs from the private method of the
     * same name only by its parameter type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSecurityPwdSwitchStatusChanged(event: SecurityPwdSwitchStatusChangedEvent) {
        refreshSecurityPwdView()
    }

    override fun onStart() {
        super.onStart()
        // onStart can run several times while the view exists, and EventBus throws on a second
        // register of the same subscriber, so the check is needed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private fun refreshEmailStatus() {
        // Status is chosen in order. Email not supported gives NOT_SUPPORT. hasBoundEmail false
        // gives NOT_BOUND. Bound but hasEmailVerified false gives NOT_VERIFY. Anything else gives
        // BOUND, and that includes a null accountInfo, because both == false checks fail on null.
        val accountInfo = getAccountViewModel().accountInfo
        val emailAddress = accountInfo?.name
        val emailStatus: Int
        if (SDKConfigManager.isSupported("email")) {
            if (accountInfo?.hasBoundEmail() == false) {
                emailStatus = NOT_BOUND
            } else if (accountInfo?.hasEmailVerified() == false) {
                emailStatus = NOT_VERIFY
            } else {
                emailStatus = BOUND
            }
        } else {
            emailStatus = NOT_SUPPORT
        }

        // The account name is written in every state, even when the row is hidden.
        requireView().findViewById<TextView>(R.id.tvEmail)?.text = emailAddress
        if (emailStatus == BOUND) {
            requireView().findViewById<RelativeLayout>(R.id.rlEmail)?.visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlResetPwd)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivEmailArror)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvEmailLabel)?.text =  getStringById(this,R.string.sdk_uc_verification_verified)
            // A verified email row has no arrow and no click action.
            requireView().findViewById<RelativeLayout>(R.id.rlEmail)?.setOnClickListener(null)
        } else if (emailStatus == NOT_BOUND) {
            requireView().findViewById<RelativeLayout>(R.id.rlEmail)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvEmailLabel)?.text =  getStringById(this,R.string.sdk_status_unbound_info)
            requireView().findViewById<RelativeLayout>(R.id.rlResetPwd)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivEmailArror)?.visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlEmail)?.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    // With another third-party account bound and the user's security password on,
                    // binding waits for verification; verifySecurityPassword stores rlEmail so
                    // success continues to bindEmail. The accountInfo used here is the one
                    // captured when this listener was set.
                    if (accountInfo?.hasBoundOtherThirdParty()==true) {
                        if (SecurityPwdManager.getInstance().isUserEnableSecurityPwd()) {
                            verifySecurityPassword()
                            return
                        }
                    }
                    bindEmail()
                }

            })
        }else if(emailStatus == NOT_SUPPORT){
            // Both email rows are hidden, and the listener is cleared so no stale action stays
            // attached.
            requireView().findViewById<RelativeLayout>(R.id.rlEmail)?.visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlResetPwd)?.visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlEmail)?.setOnClickListener(null)
        } else if (emailStatus == NOT_VERIFY) {
            requireView().findViewById<RelativeLayout>(R.id.rlEmail)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvEmailLabel)?.text =  getStringById(this,R.string.sdk_verify_email_linkbutton)
            requireView().findViewById<RelativeLayout>(R.id.rlResetPwd)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivEmailArror)?.visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlEmail)?.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    // Fetches fresh user info instead of opening verification at once; the result
                    // comes back through the observer in setup and reaches handleAccountSync.
                    getThirdPartyViewModel().getUserInfo(accountInfo?.userId,"account_setting")
                }

            })
        }
    }

    private fun refreshSecurityPwdView() {
        // Two levels apply. isSecurityPwdEnable decides whether the feature shows at all.
        // isSecurityPwdSwitchChecked sets the switch and picks either the reset row or the hint.
        if (SecurityPwdManager.getInstance().isSecurityPwdEnable()) {
            requireView().findViewById<RelativeLayout>(R.id.rlSecurityPwd)?.visibility = View.VISIBLE
            val securityPwdEnable = SecurityPwdManager.getInstance().isSecurityPwdSwitchChecked()
            requireView().findViewById<SwitchCompat>(R.id.switchSecurityPwd)?.isChecked = securityPwdEnable
            if (securityPwdEnable) {
                requireView().findViewById<RelativeLayout>(R.id.rlResetSecurityPwd)?.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvSecurityPwdHint)?.visibility = View.GONE
            } else {
                requireView().findViewById<RelativeLayout>(R.id.rlResetSecurityPwd)?.visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvSecurityPwdHint)?.visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rlSecurityPwd)?.visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlResetSecurityPwd)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvSecurityPwdHint)?.visibility = View.GONE
        }
    }

    private fun handleSecurityPwdSwitchBtn() {
        // Returns early if the layout has no switch.
        requireView().findViewById<SwitchCompat>(R.id.switchSecurityPwd)?:return
        // CompoundButton toggles itself before calling the click listener, so this reads the state
        // after the tap, and flipping it shows the state from before the tap again. Example: on
        // and tapped, it reads false and resets to true, then opens the close flow. The switch
        // only changes once refreshSecurityPwdView runs after a change.
        val oldSwitchChecked = requireView().findViewById<SwitchCompat>(R.id.switchSecurityPwd).isChecked
        requireView().findViewById<SwitchCompat>(R.id.switchSecurityPwd).isChecked = !oldSwitchChecked
        if (requireView().findViewById<SwitchCompat>(R.id.switchSecurityPwd).isChecked) {
            UserEventReportManager.getInstance().logSecurityCodeClick("account", "close")
            RouteUtil.open(requireActivity(), "close_security_pwd")
        } else {
            UserEventReportManager.getInstance().logSecurityCodeClick("account", "open")
            RouteUtil.open(requireActivity(), "set_security_pwd")
        }
    }

    override fun isDialogStyle(): Boolean {
        return false
    }

    override fun handleBackPressed() {
        // In landscape, back is handed to the parent only when that parent is a
        // UserCenterFragment; otherwise the safe cast gives null and nothing happens.
        if (isLandscape(this)) {
            (parentFragment as? UserCenterFragment)?.handleBackPressed()
        } else {
            super.handleBackPressed()
        }
    }

    /**
     * 验证安全密码
     */
    private fun verifySecurityPassword(){
        // Stores rlEmail so onVerifySecurityPwdSuccess resumes the email flow and not the password
        // change.
        mCurrentNeedSecurityPwdViewId = R.id.rlEmail
        val bundle = Bundle()
        bundle.putString(KEY_FRAGMENT_SOURCE,"account_setting")
        RouteUtil.open(requireActivity(), "verify_security_pwd", bundle)
    }

    /**
     * 验证邮箱
     */
    private fun verifyEmail(){
        val bundle = Bundle()
        // The account name is passed as the address to verify.
        bundle.putString(KEY_EMAIL, getAccountInfo()?.name)
        RouteUtil.open(requireActivity(), "verify_email", bundle)
    }

    private fun bindEmail() {
        RouteUtil.open(requireActivity(), "bind_email_1")
    }

    /**
     * 同步用户信息后：邮箱已验证则刷新状态，否则进入验证流程
     */
    private fun handleAccountSync() {
        // Verified: redraw and confirm with a toast. Not verified: with the security password on,
        // verify it first, and success then resumes through onVerifySecurityPwdSuccess with
        // rlEmail, which opens verify_email for a bound unverified email; otherwise open
        // verify_email directly.
        if (getAccountViewModel().accountInfo?.hasEmailVerified() == true) {
            refreshEmailStatus()
            ToastUtil.showToastShort(requireContext(), getStringById(this, R.string.sdk_uc_verification_verified))
        }else{
            if (SecurityPwdManager.getInstance().isUserEnableSecurityPwd()) {
                verifySecurityPassword()
            }else{
                verifyEmail()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering when the view is destroyed stops the subscriber from calling requireView,
        // which throws once the view is gone.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
}
