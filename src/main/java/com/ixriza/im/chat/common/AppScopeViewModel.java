package com.ixriza.im.chat.common;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

/**
 * A view model that lives as long as the app; get one from UIKit.getAppScopeViewModel.
 */
public class AppScopeViewModel extends AndroidViewModel {
    public AppScopeViewModel(@NonNull Application application) {
        super(application);
    }
}
