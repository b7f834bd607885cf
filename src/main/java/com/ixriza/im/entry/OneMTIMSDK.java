package com.ixriza.im.entry;

/**
 * The IM's callbacks to the game.
 */
public class OneMTIMSDK {

    /** The outcome of initIM: success, or the failing code and message. */
    public interface IIMInitCallback {
        void onSuccess();

        void onFailed(int code, String msg);
    }

    /** A connect step's code (200 on success) and data. */
    public interface IIMCallback {
        void callback(int code, String data);
    }

    /** What the IM asks of and tells the game. */
    public interface IMCallback {
        /** The latest messages of the current conversation, as JSON {"messages": [...]}. */
        void onLatestMessages(String json);

        /** Parse this shared content and answer with CallGameProxy.setParseResult. */
        void onParseMessage(String target, long messageUid, String content);

        /** The player tapped a shared card: its clickArgs JSON. */
        void onSelectMessageItem(String clickArgs);
    }

    public interface OnUserSwitchIMListener {
        void onUserSwitch(long event);
    }
}
