/*
 * Mutable counter state shared through RangeManager's cache: amount is the running total,
 * maxAmount is the limit last applied, and counter is compared against incoming events.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

public class TrafficRange
{
    public int counter;
    public long amount;
    // приращение amount, накопленное в кеше
    public long delta;
    public long maxAmount;

    /**
     * A new range starts with no cached increment, so delta is 0.
     */
    public TrafficRange(final int initialCounter, final long amount, final long maxAmount)
    {
        this.counter = initialCounter;
        this.amount = amount;
        this.delta = 0l;
        this.maxAmount = maxAmount;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("counter=").append(counter)
            .append("; amount=").append(amount)
            .append("; delta=").append(delta)
            .append("; maxAmount=").append(maxAmount);
        return sb.toString();
    }
}
