/*
 * Reads stored range counters from the named table, for RangeManager.updateCache.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.sql.PSCache;

public class TrafficRangeDao
{
    private final PSCache psCache;

    private final String tablename;

    public TrafficRangeDao(final ConnectionSet connectionSet, final String tablename)
    {
        this.psCache = new PSCache(connectionSet.getConnection());
        this.tablename = tablename;
    }

    /**
     * Copies counter, amount and maxAmount of the newest stored row for the contract and key into
     * range; with no row, range stays as it is.
     */
    public void get(final Integer contractId, final TrafficRangeKey key, final TrafficRange range)
        throws BGException
    {
        String q = "SELECT counter, amount, maxAmount FROM " + tablename + " "
                + "WHERE contractId=? AND treeNodeId=? AND rangeKey=? "
                + "ORDER BY yy DESC, mm DESC LIMIT 1";
        try (ResultSet rs = psCache.execute(q, contractId, key.treeNodeId, key.key)) {
            if (rs.next()) {
                range.counter = rs.getInt(1);
                range.amount = rs.getLong(2);
                range.maxAmount = rs.getLong(3);
            }
        }
        catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Closes the statements; the connection stays open.
     */
    public void close()
        throws BGException
    {
        try {
            psCache.close();
        }
        catch (SQLException e) {
            throw new BGException(e);
        }
    }
}
