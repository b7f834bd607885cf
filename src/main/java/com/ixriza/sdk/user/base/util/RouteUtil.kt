package com.ixriza.sdk.user.base.util

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ixriza.sdk.user.ui.AccountSettingFragment
import com.ixriza.sdk.user.ui.UserCenterFragment

/**
 * Opens the user-center page registered under a name: over the activity in portrait, inside the
 * UserCenterFragment in landscape. A name with no page here is only logged.
 */
object RouteUtil {
    const val TAG = "RouteUtil"
    private val pages: Map<String, Class<out Fragment>> = mapOf("account_setting" to AccountSettingFragment::class.java)

    @JvmStatic
    @JvmOverloads
    fun open(activity: FragmentActivity, name: String, bundle: Bundle? = null) {
        Log.i(TAG, "open $name")
        val page = pages[name]?.newInstance()
        if (page == null) {
            Log.w(TAG, "no user-center page $name here")
            return
        }
        page.arguments = bundle
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            UserCenterFragment.show(activity, page, name)
        } else {
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page, name).commitNow()
        }
    }
}

/** Closes the user-center page. */
fun finish(fragment: Fragment) {
    fragment.parentFragmentManager.beginTransaction().remove(fragment).commit()
}

fun getStringById(fragment: Fragment, id: Int): String = fragment.getString(id)

fun isLandscape(fragment: Fragment): Boolean =
    fragment.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
