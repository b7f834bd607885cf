package com.ixriza.im.chat.event;

/**
 * Posted when the server config hides auto translation.
 */
public class CloseAutoTranslationEvent {
}
