/*
 * Carries the user's groups from TopicManager.getRequestGroupList to EventBus subscribers; the
 * list is stored as given, not copied.
 */
package com.ixriza.im.chat.event;

import com.ixriza.im.client.model.GroupInfo;

import java.util.List;

public class GroupListUpdateEvent {
    public final List<GroupInfo> groupInfoList;

    public GroupListUpdateEvent(List<GroupInfo> groupInfoList) {
        this.groupInfoList = groupInfoList;
    }
}
