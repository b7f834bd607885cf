package com.ixriza.im.chat;

import com.ixriza.im.chat.event.GroupListUpdateEvent;
import com.ixriza.im.chat.event.NewMessagesArrivedEvent;
import com.ixriza.im.client.remote.ChatManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns what the IM client hears into the SDK's events: the group list and new messages.
 */
public class TopicManager {
    private static final TopicManager INSTANCE = new TopicManager();

    public static TopicManager getInstance() {
        return INSTANCE;
    }

    public void setAddChatManagerListener() {
        ChatManager.Instance().addOnReceiveMessageListener((messages, hasMore) ->
                EventBus.getDefault().post(new NewMessagesArrivedEvent(messages)));
    }

    /**
     * Asks the IM client for the user's groups and posts them.
     */
    public void getRequestGroupList() {
        EventBus.getDefault().post(new GroupListUpdateEvent(ChatManager.Instance().getMyGroups()));
    }
}
