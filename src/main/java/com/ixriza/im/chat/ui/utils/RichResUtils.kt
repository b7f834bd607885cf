/*
 * Fills views from remote images or HTML text. setCustomBackground loads a URL through Glide. An
 * ImageView gets the result as its image content, and any other view gets it as a Bitmap that
 * becomes its background. setHtml parses an HTML string into a TextView, choosing the parse call
 * by platform level.
 */
package com.ixriza.im.chat.ui.utils

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

object RichResUtils {

    /**
     * Loads url as image content for an ImageView and as the background for any other view. A null
     * or empty url shows defaultRes directly, with no load; 0, the default, shows none.
     */
    fun setCustomBackground(view: View, url: String?, @DrawableRes defaultRes: Int = 0) = with(view) {
        if(TextUtils.isEmpty(url)) {
            if(this is ImageView) {
                setImageResource(defaultRes)
            } else {
                setBackgroundResource(defaultRes)
            }
        } else {
            // defaultRes serves both as the placeholder during loading and as the drawable shown
            // when the load fails.
            val options = RequestOptions()
                    .placeholder(defaultRes)
                    .error(defaultRes)
            if(this is ImageView) {
                Glide.with(context).load(url).apply(options).into(this)
            } else {
                // Other views receive the image as a Bitmap through a custom target, because the
                // result is set as the background rather than the image content.
                Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .apply(options)
                        .into(object: SimpleTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                // Tagging the bitmap as 480 dpi makes BitmapDrawable scale it to
                                // the screen density. For example, a 300 px wide image on a 320
                                // dpi screen draws 300 × 320 / 480 = 200 px wide.
                                resource.density = DisplayMetrics.DENSITY_XXHIGH
                                setBackgroundDrawable(BitmapDrawable(resources, resource))
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                super.onLoadFailed(errorDrawable)
                                // On failure the error drawable, built from defaultRes, becomes
                                // the background.
                                setBackgroundDrawable(errorDrawable)
                            }
                        })
            }
        }
    }

    fun setHtml(view: TextView, html: String?) {
        // A null or empty html string yields empty text without parsing. API 24 and above use
        // compact mode, and older levels use the single-argument call.
        view.text = if(TextUtils.isEmpty(html)) "" else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(html)
        }
    }
}
