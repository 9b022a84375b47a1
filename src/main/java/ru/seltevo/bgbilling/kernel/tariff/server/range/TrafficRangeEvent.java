/*
 * Announces a range counter changed elsewhere, for RangeManager to merge into its cache.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

/**
 * Immutable: every field is final and set once in the constructor, so publish can hand the same
 * instance to each matching listener in turn.
 */
public class TrafficRangeEvent
{
    private final int contractId;
    private final long treeNodeId;
    private final long key;
    private final int counter;
    private final long amount;
    private final long maxAmount;
    /**
     * RangeManagerTest expects maxAmount to replace the cached value in every case. The delta is
     * added to the cached amount only when that counter holds unsaved changes; otherwise the
     * counter and amount are taken as sent.
     */
    private final long delta;

    public TrafficRangeEvent(final int contractId, final long treeNodeId, final long key,
            final int counter, final long amount, final long maxAmount, final long delta)
    {
        this.contractId = contractId;
        this.treeNodeId = treeNodeId;
        this.key = key;
        this.counter = counter;
        this.amount = amount;
        this.maxAmount = maxAmount;
        this.delta = delta;
    }

    public int getContractId()
    {
        return contractId;
    }

    public long getTreeNodeId()
    {
        return treeNodeId;
    }

    public long getKey()
    {
        return key;
    }

    public int getCounter()
    {
        return counter;
    }

    public long getAmount()
    {
        return amount;
    }

    public long getMaxAmount()
    {
        return maxAmount;
    }

    public long getDelta()
    {
        return delta;
    }
}
