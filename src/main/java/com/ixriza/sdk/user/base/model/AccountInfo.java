package com.ixriza.sdk.user.base.model;

/**
 * The logged-in account as the account server describes it; name is its email address.
 */
public class AccountInfo {
    public String userId;
    public String name;
    public boolean emailBound;
    public boolean emailVerified;
    public boolean otherThirdPartyBound;

    public boolean hasBoundEmail() {
        return emailBound;
    }

    public boolean hasEmailVerified() {
        return emailVerified;
    }

    public boolean hasBoundOtherThirdParty() {
        return otherThirdPartyBound;
    }
}
