package com.sonymobile.cs.ma.client.eventservice.api;

/**
 * A listener that receives the events its filter matches.
 */
public interface EventListener
{
    /**
     * Called when the listener is added with a new filter.
     */
    void startListener();

    /**
     * Called when the listener is removed.
     */
    void stopListener();

    /**
     * Hands a posted event to the listener.
     * @param pEvent The event
     */
    void addEventToQueue(Event pEvent);
}
