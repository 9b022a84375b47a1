/*
 * Keeps a per-contract, in-memory cache of range counters keyed by tree node and range key. It
 * adds traffic amounts to them under a per-entry lock, respecting an optional maximum. On a cache
 * miss a counter is read through a TrafficRangeLoader, by default this class's own query for the
 * newest row of the subclass-named table. In realtime mode the manager subscribes to
 * TrafficRangeEvent for its module, merges counters changed elsewhere into the cache, and prunes
 * stale counters once an entry grows. updateCache either drops the whole cache or refreshes every
 * cached counter through the subclass-supplied TrafficRangeDao.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffWorkerContext;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Сервис учета сумм, принадлежащих контракту.
 */
public abstract class RangeManager extends BGLogger
    implements EventListener<TrafficRangeEvent>, TrafficRangeLoader
{
    /** id модуля, к которому принадлежит RangeManager для работы событий. */
    protected final int moduleId;

    /** Список значений. */
    private final ConcurrentMap<Integer, TrafficRangeEntry> rangedTrafficMap;

    /** Имя таблицы. */
    protected String tablename;

    /** Режим работы. {@code true} - подписка на события и очистка устаревших
     * значений в кеше. */
    private final boolean realtime;

    /**
     * Without realtime no listener is registered, so events never reach notify and
     * addRangedTraffic never prunes. The contract map starts with an initial capacity of 256.
     */
    public RangeManager(final int moduleId, final boolean realtime)
        throws BGException
    {
        rangedTrafficMap = new ConcurrentHashMap<>(256);
        this.moduleId = moduleId;
        this.realtime = realtime;
        if (realtime) {
            // подключение на события RangeEvent
            EventProcessor.getInstance().addListener(this,
                    TrafficRangeEvent.class, moduleId, null);
        }
    }

    /**
     * Получение счетчика договора, при отсутствии - регистрация нового.
     */
    public TrafficRangeEntry getRangedTrafficEntry(final int contractId)
    {
        // Fast path without allocation. On a miss, putIfAbsent settles the race when two threads
        // miss at once: the loser gets the winner's entry back and drops its own, so every caller
        // for a contract shares one TrafficRangeEntry.
        TrafficRangeEntry entry = rangedTrafficMap.get(contractId);
        if (entry == null) {
            TrafficRangeEntry newEntry = new TrafficRangeEntry();
            entry = rangedTrafficMap.putIfAbsent(contractId, newEntry);
            if (entry == null) {
                entry = newEntry;
            }
        }
        return entry;
    }

    /**
     * Удаление счетчика из списка зарегистрированных.
     */
    public void removeRangedTrafficEntry(final int contractId)
    {
        // Drops the contract's whole cache entry, including any delta not yet written. A later
        // call to getRangedTrafficEntry creates a fresh, empty one.
        rangedTrafficMap.remove(contractId);
    }

    @Deprecated
    protected TrafficRange getRangedTraffica(final TariffWorkerContext workerContext,
            final int contractId, final long treeNodeId, final long key) throws BGException
    {
        return getRangedTraffic(workerContext, contractId, treeNodeId, key);
    }

    @Override
    public TrafficRange getRangedTraffic(final TariffWorkerContext workerContext,
            final int contractId, final long treeNodeId, final long key) throws BGException
    {
        return getCurrentRangedTraffic(workerContext, contractId, treeNodeId, key);
    }

    /**
     * Reads the newest stored period for the counter: rows are ordered by yy, then mm, descending,
     * and only the first is used. With no row, a range with zero counter, amount and maximum is
     * returned instead of null. tablename must be set before this runs, as it is spliced into the
     * SQL text.
     */
    protected final TrafficRange getCurrentRangedTraffic(final TariffWorkerContext workerContext,
            final int contractId, final long treeNodeId, final long key) throws BGException
    {
        try {
            String q = "SELECT counter, amount, maxAmount FROM " + tablename + " "
                    + "WHERE contractId=? AND treeNodeId=? AND rangeKey=? "
                    + "ORDER BY yy DESC, mm DESC LIMIT 1";

            TrafficRange rangedTraffic = null;
            try (ResultSet rs = workerContext.getPSCache().execute(q,
                    contractId, treeNodeId, key))
            {
                if (rs.next()) {
                    rangedTraffic = new TrafficRange(rs.getInt(1), rs.getLong(2), rs.getLong(3));
                } else {
                    rangedTraffic = new TrafficRange(0, 0l, 0l);
                }
            }

            return rangedTraffic;
        }
        catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Finds the newest row strictly before the month containing the given date, falling back to a
     * zero range when there is none.
     */
    public TrafficRange getPrevMonthTraffic(final Date month,
            final TariffWorkerContext workerContext, final int contractId,
            final long treeNodeId, final long key) throws BGException
    {
       try {
           int yy = TimeUtils.convertDateToCalendar(month).get(Calendar.YEAR);
           // Calendar months count from 0, so one is added to match the 1-based mm column. For a
           // date in March, mm is 3, and the filter keeps rows from earlier years or from months 1
           // and 2 of the same year.
           int mm = TimeUtils.convertDateToCalendar(month).get(Calendar.MONTH) + 1;
           String q = "SELECT counter, amount, maxAmount " +
                   " FROM " + tablename +
                   " WHERE contractId=? AND treeNodeId=? AND rangeKey=? " +
                   " AND ( (yy < ? ) or ( yy = ? AND mm < ? ) ) " +
                   " ORDER BY yy DESC, mm DESC LIMIT 1";

            TrafficRange rangeTraffic = new TrafficRange(0, 0l, 0l);
            try (ResultSet rs = workerContext.getPSCache()
                    .execute(q, contractId, treeNodeId, key, yy, yy, mm))
            {
                if (rs.next()) {
                    rangeTraffic = new TrafficRange(rs.getInt(1), rs.getLong(2), rs.getLong(3));
                }
            }

            return rangeTraffic;
        }
        catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Adds amount to a cached counter and returns how much was actually added, capped by maxAmount
     * when that is non-zero. Returns -1 when the counter already sits exactly at its maximum. Any
     * other negative result is the applied delta minus one, so a real delta never yields -1.
     */
    protected long addRangedTraffic(final TrafficRangeEntry rangedTrafficEntry,
            final TariffWorkerContext workerContext, final int contractId,
            final long treeNodeId, final long rangeKey, final long maxAmount,
            final long amount, final TrafficRangeLoader trafficRangeLoader) throws BGException
    {
        rangedTrafficEntry.lock();
        try {
            // searchKey is a reusable lookup key owned by the entry, and mutating it is valid only
            // while the lock is held.
            TrafficRangeKey key = rangedTrafficEntry.searchKey;
            key.setKey(treeNodeId, rangeKey);
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("key: = {}; treeNodeId = {}; rangeKey = {}",
                        new Object[] { key, treeNodeId, rangeKey });
            }

            TrafficRange rangedTraffic = rangedTrafficEntry.map.get(key);
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("rangedTraffic: = {}", rangedTraffic);
            }

            if (rangedTraffic == null) {

                getLogger().debug("realtime = {}", realtime);

                // Pruning runs only in realtime mode, and only once the entry holds more than 8
                // counters.
                if (realtime && rangedTrafficEntry.map.size() > 8) {
                    // Попытка найти устаревшие значения в кеше

                    long minKey = 0;
                    // First pass: among counters of the same tree node, find the largest positive
                    // key that is still below the requested key.
                    for (Iterator<Map.Entry<TrafficRangeKey, TrafficRange>> iter = rangedTrafficEntry.map.entrySet().iterator(); iter.hasNext();) {
                        Map.Entry<TrafficRangeKey, TrafficRange> e = iter.next();
                        final TrafficRangeKey oldKey = e.getKey();

                        if (oldKey.treeNodeId == key.treeNodeId
                                && oldKey.key < key.key
                                && oldKey.key > minKey) {
                            minKey = oldKey.key;
                        }
                    }

                    // Second pass removes same-node counters below that key whose cached delta is
                    // zero, so unsaved increments are not dropped. Example: cached keys 3, 5 and 7
                    // for a node and a request for 9 give minKey 7; keys 3 and 5 go if their delta
                    // is 0, and 7 stays. If no key qualified, minKey stays 0 and only keys below 0
                    // can go.
                    for (Iterator<Map.Entry<TrafficRangeKey, TrafficRange>> iter = rangedTrafficEntry.map.entrySet().iterator(); iter.hasNext();) {
                        Map.Entry<TrafficRangeKey, TrafficRange> e = iter.next();
                        final TrafficRangeKey oldKey = e.getKey();
                        final TrafficRange oldValue = e.getValue();

                        if (oldKey.treeNodeId == key.treeNodeId &&
                                oldValue.delta == 0L &&
                                oldKey.key < minKey) {
                            if (getLogger().isDebugEnabled()) {
                                getLogger().debug("Remove old TrafficRange from cache " + key);
                            }
                            iter.remove();
                        }
                    }
                }

                // Cache miss: load the counter through the supplied loader, then apply the current
                // limit to it.
                rangedTraffic = trafficRangeLoader.getRangedTraffic(workerContext, contractId, treeNodeId,
                        key.key);
                rangedTraffic.maxAmount = maxAmount;
                // Stores a copy of the key, because searchKey is rewritten on the next lookup.
                rangedTrafficEntry.map.put(new TrafficRangeKey(key.treeNodeId, key.key), rangedTraffic);
            }

            if (getLogger().isDebugEnabled()) {
                getLogger().debug("rangedTraffic: = {}", rangedTraffic);
            }

            long delta = amount;
            // ограничение по maxAmount
            if (maxAmount != 0) {
                // Example: maxAmount 100, stored amount 90 and amount 25 give a headroom of 10, so
                // min(25, 10) adds 10 and the counter reaches 100. If the stored amount already
                // exceeds the limit, the headroom is negative, and adding it pulls the amount back
                // down to maxAmount.
                delta = maxAmount - rangedTraffic.amount;
                if (delta == 0) {
                    return -1;
                }
                delta = Math.min(amount, delta);
            }

            if (getLogger().isDebugEnabled()) {
                getLogger().debug("delta: = {}", delta);
            }

            // Увеличиваем счётчик
            rangedTraffic.amount += delta;
            rangedTraffic.delta += delta;
            rangedTraffic.maxAmount = maxAmount;
            // Marks the entry as holding changes not yet stored; notify uses this flag to decide
            // between merging and overwriting.
            if (delta != 0 || amount != 0) {
                rangedTrafficEntry.delta = true;
            }
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Add to " + key + " delta=" + delta
                        + " (amount=" + rangedTraffic.amount
                        + ", maxAmount=" + maxAmount + ")");
            }

            return delta < 0 ? delta - 1 : delta;
        }
        finally {
            rangedTrafficEntry.unlock();
        }
    }

    /**
     * Builds the range key from mode, type, accounting period, tariff option and time, then
     * delegates to the locked update.
     */
    public long addRangedTraffic(final TariffWorkerContext workerContext,
            final int contractId, final int accountingPeriodId, final int contractTariffOptionId,
            final long treeNodeId, final int mode, final int type,
            final Calendar time, final long maxAmount, final long amount,
            final TrafficRangeLoader trafficRangeLoader, final Date dateFrom, final Date dateTo) throws BGException
    {
        TrafficRangeEntry rangedTrafficEntry = getRangedTrafficEntry(contractId);
        final long key = TrafficRangeKey.getKey(mode, type, accountingPeriodId, contractTariffOptionId, time);
        return addRangedTraffic(rangedTrafficEntry, workerContext, contractId,
                treeNodeId, key,
                maxAmount, amount, trafficRangeLoader);
    }

    /**
     * Same as the overload above, for a caller that already holds the range key.
     */
    public long addRangedTraffic(final TariffWorkerContext workerContext,
            final int contractId, final long treeNodeId,
            final long rangeKey, final long maxAmount, final long amount,
            final TrafficRangeLoader trafficRangeLoader, final Date dateFrom, final Date dateTo) throws BGException
    {
        TrafficRangeEntry rangedTrafficEntry = getRangedTrafficEntry(contractId);
        return addRangedTraffic(rangedTrafficEntry, workerContext, contractId, treeNodeId, rangeKey, maxAmount, amount,
                trafficRangeLoader);
    }

    /**
     * Applies a counter change announced through an event. A contract with no cache entry is
     * ignored, and an unknown key on a cached contract is stored from the event's values.
     * Otherwise the event acts only when its counter is above the cached one. If the entry has
     * pending local changes, the event's delta is added on top so local increments survive, and
     * counter is left unchanged. If not, counter, amount and maximum are all taken from the event.
     */
    @Override
    public void notify(TrafficRangeEvent e, EventListenerContext ctx) throws BGException
    {
        TrafficRangeEntry rangedTrafficEntry = rangedTrafficMap.get(e.getContractId());
        if (rangedTrafficEntry != null) {
            rangedTrafficEntry.lock();
            try {
                TrafficRangeKey k = rangedTrafficEntry.searchKey;
                k.setKey(e.getTreeNodeId(), e.getKey());

                TrafficRange rangedTraffic = rangedTrafficEntry.map.get(k);
                if (rangedTraffic == null) {
                    rangedTrafficEntry.map.put(
                            new TrafficRangeKey(k.treeNodeId, k.key),
                            new TrafficRange(e.getCounter(), e.getAmount(), e.getMaxAmount()));
                }
                else {
                    if (e.getCounter() > rangedTraffic.counter) {
                        if (rangedTrafficEntry.delta) {
                            rangedTraffic.amount += e.getDelta();
                            rangedTraffic.maxAmount = e.getMaxAmount();
                        }
                        else {
                            rangedTraffic.counter = e.getCounter();
                            rangedTraffic.amount = e.getAmount();
                            rangedTraffic.maxAmount = e.getMaxAmount();
                        }
                    }
                }
            }
            finally {
                rangedTrafficEntry.unlock();
            }
        }
    }

    public PreparedStatement createUpdatePS(final Connection con,
            final int moduleId, final Calendar time)
    {
        return null;
    }

    /**
     * Очистка кеша либо заполнение текущими данными из БД
     */
    public void updateCache(ConnectionSet connectionSet, boolean canClear) throws BGException
    {
        // With canClear, every contract entry is discarded. Otherwise each cached counter is
        // passed, with its contract id and key, to the DAO's get while its entry is locked, and
        // the DAO is closed after the loop, even when a get fails.
        if (canClear) {
            getLogger().info("Clear trafficRange cache");
            rangedTrafficMap.clear();
        }
        else {
            getLogger().info("Updating trafficRange cache");
            TrafficRangeDao rangeDao = getTrafficRangeDao(connectionSet);
            try {
                for (Map.Entry<Integer, TrafficRangeEntry> e : rangedTrafficMap.entrySet()) {
                    Integer contractId = e.getKey();
                    TrafficRangeEntry rangeEntry = e.getValue();
                    rangeEntry.lock();
                    try {
                        for (Map.Entry<TrafficRangeKey, TrafficRange> ee : rangeEntry.map.entrySet()) {
                            TrafficRangeKey key = ee.getKey();
                            TrafficRange range = ee.getValue();
                            rangeDao.get(contractId, key, range);
                        }
                    }
                    finally {
                        rangeEntry.unlock();
                    }
                }
            }
            finally {
                rangeDao.close();
            }
            getLogger().info("TrafficRange cache updated");
        }
    }

    /**
     * Supplies the data access used by updateCache; each subclass decides where it reads from.
     */
    protected abstract TrafficRangeDao getTrafficRangeDao(ConnectionSet connectionSet) throws BGException;

    public Map<Integer, TrafficRangeEntry> rangedTrafficMap()
    {
        // Read-only view over the live map: contracts cannot be added or removed through it, but
        // the entries it returns are the cached objects themselves.
        return Collections.unmodifiableMap(rangedTrafficMap);
    }
}
