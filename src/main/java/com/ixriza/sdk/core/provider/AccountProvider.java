package com.ixriza.sdk.core.provider;

/**
 * The logged-in account's session, kept by the account module.
 */
public class AccountProvider {
    private static String sessionId;

    public static void setSessionId(String id) {
        sessionId = id;
    }

    public static String getSessionId() {
        return sessionId;
    }
}
