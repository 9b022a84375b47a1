/*
 * Base class that gives each subclass an SLF4J logger named after its runtime class.
 */
package ru.seltevo.bgbilling.kernel.base.server.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BGLogger
{
    private final Logger logger = LoggerFactory.getLogger(getClass());

    protected Logger getLogger()
    {
        return logger;
    }
}
