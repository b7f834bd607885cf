/*
 * STAND-IN for the IM client library and its long-link server: users, groups and messages kept in
 * memory, with only the members the SDK calls. Server-side pushes are calls the example makes.
 */
package com.ixriza.im.client.message;

public abstract class MessageContent {
    /** A short text that stands for the content in lists. */
    public abstract String digest(Message message);
}
