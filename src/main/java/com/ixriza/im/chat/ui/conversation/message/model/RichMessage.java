package com.ixriza.im.chat.ui.conversation.message.model;

/**
 * The card the game parsed a shared message into: texts (HTML) and image URLs; any may be empty.
 */
public class RichMessage {
    public String bizTitle;
    public String bizTitleBg;
    public String mainTitle;
    public String bodyBg;
    public String buttonText;
    public String buttonBg;
    public String displayContent;
    public String backImg;
    public String foreImg;
}
