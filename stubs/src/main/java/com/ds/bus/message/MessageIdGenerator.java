// Stand-in for the bus message library's message identifier generator: ids made of a random
// per-process prefix and a process-wide counter.
package com.ds.bus.message;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Generates bus message identifiers. The counter is shared by all instances, so ids are unique
 * across instances and threads of this process; the random prefix keeps them apart from the ids of
 * other processes.
 */
@ThreadSafe
public class MessageIdGenerator {

    @Nonnull
    private static final String PROCESS_PREFIX = UUID.randomUUID().toString();

    @Nonnull
    private static final AtomicLong COUNTER = new AtomicLong();

    /**
     * @return a new, non-empty message identifier
     */
    public String generate() {
        return PROCESS_PREFIX + "-" + COUNTER.incrementAndGet();
    }
}
