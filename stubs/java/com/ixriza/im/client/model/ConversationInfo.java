/*
 * STAND-IN for the IM client library and its long-link server: users, groups and messages kept in
 * memory, with only the members the SDK calls. Server-side pushes are calls the example makes.
 */
package com.ixriza.im.client.model;

public class ConversationInfo {
    public Conversation conversation;

    public ConversationInfo(Conversation conversation) {
        this.conversation = conversation;
    }
}
