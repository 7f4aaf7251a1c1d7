/*
 * Publishes itself as the OSGi EventService and fans each posted event out to the registered
 * listeners whose filter class matches it. The listener set is copy-on-write: add and remove build
 * a new HashSet under the object lock and swap the field. This lets postEvent hold the lock only
 * to take a snapshot, and then dispatch outside it. start must run before other bundles can look
 * the service up, and stop unregisters it.
 */
package cs.ma.client.eventservice;

import com.sonymobile.cs.ma.client.eventservice.api.Event;
import com.sonymobile.cs.ma.client.eventservice.api.EventListener;
import com.sonymobile.cs.ma.client.eventservice.api.EventService;

import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * This class implements the eventService.
 */
public class EventServiceImpl implements EventService
{
    private ServiceRegistration<?> aServiceRegistration;
    /**
     * Replaced, never changed in place, after construction. Entries are unique per listener and
     * filter pair, so one listener can appear several times with different filters.
     */
    private Set<InternalEventListener> aListeners = new HashSet<InternalEventListener>();

    /**
     * Called when event service is started.
     * @param pContext The bundle context
     */
    public void start(final BundleContext pContext)
    {
        aServiceRegistration = pContext.registerService(EventService.class.getName(),
                        this, null);
    }

    /**
     * Called when event service is stopped.
     */
    public void stop()
    {
        if (aServiceRegistration != null)
        {
            aServiceRegistration.unregister();
            aServiceRegistration = null;
        }
    }

    @Override
    public void addEventListener(final EventListener pListener,
                                     final Class<? extends Event> pFilter)
    {
        InternalEventListener vEl = new InternalEventListener(pListener, pFilter);

        synchronized (this) 
        {
            // An existing listener and filter pair returns early, so startListener is not called
            // twice for it.
            if (aListeners.contains(vEl)) 
            {
                return;
            }
        
            Set<InternalEventListener> vList = new HashSet<InternalEventListener>(
                    aListeners);
            vList.add(vEl);
            aListeners = vList;
            
            pListener.startListener();
        }
    }

    @Override
    public void removeEventListener(final EventListener pListener)
    {
        if (pListener != null)
        {
            synchronized (this)
            {
                Set<InternalEventListener> vList = new HashSet<InternalEventListener>(aListeners);
                
                // Drops every entry for this listener by identity, whatever its filter. Iterating
                // the old set while removing from the copy avoids concurrent modification.
                for (InternalEventListener vListener : aListeners)
                {
                    if (vListener.isMatch(pListener))
                    {
                        vList.remove(vListener);
                    }
                }
                
                // Make the current set to the new set
                aListeners = vList;
            }
            
            // Runs outside the lock, and runs even if the listener was never added.
            pListener.stopListener();
        }
    }

    @Override
    public void postEvent(final Event pEvent)
    {
        Set<InternalEventListener> vListeners;

        synchronized (this)
        {
            vListeners = new HashSet<InternalEventListener>(aListeners);
        }

        // Listeners added or removed after the snapshot do not change who receives this event.
        for (InternalEventListener vInternalListener : vListeners)
        {
            if (vInternalListener.filter(pEvent))
            {
                vInternalListener.dispatch(pEvent);
            }
        }
    }
}
