package com.ixriza.sdk.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
    private static final AtomicInteger COUNT = new AtomicInteger(1);

    /**
     * A new, not yet started thread named after its purpose and a running number.
     */
    public static Thread newNamedThread(String name, Runnable runnable) {
        return new Thread(runnable, name + "-" + COUNT.getAndIncrement());
    }

    /**
     * One named thread that runs the tasks in the order they come.
     */
    public static ExecutorService newSingleThreadExecutor(final String name) {
        return Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return newNamedThread(name, runnable);
            }
        });
    }
}
