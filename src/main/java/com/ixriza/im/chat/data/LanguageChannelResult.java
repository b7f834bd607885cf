package com.ixriza.im.chat.data;

/**
 * The user's current channel and how many members it has.
 */
public class LanguageChannelResult {
    public String gid;
    public String name;
    public int total;
}
