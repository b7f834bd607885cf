/*
 * Holds game-level values in static fields that SDK modules read through getters. init stores the
 * activity, its application, the app id and key, and the server environment. setGameInfo stores
 * the player's server, id, language and version, and setGameReviewing stores a flag. Until these
 * run, the strings, activity and application are null and reviewing is false, while the
 * environment starts as RELEASE.
 */
package com.ixriza.sdk.core;

import android.app.Activity;
import android.app.Application;

import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;

/**
 * The game's values that the SDK modules read, set by the game before it starts a module.
 */
public class IxriZaCore {
    private static Application application;
    private static Activity gameActivity;
    private static String gameAppId;
    private static String gameAppKey;
    private static String gameServerId;
    private static String gameVersion;
    private static String gameLanguage;
    private static String gamePlayerId;
    private static boolean gameReviewing;
    /**
     * RELEASE stays in force only until init runs. init overwrites it with whatever it is given,
     * null included.
     */
    private static OneMTSDKHttpEnvironment httpEnvironment = OneMTSDKHttpEnvironment.RELEASE;

    public static void init(Activity activity, String appId, String appKey, OneMTSDKHttpEnvironment environment) {
        gameActivity = activity;
        // SDKConfigManager.getConfig reads its asset through this application. Loading the config
        // before init therefore fails on a null application.
        application = activity.getApplication();
        gameAppId = appId;
        gameAppKey = appKey;
        httpEnvironment = environment;
    }

    /**
     * The player's server, uid and language, set when the player logs in or changes them.
     */
    public static void setGameInfo(String serverId, String playerId, String language, String version) {
        // Each call replaces all four values together, so a field left out is passed as null and
        // becomes null.
        gameServerId = serverId;
        gamePlayerId = playerId;
        gameLanguage = language;
        gameVersion = version;
    }

    public static void setGameReviewing(boolean reviewing) {
        gameReviewing = reviewing;
    }

    public static Application getApplication() {
        return application;
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static String getGameAppId() {
        return gameAppId;
    }

    public static String getGameAppKey() {
        return gameAppKey;
    }

    public static String getGameServerId() {
        return gameServerId;
    }

    public static String getGameVersion() {
        return gameVersion;
    }

    public static String getGameLanguageStr() {
        return gameLanguage;
    }

    public static String getGamePlayerId() {
        return gamePlayerId;
    }

    public static boolean isGameReviewing() {
        return gameReviewing;
    }

    public static OneMTSDKHttpEnvironment getHttpEnvironment() {
        return httpEnvironment;
    }
}
