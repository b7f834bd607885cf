package com.ixriza.im.chat.ui.conversation.message.model;

import com.ixriza.im.client.message.Message;

/**
 * A message as the conversation list shows it.
 */
public class UiMessage {
    public final Message message;
    /** The translation the row shows under the message; null: none. */
    public String translation;

    public UiMessage(Message message) {
        this.message = message;
    }
}
