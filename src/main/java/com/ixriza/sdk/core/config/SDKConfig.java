package com.ixriza.sdk.core.config;

import java.util.List;

/**
 * The SDK's settings that SDKConfigManager reads: the features this game supports and the account
 * server's address (ending with "/").
 */
public class SDKConfig {
    public List<String> supportedFeatures;
    public String accountServer;
}
