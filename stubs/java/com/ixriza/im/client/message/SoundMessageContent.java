/*
 * STAND-IN for the IM client library and its long-link server: users, groups and messages kept in
 * memory, with only the members the SDK calls. Server-side pushes are calls the example makes.
 */
package com.ixriza.im.client.message;

public class SoundMessageContent extends MessageContent {
    private final int duration;

    public SoundMessageContent(int duration) {
        this.duration = duration;
    }

    @Override
    public String digest(Message message) {
        return "[Voice " + duration + "\"]";
    }
}
