package com.ixriza.sdk.user.base.model;

/**
 * An account sync has finished: the account as the server has it (null when it failed), for the
 * screen that flag names.
 */
public class SyncUserInfoResult {
    public final String flag;
    public final AccountInfo accountInfo;

    public SyncUserInfoResult(String flag, AccountInfo accountInfo) {
        this.flag = flag;
        this.accountInfo = accountInfo;
    }
}
