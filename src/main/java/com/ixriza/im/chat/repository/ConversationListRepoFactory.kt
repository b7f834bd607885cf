package com.ixriza.im.chat.repository

import com.ixriza.im.client.model.ConversationInfo

/**
 * Holds the conversation list the IM screens show; a new account starts with an empty one.
 */
object ConversationListRepoFactory {
    private val repo = ConversationListRepo()

    fun get(): ConversationListRepo = repo

    class ConversationListRepo {
        private val conversations = mutableListOf<ConversationInfo>()

        @Synchronized
        fun clear() = conversations.clear()
    }
}
