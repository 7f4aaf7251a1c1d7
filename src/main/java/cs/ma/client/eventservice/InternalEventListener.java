/*
 * Pairs a listener with the event class it accepts. The service uses it for the filter test, for
 * delivery by queueing onto the listener, and for value equality, so the set holds one entry per
 * pair. Removal matches the listener by identity, while set membership relies on the listener's
 * own equals.
 */
package cs.ma.client.eventservice;

import com.sonymobile.cs.ma.client.eventservice.api.Event;
import com.sonymobile.cs.ma.client.eventservice.api.EventListener;

/**
 * This class keeps track of an event listener and its
 * event filter.
 */
class InternalEventListener
{
    private final EventListener aListener;
    private final Class<? extends Event> aFilter;

    public InternalEventListener(final EventListener pListener,
                                 final Class<? extends Event> pFilter) {
        aListener = pListener;
        aFilter = pFilter;
    }

    /**
     * Checks if the given event listener
     * is the same as the one we have
     * 
     * @param pListener The event listener to check
     * @return true if they are the same otherwise false
     */
    public boolean isMatch(final EventListener pListener)
    {
        // Compares references, not equals, so a distinct listener that is equal to this one does
        // not match.
        if (aListener == pListener)
        {
            return true;
        }
        
        return false;
    }
    
    public boolean filter(final Event pEvent) {
        // isInstance also accepts subclasses: a filter of Event itself matches every non-null
        // event, and a null event matches nothing.
        return aFilter.isInstance(pEvent);
    }

    public void dispatch(final Event pEvent) {
        aListener.addEventToQueue(pEvent);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Both fields are folded in with the 31 multiplier. With a null filter and a null
        // listener, result goes from 1 to 31 * 1 + 0 = 31, then to 31 * 31 + 0 = 961.
        result = prime * result + ((aFilter == null) ? 0 : aFilter.hashCode());
        result = prime * result
                + ((aListener == null) ? 0 : aListener.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
        {
            return true;
        }
        
        if (obj == null)
        {
            return false;
        }
        
        // Because classes must be exactly equal, an instance of a subclass never equals this one.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        
        InternalEventListener other = (InternalEventListener) obj;
        
        if (aFilter == null) {
            if (other.aFilter != null)
            {
                return false;
            }
        } 
        else if (!aFilter.equals(other.aFilter))
        {
            return false;
        }
        
        if (aListener == null) {
            if (other.aListener != null)
            {
                return false;
            }
        } 
        else if (!aListener.equals(other.aListener))
        {
            return false;
        }
        
        return true;
    }
}
