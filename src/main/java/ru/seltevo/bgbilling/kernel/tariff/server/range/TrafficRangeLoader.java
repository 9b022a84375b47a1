/*
 * Reads a range counter that RangeManager's cache does not hold yet.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffWorkerContext;

public interface TrafficRangeLoader
{
    TrafficRange getRangedTraffic(TariffWorkerContext workerContext, int contractId,
            long treeNodeId, long key) throws BGException;
}
