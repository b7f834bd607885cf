/*
 * Carries messages from TopicManager's receive listener to EventBus subscribers; the hasMore flag
 * is not kept.
 */
package com.ixriza.im.chat.event;

import com.ixriza.im.client.message.Message;

import java.util.List;

public class NewMessagesArrivedEvent {
    public final List<Message> messages;

    public NewMessagesArrivedEvent(List<Message> messages) {
        this.messages = messages;
    }
}
