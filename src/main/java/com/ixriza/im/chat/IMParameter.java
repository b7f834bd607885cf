/*
 * Holds, in one process-wide instance, the values the IM connects with. The setters for the app
 * id, game uid and language compare the new value with the one held and raise the matching public
 * volatile flag when it differs. The very first set, made while the held value is null, never
 * raises a flag. The flags are only raised here and are cleared elsewhere. The other setters store
 * their values without any check.
 */
package com.ixriza.im.chat;

import android.text.TextUtils;

/**
 * The values the IM runs with. Setting another app id, game uid or language than the one held
 * raises the matching switch flag, which the next connect handles and clears.
 */
public class IMParameter {
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final IMParameter INSTANCE = new IMParameter();

    /**
     * volatile so that a flag raised on one thread is seen by connect work running on another,
     * such as the Dispatcher's thread.
     */
    public volatile boolean isSwitchAppId;
    public volatile boolean isSwitchGameUid;
    public volatile boolean isSwitchLanguage;

    /**
     * Plain fields with no volatile or locking, unlike the switch flags.
     */
    private String appId;
    private String appKey;
    private String serverId;
    private String sessionId;
    private String gameUid;
    private String gameVersion;
    private String language;
    private long userSwitch = -1;

    public static IMParameter getInstance() {
        return INSTANCE;
    }

    /**
     * With held null and value "a", the result is false because it is the first set. With held "a"
     * and value "b", it is true. With held "a" and value null, it is true. With held "a" and value
     * "a", it is false. TextUtils.equals treats two nulls as equal.
     */
    private static boolean changed(String held, String value) {
        return held != null && !TextUtils.equals(held, value);
    }

    public void setAppId(String appId) {
        // The flag is never lowered here, so setting the id back to its earlier value still leaves
        // it raised until the connect clears it.
        if (changed(this.appId, appId)) isSwitchAppId = true;
        this.appId = appId;
    }

    public void setGameUid(String gameUid) {
        if (changed(this.gameUid, gameUid)) isSwitchGameUid = true;
        this.gameUid = gameUid;
    }

    public void setLanguage(String language) {
        if (changed(this.language, language)) isSwitchLanguage = true;
        this.language = language;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    public void setUserSwitch(long userSwitch) {
        this.userSwitch = userSwitch;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getServerId() {
        return serverId;
    }

    public String getGameUid() {
        return gameUid;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * The last user-switch event from the IM server, -1 before any.
     */
    public long getUserSwitch() {
        return userSwitch;
    }
}
