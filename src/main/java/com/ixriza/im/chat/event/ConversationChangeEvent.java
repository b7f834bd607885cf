package com.ixriza.im.chat.event;

import com.ixriza.im.client.model.ConversationInfo;

/**
 * Posted when the user opens a conversation.
 */
public class ConversationChangeEvent {
    public final ConversationInfo conversation;

    public ConversationChangeEvent(ConversationInfo conversation) {
        this.conversation = conversation;
    }
}
