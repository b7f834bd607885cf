package com.ixriza.sdk.service.provider;

import android.app.Activity;
import android.os.Bundle;

/**
 * The help desk (FAQ and feedback) behind the SDK; its implementation is registered for
 * java.util.ServiceLoader and found by ARouterUtil.navigation.
 */
public interface SocialActionProviderService {
    void openFeedback(Activity activity, Bundle extras);

    /** Opens the FAQ answer with this question id. */
    void openFaqQuestion(String questionId);
}
