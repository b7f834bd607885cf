package com.ixriza.sdk.core.config;

/**
 * The SDK's settings handed to each module by IModuleService.initModule.
 */
public class SDKConfig {
}
