/*
 * Holds one settings row's views, looked up lazily on first use, and sends taps to the bound
 * node's callbacks. Every view except tvText is nullable, so the same holder works with layouts
 * that lack some of them. onBind stores the node, and the click listeners set in init read it at
 * tap time.
 */
package com.ixriza.im.chat.ui.user

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixriza.chat.R

class UserSettingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val tvText: TextView by lazy {
        itemView.findViewById<TextView>(R.id.tv_text)
    }

    val rlItem: RelativeLayout? by lazy {
        itemView.findViewById(R.id.rl_item)
    }
    val switchCompat: SwitchCompat? by lazy {
        itemView.findViewById(R.id.sc_switch_compat)
    }
    val cbSwitch: CheckBox? by lazy {
        itemView.findViewById(R.id.cb_switch)
    }
    val ivBlack: ImageView? by lazy {
        itemView.findViewById(R.id.iv_black)
    }
    val divider: ImageView? by lazy {
        itemView.findViewById(R.id.iv_divider)
    }
    var node: SettingsFragment.Node? = null

    /**
     * Listeners are set once per holder but read the node field when tapped, so they act on
     * whichever node was bound most recently after recycling.
     */
    init {
        // A row tap runs click when the node has one and otherwise falls back to toggleSwitch, so
        // a switch row can be toggled by tapping anywhere on it.
        rlItem?.setOnClickListener {
            if (node?.click != null) {
                node?.click?.invoke(node)
            } else {
                node?.toggleSwitch?.invoke(node)
            }
        }
        switchCompat?.setOnClickListener {
            node?.toggleSwitch?.invoke(node)
        }
    }

    fun onBind(node: SettingsFragment.Node, position: Int) {
        this.node = node
        tvText.text = node.text
        divider?.visibility = View.VISIBLE
        // Nodes with a click callback hide both switch widgets and show ivBlack; all others show
        // the switches checked to match node.isChecked.
        if (node.click != null) {
            cbSwitch?.visibility = View.GONE
            switchCompat?.visibility = View.GONE
            ivBlack?.visibility = View.VISIBLE
        } else {
            switchCompat?.visibility = View.VISIBLE
            switchCompat?.isChecked = node.isChecked
            // Jumps the switch straight to its new state without animating, so a recycled row does
            // not animate from the previous node's checked state.
            switchCompat?.jumpDrawablesToCurrentState()
            cbSwitch?.visibility = View.VISIBLE
            cbSwitch?.isChecked = node.isChecked
            ivBlack?.visibility = View.GONE
        }
    }
}
