package com.ixriza.sdk.component.updater;

/**
 * Update action callback
 */
public abstract class UpdateCallback implements InternalUpdateCallback {

}
