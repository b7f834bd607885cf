/*
 * Carries the IM's start-up values behind read-only getters; only its Builder can fill the private
 * fields, and any field never set stays null.
 */
package com.ixriza.im.entry;

/**
 * What the IM starts with: the game's app, server, version, language, account session and player.
 */
public class IMInitInfo {
    private String appId;
    private String appKey;
    private String serverId;
    private String gameVersion;
    private String language;
    private String sessionId;
    private String gameUid;

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getServerId() {
        return serverId;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public String getLanguage() {
        return language;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getGameUid() {
        return gameUid;
    }

    /**
     * Each setter writes straight into the one instance created with the builder and returns the
     * builder for chaining, e.g. new Builder().setAppId(a).setGameUid(u).build().
     */
    public static class Builder {
        private final IMInitInfo info = new IMInitInfo();

        public Builder setAppId(String appId) {
            info.appId = appId;
            return this;
        }

        public Builder setAppKey(String appKey) {
            info.appKey = appKey;
            return this;
        }

        public Builder setServerId(String serverId) {
            info.serverId = serverId;
            return this;
        }

        public Builder setGameVersion(String gameVersion) {
            info.gameVersion = gameVersion;
            return this;
        }

        public Builder setLanguage(String language) {
            info.language = language;
            return this;
        }

        public Builder setSessionId(String sessionId) {
            info.sessionId = sessionId;
            return this;
        }

        public Builder setGameUid(String gameUid) {
            info.gameUid = gameUid;
            return this;
        }

        public IMInitInfo build() {
            // build returns that same instance rather than a copy, so setter calls made on the
            // builder afterwards also change an info already built, and repeated build calls
            // return one object.
            return info;
        }
    }
}
