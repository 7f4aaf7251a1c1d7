/*
 * Ties the event service's lifetime to the bundle: starting the bundle creates one
 * EventServiceImpl and registers it, and stopping unregisters it and drops the reference.
 */
package cs.ma.client.eventservice;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The event service is started and stopped within the
 * activator of this bundle.
 */
public class Activator implements BundleActivator
{
    private EventServiceImpl aEventService;

    @Override
    public void start(final BundleContext pBundleContext) throws Exception
    {
        // The null check keeps a repeated start from creating and registering a second service.
        if (aEventService == null)
        {
            aEventService = new EventServiceImpl();
            aEventService.start(pBundleContext);
        }
    }

    @Override
    public void stop(final BundleContext pBundleContext) throws Exception
    {
        if (aEventService != null)
        {
            aEventService.stop();
            aEventService = null;
        }
    }
}
