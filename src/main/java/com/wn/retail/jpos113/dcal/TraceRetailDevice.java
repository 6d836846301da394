/*
 * Builds the DCAL device that a service entry names and wraps it so that every call is logged.
 * instanciateRetailDevice loads the entry "service." + deviceName and reads its "dcalClass". It
 * creates that class through its public (String, OSServiceConfiguration) constructor and returns
 * the result inside a TraceRetailDevice. Each wrapped call is logged at trace level and then
 * handed to the wrapped device. A JposException from the device is logged at debug level and
 * rethrown unchanged, and the status queries are passed on without logging.
 */
package com.wn.retail.jpos113.dcal;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import jpos.JposConst;
import jpos.JposException;

/**
 * The DCAL factory and a tracing wrapper: instanciateRetailDevice creates the device class that
 * the key "dcalClass" of the entry names, and returns it wrapped in a TraceRetailDevice that
 * traces each call with the logger of the service's trace module and hands it on.
 */
public class TraceRetailDevice extends IRetailDevice
{
    /**
     * All calls and queries go to this object; the wrapper keeps no device state of its own.
     */
    private final IRetailDevice device;
    private final WNLogger      logger;
    private final String        deviceName;

    /**
     * Private, so wrappers come only from instanciateRetailDevice.
     */
    private TraceRetailDevice( final IRetailDevice device, final String deviceName, final WNLogger logger)
    {
        this.device     = device;
        this.deviceName = deviceName;
        this.logger     = logger;
    }

    /**
     * @param deviceName  "&lt;Category&gt;.&lt;logicalName&gt;", e.g. "Scale.S1"
     * @param traceModule the service's trace module, e.g. "DS-WNScalePSC1"
     * @throws JposException JPOS_E_NOEXIST without an entry, JPOS_E_ILLEGAL without "dcalClass",
     *         JPOS_E_NOSERVICE if the class can't be created, or what its constructor throws
     */
    public static IRetailDevice instanciateRetailDevice( final String deviceName, final String traceModule) throws JposException
    {
        // The logger belongs to the trace module, not to deviceName, so every device of a service
        // writes into that module's log.
        WNLogger logger = WNLibLoggerFactory.getLogger( traceModule);
        OSServiceConfiguration configuration;
        try
        {
            // For "Scale.S1" the entry is "service.Scale.S1"; any failure of the lookup becomes
            // JPOS_E_NOEXIST, with the cause kept.
            configuration = new OSServiceConfiguration( "service." + deviceName);
        }
        catch( Exception e)
        {
            throw new JposException( JposConst.JPOS_E_NOEXIST, "instanciateRetailDevice: no configuration for '" + deviceName + "'", e);
        }
        String dcalClass = configuration.getValue( "dcalClass");
        // A value of only blanks counts as missing; any other value is trimmed before the class
        // lookup.
        if(( null == dcalClass) || ( dcalClass.trim().length() == 0))
        {
            throw new JposException( JposConst.JPOS_E_ILLEGAL, "instanciateRetailDevice: key 'dcalClass' missing for '" + deviceName + "'");
        }
        logger.debug( "instanciateRetailDevice(%s): creating %s", deviceName, dcalClass);
        try
        {
            // getConstructor finds public constructors only; a class without a public (String,
            // OSServiceConfiguration) constructor ends in NoSuchMethodException and so in
            // JPOS_E_NOSERVICE.
            Constructor<?> constructor = Class.forName( dcalClass.trim()).getConstructor( String.class, OSServiceConfiguration.class);
            // The device gets the full deviceName with its category prefix, plus the configuration
            // that was already loaded here.
            IRetailDevice device = (IRetailDevice) constructor.newInstance( deviceName, configuration);
            return new TraceRetailDevice( device, deviceName, logger);
        }
        catch( InvocationTargetException ite)
        {
            // A JposException from the constructor reaches the caller unchanged, so its error code
            // survives; any other cause becomes JPOS_E_NOSERVICE.
            if( ite.getCause() instanceof JposException)
            {
                throw (JposException) ite.getCause();
            }
            throw new JposException( JposConst.JPOS_E_NOSERVICE, "instanciateRetailDevice: " + dcalClass + " failed: " + ite.getCause(), ite);
        }
        catch( ReflectiveOperationException | ClassCastException e)
        {
            // InvocationTargetException is itself a ReflectiveOperationException, so its catch
            // must come before this one. A class that is not an IRetailDevice ends here through
            // ClassCastException.
            throw new JposException( JposConst.JPOS_E_NOSERVICE, "instanciateRetailDevice: can't create " + dcalClass + ": " + e, e);
        }
    }

    /**
     * @return the bytes as hex, e.g. "02 30 0d"
     */
    public static String transformFromByteArray( final byte[] b, final int off, final int len)
    {
        StringBuffer text = new StringBuffer();
        for( int i = off; i < off + len; i++)
        {
            // For bytes 0x02, 0x30, 0x0d the loop appends "02", " 30" and " 0d". The "& 0xff"
            // makes a negative byte such as (byte)0xff print as "ff" rather than "ffffffff"; len 0
            // gives "".
            text.append( String.format( i == off ? "%02x" : " %02x", b[i] & 0xff));
        }
        return text.toString();
    }

    /**
     * Returns the same exception so that callers can write "throw traced(...)" and keep its type
     * and codes.
     */
    private JposException traced( final String call, final JposException je)
    {
        logger.debug( "%s.%s throws JposException(%d, %d): %s", deviceName, call, je.getErrorCode(), je.getErrorCodeExtended(), je.getMessage());
        return je;
    }

    public void addEventListener( DCALEventListener listener) throws JposException
    {
        logger.trace( "%s.addEventListener()", deviceName);
        try { device.addEventListener( listener); } catch( JposException je) { throw traced( "addEventListener()", je); }
    }

    public void removeEventListener( DCALEventListener listener)
    {
        logger.trace( "%s.removeEventListener()", deviceName);
        device.removeEventListener( listener);
    }

    public void claim() throws JposException
    {
        // Goes through this class's claim(int), so a claim without a timeout is logged once as
        // claim(0), and the device receives claim(0).
        claim( 0);
    }

    public void claim( int timeout) throws JposException
    {
        logger.trace( "%s.claim(%d)", deviceName, timeout);
        try { device.claim( timeout); } catch( JposException je) { throw traced( "claim()", je); }
    }

    public void release() throws JposException
    {
        logger.trace( "%s.release()", deviceName);
        try { device.release(); } catch( JposException je) { throw traced( "release()", je); }
    }

    public void close() throws JposException
    {
        logger.trace( "%s.close()", deviceName);
        try { device.close(); } catch( JposException je) { throw traced( "close()", je); }
    }

    public void enable() throws JposException
    {
        logger.trace( "%s.enable()", deviceName);
        try { device.enable(); } catch( JposException je) { throw traced( "enable()", je); }
    }

    public void disable() throws JposException
    {
        logger.trace( "%s.disable()", deviceName);
        try { device.disable(); } catch( JposException je) { throw traced( "disable()", je); }
    }

    public void flush( int timeout) throws JposException
    {
        logger.trace( "%s.flush(%d)", deviceName, timeout);
        try { device.flush( timeout); } catch( JposException je) { throw traced( "flush()", je); }
    }

    public String getDescription( int idx)
    {
        // Queries are passed on without logging.
        return device.getDescription( idx);
    }

    public OSServiceConfiguration getOSServiceConfiguration()
    {
        return device.getOSServiceConfiguration();
    }

    public boolean isOpened()
    {
        return device.isOpened();
    }

    public boolean isClaimed()
    {
        return device.isClaimed();
    }

    public boolean isEnabled()
    {
        return device.isEnabled();
    }

    public int read( byte[] b, int off, int len, int timeout) throws JposException
    {
        try
        {
            int count = device.read( b, off, len, timeout);
            // Logged after the call so that the bytes received show; a count of 0 logs an empty
            // hex string.
            logger.trace( "%s.read(%d) << %s", deviceName, timeout, transformFromByteArray( b, off, count));
            return count;
        }
        catch( JposException je)
        {
            throw traced( "read()", je);
        }
    }

    public boolean write( byte[] b, int off, int len, int timeout) throws JposException
    {
        // Logged before the call, so the bytes sent appear even if the write throws.
        logger.trace( "%s.write(%d) >> %s", deviceName, timeout, transformFromByteArray( b, off, len));
        try { return device.write( b, off, len, timeout); } catch( JposException je) { throw traced( "write()", je); }
    }

    public int writeRead( byte[] w, int wOff, int wLen, byte[] r, int rOff, int rLen, int timeout) throws JposException
    {
        logger.trace( "%s.writeRead(%d) >> %s", deviceName, timeout, transformFromByteArray( w, wOff, wLen));
        try
        {
            int count = device.writeRead( w, wOff, wLen, r, rOff, rLen, timeout);
            // writeRead logs twice: the sent bytes before the call and the received ones after it.
            logger.trace( "%s.writeRead() << %s", deviceName, transformFromByteArray( r, rOff, count));
            return count;
        }
        catch( JposException je)
        {
            throw traced( "writeRead()", je);
        }
    }

    public void ioControl( String command, byte[] data) throws JposException
    {
        // Null data is logged as "null" and still passed on to the device.
        logger.trace( "%s.ioControl(%s) >> %s", deviceName, command, data == null ? "null" : transformFromByteArray( data, 0, data.length));
        try { device.ioControl( command, data); } catch( JposException je) { throw traced( "ioControl()", je); }
    }
}
