/*
 * Reads the current orientation and the display width in pixels from the context's resources; the
 * landscape conversation width is half that width, cut down to an int, e.g. 1081 px gives 540.
 */
package com.ixriza.im.chat.ui.utils;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtil {
    /** The share of the screen width a conversation takes in landscape. */
    private static final float LANDSCAPE_CONVERSATION_RATIO = 0.5f;

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getLandscapeConversationWidth(Context context) {
        return (int) (getScreenWidth(context) * LANDSCAPE_CONVERSATION_RATIO);
    }
}
