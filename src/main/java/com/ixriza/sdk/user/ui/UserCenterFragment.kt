/*
 * Stacks the user-center pages as child fragments inside one container fragment on the activity's
 * content view. show reuses or creates that container and pushes a page onto its back stack.
 * handleBackPressed returns to the previous page or closes the container.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ixriza.sdk.user.base.util.finish

/**
 * In landscape the user-center pages open inside this one; back goes to the previous page, then
 * closes the user center.
 */
class UserCenterFragment : Fragment() {
    companion object {
        const val TAG = "user_center"

        fun show(activity: FragmentActivity, page: Fragment, name: String) {
            val manager = activity.supportFragmentManager
            // commitNow attaches a new container at once, so requireView() on the next line finds
            // its view.
            val center = manager.findFragmentByTag(TAG) as UserCenterFragment?
                ?: UserCenterFragment().also { manager.beginTransaction().add(android.R.id.content, it, TAG).commitNow() }
            center.childFragmentManager.beginTransaction().replace(center.requireView().id, page, name)
                .addToBackStack(name).commit()
            center.childFragmentManager.executePendingTransactions()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = View.generateViewId() }

    fun handleBackPressed() {
        // With two pages, back returns to the first. With only one, the whole container is
        // finished.
        if (childFragmentManager.backStackEntryCount > 1) {
            childFragmentManager.popBackStack()
        } else {
            finish(this)
        }
    }
}
