package com.ixriza.sdk.component.downloader;

/**
 * {@hide}
 */
public final class R {
    private R() {
    }
}
