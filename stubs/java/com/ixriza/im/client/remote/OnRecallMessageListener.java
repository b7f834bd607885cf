/*
 * STAND-IN for the IM client library and its long-link server: users, groups and messages kept in
 * memory, with only the members the SDK calls. Server-side pushes are calls the example makes.
 */
package com.ixriza.im.client.remote;

import com.ixriza.im.client.message.Message;

public interface OnRecallMessageListener {
    void onRecallMessage(Message message);
}
