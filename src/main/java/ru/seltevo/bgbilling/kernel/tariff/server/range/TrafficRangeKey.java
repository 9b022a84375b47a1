/*
 * Key of a cached range counter within one contract: the tree node and the range key. It is
 * mutable so that a cache entry can reuse one instance for lookups.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.util.Calendar;

public class TrafficRangeKey
{
    public long treeNodeId;
    public long key;

    public TrafficRangeKey(final long treeNodeId, final long key)
    {
        this.treeNodeId = treeNodeId;
        this.key = key;
    }

    public void setKey(final long treeNodeId, final long key)
    {
        this.treeNodeId = treeNodeId;
        this.key = key;
    }

    /**
     * Builds a range key from the period, the mode and the type. The period is the accounting
     * period for mode 1, the contract tariff option for mode 2, and the month of time as
     * year * 100 + month for any other mode. It takes the high bits, so for one mode and type a
     * later period gives a larger key.
     */
    public static long getKey(final int mode, final int type, final int accountingPeriodId,
            final int contractTariffOptionId, final Calendar time)
    {
        long period;
        switch (mode) {
            case 1:
                period = accountingPeriodId;
                break;
            case 2:
                period = contractTariffOptionId;
                break;
            default:
                period = time.get(Calendar.YEAR) * 100 + time.get(Calendar.MONTH) + 1;
        }
        return (period << 24) | ((mode & 0xFF) << 16) | (type & 0xFFFF);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof TrafficRangeKey)) {
            return false;
        }
        TrafficRangeKey other = (TrafficRangeKey)obj;
        return treeNodeId == other.treeNodeId && key == other.key;
    }

    @Override
    public int hashCode()
    {
        return 31 * Long.hashCode(treeNodeId) + Long.hashCode(key);
    }

    @Override
    public String toString()
    {
        return "treeNodeId=" + treeNodeId + "; key=" + key;
    }
}
