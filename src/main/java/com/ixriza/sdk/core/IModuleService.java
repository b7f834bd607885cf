package com.ixriza.sdk.core;

import android.app.Activity;
import android.content.Context;

import com.ixriza.sdk.core.config.SDKConfig;

/**
 * The hook each SDK module offers the core: init with the application context, then initModule
 * from the game's Activity with the SDK's settings.
 */
public interface IModuleService {
    void init(Context context);

    void initModule(Activity activity, SDKConfig sdkConfig);
}
