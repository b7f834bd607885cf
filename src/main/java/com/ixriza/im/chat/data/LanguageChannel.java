package com.ixriza.im.chat.data;

/**
 * A language channel: a group chat for the players of one language.
 */
public class LanguageChannel {
    public String gid;
    public String name;
}
