/*
 * The context a listener registers with; EventProcessor hands it back on every notify.
 */
package ru.seltevo.bgbilling.kernel.event;

public class EventListenerContext
{
}
