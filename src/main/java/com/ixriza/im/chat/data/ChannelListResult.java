/*
 * A holder for a list of language channels; list stays null until something sets it.
 */
package com.ixriza.im.chat.data;

import java.util.List;

public class ChannelListResult {
    public List<LanguageChannel> list;
}
