/*
 * Looks up strings and the package name through UIKit's application, which must already be set.
 */
package com.ixriza.im.chat.ui.utils;

import com.ixriza.im.chat.UIKit;

public class UIUtils {
    public static String getString(int resId) {
        return UIKit.getApplication().getString(resId);
    }

    public static String getPackageName() {
        return UIKit.getApplication().getPackageName();
    }
}
