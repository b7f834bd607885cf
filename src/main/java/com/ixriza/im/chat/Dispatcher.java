package com.ixriza.im.chat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the IM's connect work off the main thread, one task after another.
 */
public class Dispatcher {
    private static final Dispatcher INSTANCE = new Dispatcher();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "IM-Dispatcher"));

    public static Dispatcher getInstance() {
        return INSTANCE;
    }

    public void executed(Runnable task) {
        executor.execute(task);
    }
}
