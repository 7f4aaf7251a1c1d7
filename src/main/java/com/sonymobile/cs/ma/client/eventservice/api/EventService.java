package com.sonymobile.cs.ma.client.eventservice.api;

/**
 * The event service, found in the service registry under this name.
 */
public interface EventService
{
    /**
     * Adds a listener for the events of a class.
     * @param pListener The listener
     * @param pFilter The event class, subclasses included
     */
    void addEventListener(EventListener pListener, Class<? extends Event> pFilter);

    /**
     * Removes every entry of a listener.
     * @param pListener The listener
     */
    void removeEventListener(EventListener pListener);

    /**
     * Hands an event to each listener whose filter matches it.
     * @param pEvent The event
     */
    void postEvent(Event pEvent);
}
