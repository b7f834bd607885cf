package com.ixriza.sdk.core.util;

import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
    private static final AtomicInteger COUNT = new AtomicInteger(1);

    /**
     * A new, not yet started thread named after its purpose and a running number.
     */
    public static Thread newNamedThread(String name, Runnable runnable) {
        return new Thread(runnable, name + "-" + COUNT.getAndIncrement());
    }
}
