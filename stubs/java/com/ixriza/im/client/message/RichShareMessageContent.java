/*
 * STAND-IN for the IM client library and its long-link server: users, groups and messages kept in
 * memory, with only the members the SDK calls. Server-side pushes are calls the example makes.
 */
package com.ixriza.im.client.message;

/** A share from the game: raw content the game itself parses into a card. */
public class RichShareMessageContent extends MessageContent implements ParseableContent {
    private final String content;

    public RichShareMessageContent(String content) {
        this.content = content;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public String digest(Message message) {
        return "[Share]";
    }
}
