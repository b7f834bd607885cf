/*
 * STAND-IN for the IM client library and its long-link server: users, groups and messages kept in
 * memory, with only the members the SDK calls. Server-side pushes are calls the example makes.
 */
package com.ixriza.im.client.message;

public class StickerMessageContent extends MessageContent {
    private final String name;

    public StickerMessageContent(String name) {
        this.name = name;
    }

    @Override
    public String digest(Message message) {
        return "[" + name + "]";
    }
}
