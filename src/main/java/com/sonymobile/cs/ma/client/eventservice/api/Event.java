package com.sonymobile.cs.ma.client.eventservice.api;

/**
 * An event that is posted through the event service. Listeners
 * filter on classes that extend this interface.
 */
public interface Event
{
}
