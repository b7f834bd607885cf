/*
 * STAND-IN for the help desk behind SocialActionProviderService (FAQ, feedback): opens the page
 * that a setting gives (setPageUrl) with an ACTION_VIEW intent. Registered for ServiceLoader in
 * stubs/resources/META-INF/services.
 */
package com.ixriza.stub;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.service.provider.SocialActionProviderService;

public class HelpDesk implements SocialActionProviderService {
    private static volatile String pageUrl;

    public static void setPageUrl(String url) {
        pageUrl = url;
    }

    @Override
    public void openFeedback(Activity activity, Bundle extras) {
        open(activity, "feedback");
    }

    /** Without an Activity: opens the page as a new task from the SDK's application. */
    @Override
    public void openFaqQuestion(String questionId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl + "?page=faq&question=" + questionId));
        IxriZaCore.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void open(Activity activity, String page) {
        if (pageUrl == null) {
            Log.e("HelpDesk", "no help desk page set");
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl + "?page=" + page)));
    }
}
