/*
 * STAND-IN for the IM client library and its long-link server: users, groups and messages kept in
 * memory, with only the members the SDK calls. Server-side pushes are calls the example makes.
 */
package com.ixriza.im.client.model;

public class GroupInfo {
    public String target;
    public String name;
    /** JSON the game gave the group, e.g. {"bizType": "..."}. */
    public String extra;
    /** A group every user is in (the world channel). */
    public boolean isDefault;

    public GroupInfo(String target, String name, String extra, boolean isDefault) {
        this.target = target;
        this.name = name;
        this.extra = extra;
        this.isDefault = isDefault;
    }
}
