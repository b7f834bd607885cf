/*
 * Holds the preference key under which a download's total size is stored.
 */
package com.ixriza.sdk.component.downloader

object Constant {
    const val TOTAL_SIZE = "total_size"
}
