/*
 * Loads one environment's IM server settings from a JSON asset into static fields, which the
 * getters then return. Each setXxxHttpEnvironment call reads the asset again and overwrites all
 * four fields, so the last call wins. Before any call, the getters return null for the servers and
 * 0 for the port and line. Any read or parse failure becomes an IllegalStateException that says
 * which file and which environment key the game's assets must hold.
 */
package com.ixriza.im.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixriza.sdk.core.IxriZaCore;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The IM servers of the chosen environment, read from the game's asset CONFIG_FILE: an object per
 * environment (release, debug, beta, dev, review) with httpServer, longlinkServer, longlinkPort
 * and line.
 */
public class Config {
    /**
     * Also named in the error message that load throws.
     */
    public static final String CONFIG_FILE = "ixriza-im-config.json";

    /**
     * Static, so one environment's servers are shared by the whole process; only load writes them.
     */
    private static String httpServer;
    private static String longlinkServer;
    private static int longlinkPort;
    private static int line;

    public static void setReleaseHttpEnvironment() {
        load("release");
    }

    public static void setDebugHttpEnvironment() {
        load("debug");
    }

    public static void setBetaHttpEnvironment() {
        load("beta");
    }

    public static void setDevHttpEnvironment() {
        load("dev");
    }

    public static void setReviewHttpEnvironment() {
        load("review");
    }

    private static void load(String environment) {
        // The asset is read through IxriZaCore's application, so that application must be set
        // before any environment is chosen.
        try (Reader reader = new InputStreamReader(IxriZaCore.getApplication().getAssets().open(CONFIG_FILE),
                StandardCharsets.UTF_8)) {
            // A missing environment key gives a null object, and the first get below then throws a
            // NullPointerException, which the catch turns into the message. Fields are set one by
            // one, so a failure partway leaves the earlier fields holding the new environment's
            // values.
            JsonObject servers = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject(environment);
            httpServer = servers.get("httpServer").getAsString();
            longlinkServer = servers.get("longlinkServer").getAsString();
            longlinkPort = servers.get("longlinkPort").getAsInt();
            line = servers.get("line").getAsInt();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("please place " + CONFIG_FILE + " with the \"" + environment
                    + "\" servers in the game's assets", e);
        }
    }

    public static String getHttpServer() {
        return httpServer;
    }

    public static String getLonglinkServer() {
        return longlinkServer;
    }

    public static int getLonglinkPort() {
        return longlinkPort;
    }

    public static int getLine() {
        return line;
    }
}
