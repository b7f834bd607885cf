/*
 * Holds two base fragments for IM screens. IMBaseFragment inflates a shared frame with a title and
 * a back button and puts the subclass's contentLayout inside fl_content. It then calls initViews
 * from onViewCreated, so subclasses look up views only after the whole tree exists.
 * IMBaseDialogFragment reuses that tree as a panel and wraps it in a dimmed, full-size frame whose
 * width comes from widthRatio.
 */
package com.ixriza.im.chat.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixriza.chat.R

/**
 * An IM screen over the game: a title bar (back and title) above the layout of contentLayout.
 * Back removes the screen.
 */
open class IMBaseFragment : Fragment() {
    /**
     * Set in onCreateView; as a lateinit property, reading it before then throws.
     */
    protected lateinit var mRootView: View
    protected var tv_title: TextView? = null
    private var ivBack: View? = null

    /**
     * Subclasses must return a layout resource, because this id is handed directly to inflate.
     */
    protected open fun contentLayout(): Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mRootView = inflater.inflate(R.layout.sdk_im_fragment_base, container, false)
        tv_title = mRootView.findViewById(R.id.tv_title)
        ivBack = mRootView.findViewById<View>(R.id.iv_back).apply {
            // The screen is removed through the parent fragment manager with a plain commit, so it
            // goes away without a back-stack pop.
            setOnClickListener { parentFragmentManager.beginTransaction().remove(this@IMBaseFragment).commit() }
        }
        // attachToRoot is true, so the content becomes a child of fl_content and the returned view
        // is still the shared frame.
        inflater.inflate(contentLayout(), mRootView.findViewById<FrameLayout>(R.id.fl_content), true)
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    open fun initViews(view: View) {}

    fun hideBack() {
        ivBack?.visibility = View.GONE
    }

    fun setTitle(title: String) {
        tv_title?.text = title
    }

    fun isLandscape(): Boolean = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

/**
 * An IM screen shown as a panel centred over the game, widthRatio of the screen's width wide.
 */
open class IMBaseDialogFragment : IMBaseFragment() {

    open fun dialogContentLayout(): Int = 0

    /**
     * On a 2000-pixel-wide landscape screen this gives a 1400-pixel panel; in portrait the panel
     * fills the width.
     */
    open fun widthRatio(isLandScape: Boolean): Float = if (isLandScape) 0.7f else 1f

    override fun contentLayout(): Int = dialogContentLayout()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val panel = super.onCreateView(inflater, container, savedInstanceState)
        val width = (resources.displayMetrics.widthPixels * widthRatio(isLandscape())).toInt()
        return FrameLayout(requireContext()).apply {
            // The value is black at alpha 0x99, about 60%. isClickable makes the overlay absorb
            // taps, so they do not reach views beneath it.
            setBackgroundColor(0x99000000.toInt())
            isClickable = true
            // The panel is centred and as tall as the overlay.
            addView(panel, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER))
        }
    }
}
