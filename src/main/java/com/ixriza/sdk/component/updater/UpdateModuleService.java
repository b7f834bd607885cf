package com.ixriza.sdk.component.updater;

import android.app.Activity;
import android.content.Context;

import com.ixriza.sdk.core.IModuleService;
import com.ixriza.sdk.core.config.SDKConfig;

/**
 * Both hooks do nothing. The updater's setup happens in IxriZaUpdater.init.
 */
public class UpdateModuleService implements IModuleService{
    @Override
    public void init(Context context) {
        /*update module do nothing*/
    }

    @Override
    public void initModule(Activity activity, SDKConfig sdkConfig) {
        /*update module do nothing*/
    }
}
