/*
 * What a tariff worker carries through one job: the statement cache it queries through.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import ru.seltevo.common.sql.PSCache;

public class TariffWorkerContext
{
    private final PSCache psCache;

    public TariffWorkerContext(final PSCache psCache)
    {
        this.psCache = psCache;
    }

    public PSCache getPSCache()
    {
        return psCache;
    }
}
