package com.ixriza.sdk.service.provider;

import java.util.Iterator;
import java.util.ServiceLoader;

public class ARouterUtil {

    /**
     * The registered implementation of the service, or null when none is registered.
     */
    public static <T> T navigation(Class<T> service) {
        Iterator<T> implementations = ServiceLoader.load(service, service.getClassLoader()).iterator();
        return implementations.hasNext() ? implementations.next() : null;
    }
}
