/*
 * A static atomic counter starting from 0 hands out 1, 2, 3 and so on, with no two calls getting
 * the same code within one process.
 */
package com.miletia.pianosound;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so that PendingIntents made for the
 * same component stay distinct.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
