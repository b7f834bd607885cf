/*
 * Keeps one SDKConfig for the process. getConfig parses the asset file with Gson on first use, and
 * setConfig replaces the result at any time. Both are synchronized on the class, so the file is
 * read once unless setConfig(null) clears it and the next getConfig reloads it.
 */
package com.ixriza.sdk.core.config;

import com.google.gson.Gson;
import com.ixriza.sdk.core.IxriZaCore;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The SDK settings in force: the game's asset CONFIG_FILE until setConfig replaces them.
 */
public class SDKConfigManager {
    public static final String CONFIG_FILE = "ixriza-sdk-config.json";
    private static SDKConfig config;

    public static synchronized void setConfig(SDKConfig sdkConfig) {
        config = sdkConfig;
    }

    public static synchronized SDKConfig getConfig() {
        if (config == null) {
            // Requires IxriZaCore.init first, since the assets come from its application.
            try (Reader reader = new InputStreamReader(IxriZaCore.getApplication().getAssets().open(CONFIG_FILE),
                    StandardCharsets.UTF_8)) {
                config = new Gson().fromJson(reader, SDKConfig.class);
            } catch (IOException e) {
                // A missing asset becomes an unchecked exception. isSupported therefore throws
                // rather than returning false.
                throw new IllegalStateException("please place " + CONFIG_FILE + " in the game's assets", e);
            }
        }
        return config;
    }

    public static boolean isSupported(String feature) {
        SDKConfig sdkConfig = getConfig();
        // A config whose JSON has no supportedFeatures list reports every feature as unsupported.
        return sdkConfig.supportedFeatures != null && sdkConfig.supportedFeatures.contains(feature);
    }
}
