/*
 * Shows the blocked users in a RecyclerView. initViews sets the title, attaches a TextRowAdapter
 * and posts the blacklist request. When the answer arrives, its list of strings replaces the
 * adapter's rows, and an empty label appears if there are none. Failures are only logged by
 * BaseHttpResultObserver, so the list and label stay as the layout left them.
 */
package com.ixriza.im.chat.ui.blacklist

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.net.api.ApiConstants
import com.ixriza.im.chat.net.api.SdkHttpUtil
import com.ixriza.im.chat.net.api.result.BaseHttpResultObserver
import com.ixriza.im.chat.net.api.result.HttpResult
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.utils.UIUtils
import com.ixriza.im.chat.ui.widget.TextRowAdapter
import com.ixriza.sdk.component.http.IxriZaHttp

/**
 * The users the player blocked, as the server lists them.
 */
class BlackListFragment : IMBaseFragment() {
    /**
     * Gson target for the answer's data. If data has no list field, the default empty list stays.
     */
    class BlackListResult {
        var list: List<String> = listOf()
    }

    private val adapter = TextRowAdapter()

    override fun contentLayout(): Int = R.layout.sdk_im_fragment_black_list

    override fun initViews(view: View) {
        super.initViews(view)
        setTitle(UIUtils.getString(R.string.sdk_im_setting_black_info))
        val empty = view.findViewById<TextView>(R.id.tv_empty)
        view.findViewById<RecyclerView>(R.id.rv_black).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@BlackListFragment.adapter
        }
        IxriZaHttp.execute({ SdkHttpUtil.service().post(ApiConstants.API_BLACKLIST, SdkHttpUtil.createBody(mapOf<String, Any>())) },
            object : BaseHttpResultObserver<BlackListResult>(BlackListResult::class.java) {
                override fun onSuccess(originResult: HttpResult, result: BlackListResult?) {
                    // Posted to the view, so the rows and the label change on the UI thread.
                    view.post {
                        // A null result, which comes from null data, counts as an empty list.
                        adapter.rows = result?.list ?: listOf()
                        empty.visibility = if (adapter.rows.isEmpty()) View.VISIBLE else View.GONE
                    }
                }
            })
    }
}
