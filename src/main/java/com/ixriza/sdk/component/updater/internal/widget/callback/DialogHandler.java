/*
 * Defines the callbacks an update dialog calls for its message and its two buttons. The default
 * message is the table's content string.
 */
package com.ixriza.sdk.component.updater.internal.widget.callback;

import android.text.TextUtils;

import com.ixriza.sdk.component.updater.IxriZaUpdater;
import com.ixriza.sdk.component.updater.internal.widget.DocUtil;

public abstract class DialogHandler {
    /**
     * Gives "" when contentId is 0 or its string is empty, so callers never see a null message.
     */
    public String getContent(DocUtil.Resources res) {
        if (res.contentId > 0) {
            String string = IxriZaUpdater.getContext().getString(res.contentId);
            if (!TextUtils.isEmpty(string)) {
                return string;
            }
        }
        return "";
    }

    public abstract void onPositiveClicked();

    public abstract void onNegativeClicked();
}
