/*
 * Stand-in for the platform's id service: unique long ids for this process.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {

    private static final AtomicLong NEXT = new AtomicLong(1_000_001L);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.getAndIncrement();
    }
}
