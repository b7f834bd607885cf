/*
 * Lists the language channels from LanguageChannelViewModel and lets a tap switch to one. The
 * fragment keeps the latest channel list and turns it into row strings, marking the current
 * channel. It redraws when a list arrives and when a switch is reported. getChannel starts loading
 * only after all three observers are attached.
 */
package com.ixriza.im.chat.ui.channel

import android.view.View
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.data.LanguageChannel
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.utils.UIUtils
import com.ixriza.im.chat.ui.widget.TextRowAdapter
import com.ixriza.im.chat.viewmodels.LanguageChannelViewModel

/**
 * The user's language channel and the channels to switch to; a tap on one switches.
 */
class LanguageChannelFragment : IMBaseFragment() {
    private val viewModel: LanguageChannelViewModel by viewModels()
    /**
     * Kept so that a tapped row index can be mapped back to its channel; it is replaced by each
     * list the view model delivers.
     */
    private var channels: List<LanguageChannel> = listOf()
    /**
     * getOrNull ignores an index beyond the list, for example a tap that arrives after a shorter
     * list has replaced it.
     */
    private val adapter = TextRowAdapter { index ->
        channels.getOrNull(index)?.let { viewModel.changeChannel(it.name, it.gid) }
    }

    override fun contentLayout(): Int = R.layout.sdk_im_fragment_channel_list

    override fun initViews(view: View) {
        super.initViews(view)
        setTitle(UIUtils.getString(R.string.sdk_im_setting_language_channel))
        val current = view.findViewById<TextView>(R.id.tv_current_channel)
        view.findViewById<RecyclerView>(R.id.rv_channels).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@LanguageChannelFragment.adapter
        }
        // A null channel shows as empty text.
        viewModel.channelLiveData().observe(viewLifecycleOwner) { current.text = it?.name ?: "" }
        viewModel.channelListLiveData().observe(viewLifecycleOwner) {
            channels = it
            showChannels()
        }
        // A switch delivers the new channel's name; the rows are rebuilt so that isCurrentChannel
        // is asked again for every one.
        viewModel.channelSwitchLiveData().observe(viewLifecycleOwner) {
            current.text = it
            showChannels()
        }
        viewModel.getChannel()
    }

    private fun showChannels() {
        // A current channel named "English" becomes "English  ✓", with two spaces before the mark;
        // the other rows show the bare name.
        adapter.rows = channels.map { if (viewModel.isCurrentChannel(it.gid)) "${it.name}  ✓" else it.name }
    }
}
