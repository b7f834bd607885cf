/*
 * Shows a list of SettingsFragment.Node in a RecyclerView and hands each row to
 * UserSettingViewHolder for binding. Each row gets one of two layouts, chosen by whether its node
 * is a VIP title. The adapter keeps the caller's mItems list by reference and changes it in place.
 * update replaces the whole list, while updateItem writes one slot chosen by node.position. For
 * that reason a node's position must equal its index in mItems.
 */
package com.ixriza.im.chat.ui.user

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixriza.chat.R
import com.ixriza.im.chat.ui.IMBaseFragment

class UserSettingListAdapter(
    private val fragment: IMBaseFragment,
    val mItems: MutableList<SettingsFragment.Node>
) :
    RecyclerView.Adapter<UserSettingViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): UserSettingViewHolder {
        // viewType 0 comes from getItemViewType for VIP title nodes and picks the VIP layout;
        // every other value gets the plain row layout.
        val view: View = if (viewType == 0) {
            LayoutInflater.from(fragment.context)
                .inflate(R.layout.usersetting_list_item_vip, viewGroup, false)
        } else {
            LayoutInflater.from(fragment.context)
                .inflate(R.layout.usersetting_list_item, viewGroup, false)
        }
        return UserSettingViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: UserSettingViewHolder, position: Int) {
        viewHolder.onBind(mItems[position], position)
    }

    override fun getItemViewType(position: Int): Int {
        return if (mItems[position].isVipTitle) {
            0
        } else {
            1
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    /**
     * Clears and refills the shared mItems in place, then redraws every row; any exception during
     * the swap is caught and ignored.
     */
    fun update(items: List<SettingsFragment.Node>) {
        try {
            mItems.clear()
            mItems.addAll(items)
            notifyDataSetChanged()
        } catch (e: Exception) {
        }
    }

    /**
     * Writes node into the slot at node.position and redraws only that row. For example, position
     * 2 in a five-item list replaces index 2, while a null node, a negative position or one at or
     * past the size is ignored.
     */
    fun updateItem(node: SettingsFragment.Node?) {
        try {
            if (mItems.isEmpty()) {
                return
            }
            if (node == null || node.position < 0 || node.position >= mItems.size) {
                return
            }
            mItems[node.position] = node
            notifyItemChanged(node.position)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

}
