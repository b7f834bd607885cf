/*
 * Builds the common frame of the user-center pages. onCreateView puts the subclass's layoutId()
 * layout inside the shared header layout and, for dialog style, wraps it in a dimmed full-screen
 * overlay. onViewCreated ties back presses to handleBackPressed and subscribes to the
 * activity-scoped view models, so subclasses hear of account changes and non-null
 * password-verification results. Only after that does it call setup(). The header helpers and
 * setRootBackground act on the view stored by onCreateView, so they work only after it has run.
 */
package com.ixriza.sdk.user.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.SecurityVerifyPasswordResult
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.viewmodel.AccountViewModel
import com.ixriza.sdk.user.base.viewmodel.EmailViewModel
import com.ixriza.sdk.user.base.viewmodel.SecurityViewModel
import com.ixriza.sdk.user.base.viewmodel.ThirdPartyViewModel

/**
 * A user-center page: a header (back, title, a right button shown on demand) over layoutId's
 * layout, the activity's shared view models, and hooks for a passed security password check and
 * a changed account. A dialog-style page sits in a centred panel.
 */
abstract class BaseUCFragment : Fragment() {
    companion object {
        const val KEY_FRAGMENT_SOURCE = "fragment_source"
        const val KEY_EMAIL = "email"
    }

    /**
     * activityViewModels scopes these models to the host activity, so every page in that activity
     * shares one instance of each and sees the others' updates.
     */
    private val accountModel: AccountViewModel by activityViewModels()
    private val emailModel: EmailViewModel by activityViewModels()
    private val securityModel: SecurityViewModel by activityViewModels()
    private val thirdPartyModel: ThirdPartyViewModel by activityViewModels()
    /**
     * Holds the inflated uc_base_fragment view, not the returned root, because in dialog style the
     * root is the overlay around it. Reading it before onCreateView throws, since it is lateinit.
     */
    private lateinit var page: View

    abstract fun layoutId(): Int

    abstract fun setup()

    /**
     * A page that returns false fills its container with the plain page and gets no overlay.
     */
    open fun isDialogStyle(): Boolean = true

    open fun handleBackPressed() {
        finish(this)
    }

    open fun onVerifySecurityPwdSuccess(event: SecurityVerifyPasswordResult) {}

    open fun onAccountInfoChanged(accountInfo: AccountInfo?) {}

    fun getAccountViewModel() = accountModel
    fun getEmailViewModel() = emailModel
    fun getSecurityViewModel() = securityModel
    fun getThirdPartyViewModel() = thirdPartyModel
    fun getAccountInfo(): AccountInfo? = accountModel.accountInfo

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        page = inflater.inflate(R.layout.uc_base_fragment, container, false)
        // attachToRoot is true, so the subclass layout goes straight into the flUcContent frame
        // and the page becomes one view tree.
        inflater.inflate(layoutId(), page.findViewById<FrameLayout>(R.id.flUcContent), true)
        if (!isDialogStyle()) return page
        return FrameLayout(requireContext()).apply {
            // 0x99000000 is black at alpha 0x99, which is 153 of 255 (about 60 %). toInt() is
            // needed because the literal is larger than Int.MAX_VALUE and so is a Long.
            setBackgroundColor(0x99000000.toInt())
            // Being clickable, the overlay takes the taps outside the panel so they don't reach
            // the views beneath.
            isClickable = true
            // The panel is 80 % of the screen width, as tall as its content. For example, a 1080
            // px wide display gives 864 px.
            val width = (resources.displayMetrics.widthPixels * 0.8f).toInt()
            addView(page, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The root consumes touches in both styles, so taps never fall through to views under this
        // page.
        view.isClickable = true
        // The callback is tied to viewLifecycleOwner and enabled, so it takes back presses while
        // this view exists. It is removed with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handleBackPressed()
        })
        // Registered before setup's observers, so a synced account is in place before they run.
        thirdPartyModel.syncUserInfoResultLiveData.observe(viewLifecycleOwner) { result ->
            result?.accountInfo?.let { accountModel.updateAccountInfo(it) }
        }
        // If the LiveData already holds a value, each new page receives the current account
        // (possibly null) at once, as well as every later change.
        accountModel.accountInfoLiveData.observe(viewLifecycleOwner) { onAccountInfoChanged(it) }
        // Null values are skipped, so the hook only ever sees a real result. A result already held
        // is delivered again to each newly created page.
        securityModel.verifyPasswordLiveData.observe(viewLifecycleOwner) { it?.let(::onVerifySecurityPwdSuccess) }
        // setup runs last, so the header, back handling and observers already exist when subclass
        // code runs.
        setup()
    }

    /**
     * All these helpers look views up in page and therefore need onCreateView to have run first.
     */
    fun hideHeader() {
        page.findViewById<View>(R.id.llUcHeader).visibility = View.GONE
    }

    fun showRightButton() {
        page.findViewById<View>(R.id.ivRight).visibility = View.VISIBLE
    }

    fun setTitle(title: String) {
        page.findViewById<TextView>(R.id.tvUcTitle).text = title
    }

    fun setRootBackground(background: Drawable?) {
        page.background = background
    }
}
