package com.mivorio.dev476632.app478969;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, e.g. so PendingIntents do not replace each other.
 */
public class RequestCodeGenerator {

    private static final AtomicInteger counter = new AtomicInteger();

    public static int next() {
        return counter.incrementAndGet();
    }
}
