package com.wn.retail.jpos113;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

import java.util.Iterator;
import java.util.LinkedList;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.EventCallbacks;

/**
 * Base of the device services: the common properties, the trace through a WNLogger and the event
 * queue with its event thread. A service queues its events with putEvent; the event thread fires
 * them through the callbacks while FreezeEvents is false. DataEvents and input ErrorEvents wait
 * until DataEventEnabled is true. The pre/post hooks run around each DataEvent, ErrorEvent and
 * StatusUpdateEvent; a pre hook that returns false drops the event.
 */
public abstract class WNBaseServiceWNLoggerBased implements JposConst, JposServiceInstance
{
    /** The queue refuses no event; eventQueueIsFull() tells a service to stop its input. */
    private static final int MAX_EVENTS = 100;

    /** Debug output of the services' worker threads to standard output: -DWNJavaPOS.debug.ds=true */
    public static boolean debug = Boolean.getBoolean( "WNJavaPOS.debug.ds");

    protected WNLogger       logger;
    protected EventCallbacks callbacks;

    protected int     state;
    protected boolean claimed;
    protected boolean deviceEnabled;
    protected boolean freezeEvents;
    protected boolean dataEventEnabled;
    protected boolean autoDisable;
    protected int     dataCount;
    protected int     capPowerReporting;
    protected int     powerNotify;
    protected int     powerState;
    protected String  checkHealthText;
    protected String  physicalDeviceDescription;
    protected String  physicalDeviceName;
    /** The id of the last asynchronous output request. */
    protected int     outputID;

    private final LinkedList<Object[]> events = new LinkedList<Object[]>();
    private Thread eventThread;

    /**
     * @param traceModule the name of the service's logger, e.g. "DS-WNScalePSC1"
     * @param flag        every service passes true; it changes nothing here
     */
    protected WNBaseServiceWNLoggerBased( final String traceModule, final boolean flag)
    {
        this( WNLibLoggerFactory.getLogger( traceModule), flag);
    }

    /**
     * Constructor with a given WNLogger, e.g. a mock for testing.
     */
    protected WNBaseServiceWNLoggerBased( final WNLogger logger, final boolean flag)
    {
        this.logger = logger;
        this.state  = JPOS_S_CLOSED;
    }

    //--------------------------------------------------------------------------------- events

    /**
     * Queues an event for the event thread.
     *
     * @param additionalData handed to the pre/post hooks of the event
     */
    protected void putEvent( final JposEvent e, final Object additionalData)
    {
        synchronized( events)
        {
            events.add( new Object[] { e, additionalData });
            events.notifyAll();
        }
    }

    /** Lets the event thread look at the queue again, e.g. after DataEventEnabled was set. */
    protected void checkEvents()
    {
        synchronized( events)
        {
            events.notifyAll();
        }
    }

    protected void clearAllEvents()
    {
        synchronized( events)
        {
            events.clear();
        }
    }

    /** Drops the queued DataEvents and input ErrorEvents. */
    protected void clearInputEvents()
    {
        synchronized( events)
        {
            for( Iterator<Object[]> it = events.iterator(); it.hasNext(); )
            {
                if( isInputEvent( (JposEvent) it.next()[0]))
                {
                    it.remove();
                }
            }
        }
    }

    /** Drops the queued OutputCompleteEvents and output ErrorEvents. */
    protected void clearOutputEvents()
    {
        synchronized( events)
        {
            for( Iterator<Object[]> it = events.iterator(); it.hasNext(); )
            {
                JposEvent e = (JposEvent) it.next()[0];
                if(( e instanceof OutputCompleteEvent) || (( e instanceof ErrorEvent) && ( JPOS_EL_OUTPUT == ((ErrorEvent) e).getErrorLocus())))
                {
                    it.remove();
                }
            }
        }
    }

    protected int getNumberOfEvents()
    {
        synchronized( events)
        {
            return events.size();
        }
    }

    protected boolean eventQueueIsFull()
    {
        synchronized( events)
        {
            return events.size() >= MAX_EVENTS;
        }
    }

    protected void startEventThread( final String threadName)
    {
        synchronized( events)
        {
            if( null != eventThread)
            {
                return;
            }
            eventThread = new Thread( this::deliverEvents, threadName);
            eventThread.setDaemon( true);
            eventThread.start();
        }
    }

    protected void stopEventThread()
    {
        Thread thread;
        synchronized( events)
        {
            thread = eventThread;
            eventThread = null;
            events.notifyAll();
        }
        if(( null != thread) && ( thread != Thread.currentThread()))
        {
            try
            {
                thread.join( 2000);
            }
            catch( InterruptedException ie)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean isInputEvent( final JposEvent e)
    {
        if( e instanceof ErrorEvent)
        {
            int locus = ((ErrorEvent) e).getErrorLocus();
            return ( JPOS_EL_INPUT == locus) || ( JPOS_EL_INPUT_DATA == locus);
        }
        return e instanceof DataEvent;
    }

    /**
     * The event thread: takes the first event that may be fired now; input events keep their
     * order among themselves and wait for DataEventEnabled, the others pass them.
     */
    private void deliverEvents()
    {
        Thread me = Thread.currentThread();
        while( true)
        {
            Object[] next = null;
            synchronized( events)
            {
                while( eventThread == me)
                {
                    if( !freezeEvents)
                    {
                        for( Iterator<Object[]> it = events.iterator(); it.hasNext(); )
                        {
                            Object[] candidate = it.next();
                            if( !isInputEvent( (JposEvent) candidate[0]) || dataEventEnabled)
                            {
                                it.remove();
                                next = candidate;
                                break;
                            }
                        }
                    }
                    if( null != next)
                    {
                        break;
                    }
                    try
                    {
                        // also wakes up now and then for flags set without checkEvents()
                        events.wait( 100);
                    }
                    catch( InterruptedException ie)
                    {
                        return;
                    }
                }
            }
            if( null == next)
            {
                return;
            }
            fireEvent( (JposEvent) next[0], next[1]);
        }
    }

    private void fireEvent( final JposEvent e, final Object additionalData)
    {
        if( e instanceof DataEvent)
        {
            if( preDataEvent( additionalData, (DataEvent) e))
            {
                callbacks.fireDataEvent( (DataEvent) e);
                postDataEvent( additionalData, (DataEvent) e);
            }
        }
        else if( e instanceof ErrorEvent)
        {
            if( preErrorEvent( additionalData, (ErrorEvent) e))
            {
                callbacks.fireErrorEvent( (ErrorEvent) e);
                postErrorEvent( additionalData, (ErrorEvent) e);
            }
        }
        else if( e instanceof StatusUpdateEvent)
        {
            if( preStatusUpdateEvent( additionalData, (StatusUpdateEvent) e))
            {
                callbacks.fireStatusUpdateEvent( (StatusUpdateEvent) e);
                postStatusUpdateEvent( additionalData, (StatusUpdateEvent) e);
            }
        }
        else if( e instanceof DirectIOEvent)
        {
            callbacks.fireDirectIOEvent( (DirectIOEvent) e);
        }
        else if( e instanceof OutputCompleteEvent)
        {
            callbacks.fireOutputCompleteEvent( (OutputCompleteEvent) e);
        }
    }

    /** @return false to drop the event */
    protected boolean preDataEvent( Object additionalData, DataEvent e)
    {
        return true;
    }

    protected void postDataEvent( Object additionalData, DataEvent e)
    {
    }

    /** @return false to drop the event */
    protected boolean preErrorEvent( Object additionalData, ErrorEvent e)
    {
        return true;
    }

    /** Runs after the application has set the error response of e. */
    protected void postErrorEvent( Object additionalData, ErrorEvent e)
    {
    }

    /** @return false to drop the event */
    protected boolean preStatusUpdateEvent( Object additionalData, StatusUpdateEvent e)
    {
        return true;
    }

    protected void postStatusUpdateEvent( Object additionalData, StatusUpdateEvent e)
    {
    }

    //--------------------------------------------------------------------------------- trace

    protected boolean returnGetBooleanProperties( final String propertyName, final boolean value) throws JposException
    {
        logger.debug( "%s returns %b", propertyName, value);
        return value;
    }

    protected int returnGetIntProperties( final String propertyName, final int value) throws JposException
    {
        logger.debug( "%s returns %d", propertyName, value);
        return value;
    }

    protected String returnGetStringProperties( final String propertyName, final String value) throws JposException
    {
        logger.debug( "%s returns \"%s\"", propertyName, value);
        return value;
    }

    /**
     * @return a copy of the first length bytes of value
     */
    protected byte[] returnGetByteArrayProperties( final String propertyName, final byte[] value, final int length) throws JposException
    {
        byte[] copy = java.util.Arrays.copyOf( value, length);
        logger.debug( "%s returns %s", propertyName, transformFromByteArray2( copy, 0, length));
        return copy;
    }

    /** @return the bytes as hex, e.g. "02 30 0d" */
    protected String transformFromByteArray2( final byte[] b, final int off, final int len)
    {
        return com.wn.retail.jpos113.dcal.TraceRetailDevice.transformFromByteArray( b, off, len);
    }

    protected void throw_ILLEGAL_Exception( final String text) throws JposException
    {
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, text));
    }

    /** Traces the exception and throws it. */
    protected void traceAndThrowJposException( final JposException je) throws JposException
    {
        logger.error( "throws JposException(%d, %d): %s", je.getErrorCode(), je.getErrorCodeExtended(), je.getMessage());
        throw je;
    }

    /** Traces an exception of the DCAL device with what the service was doing, and throws it. */
    protected void traceAndThrowExceptionFromDCAL( final JposException je, final String addText) throws JposException
    {
        logger.error( "%s: DCAL throws JposException(%d, %d): %s", addText, je.getErrorCode(), je.getErrorCodeExtended(), je.getMessage());
        throw je;
    }

    //--------------------------------------------------------------------------------- properties

    /** Drops the queued input events; DataCount becomes 0. */
    public void clearInput() throws JposException
    {
        clearInputEvents();
        dataCount = 0;
    }

    public int getOutputID() throws JposException
    {
        return returnGetIntProperties( "getOutputID()", outputID);
    }

    public String getPhysicalDeviceDescription() throws JposException
    {
        return returnGetStringProperties( "getPhysicalDeviceDescription()", physicalDeviceDescription);
    }

    public String getPhysicalDeviceName() throws JposException
    {
        return returnGetStringProperties( "getPhysicalDeviceName()", physicalDeviceName);
    }

    public String getCheckHealthText() throws JposException
    {
        return returnGetStringProperties( "getCheckHealthText()", checkHealthText);
    }

    public boolean getClaimed() throws JposException
    {
        return returnGetBooleanProperties( "getClaimed()", claimed);
    }

    public boolean getDeviceEnabled() throws JposException
    {
        return returnGetBooleanProperties( "getDeviceEnabled()", deviceEnabled);
    }

    public boolean getFreezeEvents() throws JposException
    {
        return returnGetBooleanProperties( "getFreezeEvents()", freezeEvents);
    }

    public int getCapPowerReporting() throws JposException
    {
        return returnGetIntProperties( "getCapPowerReporting()", capPowerReporting);
    }

    public int getPowerNotify() throws JposException
    {
        return returnGetIntProperties( "getPowerNotify()", powerNotify);
    }

    public int getState() throws JposException
    {
        return returnGetIntProperties( "getState()", state);
    }

    public int getPowerState() throws JposException
    {
        return returnGetIntProperties( "getPowerState()", powerState);
    }

    //--------------------------------------------------------------------------------- statistics (1.8) and firmware (1.9): not supported

    public boolean getCapStatisticsReporting() throws JposException
    {
        return returnGetBooleanProperties( "getCapStatisticsReporting()", false);
    }

    public boolean getCapUpdateStatistics() throws JposException
    {
        return returnGetBooleanProperties( "getCapUpdateStatistics()", false);
    }

    public void resetStatistics( String statisticsBuffer) throws JposException
    {
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "resetStatistics: statistics are not supported"));
    }

    public void retrieveStatistics( String[] statisticsBuffer) throws JposException
    {
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "retrieveStatistics: statistics are not supported"));
    }

    public void updateStatistics( String statisticsBuffer) throws JposException
    {
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "updateStatistics: statistics are not supported"));
    }

    public boolean getCapCompareFirmwareVersion() throws JposException
    {
        return returnGetBooleanProperties( "getCapCompareFirmwareVersion()", false);
    }

    public boolean getCapUpdateFirmware() throws JposException
    {
        return returnGetBooleanProperties( "getCapUpdateFirmware()", false);
    }

    public void compareFirmwareVersion( String firmwareFileName, int[] result) throws JposException
    {
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "compareFirmwareVersion: firmware update is not supported"));
    }

    public void updateFirmware( String firmwareFileName) throws JposException
    {
        traceAndThrowJposException( new JposException( JPOS_E_ILLEGAL, "updateFirmware: firmware update is not supported"));
    }
}
