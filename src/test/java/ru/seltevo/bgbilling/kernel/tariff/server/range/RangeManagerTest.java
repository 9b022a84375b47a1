/*
 * Drives a realtime ModuleRangeManager against a private database made fresh for each test. Rows
 * are written with Example.store, then counters are read, added and capped through the manager.
 * Published events and cache refreshes are merged in, and the per-contract cache is inspected
 * directly through TrafficRangeEntry.map. The expected strings list counter, amount, delta and
 * maxAmount in that order. All counters here sit on tree node 10.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.server.range.Example.ModuleRangeManager;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffWorkerContext;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.sql.PSCache;

class RangeManagerTest
{
    private Connection con;
    private TariffWorkerContext ctx;
    private RangeManager manager;

    @BeforeEach
    void open()
        throws SQLException, BGException
    {
        // An unnamed in-memory database is private to this connection, so each test starts with an
        // empty table, and closing the connection discards it.
        con = DriverManager.getConnection(Example.URL);
        ctx = new TariffWorkerContext(new PSCache(con));
        // A new manager per test starts with an empty cache; module 100 differs from the ids used
        // for event publishing below.
        manager = new ModuleRangeManager(100);
    }

    @AfterEach
    void close()
        throws SQLException
    {
        con.close();
    }

    /**
     * Reads the cached counter straight from the contract's entry, bypassing the database; the
     * result is null when the cache has no such key.
     */
    private TrafficRange cached(final int contractId, final long treeNodeId, final long key)
    {
        return manager.getRangedTrafficEntry(contractId).map.get(new TrafficRangeKey(treeNodeId, key));
    }

    /**
     * Adds through the key-based overload on tree node 10; the tests read the result as the amount
     * that fits or a negative value once there is no room.
     */
    private long add(final int contractId, final long key, final long maxAmount, final long amount)
        throws BGException
    {
        return manager.addRangedTraffic(ctx, contractId, 10, key, maxAmount, amount, manager, null, null);
    }

    @Test
    void oneSharedEntryPerContractAndALiveReadOnlyView()
    {
        // The view is taken before the entry exists and still shows it afterwards, so it is live
        // rather than a snapshot.
        Map<Integer, TrafficRangeEntry> view = manager.rangedTrafficMap();
        TrafficRangeEntry entry = manager.getRangedTrafficEntry(1);
        assertSame(entry, manager.getRangedTrafficEntry(1));
        assertSame(entry, view.get(1));
        // The view rejects changes; removal must go through removeRangedTrafficEntry.
        assertThrows(UnsupportedOperationException.class, () -> view.remove(1));

        manager.removeRangedTrafficEntry(1);
        assertTrue(view.isEmpty());
        // After removal, the next lookup is expected to create a fresh entry instead of reviving
        // the old one.
        assertNotSame(entry, manager.getRangedTrafficEntry(1));
    }

    @Test
    void currentCounterIsTheNewestRowOrZero()
        throws Exception
    {
        // Rows are stored out of order; the expected counter 2 comes from the latest year and
        // month, not the last row written or the largest counter.
        Example.store(con, 1, 10L, 5L, 2025, 12, 9, 90L, 100L);
        Example.store(con, 1, 10L, 5L, 2026, 2, 2, 20L, 100L);
        Example.store(con, 1, 10L, 5L, 2026, 1, 1, 10L, 100L);

        assertEquals("counter=2; amount=20; delta=0; maxAmount=100",
                manager.getRangedTraffic(ctx, 1, 10, 5).toString());
        // Key 6 has no stored row, so every field is expected to be zero.
        assertEquals("counter=0; amount=0; delta=0; maxAmount=0",
                manager.getRangedTraffic(ctx, 1, 10, 6).toString());
    }

    @Test
    void previousMonthIsTheNewestRowBeforeTheMonth()
        throws Exception
    {
        Example.store(con, 1, 10L, 5L, 2025, 11, 1, 10L, 0L);
        Example.store(con, 1, 10L, 5L, 2025, 12, 2, 20L, 0L);
        Example.store(con, 1, 10L, 5L, 2026, 1, 3, 30L, 0L);

        // A date in the third stored month expects the second month's row, with amount 20.
        assertEquals(20, manager.getPrevMonthTraffic(
                new GregorianCalendar(2026, Calendar.JANUARY, 31).getTime(), ctx, 1, 10, 5).amount);
        // A date on the first day of the second month still gets the first month's row, so only
        // the month of the date counts, not its day.
        assertEquals(10, manager.getPrevMonthTraffic(
                new GregorianCalendar(2025, Calendar.DECEMBER, 1).getTime(), ctx, 1, 10, 5).amount);
        // With no row before the date's month, a zeroed counter is expected.
        assertEquals(0, manager.getPrevMonthTraffic(
                new GregorianCalendar(2025, Calendar.NOVEMBER, 15).getTime(), ctx, 1, 10, 5).counter);
    }

    @Test
    void addLoadsOnAMissAddsAndCapsAtTheMaximum()
        throws Exception
    {
        Calendar time = new GregorianCalendar(2026, Calendar.DECEMBER, 24);
        // This is the key the mode-and-type call below derives from mode 0, type 3 and the month
        // of time, so both overloads hit one cached counter.
        long key = TrafficRangeKey.getKey(0, 3, 0, 0, time);
        // The stored row holds amount 90 and maximum 0; every call passes a maximum of 100.
        Example.store(con, 1, 10L, key, 2026, 12, 1, 90L, 0L);

        // On a cache miss the stored 90 is loaded; 5 fits and the amount becomes 95.
        assertEquals(5, manager.addRangedTraffic(ctx, 1, 0, 0, 10, 0, 3, time, 100, 5, manager, null, null));
        // Only 5 of the 25 fit under 100, and that 5 is the expected result.
        assertEquals(5, add(1, key, 100, 25));
        // No room is left, so the expected result is 100 − 100 − 1 = −1.
        assertEquals(-1, add(1, key, 100, 25));
        // The amount stops at the maximum, and delta holds only the parts that fit, 5 + 5 = 10.
        assertEquals(100, cached(1, 10, key).amount);
        assertEquals(10, cached(1, 10, key).delta);
    }

    @Test
    void storedAmountAboveTheMaximumGivesANegativeResult()
        throws Exception
    {
        Example.store(con, 1, 10L, 5L, 2026, 12, 1, 120L, 0L);

        // The stored 120 already exceeds the maximum of 100, so the expected result is 100 − 120 −
        // 1 = −21, and the cached amount is cut to 100.
        assertEquals(-21, add(1, 5, 100, 10));
        assertEquals(100, cached(1, 10, 5).amount);
    }

    @Test
    void laterMonthGivesALargerKey()
    {
        // Type 0xFFFF fills all 16 type bits. The next month's period is 89 larger (year * 100 +
        // 12 becomes the next year * 100 + 1), and the shift by 24 puts that difference above any
        // mode or type bits.
        assertTrue(TrafficRangeKey.getKey(0, 0xFFFF, 0, 0, new GregorianCalendar(2025, Calendar.DECEMBER, 31))
                < TrafficRangeKey.getKey(0, 0, 0, 0, new GregorianCalendar(2026, Calendar.JANUARY, 1)));
    }

    @Test
    void realtimePruningDropsOlderCountersWithoutDelta()
        throws Exception
    {
        for (long key = 1; key <= 9; key++) {
            // Only key 2 gets a non-zero amount, and with it a delta; a maximum of 0 is passed
            // throughout.
            add(1, key, 0, key == 2 ? 5 : 0);
        }
        // Adding key 10 should prune the cache to three keys: key 2, which still carries unsaved
        // delta, the previous key 9 and the new key 10.
        add(1, 10, 0, 0);

        assertEquals(Set.of(new TrafficRangeKey(10, 2), new TrafficRangeKey(10, 9), new TrafficRangeKey(10, 10)),
                manager.getRangedTrafficEntry(1).map.keySet());
    }

    @Test
    void publishedEventsMergeOrOverwriteCachedCounters()
        throws Exception
    {
        // EventProcessor is a shared singleton with no way to remove a registration. Distinct
        // module ids keep these events away from managers made elsewhere, and the manager on 702
        // must see none of the events sent to 701.
        RangeManager other = new ModuleRangeManager(702);
        manager = new ModuleRangeManager(701);
        // Contract 1 gets an unsaved delta of 30, while contract 2's counter is cached with none.
        add(1, 5, 0, 30);
        add(2, 5, 0, 0);
        other.getRangedTrafficEntry(1);

        EventProcessor events = EventProcessor.getInstance();
        events.publish(701, new TrafficRangeEvent(1, 10, 5, 4, 500, 900, 20));
        events.publish(701, new TrafficRangeEvent(2, 10, 5, 4, 500, 900, 20));
        events.publish(701, new TrafficRangeEvent(1, 10, 6, 2, 70, 80, 70));

        // Holding unsaved delta, contract 1's counter adds the event's delta (30 + 20 = 50) and
        // takes its maximum of 900, but keeps its own counter and delta.
        assertEquals("counter=0; amount=50; delta=30; maxAmount=900", cached(1, 10, 5).toString());
        // With no unsaved delta, contract 2's counter takes the event's counter, amount and
        // maximum, and its delta stays 0.
        assertEquals("counter=4; amount=500; delta=0; maxAmount=900", cached(2, 10, 5).toString());
        // A key not yet cached is added from the event without the event's delta.
        assertEquals("counter=2; amount=70; delta=0; maxAmount=80", cached(1, 10, 6).toString());
        assertTrue(other.getRangedTrafficEntry(1).map.isEmpty());
    }

    @Test
    void updateCacheRefreshesFromStoredRowsOrClears()
        throws Exception
    {
        add(1, 5, 0, 30);
        Example.store(con, 1, 10L, 5L, 2026, 12, 3, 80L, 90L);

        manager.updateCache(new ConnectionSet(con), false);
        // The stored row supplies counter, amount and maximum, while the unsaved delta of 30 from
        // the earlier add survives the refresh.
        assertEquals("counter=3; amount=80; delta=30; maxAmount=90", cached(1, 10, 5).toString());
        // Passing true is expected to drop every contract from the cache.
        manager.updateCache(new ConnectionSet(con), true);
        assertTrue(manager.rangedTrafficMap().isEmpty());
    }

    @Test
    void sqlErrorSurfacesAsBGException()
    {
        // tablename is visible within this package; naming a missing table makes the query fail.
        manager.tablename = "missing_table";
        BGException e = assertThrows(BGException.class, () -> manager.getRangedTraffic(ctx, 1, 10, 5));
        // The cause is expected to be the driver's SQLException.
        assertTrue(e.getCause() instanceof SQLException);
    }
}
