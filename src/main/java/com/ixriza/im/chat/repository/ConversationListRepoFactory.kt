package com.ixriza.im.chat.repository

import com.ixriza.im.client.model.ConversationInfo

/**
 * The conversation list's store, which ConnectProxy clears when the account or language changes.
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
