/* Stand-in for the platform's concurrency limiter: at most ten holders of a type and key at once, in this process. */
package kd.bos.limiter.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConcurrencyLimiter implements AutoCloseable {

    private static final int PERMITS = 10;
    private static final Map<String, AtomicInteger> HELD = new ConcurrentHashMap<>();

    private final AtomicInteger held;

    private ConcurrencyLimiter(AtomicInteger held) {
        this.held = held;
    }

    public static ConcurrencyLimiter acquire(String type, String key) {
        AtomicInteger held = HELD.computeIfAbsent(type + "/" + key, k -> new AtomicInteger());
        if (held.incrementAndGet() > PERMITS) {
            held.decrementAndGet();
            throw new IllegalStateException("limit of " + type + " " + key + " reached");
        }
        return new ConcurrencyLimiter(held);
    }

    @Override
    public void close() {
        held.decrementAndGet();
    }
}
