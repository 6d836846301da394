package com.wn.retail.jpos113;

import java.util.Collection;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;

/**
 * A service joined as a jpos control joins it (JCL connection), for the tests that reach past the
 * control: the control answers some mistakes itself and drops some events, and a DCAL reports
 * errors to the service directly.
 */
class JoinedService
{
    static Object connect( String logicalName) throws JposException
    {
        JposServiceConnection connection = JposServiceLoader.findService( logicalName);
        connection.connect();
        return connection.getService();
    }

    /** Callbacks that put every event into events. */
    static EventCallbacks collecting( Collection<JposEvent> events, BaseControl source)
    {
        return new EventCallbacks()
        {
            public void fireDataEvent( DataEvent e) { events.add( e); }
            public void fireDirectIOEvent( DirectIOEvent e) { events.add( e); }
            public void fireErrorEvent( ErrorEvent e) { events.add( e); }
            public void fireOutputCompleteEvent( OutputCompleteEvent e) { events.add( e); }
            public void fireStatusUpdateEvent( StatusUpdateEvent e) { events.add( e); }
            public BaseControl getEventSource() { return source; }
        };
    }
}
