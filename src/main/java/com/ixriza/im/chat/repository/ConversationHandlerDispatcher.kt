package com.ixriza.im.chat.repository

/**
 * Hands each conversation type to its handler; reset drops the handlers after the process was
 * recycled, so they are made again.
 */
object ConversationHandlerDispatcher {
    private val handlers = mutableMapOf<Int, Any>()

    @Synchronized
    fun reset() = handlers.clear()
}
