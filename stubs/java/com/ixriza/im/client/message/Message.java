/*
 * STAND-IN for the IM client library and its long-link server: users, groups and messages kept in
 * memory, with only the members the SDK calls. Server-side pushes are calls the example makes.
 */
package com.ixriza.im.client.message;

import com.ixriza.im.client.message.core.MessageDirection;
import com.ixriza.im.client.model.Conversation;

public class Message {
    public Conversation conversation;
    public String sender;
    public MessageContent content;
    public MessageDirection direction;
    public MessageExtra messageExtra;
    public long messageUid;
    public long serverTime;
    /** What the game made of the content, for contents the game parses; null until then. */
    public String parseShowContent;

    public Message(Conversation conversation, String sender, MessageContent content) {
        this.conversation = conversation;
        this.sender = sender;
        this.content = content;
    }
}
