package com.ixriza.sdk.user.base.model;

/**
 * The outcome of a security password check that the screen fragmentSource asked for.
 */
public class SecurityVerifyPasswordResult {
    public final String fragmentSource;
    public final boolean verifySuccess;

    public SecurityVerifyPasswordResult(String fragmentSource, boolean verifySuccess) {
        this.fragmentSource = fragmentSource;
        this.verifySuccess = verifySuccess;
    }
}
