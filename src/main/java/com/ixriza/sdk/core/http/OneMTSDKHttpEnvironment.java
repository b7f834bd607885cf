package com.ixriza.sdk.core.http;

/**
 * The server environment the game runs against.
 */
public enum OneMTSDKHttpEnvironment {
    RELEASE, DEBUG, BETA, DEV
}
