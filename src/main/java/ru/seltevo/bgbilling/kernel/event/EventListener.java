/*
 * Receives the events of one class that it registered for with EventProcessor.
 */
package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.common.BGException;

public interface EventListener<E>
{
    void notify(E e, EventListenerContext ctx) throws BGException;
}
