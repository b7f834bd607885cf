/*
 * Opens the account-setting page through RouteUtil in a Robolectric FragmentActivity. It checks
 * which rows show, which route each click opens and how results posted to shared view models are
 * filtered by screen name. Routes are read back from ShadowLog lines under RouteUtil.TAG that
 * start with "open ", minus the page's own route. setUp initialises the core for release, enables
 * the email and security-password features with the StandInServer as account server, and turns the
 * security-password switch off. Tests then change those settings and post LiveData values to drive
 * the page.
 */
package com.ixriza.sdk.user.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.config.SDKConfig
import com.ixriza.sdk.core.config.SDKConfigManager
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.SecurityPwdSwitchChangedResult
import com.ixriza.sdk.user.base.model.SecurityVerifyPasswordResult
import com.ixriza.sdk.user.base.model.SyncUserInfoResult
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.viewmodel.AccountViewModel
import com.ixriza.sdk.user.base.viewmodel.SecurityViewModel
import com.ixriza.sdk.user.base.viewmodel.ThirdPartyViewModel
import com.ixriza.stub.HelpDesk
import com.ixriza.stub.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountSettingFragmentTest {
    private val server = StandInServer()
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        IxriZaCore.init(activity, "app-1", "key-1", OneMTSDKHttpEnvironment.RELEASE)
        support("email", "security_pwd")
        // Off by default, so clicks go straight to their page unless a test turns the switch on.
        SecurityPwdManager.getInstance().setSecurityPwdSwitchChecked(false)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Replaces the whole config on each call: any feature left out is off, and the account server
     * is always the local one.
     */
    private fun support(vararg features: String) = SDKConfigManager.setConfig(SDKConfig().apply {
        supportedFeatures = features.toList()
        accountServer = server.url("/")
    })

    /**
     * emailBound follows whether an email is given, and the email doubles as the name.
     */
    private fun account(email: String?, verified: Boolean = false, otherThirdParty: Boolean = false) = AccountInfo().apply {
        userId = "u-1"
        name = email
        emailBound = email != null
        emailVerified = verified
        otherThirdPartyBound = otherThirdParty
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(info: AccountInfo) {
        // The account goes into the activity-scoped view model before the route opens, so the page
        // has it when it builds its rows.
        ViewModelProvider(activity).get(AccountViewModel::class.java).updateAccountInfo(info)
        RouteUtil.open(activity, "account_setting")
        idle()
    }

    /**
     * Only "open " log lines count, and the page's own route is dropped, so an empty list means no
     * other page was opened.
     */
    private fun routes() = ShadowLog.getLogsForTag(RouteUtil.TAG).map { it.msg }.filter { it.startsWith("open ") }
        .map { it.removePrefix("open ") }.filter { it != "account_setting" }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun visible(id: Int) = view<View>(id).visibility == View.VISIBLE
    /**
     * Idles after the click so posted work runs before the asserts.
     */
    private fun click(id: Int) = view<View>(id).performClick().also { idle() }

    @Test
    fun verifiedAccountShowsEmailPasswordRowsAndFaqThenBackCloses() {
        HelpDesk.setPageUrl("http://support.invalid")
        open(account("ann@example.com", verified = true))
        assertEquals(activity.getString(R.string.sdk_uc_bound_tab_title), view<TextView>(R.id.tvUcTitle).text.toString())
        assertEquals("ann@example.com", view<TextView>(R.id.tvEmail).text.toString())
        assertEquals(activity.getString(R.string.sdk_uc_verification_verified), view<TextView>(R.id.tvEmailLabel).text.toString())
        assertFalse(visible(R.id.ivEmailArror))
        assertTrue(visible(R.id.rlResetPwd) && visible(R.id.rlSecurityPwd) && visible(R.id.tvSecurityPwdHint))
        // A verified email row leads nowhere.
        click(R.id.rlEmail)
        assertTrue(routes().isEmpty())

        click(R.id.ivRight)
        // The FAQ link is expected to start from the application, not the activity, with question
        // 101011 added to the help-desk URL.
        val faq: Intent = shadowOf(activity.application).nextStartedActivity
        assertEquals("http://support.invalid?page=faq&question=101011", faq.dataString)

        click(R.id.ivBack)
        assertNull(activity.supportFragmentManager.findFragmentByTag("account_setting"))
    }

    @Test
    fun unverifiedEmailSyncsFirstThenAsksForVerificationOrToastsVerified() {
        // The click first syncs the account from the server. An unverified email leads to
        // verify_email; a verified one leads to a toast, no new route and a hidden arrow.
        server.setAccount("u-1", "bob@example.com", false, false)
        open(account("bob@example.com"))
        assertTrue(visible(R.id.ivEmailArror))
        click(R.id.rlEmail)
        waitUntil { routes().isNotEmpty() }
        assertEquals(listOf("verify_email"), routes())

        server.setAccount("u-1", "bob@example.com", true, false)
        click(R.id.rlEmail)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.sdk_uc_verification_verified), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("verify_email"), routes())
        assertFalse(visible(R.id.ivEmailArror))
    }

    @Test
    fun syncResultOfAnotherScreenIsIgnored() {
        open(account("bob@example.com"))
        // A sync result tagged for another screen must not open anything.
        ViewModelProvider(activity).get(ThirdPartyViewModel::class.java).syncUserInfoResultLiveData
            .value = SyncUserInfoResult("other_screen", account("bob@example.com"))
        idle()
        assertTrue(routes().isEmpty())
    }

    /**
     * idleFor also moves the looper clock 20 ms, so delayed posts run too; the budget is 10
     * seconds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun unboundEmailBindsOrAsksForTheSecurityPasswordFirst() {
        open(account(null))
        // With no email, the row reads unbound, the reset row hides and a click goes to
        // bind_email_1.
        assertEquals(activity.getString(R.string.sdk_status_unbound_info), view<TextView>(R.id.tvEmailLabel).text.toString())
        assertFalse(visible(R.id.rlResetPwd))
        click(R.id.rlEmail)
        assertEquals(listOf("bind_email_1"), routes())

        // Clears the routes logged so far, so the next assert sees only new ones.
        ShadowLog.reset()
        SecurityPwdManager.getInstance().setSecurityPwdSwitchChecked(true)
        // With the switch on and another third party bound, binding waits for a security-password
        // result. A result tagged for another screen is ignored, and one for account_setting
        // continues to bind_email_1.
        open(account(null, otherThirdParty = true))
        click(R.id.rlEmail)
        assertEquals(listOf("verify_security_pwd"), routes())
        val verified = ViewModelProvider(activity).get(SecurityViewModel::class.java).verifyPasswordLiveData
        verified.value = SecurityVerifyPasswordResult("another_screen", true)
        assertEquals(listOf("verify_security_pwd"), routes())
        verified.value = SecurityVerifyPasswordResult("account_setting", true)
        assertEquals(listOf("verify_security_pwd", "bind_email_1"), routes())
    }

    @Test
    fun passwordChangeIsGatedByTheSecurityPassword() {
        open(account("ann@example.com", verified = true))
        click(R.id.rlResetPwd)
        assertEquals(listOf("email_modify_pwd"), routes())

        ShadowLog.reset()
        // With the switch on, changing the password first needs the security password; the result
        // for account_setting then opens email_modify_pwd.
        SecurityPwdManager.getInstance().setSecurityPwdSwitchChecked(true)
        click(R.id.rlResetPwd)
        assertEquals(listOf("verify_security_pwd"), routes())
        ViewModelProvider(activity).get(SecurityViewModel::class.java).verifyPasswordLiveData
            .value = SecurityVerifyPasswordResult("account_setting", true)
        assertEquals(listOf("verify_security_pwd", "email_modify_pwd"), routes())
    }

    @Test
    fun unsupportedEmailHidesTheEmailRows() {
        // Without email only the email rows hide; with no feature the security-password rows hide
        // too.
        support("security_pwd")
        open(account("ann@example.com", verified = true))
        assertFalse(visible(R.id.rlEmail) || visible(R.id.rlResetPwd))
        // Closes the first page before opening it again under the new config.
        click(R.id.ivBack)
        support()
        open(account("ann@example.com", verified = true))
        assertFalse(visible(R.id.rlSecurityPwd) || visible(R.id.tvSecurityPwdHint))
    }

    @Test
    fun securitySwitchFlipsBackUntilTheFlowReports() {
        open(account("ann@example.com", verified = true))
        val switch = view<SwitchCompat>(R.id.switchSecurityPwd)
        // The click undoes itself and opens set_security_pwd. Only the result posted after the
        // manager is switched on checks the switch, shows the reset row and hides the hint. A
        // second click then stays checked and opens close_security_pwd.
        switch.performClick()
        idle()
        assertFalse(switch.isChecked)
        assertEquals(listOf("set_security_pwd"), routes())

        SecurityPwdManager.getInstance().setSecurityPwdSwitchChecked(true)
        ViewModelProvider(activity).get(SecurityViewModel::class.java).securityPwdSwitchChangeLiveData
            .value = SecurityPwdSwitchChangedResult(true)
        assertTrue(switch.isChecked)
        assertTrue(visible(R.id.rlResetSecurityPwd))
        assertFalse(visible(R.id.tvSecurityPwdHint))
        switch.performClick()
        assertTrue(switch.isChecked)
        assertEquals(listOf("set_security_pwd", "close_security_pwd"), routes())
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapePageSitsInTheUserCenterWhichTakesItsBack() {
        // In landscape the page is expected to sit inside UserCenterFragment's child manager
        // without its own header, and one system back removes the whole center.
        open(account("ann@example.com", verified = true))
        val center = activity.supportFragmentManager.findFragmentByTag(UserCenterFragment.TAG)!!
        assertTrue(center.childFragmentManager.findFragmentByTag("account_setting") is AccountSettingFragment)
        assertFalse(visible(R.id.llUcHeader))

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag(UserCenterFragment.TAG))
    }
}
