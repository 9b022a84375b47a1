/*
 * Registry of event listeners by event class and module. publish hands an event to every listener
 * registered for its class and module, in registration order. Safe for concurrent use.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.seltevo.bgbilling.common.BGException;

public class EventProcessor
{
    private static final EventProcessor INSTANCE = new EventProcessor();

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private record Registration(EventListener<?> listener, Class<?> eventClass, int moduleId,
            EventListenerContext ctx)
    {
    }

    public static EventProcessor getInstance()
    {
        return INSTANCE;
    }

    public <E> void addListener(final EventListener<E> listener, final Class<E> eventClass,
            final int moduleId, final EventListenerContext ctx)
    {
        registrations.add(new Registration(listener, eventClass, moduleId, ctx));
    }

    @SuppressWarnings("unchecked")
    public void publish(final int moduleId, final Object event)
        throws BGException
    {
        for (Registration r : registrations) {
            if (r.moduleId() == moduleId && r.eventClass() == event.getClass()) {
                ((EventListener<Object>)r.listener()).notify(event, r.ctx());
            }
        }
    }
}
