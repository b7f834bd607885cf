package com.ixriza.im.chat.event;

/**
 * Posted when the game has parsed the shared message uid of the conversation target.
 */
public class ShareParsedEvent {
    public final String target;
    public final long messageUid;

    public ShareParsedEvent(String target, long messageUid) {
        this.target = target;
        this.messageUid = messageUid;
    }
}
