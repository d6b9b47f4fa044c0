/*
 * Thread factory that names each thread with the prefix and a running number; other settings, such
 * as daemon status, come from the thread calling newThread.
 */
package com.veldevel.ocp.common.concurrency;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads "prefix-1", "prefix-2", ...
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    /**
     * Atomic, so concurrent calls never share a number, and the first thread gets 1.
     */
    private final AtomicInteger counter = new AtomicInteger();

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, prefix + "-" + counter.incrementAndGet());
    }
}
