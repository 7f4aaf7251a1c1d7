/*
 * Tests an event service obtained from the service registry: setUp boots an embedded Felix
 * framework with its storage in a temporary folder, starts the Activator against the framework's
 * bundle context and looks the service up, and tearDown stops the framework. Each test drives the
 * service through a recording Listener that counts start and stop calls and keeps every event it
 * receives. The tests pin down registration across repeated start and stop calls, filter matching
 * by class and subclass, removal by instance and what a post delivers while listeners change.
 */
package cs.ma.client.eventservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.sonymobile.cs.ma.client.eventservice.api.Event;
import com.sonymobile.cs.ma.client.eventservice.api.EventListener;
import com.sonymobile.cs.ma.client.eventservice.api.EventService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Starts the activator in an embedded Felix framework and takes the
 * event service from its service registry.
 */
public class EventServiceTest
{
    /**
     * The rule gives each test a new empty directory, which setUp passes to Felix as its framework
     * storage.
     */
    @Rule
    public TemporaryFolder aStorage = new TemporaryFolder();
    private Framework aFramework;
    private BundleContext aContext;
    /**
     * The activator is never installed as a bundle; the tests call its start and stop methods
     * directly with the framework's bundle context.
     */
    private final Activator aActivator = new Activator();
    private EventService aService;

    static class EventA implements Event
    {
    }

    static class EventB extends EventA
    {
    }

    static class OtherEvent implements Event
    {
    }

    /**
     * Counts every startListener and stopListener call and keeps the events it receives in order,
     * so the tests can assert on each.
     */
    static class Listener implements EventListener
    {
        final List<Event> aEvents = new ArrayList<Event>();
        int aStarts;
        int aStops;

        public void startListener()
        {
            aStarts++;
        }

        public void stopListener()
        {
            aStops++;
        }

        public void addEventToQueue(final Event pEvent)
        {
            aEvents.add(pEvent);
        }
    }

    @Before
    public void setUp() throws Exception
    {
        aFramework = new FrameworkFactory().newFramework(
                Map.of(Constants.FRAMEWORK_STORAGE, aStorage.getRoot().getPath()));
        aFramework.start();
        aContext = aFramework.getBundleContext();
        aActivator.start(aContext);
        aService = service();
    }

    @After
    public void tearDown() throws Exception
    {
        aFramework.stop();
        // Waits at most 10000 milliseconds for the framework to finish stopping.
        aFramework.waitForStop(10000);
    }

    private EventService service()
    {
        ServiceReference<EventService> vRef = aContext.getServiceReference(EventService.class);
        // With no EventService registered the reference is null, so this returns null after the
        // activator has stopped.
        return vRef == null ? null : aContext.getService(vRef);
    }

    @Test
    public void startRegistersService() throws Exception
    {
        assertNotNull(aService);
        // A second start on the same context must still leave exactly one EventService in the
        // registry.
        aActivator.start(aContext);
        assertEquals(1, aContext.getServiceReferences(EventService.class, null).size());
    }

    @Test
    public void stopUnregistersAndStartServesFreshInstance() throws Exception
    {
        aActivator.stop(aContext);
        assertNull(service());
        aActivator.start(aContext);
        assertNotNull(service());
        // After a restart the registry serves a different object than the one setUp took.
        assertNotSame(aService, service());
    }

    @Test
    public void listenerIsStartedOncePerFilter()
    {
        Listener vListener = new Listener();
        aService.addEventListener(vListener, EventA.class);
        assertEquals(1, vListener.aStarts);
        // Repeating the same filter does not start the listener again, while a new filter does, so
        // starts end at 2; each post is also delivered only once despite the duplicate EventA
        // entry.
        aService.addEventListener(vListener, EventA.class);
        aService.addEventListener(vListener, OtherEvent.class);
        aService.postEvent(new EventA());
        aService.postEvent(new OtherEvent());
        assertEquals(2, vListener.aStarts);
        assertEquals(2, vListener.aEvents.size());
    }

    @Test
    public void postReachesListenersWhoseFilterMatches()
    {
        Listener vMatching = new Listener();
        Listener vOther = new Listener();
        aService.addEventListener(vMatching, EventA.class);
        aService.addEventListener(vOther, OtherEvent.class);
        Event vSub = new EventB();
        // EventB extends EventA, so the EventA filter matches it; the null post reaches neither
        // listener.
        aService.postEvent(vSub);
        aService.postEvent(null);
        assertEquals(List.of(vSub), vMatching.aEvents);
        assertEquals(0, vOther.aEvents.size());
    }

    @Test
    public void removeStopsThatInstanceForEveryFilter()
    {
        Listener vRemoved = new Listener();
        // Its equals always returns true, so vEqual keeps receiving only if removal matches the
        // exact instance rather than using equals.
        Listener vEqual = new Listener()
        {
            @Override
            public boolean equals(final Object pOther)
            {
                return true;
            }
        };
        aService.addEventListener(vRemoved, EventA.class);
        aService.addEventListener(vRemoved, OtherEvent.class);
        aService.addEventListener(vEqual, EventB.class);
        aService.removeEventListener(vRemoved);
        aService.postEvent(new EventB());
        aService.postEvent(new OtherEvent());
        // Two filters, but removal stops the listener once and drops both entries.
        assertEquals(1, vRemoved.aStops);
        assertEquals(0, vRemoved.aEvents.size());
        assertEquals(1, vEqual.aEvents.size());
    }

    @Test
    public void removeUnknownStillStopsAndNullIsIgnored()
    {
        Listener vUnknown = new Listener();
        // Removing a listener that was never added still calls its stopListener once; null is
        // taken without an exception.
        aService.removeEventListener(vUnknown);
        aService.removeEventListener(null);
        assertEquals(1, vUnknown.aStops);
    }

    @Test
    public void postRunsOverListenersItStartedWith()
    {
        Listener vAdded = new Listener();
        List<Listener> vChanging = new ArrayList<Listener>();
        for (int i = 0; i < 2; i++)
        {
            // On its first event each listener adds vAdded and removes itself, which changes the
            // listener set in the middle of a post.
            vChanging.add(new Listener()
            {
                @Override
                public void addEventToQueue(final Event pEvent)
                {
                    super.addEventToQueue(pEvent);
                    aService.addEventListener(vAdded, EventA.class);
                    aService.removeEventListener(this);
                }
            });
            aService.addEventListener(vChanging.get(i), EventA.class);
        }
        // The first post reaches both changing listeners but not vAdded, which joined during that
        // post; the second reaches only vAdded, once, giving one event to each.
        aService.postEvent(new EventA());
        aService.postEvent(new EventA());
        assertEquals(1, vChanging.get(0).aEvents.size());
        assertEquals(1, vChanging.get(1).aEvents.size());
        assertEquals(1, vAdded.aEvents.size());
    }
}
