/*
 * STAND-IN for the IM client library and its long-link server: users, groups and messages kept in
 * memory, with only the members the SDK calls. Server-side pushes are calls the example makes.
 */
package com.ixriza.im.client.message;

/** What the server adds to a received message: the sender's display name. */
public class MessageExtra {
    public String name;

    public MessageExtra(String name) {
        this.name = name;
    }
}
