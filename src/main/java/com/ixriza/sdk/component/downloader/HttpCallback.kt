/*
 * Declares an empty interface with no members.
 */
package com.ixriza.sdk.component.downloader

interface HttpCallback
