/*
 * One contract's entry in RangeManager's cache: its counters by key, under one lock.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class TrafficRangeEntry
{
    private final ReentrantLock lock = new ReentrantLock();

    /** Reused for lookups, only while the lock is held. */
    final TrafficRangeKey searchKey = new TrafficRangeKey(0, 0);

    final Map<TrafficRangeKey, TrafficRange> map = new HashMap<>();

    /** {@code true} once the entry holds changes not yet stored. */
    boolean delta;

    public void lock()
    {
        lock.lock();
    }

    public void unlock()
    {
        lock.unlock();
    }
}
