/*
 * The stand-in game's updater callback: prints what the game is told and keeps the result codes.
 */
package com.ixriza.example;

import com.ixriza.sdk.component.updater.UpdateCallback;
import com.ixriza.sdk.component.updater.internal.model.UpdateInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class GameUpdateCallback extends UpdateCallback {
    final List<Integer> results = new CopyOnWriteArrayList<>();
    private int lastProgressAction;
    private long lastQuarter = -1;

    @Override
    public synchronized void onProgress(int action, long cur, long total) {
        long quarter = total > 0 ? cur * 4 / total : 0;
        if (action != lastProgressAction || quarter != lastQuarter) {
            lastProgressAction = action;
            lastQuarter = quarter;
            GameRun.say("onProgress " + action + ": " + cur + " / " + total);
        }
    }

    @Override
    public void onResult(int action, Map<String, Object> params) {
        GameRun.say("onResult " + action + (params == null ? "" : " " + params));
        results.add(action);
    }

    @Override
    public void onUpdateInfo(UpdateInfo updateInfo) {
        GameRun.say("onUpdateInfo " + updateInfo);
    }

    @Override
    public void onReport(int action) {
        GameRun.say("onReport " + action);
    }

    /** Waits (running the main looper) for the next result code after those already seen. */
    int awaitResult(int seen) {
        Screens.waitFor(() -> results.size() > seen, 30);
        return results.size() > seen ? results.get(seen) : -1;
    }
}
